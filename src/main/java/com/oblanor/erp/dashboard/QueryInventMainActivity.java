/*
 * Top inventory query screen that lists the distinct categories ("i_type") or brands found in the
 * shared mInvents array, switched by two buttons. fetchData sends a GET for "/inventory.json" with
 * the app id and registers this activity as the callback. onFetchDataDone stores the returned
 * array in AbladeApp.mInvents, rebuilds the category and brand sets, and shows the set that mKey
 * selects. Tapping a row opens an inventory list screen, passing mKey and the tapped title so that
 * screen keeps only the entries whose mKey field matches.
 */
package com.oblanor.erp.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.CommonSimpleAdapter;
import com.oblanor.erp.comp.SimpleListViewActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryInventMainActivity extends SimpleListViewActivity {
	final private String TAG = "InventoryActivity";
	private Button mTypeBtn;
	private Button mBrandBtn;
	/**
	 * The field the list is grouped by; it is also sent as the "key" extra, so the next screen
	 * filters on that same field.
	 */
	String mKey = "i_type";
	
	/**
	 * Used as sets: the keys are the distinct values, so duplicates collapse, and the "title"
	 * value is only a marker.
	 */
	private HashMap<String, String> mInventoryTypes = new HashMap<String,String>();
	private HashMap<String, String> mInventoryBrands = new HashMap<String,String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  setContentView(R.layout.activity_inventory_query_main);
		  super.onCreate(savedInstanceState);
		  mTypeBtn = (Button) findViewById(R.id.btn_type);
		  mBrandBtn = (Button) findViewById(R.id.btn_brand);
		  mListView.setOnItemClickListener(new OnItemListSelectedListener()); 
		  

		  mTypeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					   // The list is redrawn before mKey changes; taps after this use the new key.
					   updateDataBySrc(mInventoryTypes);
					   mKey = "i_type";
				}
	        }); 
		  
		  mBrandBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					updateDataBySrc(mInventoryBrands);
					mKey = "brand";
					
				}
	        }); 
	}
  
	@Override
	protected void fetchData() {
		JSONObject para = AbladeApp.getInstance().getAppid();
		BCHttpService svc = new BCHttpService("/inventory.json", BCHttpService.HttpRequestType.GET);

		svc.setCallback(this);
		svc.send(para);
	}
	
	@Override
    protected boolean isNeedFetchData(){
    	// A fetch is needed only when no inventory is cached yet, either null or empty.
    	return  ((AbladeApp.getInstance().mInvents == null) || AbladeApp.getInstance().mInvents.isEmpty()) ;
    }
	 
	/**
	 * Collects every non-null "i_type" and "brand" value from mInvents. It only adds keys, and
	 * entries already in the maps remain.
	 */
	private void updateData(){
		
	   	JSONArray ay = AbladeApp.getInstance().mInvents;
	   	for (Iterator<Object> itr = ay.iterator() ; itr.hasNext(); ) {
			JSONObject item = (JSONObject) itr.next();
			Object brd = item.get("brand");
			Object tp = item.get("i_type");
			if ( tp != null){
				mInventoryTypes.put(tp.toString(), "title");
			}
	   		if  (brd != null){
	    		mInventoryBrands.put(brd.toString(), "title");
	   		}
		}
	}
	 
	
	@Override
	protected  void onFetchDataDone(JSON result){
		hideWaiting();
		// With a null result, the sets are rebuilt from the cached mInvents.
		if  (result == null){
			updateData();
			//根据当前分类更新界面
			if (mKey.equals("i_type")){
				updateDataBySrc(mInventoryTypes);
			}else{
				updateDataBySrc(mInventoryBrands);
			}
				
		}else{
			try {
				// A result that is not a JSONArray throws ClassCastException, which is caught, and
				// the list is then redrawn from the sets already built.
				AbladeApp.getInstance().mInvents = (JSONArray) result;
				// An empty array is stored, but the list is left as it was.
				if (AbladeApp.getInstance().mInvents.isEmpty()) {
					return;
				}
				updateData();
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			//根据当前分类更新界面
			if (mKey.equals("i_type")){
				updateDataBySrc(mInventoryTypes);
			}else{
				updateDataBySrc(mInventoryBrands);
			}
		}

	}
	
	void updateDataBySrc(HashMap<String, String> map){
		mData.clear();
		if (map.size() == 0){
			map = new HashMap<String, String>(); // the placeholder is shown, not kept as a category
			map.put("未知", "title");
		}
		 // HashMap iteration order is unspecified, so the rows come out in no sorted order.
		 Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
	       while (it.hasNext()){         
	           Map.Entry<String, String> entry= it.next();
	           String key = entry.getKey();
	           String value = entry.getValue();
	           HashMap<String, Object> kv = new HashMap<String, Object>();
	    	   // Each row holds only a "title" entry, which the click handler depends on.
	    	   kv.put("title", key);
	           mData.add(kv);
	       }   
	       notifyDataSetChanged();
	}
 
	@Override
	protected SimpleAdapter createSimpleAdapter() {
		return new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_arrow, new String[] { "title" }, new int[] { R.id.item_title });
	}
	
	@Override
	  protected void onDestroy() {
	    super.onDestroy();
	  }

	@Override
	public void onBackPressed() {
		hideWaiting();
		super.onBackPressed();
	}
	
	public void onBackClick(View v){
		this.onBackPressed();				
	}
	
	public void onRefresh(View v){
		waiting();
		fetchData();
	}
	

	
	  class  OnItemListSelectedListener implements  AdapterView.OnItemClickListener {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try{
					@SuppressWarnings("unchecked")
					HashMap<String, Object> kv = (HashMap<String, Object>) mListView.getItemAtPosition(position);
					Intent intent;
					
					// Only the base version opens QueryInventActivity; every other version opens
					// ShopQueryInventActivity.
					if (AbladeApp.isBaseVersion()) {
						intent = new Intent(QueryInventMainActivity.this, QueryInventActivity.class);
					} else if (AbladeApp.isShopVersion()) {
						intent = new Intent(QueryInventMainActivity.this, ShopQueryInventActivity.class);
					} else{
						intent = new Intent(QueryInventMainActivity.this, ShopQueryInventActivity.class);
					}
					intent.putExtra(Constants.PRODUCT_CATE, mKey);
					intent.putExtra("key", mKey);
					// Each row map has exactly one entry, so its first value is the tapped title.
					intent.putExtra("value", kv.entrySet().iterator().next().getValue().toString()); 
					startActivity(intent);
					
				}catch (Exception e){
					Log.e(TAG, e.getMessage());
				}
			}
		  
	  }
	
  
}
