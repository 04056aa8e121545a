/*
 * Shows the cached products that belong to one product type or brand, sorted by code, and lets the
 * user narrow them with a search box and open one. initData copies the type and title extras into
 * the static Constants fields and builds mData from the "products" cache as code, id, name and
 * value maps. initList binds mData to the main list, and initSearch rebuilds a second list from a
 * filtered copy of mData on every text change. Tapping a row in either list looks the full product
 * up in the cache by id and opens ProductInfoActivity with it. onCreate and onNewIntent both fill
 * mData before the lists are built over it.
 */
package com.oblanor.erp.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.IndexAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCategoryActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private static String TAG = "ProductCategoryActivity";
	private ListView mListView;

	SimpleAdapter mAdapter = null;
	/**
	 * Rows of the current category; cleared and refilled by initData, bound by initList and read
	 * by the search filter.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private EditText mSearchName;
	LinearLayout mListContainer;
	ViewStub mViewStub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent para = getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_category);
		// A JSON failure is only printed, and the lists below are still built from whatever mData
		// holds.
		try {
			initData(para);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initList();
		initSearch();
	}

	@Override
	protected void onNewIntent(Intent para) {
		super.onNewIntent(para);
		// Setting the layout again gives new list and search views, so initList and initSearch
		// attach their adapter and watcher to those rather than to the replaced ones.
		setContentView(R.layout.activity_product_category);
		try {
			initData(para);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initList();
		initSearch();
	}

	private void initList() {
		mListView = (ListView) findViewById(R.id.list_view);

		// Each row's code, name and value entries fill the item_code, item_name and item_value
		// views of simple_list_item_order.
		mAdapter = new IndexAdapter(this, mData,
				R.layout.simple_list_item_order, new String[] { "code", "name",
						"value" }, new int[] { R.id.item_code, R.id.item_name,
						R.id.item_value }, "code");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
	}

	private void initSearch() {
		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

		mSearchName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Each change throws away the previous result list; with empty text every row
				// matches, because indexOf of an empty string returns 0.
				mListContainer.removeAllViews();

				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();

				try {
					// A row is kept when the typed text, lower-cased, occurs in its code, its
					// name, or its name as converted by AbladeApp.Ch2Pinyin; for example "ab"
					// keeps a row whose code is "XAB1".
					for (HashMap<String, Object> kv : mData) {
						String k = s.toString().toLowerCase();
						String ori_name = BCUtil.getNotNullString(kv.get("name")).toLowerCase();
						String name = AbladeApp.Ch2Pinyin(ori_name);
						if ((BCUtil.getNotNullString(kv.get("code")).toLowerCase().indexOf(k) != -1)
								|| (ori_name.indexOf(k) != -1)
								|| (name.indexOf(k) != -1)) {
							tempData.add(kv);
						}
					}
				} catch (Exception ex) {
					// An exception ends the loop early, and the rows matched up to that point are
					// still shown.
					Log.d(TAG, ex.getMessage());
				}

				// The stub is added to the emptied container and inflated there; its listener
				// hands the inflated view and this pass's tempData to setUIElements.
				mViewStub = new ViewStub(ProductCategoryActivity.this,
						R.layout.list_view_container);
				// The listener has to be set before inflate() is called below, or setUIElements
				// would never run for this search.
				mViewStub
						.setOnInflateListener(new ViewStub.OnInflateListener() {
							@Override
							public void onInflate(ViewStub stub, View inflated) {
								setUIElements(inflated, tempData);
							}
						});
				// A ViewStub needs a parent before inflate(), since it replaces itself inside that
				// parent.
				mListContainer.addView(mViewStub);
				mViewStub.inflate();
			}

		});
	}

	private void initData(Intent para) throws JSONException {
		// Missing extras leave the previous values in the static Constants fields, so an intent
		// without them reuses the last category.
		if (para.hasExtra("type")) {
			Constants.category = para.getStringExtra("type");
		}

		if (para.hasExtra("title")) {
			Constants.title = para.getStringExtra("title");
		}

		JSONArray products = AbladeApp.getInstance().mCacheManager.getJsonArray("products");

		Log.d(TAG, "initData products.size:  " + products.size());

		// Clearing first keeps a repeat call from onNewIntent from adding rows twice.
		mData.clear();
		for (Object p : products) {
			JSONObject pd = ((JSONObject) p);
			HashMap<String, Object> kv = new HashMap<String, Object>();
			String type = BCUtil.getNotNullString(pd.getString("i_type"));
			String brand = BCUtil.getNotNullString(pd.getString("brand"));
			// && binds tighter than ||, so a product passes when the category is "i_type" and its
			// type equals the title, or the category is "brand" and its brand equals it; any other
			// category keeps nothing. With category "brand" and title "X", only products of brand
			// "X" stay.
			if (Constants.category.equals("i_type") && type.equals(Constants.title)
					|| Constants.category.equals("brand") && brand.equals(Constants.title)) {
				kv.put("code", pd.getString("code"));
				kv.put("id", pd.getString("_id"));
				kv.put("name", pd.getString("name"));
				kv.put("value", pd.getString("price"));
				mData.add(kv);
			}
		}
		// Codes compare as plain strings, so "A10" sorts before "A9".
		Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> o1,
					HashMap<String, Object> o2) {
				return o1.get("code").toString()
						.compareTo(o2.get("code").toString());
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
				// The id is the product's "_id" stored by initData and is the key used for the
				// cache lookup; any exception here is only logged.
				String proId = kv.get("id").toString();
				onSelected(proId);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

	}

	public void onAdd(View v) {
		Intent intent = new Intent(ProductCategoryActivity.this,
				ProductAddActivity.class);
		startActivity(intent);
	}

	private void onSelected(String id) {
		Intent intent = new Intent(ProductCategoryActivity.this,
				ProductInfoActivity.class);

		// If the cache has no product with this id, ProductInfoActivity starts without a "data"
		// extra.
		JSONObject obj = AbladeApp.getInstance().mCacheManager.getJsonObj("products", id);
		if (obj != null)
			intent.putExtra("data", obj.toJSONString());
		startActivity(intent);
	}

	/**
	 * Binds search results into simple_list_item_order rows, reusing recycled rows through a
	 * ViewHolder kept in the view's tag.
	 */
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data,

				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);

			mInflater = LayoutInflater.from(context);
		}

		static class ViewHolder {
			TextView code;
			TextView name;
			TextView value;
			ImageView img;
		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflate a new view only when there is none to reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.simple_list_item_order, null);
				// Creates a ViewHolder and stores references to the child
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.code = (TextView) convertView
						.findViewById(R.id.item_code);
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.value = (TextView) convertView
						.findViewById(R.id.item_value);
				holder.img = (ImageView) convertView
						.findViewById(R.id.image_arrow);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The unchecked String cast holds because initData only stores values read with
			// getString.
			HashMap<String, String> kv = (HashMap<String, String>) getItem(position);

			holder.code.setText(kv.get("code"));
			holder.name.setText(kv.get("name"));
			holder.value.setText(kv.get("value"));
			holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);

			return convertView;
		}
	}

	/**
	 * Static list of the last search results; each search replaces its contents, and the filter
	 * adapter is built over it.
	 */
	static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
	private ListView mHistoryListView;

	/**
	 * Does nothing when contentView is null; the list is looked up through the activity by
	 * R.id.list_view, not inside contentView.
	 */
	private void setUIElements(View contentView,
			final ArrayList<HashMap<String, Object>> tempData) {
		if (contentView != null) {
			mHistoryData.clear();
			mHistoryData.addAll(tempData);

			mHistoryListView = (ListView) findViewById(R.id.list_view);
			FilterAdapter adapter = new FilterAdapter(this, mHistoryData,
					R.layout.simple_list_item_order, new String[] { "code",
							"name", "value" }, new int[] { R.id.item_code,
							R.id.item_name, R.id.item_value });
			mHistoryListView.setAdapter(adapter);
			mHistoryListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							try {
								HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView
										.getItemAtPosition(position);

								String proId = kv.get("id").toString();

								// Goes through the same id lookup as the main list's onItemClick.
								onSelected(proId);
							} catch (Exception ex) {
								Log.e(TAG, ex.getMessage());
							}
						}
					});

			registerForContextMenu(mHistoryListView);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Click handler that goes the same way as the back key.
	 */
	public void onBackClick(View v) {
		Log.d(TAG, "on back click");
		onBackPressed();
	}

}
