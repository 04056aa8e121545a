/*
 * Lists product types or brands from AbladeApp and opens ProductCategoryActivity for the tapped
 * title. mSortTp holds the grouping, "i_type" or "brand", and is sent as the "type" extra, which
 * ProductCategoryActivity compares against exactly those two values. A refresh asks the server for
 * product ids, lets the cache pick the ids to download by "uptag", posts them to find_by_ids, adds
 * the reply to the "products" cache and redraws. With isNeedFetchData returning false, this class
 * starts a fetch itself from onRefresh or when the launching intent has a "refresh" extra.
 */
package com.oblanor.erp.product;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.CommonSimpleAdapter;
import com.oblanor.erp.comp.SimpleListViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductMainActivity extends SimpleListViewActivity {
	private final String TAG = "ProductMainActivity";
	private Button mTypeBtn;
	private Button mBrandBtn;
	/**
	 * Starts with types; switched by the two buttons and read by updateData and item clicks.
	 */
	String mSortTp = "i_type";
	private LinearLayout mBlank;
	private LinearLayout mContent;

	@Override
	protected void fetchData() {
		Log.d(TAG, "fetchData ids");
		getProductIds();
	}

	@Override
	protected boolean isNeedFetchData() {
		return false;
	}

	@Override
	protected void onFetchDataDone(JSON result) {
		// With no result the list is only redrawn from the current type and brand lists.
		if (result == null) {
			updateData();
			return;
		}

		// The cache checks the returned ids against "products" using the "uptag" key; a non-empty
		// answer is downloaded, otherwise the list is redrawn right away.
		JSONArray idsToGet = AbladeApp.getInstance().mCacheManager
				.getUpdateIds("products", (JSONArray) result,
						"uptag");
		if (!idsToGet.isEmpty()) {
			getProduct(idsToGet);
		} else {
			updateData();
		}
	}

	private void updateData() {
		if (mSortTp.equals("i_type")) {
			updateDataBySrc(AbladeApp.getInstance().mProductTypes);
		} else {
			updateDataBySrc(AbladeApp.getInstance().mProductBrands);
		}

	}

	/**
	 * Replaces the rows with one title map per entry, then shows the blank layout when there are
	 * none and the content layout otherwise.
	 */
	void updateDataBySrc(ArrayList<String> type_brand) {
		mData.clear();
		for (String title : type_brand) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.put("title", title);
			mData.add(kv);
		}

		this.notifyDataSetChanged();

		if (!mData.isEmpty()) {
			mContent.setVisibility(View.VISIBLE);
			mBlank.setVisibility(View.GONE);
		} else {
			mContent.setVisibility(View.GONE);
			mBlank.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected SimpleAdapter createSimpleAdapter() {
		SimpleAdapter adapter = new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_arrow, new String[] { "title" },
				new int[] { R.id.item_title });
		mBlank = (LinearLayout) findViewById(R.id.layout_blank);
		mContent = (LinearLayout) findViewById(R.id.layout2);
		return adapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the views createSimpleAdapter looks up
		// already exist.
		setContentView(R.layout.activity_product_main);
		super.onCreate(savedInstanceState);
		mListView.setOnItemClickListener(new OnItemListSelectedListener());
		initBtn();
		Intent intent = getIntent();
		if (intent.hasExtra("refresh")) {
			fetchData();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// A new intent only redraws; it does not fetch.
		updateData();
	}

	private void initBtn() {
		mTypeBtn = (Button) findViewById(R.id.btn_type);
		mBrandBtn = (Button) findViewById(R.id.btn_brand);
		mTypeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Storing the grouping keeps later redraws in onResume and item clicks on the same
				// source the button chose.
				updateDataBySrc(AbladeApp.getInstance().mProductTypes);
				mSortTp = "i_type";
			}
		});

		mBrandBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				updateDataBySrc(AbladeApp.getInstance().mProductBrands);
				mSortTp = "brand";
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Redrawing on each resume picks up type and brand lists that changed while another screen
		// was open.
		updateData();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	public void onRefresh(View v) {
		Log.d(TAG, "onRefresh");
		waiting();
		fetchData();
	}

	public void addProduct(View v) {
		Intent i = new Intent(ProductMainActivity.this,
				ProductAddActivity.class);
		startActivity(i);
	}

	private void getProductIds() {
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		// Without an app id no request is sent; the waiting indicator is hidden and a dialog is
		// shown instead.
		if (para == null) {
			hideWaiting();
			new AlertDialog.Builder(this).setTitle("错误")
					.setNegativeButton("取消", null).setMessage("请重新登录").show();
		} else {
			BCHttpService svc = new BCHttpService("/shop/product/get_ids.json",
					BCHttpService.HttpRequestType.GET);
			// The reply comes back through this activity's callback methods.
			svc.setCallback(this);
			svc.send(para);
		}
	}

	class OnItemListSelectedListener implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			try {
				HashMap<String, Object> kv = (HashMap<String, Object>) mListView
						.getItemAtPosition(position);

				Intent intent = new Intent(ProductMainActivity.this,
						ProductCategoryActivity.class);

				intent.putExtra("type", mSortTp);
				// The tapped title becomes the filter value ProductCategoryActivity matches
				// against each product's type or brand.
				intent.putExtra("title", BCUtil.getNotNullString(kv.get("title")));
				startActivity(intent);

			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	private void getProduct(JSONArray ids) {
		waiting();

		JSONObject para = AbladeApp.getInstance().getAppid();
		BCHttpService svc = new BCHttpService(
				"/shop/product/find_by_ids.json", BCHttpService.HttpRequestType.POST);
		// The ids to download travel in the same object as the app id.
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON output) {
				// Every handler hides the waiting indicator first, whichever way the request ends.
				hideWaiting();
				Log.d(TAG, output.toJSONString());
				// The reply is treated as a JSON array of products and added to the "products"
				// cache that ProductCategoryActivity reads.
				AbladeApp.getInstance().mCacheManager.addJsonArray("products", (JSONArray) output);
				updateData();
			}

			@Override
			public void errorHandler(String message) {
				hideWaiting();
				// Errors and faults show the same dialog with the service's message appended.
				new AlterDialogException(ProductMainActivity.this,
						"获取产品失败, " + message);
			}

			@Override
			public void faultHandler(String message) {
				hideWaiting();
				new AlterDialogException(ProductMainActivity.this,
						"获取产品失败, " + message);
			}
		});

		svc.send(para);
	}
}
