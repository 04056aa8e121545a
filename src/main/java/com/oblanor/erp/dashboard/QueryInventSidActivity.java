/*
 * Shows the details of one model code: it collects every mInvents entry whose "code" equals the
 * "code" extra, then builds two key/value lists. The first list shows product fields, with "num"
 * and "free_num" summed over all matching entries; the second has one line per entry that carries
 * a warehouse "sid". onCreate runs initItems before setDetail and setStock, since both of these
 * read mItems, and then binds each list to its own SimpleAdapter.
 */
package com.oblanor.erp.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 显示某型号的库存详情及各仓库的库存
 */
public class QueryInventSidActivity extends  Activity {
	private static String TAG = "InventQuerySidActivity";
	private ListView mListDetail;
	private ListView mListStock;
	private String  mCode;
	SimpleAdapter mAdapter = null;
	ArrayList<HashMap<String, String>> mDataDetail = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> mDataStock = new ArrayList<HashMap<String, String>>();
	
	  private String[] mKeysEn =new String[] { "code", "name", "brand", "i_type", "num", "free_num" };
	  /**
	   * Chinese labels, matched by index to the fields in mKeysEn; the two arrays must keep the
	   * same length and order.
	   */
	  private String[] mKeysCh =new String[] { "型号", "品名",  "品牌",  "类别", "总库存","可用" };
	  private String[] mShow =new String[] { "key", "value" };
	  /**
	   * Every inventory entry for mCode, one per warehouse row in mInvents.
	   */
	  private ArrayList<JSONObject> mItems = new ArrayList<JSONObject>();
 
	  
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_inventory_sid);
	        Intent it = this.getIntent();
	        mCode = it.getStringExtra("code");
	       
	        try {
				initItems();
				setDetail();
				setStock();
	        } catch (JSONException e) {
				e.printStackTrace();
			}
	       

	        mListDetail = (ListView)findViewById(R.id.list_view_product); // get listview pointer
	        mListStock = (ListView)findViewById(R.id.list_view_sid); // get listview pointer
	        //更新详情
	        SimpleAdapter adapter = new SimpleAdapter(this,  mDataDetail, R.layout.simple_list_item_invent_sid,
		  				  mShow, new int[]{ R.id.item_title, R.id.item_value }	);
	        mListDetail.setAdapter(adapter);
	        
	        //更新stock
	        SimpleAdapter adapter2 = new SimpleAdapter(this,  mDataStock, R.layout.simple_list_item_invent_sid,
		  				  mShow, new int[]{ R.id.item_title, R.id.item_value }	);

	        mListStock.setAdapter(adapter2);
	   }

	   private void initItems() throws JSONException{
			JSONArray ay = AbladeApp.getInstance().mInvents;
			if (ay.isEmpty() ){
				Log.d(TAG, "no inventory");
			}else{
				for (Iterator<Object> itr = ay.iterator() ; itr.hasNext(); ) {
					JSONObject item = (JSONObject) itr.next();
					// Several entries can share one code, one for each warehouse, so all of them
					// are kept.
					if (item.getString("code").equals(mCode)){
						mItems.add(item);
					}
				}
			}
	   }
	   
	   /**
	    * fastjson's getIntValue returns 0 for a missing field. For example, entries with free_num
	    * 3 and 4 give 7.
	    */
	   private int getFreeNum() throws JSONException{
		   int sum = 0;
		   for (JSONObject item : mItems){
				sum += item.getIntValue("free_num");		
		   }
		   return sum;
	   }
	   
	   private int getNum() throws JSONException{
		   int sum = 0;
		   for (JSONObject item : mItems){
				sum += item.getIntValue("num");		
		   }
		   return sum;
	   }
	   
	   /**
	    * Only the first entry's fields are shown, except for num and free_num, which are totals.
	    * If there are no entries, or a field is absent, the row has a label but no "value".
	    */
	   private void setDetail() throws JSONException{
		   for (int i =0; i< mKeysEn.length; i++){
			   HashMap<String, String> kv = new  HashMap<String, String>();
			   kv.put("key", mKeysCh[i]);
			   
				if (!mItems.isEmpty() && mItems.get(0).containsKey(mKeysEn[i])){
					if (mKeysEn[i].equals("num")){
						 kv.put("value",  ""+ getNum());
					}else if(mKeysEn[i].equals("free_num")){
						kv.put("value",  ""+ getFreeNum());
					}else{
						kv.put("value",  mItems.get(0).get(mKeysEn[i]).toString());
					}
			   }
				
			 mDataDetail.add(kv);
		   }
	   }
	   
	   private void setStock() throws JSONException{
		   for (JSONObject item : mItems){
			   // Entries without "sid" are left out of the warehouse list.
			   if (item.containsKey("sid")){
					String sid = item.getString("sid");
					String name = AbladeApp.getInstance().getStockName(sid);
					Log.d(TAG, "stock name " + name);
					
					HashMap<String, String> kv = new  HashMap<String, String>();
					kv.put("key", name);
					// Shows that entry's own quantities, not the totals shown in the detail list.
					kv.put("value", "库存 :" + item.getString("num") + " ,  可用 :" + item.getString("free_num"));
					mDataStock.add(kv);
				}
			}
	   }
	   
	   public void onBackClick(View v){
		   super.onBackPressed();				
	   }
}
