/*
 * Lists product type or product brand titles from AbladeApp and opens OrderCategoryActivity for
 * the tapped title, passing which of the two lists was shown. Two buttons switch the list and
 * record the choice in mSortTp, which updateData later reads to rebuild the same list. A refresh
 * first requests the product id list. onFetchDataDone asks the cache manager which ids need
 * downloading, getProduct posts those ids and stores the returned products under "products", and
 * only then is the list rebuilt. When no ids need downloading, the list is rebuilt at once.
 */
package com.oblanor.erp.order;

import android.app.AlertDialog;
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
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.CommonSimpleAdapter;
import com.oblanor.erp.comp.SimpleListViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderCreateActivity extends SimpleListViewActivity {
	private Button mTypeBtn;
	private Button mBrandBtn;
	private final String TAG = "OrderCreateActivity";
	/**
	 * Holds either "i_type" or "brand"; it picks the source list in updateData and is sent as the
	 * "type" extra when an item is tapped.
	 */
	String mSortTp = "i_type";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		// The layout is set before super.onCreate, and mListView, which this class never assigns,
		// is used right after it.
		setContentView(R.layout.activity_order_create);	
		super.onCreate(savedInstanceState);
		mListView.setOnItemClickListener(new OnItemListSelectedListener());
		initBtn();
		updateData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "on new intent");
		super.onNewIntent(intent);
		// Replacing the content view discards the old buttons, so their listeners are bound again
		// before the list is refilled.
		setContentView(R.layout.activity_order_create);	
		initBtn();
		updateData();
	}
	
	@Override
	protected boolean isNeedFetchData() {
		// Returns false, so in this class fetchData runs from onRefresh.
		return false;
	}
	@Override
	protected void fetchData() {
		getProductIds();
	}
	@Override
	protected void onFetchDataDone(JSON result) {
		if (result != null) {
			// The cache manager compares the received ids with the "products" cache, and only the
			// ids it returns are downloaded.
			JSONArray idsToGet = AbladeApp.getInstance().mCacheManager.getUpdateIds("products", (JSONArray) result);
			if(!idsToGet.isEmpty()) {
				Log.d(TAG, "get products ids " + idsToGet.toJSONString());
				getProduct(idsToGet);
			} else {
				updateData();
			}
		}
	}
	private void updateData() {
		// Any value other than "i_type" shows brands.
		if (mSortTp.equals("i_type")) {
			updateDataBySrc(AbladeApp.getInstance().mProductTypes);
		} else {
			updateDataBySrc(AbladeApp.getInstance().mProductBrands);
		}
	}
	
	void updateDataBySrc(ArrayList<String> type_brand) {
		// Each row map holds only "title", the one key the adapter binds.
		mData.clear();		
		for (String title : type_brand) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.put("title", title);
			mData.add(kv);
		}
		notifyDataSetChanged();
	}
	@Override
	protected SimpleAdapter createSimpleAdapter() {
		SimpleAdapter adapter = new CommonSimpleAdapter(
				this, 
				mData,
				R.layout.simple_list_item_arrow, 
				new String[] { "title" },		
              new int[] {R.id.item_title});
		return adapter;
	}
	
	private void initBtn() {
		mTypeBtn = (Button) findViewById(R.id.btn_type);
		mBrandBtn = (Button) findViewById(R.id.btn_brand);

		mTypeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDataBySrc(AbladeApp.getInstance().mProductTypes);
				mSortTp = "i_type";
			}
		});
		mBrandBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDataBySrc(AbladeApp.getInstance().mProductBrands);
				mSortTp = "brand";
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onBackClick(View v) {
		onBackPressed();
	}
	
	public void onRefresh(View v) {
		waiting();
		fetchData();
	}
	
	class OnItemListSelectedListener implements AdapterView.OnItemClickListener{
	    public void onItemClick(AdapterView<?> parent, final View v, int position, long id){
	    	try
	    	{
	    		@SuppressWarnings("unchecked")
				HashMap<String, Object> kv = (HashMap<String, Object>)mListView.getItemAtPosition(position);
	    		Intent intent = new Intent(OrderCreateActivity.this, OrderCategoryActivity.class);
	    		// mSortTp at tap time tells OrderCategoryActivity whether the title is a type or a
	    		// brand.
	    		intent.putExtra("type", mSortTp);
	    		intent.putExtra("title", kv.get("title").toString());
	    		startActivity(intent);
	    	}
	    	catch(Exception e)
	    	{
	    		Log.e(TAG, e.getMessage());
	    	}
	    }
	}

	private void getProductIds() {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		// Without app id parameters no request is sent, the waiting dialog is hidden and the user
		// is asked to log in again.
		if (para == null) {
			hideWaiting();
			new AlertDialog.Builder(this).setTitle("错误")
					.setNegativeButton("取消", null).setMessage("请重新登录")
					.show();
		} else {
			BCHttpService svc = new BCHttpService(
					"/base/product/get_ids.json",
					BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
		}
	}
	
	private void getProduct(JSONArray ids) {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		BCHttpService svc = new BCHttpService(
				"/base/product/find_by_ids.json",
				BCHttpService.HttpRequestType.POST);
		// The ids to download travel in the same parameter object as the app id.
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface(){

			@Override
			public void resultHandler(JSON result) {
				hideWaiting();
				// Downloaded products are merged into the "products" cache before the list is
				// rebuilt; on error or fault only the progress indicator is hidden and the cache
				// is unchanged.
				AbladeApp.getInstance().mCacheManager.addJsonArray("products", (JSONArray)result);
				updateData();
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
			}
		});
		svc.send(para);
	}	
}
