/*
 * Keeps named lists of JSON objects in memory, matched by their "_id" field, and mirrors them to a
 * private SharedPreferences file. doLoad fills the store from disk, and the add, update and delete
 * methods edit the lists in place. getUpdateIds reconciles a list against server id/timestamp
 * pairs, and doCache and doClearCache write back to disk. Any change to the "products" list calls
 * AbladeApp.updateBrandTp.
 */
package com.oblanor.erp.comp;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;

import java.util.HashMap;
import java.util.Iterator;

public class CacheManager 
{
	/**
	 * Maps a collection name to its list of objects. Lists are stored by reference, so callers
	 * holding an array see later edits.
	 */
	private HashMap<String, JSONArray> mStores = new HashMap<String, JSONArray>();
	private SharedPreferences mSharedPreferences;
	public 	CacheManager(Context context)
	{
		mSharedPreferences = context.getSharedPreferences("cached", Context.MODE_PRIVATE);
	}
	public void put( String key , JSONArray value)
	{
		// A null key or value is silently ignored, leaving any existing entry.
		if (value != null && key != null) mStores.put(key, value);
	}
	public boolean isNeedUpdate(String key , JSONArray all_ids)
	{
		// The check calls getUpdateIds, so it also prunes stale cached objects and removes matched
		// pairs from all_ids as a side effect.
		boolean needUpdate = false;
		if (all_ids != null && !all_ids.isEmpty())
		{
			JSONArray ids = getUpdateIds(key, all_ids);
			if (!ids.isEmpty())	needUpdate = true;
		}
		return needUpdate;
	}
	/**
	 * all_ids holds [id, stamp] pairs; returns the index of the first pair whose id matches, or
	 * -1.
	 */
	int getIdPair(JSONArray all_ids , String id)
	{
		for (int i = 0; i < all_ids.size(); i++)
		{
			if (id.equals(all_ids.getJSONArray(i).getString(0)))
			{
				return i;
			}
		}
		return -1;
	}
	
	public boolean addJsonArray(String key , JSONArray array)
	{
		JSONArray objs = mStores.get(key);
		// With no list yet, the passed array itself becomes the stored list.
		if (objs == null) 
		{
			put (key, array);
			if (key.equals("products")) AbladeApp.getInstance().updateBrandTp();
		}
		else 
		{
			objs.addAll(array);
			if (key.equals("products")) AbladeApp.getInstance().updateBrandTp();
		}
		return true;
	}
	public boolean addObj(String key , JSONObject obj)
	{
		JSONArray objs = mStores.get(key);
		// Objects for a key that has no list yet are dropped.
		if (objs != null)	
		{
			objs.add(obj);
			if (key.equals("products")) AbladeApp.getInstance().updateBrandTp();
		}
		return true;
	}
	public void deleteObj(String key ,JSONObject obj)
	{
		JSONArray objs = mStores.get(key);
		if (objs != null)
		{
			for (int i = 0; i < objs.size(); i++)
			{
				// Objects without "_id" are skipped; only the first match is removed.
				if (objs.getJSONObject(i).containsKey("_id") == false) continue;
				if (objs.getJSONObject(i).getString("_id").equals(obj.getString("_id")))
				{
					objs.remove(i);
					if (key.equals("products")) AbladeApp.getInstance().updateBrandTp();
					return;
				}
			}
		}
	}
	public void updateObj(String key ,JSONObject obj)
	{
		JSONArray objs = mStores.get(key);
		if (objs != null)
		{
			for (int i = 0; i < objs.size(); i++)
			{
				if (objs.getJSONObject(i).containsKey("_id") == false) continue;
				if (objs.getJSONObject(i).getString("_id").equals(obj.getString("_id")))
				{
					objs.set(i, obj);
					if (key.equals("products")) AbladeApp.getInstance().updateBrandTp();
					return;
				}
			}
		}
	}
	public JSONArray getUpdateIds(String key, JSONArray all_ids)
	{
		return getUpdateIds(key, all_ids, "updated_at");
	}
	/**
	 * Compares cached objects with server pairs [id, value of field] and returns the ids that must
	 * be refetched. Example: with cache [{_id:a,updated_at:1},{_id:b,updated_at:2}] and all_ids
	 * [[a,1],[b,3],[c,5]], a matches and is kept while b differs and is dropped, so the store
	 * becomes [a] and the result is [b,c].
	 */
	public JSONArray getUpdateIds(String key, JSONArray all_ids, String field)
    {
    	JSONArray toUpdateIds = new JSONArray();
    	JSONArray objs = mStores.get(key);
    	// With nothing cached, every server id needs fetching and all_ids is left untouched.
    	if (objs == null) 
    	{
        	for (int j = 0; j < all_ids.size(); j++)
        	{
        		toUpdateIds.add(all_ids.getJSONArray(j).getString(0));
        	}
        	return toUpdateIds;
    	}
    	
    	JSONArray tmp_obj = new JSONArray();
    	for (int i = 0; i < objs.size(); i++)
    	{
    		JSONObject obj = objs.getJSONObject(i);
    		String id = obj.getString("_id");
    		// Cached objects whose id is absent from all_ids are not kept, so records gone from
    		// the server drop out of the cache.
    		int index = getIdPair(all_ids,id);
    		if (index != -1 )
    		{
    			JSONArray id_pair = all_ids.getJSONArray(index);
    			if (obj.containsKey(field))
    			{
    				if (obj.getString(field).equals(id_pair.getString(1)))
    				{
    					tmp_obj.add(obj);
    					// Matched pairs are removed from the caller's all_ids, so whatever remains
    					// afterwards is exactly the set to refetch.
    					all_ids.remove(index);
    				}
    			}
    			else
    			{
    				// An object lacking the field is kept only when the server pair also has no
    				// value.
    				if (id_pair.getString(1) == null)
    				{
    					tmp_obj.add(obj);
    					all_ids.remove(index);
    				}
    			}
    		}
    	}
    	mStores.remove(key);
    	put(key,tmp_obj);
		if (key.equals("products")) AbladeApp.getInstance().updateBrandTp();
    	
    	
    	
    	for (int j = 0; j < all_ids.size(); j++)
    	{
    		toUpdateIds.add(all_ids.getJSONArray(j).getString(0));
    	}
    	return toUpdateIds;
    }
	public JSONArray getJsonArray(String key) 
	{
		return mStores.get(key);
	}
	public JSONObject getJsonObj(String key , String id) 
	{
		JSONArray array = mStores.get(key);
		if (array != null)
		{
			Iterator<Object> iterator = array.iterator();
			while (iterator.hasNext())
			{
				JSONObject jsobj = (JSONObject)iterator.next();
				if (jsobj.getString("_id").equals(id))
				{
					return jsobj;
				}
			}
		}
		return null;
	}
	
 
	public void doLoad()
	{
		if (mSharedPreferences.contains("products")) 
		{
			// Loading products also seeds an empty customers list, which the shop version replaces
			// below when stored customers exist.
			JSONArray products = JSON.parseArray(mSharedPreferences.getString("products" , null));
			this.put("products", products);
			this.put("customers", new JSONArray() );
		}
		if (AbladeApp.isShopVersion())
		{
			if (mSharedPreferences.contains("customers")) 
			{
				JSONArray customers = JSON.parseArray(mSharedPreferences.getString("customers" , null));
				this.put("customers" , customers);
			}
		}
		else
		{
			this.put("customers", new JSONArray() );
		}
	}
 
	public void doCache() 
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (AbladeApp.isShopVersion())
		{
			// The shop version persists every list; otherwise only products are written.
			for (String  key : mStores.keySet()) 
			{
				JSONArray arry = mStores.get(key);
				if (arry != null)
				{
					editor.putString(key, arry.toJSONString());
				}
			}
		}
		else
		{
			JSONArray arry = mStores.get("products");
			if (arry != null)
			{
				editor.putString("products", arry.toJSONString());
			}
		}
		// commit writes synchronously and blocks until done.
		editor.commit();
	}
	public void doClearCache() 
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Overwrites each in-memory key on disk with an empty string rather than removing it; the
		// in-memory lists are unchanged.
		for (String  key : mStores.keySet()) 
		{
			editor.putString(key, "");
		}
		editor.commit();
	}
}
