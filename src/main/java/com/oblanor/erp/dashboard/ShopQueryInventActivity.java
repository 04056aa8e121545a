/*
 * Lists the inventory records in AbladeApp.getInstance().mInvents that match one key/value pair
 * from the launching Intent, shows the summed stock count for each, and lets the user narrow the
 * list by typing. onCreate fills mData through initDataSrc, binds it to the main list and then
 * installs a text watcher. Each text change filters mData into a new list, inflates a fresh
 * container into mListContainer and rebinds the list through setUIElements and FilterAdapter.
 * Tapping a row in either adapter goes through showSid, which opens ShopQueryInventSidActivity
 * with that row's code and total.
 */
package com.oblanor.erp.dashboard;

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
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShopQueryInventActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private final String TAG = "ShopQueryInventActivity";
	ViewStub mViewStub;
	LinearLayout mListContainer;
	private ListView mListView;
	private EditText mSearchName;
	SimpleAdapter mAdapter = null;
	/**
	 * Rows shown in the main list: each is a copy of one matching inventory JSON object plus a
	 * computed "num" entry, sorted by code.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * mShowKeys and mShowIds are paired by index, so "code" goes to item_code, "name" to item_name
	 * and "num" to item_num; both arrays must stay the same length.
	 */
	private String[] mShowKeys = new String[] { "code", "name", "num" };
	private int[] mShowIds = new int[] { R.id.item_code, R.id.item_name,
			R.id.item_num };
	private ListView mHistoryListView;
	/**
	 * Static, so it is shared by every instance of this activity; each search clears and refills
	 * it with the latest filtered rows.
	 */
	static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// set view
		setContentView(R.layout.activity_inventory_query);
		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);

		Intent intent = getIntent();
		String key = intent.getStringExtra("key");
		String value = intent.getStringExtra("value");

		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

		// mData must be filled before the adapter below is built, because the adapter is given
		// this same list.
		this.initDataSrc(key, value);

		mAdapter = new CommonSimpleAdapter(ShopQueryInventActivity.this,
				mData, R.layout.simple_list_item_inventory_query, mShowKeys,
				mShowIds);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		this.initSearchListener();
	}

	/**
	 * Keeps the mInvents entries whose field named by key equals value. Any exception is printed
	 * and swallowed, so mData keeps whatever it held at that point. An empty mInvents leaves mData
	 * untouched.
	 */
	private void initDataSrc(String key, String value) {
		// mData
		// code name invs
		try {
			JSONArray ay = AbladeApp.getInstance().mInvents;
			if (!ay.isEmpty()) {
				mData.clear();
				Iterator<Object> itr = ay.iterator();

				while (itr.hasNext()) {
					JSONObject item = (JSONObject) itr.next();

					// value is the receiver, so an item that lacks the key field is skipped
					// instead of matched.
					if (value.equals(item.getString(key))) {
						HashMap<String, Object> kv = new HashMap<String, Object>();
						kv.putAll(item);
						// The total sums num across the item's invs array; for example, invs
						// [{num:3},{num:5}] gives 8, and an item with no invs gives 0.
						int num = 0;
						if (item.containsKey("invs")) {
							JSONArray invs = item.getJSONArray("invs");
							for (Object i : invs) {
								JSONObject inv = (JSONObject) i;
								num += inv.getIntValue("num");
							}
						}
						// This overwrites any "num" copied from the item itself, so the list
						// always shows the computed total.
						kv.put("num", num);
						mData.add(kv);
					}
				}

				// Rows are sorted by the string form of "code", so the order is lexical: "A10"
				// comes before "A9".
				Collections.sort(mData,
						new Comparator<HashMap<String, Object>>() {

							@Override
							public int compare(HashMap<String, Object> o1,
									HashMap<String, Object> o2) {
								return o1.get("code").toString()
										.compareTo(o2.get("code").toString());
							}

						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSearchListener() {
		mSearchName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mListContainer.removeAllViews();

				ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();

				try {

					for (HashMap<String, Object> kv : mData) {

						// The query is lowercased and matched as a substring. An empty query
						// matches every row, because indexOf("") returns 0.
						String k = s.toString().toLowerCase();

						String ori_name = kv.get("name").toString();
						String name = AbladeApp.Ch2Pinyin(ori_name);
						// A row is kept if the query appears in the lowercased code, in the name
						// as converted by AbladeApp.Ch2Pinyin, or in the raw name. Example: query
						// "AB" becomes "ab" and matches code "ABC12", which is compared as
						// "abc12".
						if (kv.get("code").toString().toLowerCase()
								.indexOf(k) == -1
								&& name.indexOf(k) == -1
								&& ori_name.indexOf(k) == -1)
							continue;

						tempData.add(kv);
					}
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}

				// The container was emptied above, so a new stub is added and inflated on each
				// change; its inflate listener hands the filtered rows to setUIElements.
				mViewStub = new ViewStub(ShopQueryInventActivity.this,
						R.layout.list_view_container);
				mViewStub
						.setOnInflateListener(new ViewStub.OnInflateListener() {

							public void onInflate(ViewStub stub, View inflated) {
								setUIElements(inflated, tempData);
							}
						});
				mListContainer.addView(mViewStub);
				mViewStub.inflate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		try {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
			showSid(kv);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Both extras are sent as strings; the detail screen uses code to find the records again and
	 * shows num as the total.
	 */
	private void showSid(HashMap<String, Object> kv) {
		Intent intent = new Intent(ShopQueryInventActivity.this,
				ShopQueryInventSidActivity.class);
		intent.putExtra("code", kv.get("code").toString());
		intent.putExtra("num", kv.get("num").toString());
		this.startActivity(intent);
	}

	/**
	 * Copies the filtered rows into mHistoryData and binds the list found under R.id.list_view to
	 * a FilterAdapter over them, with its own click handler that also leads to showSid. Nothing
	 * happens if the inflated view is null.
	 */
	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
		if (v != null) {
			mHistoryData.clear();

			mHistoryData.addAll(tmpData);

			mHistoryListView = (ListView) findViewById(R.id.list_view);

			FilterAdapter adapter = new FilterAdapter(
					ShopQueryInventActivity.this, mHistoryData,
					R.layout.simple_list_item_inventory_query, mShowKeys,
					mShowIds);
			mHistoryListView.setAdapter(adapter);

			mHistoryListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							try {

								@SuppressWarnings("unchecked")
								HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView
										.getItemAtPosition(position);
								showSid(kv);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage());
							}
						}

					});

			registerForContextMenu(mHistoryListView);
		}
	}

	/**
	 * Binds code, name and num from each row map by hand, using a ViewHolder stored as the row
	 * view's tag so a recycled row skips the findViewById lookups.
	 */
	private static class FilterAdapter extends SimpleAdapter {

		private LayoutInflater mInflater;

		public FilterAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means there is no row to reuse, so one is inflated and its holder
			// created; otherwise the holder comes from the tag set here earlier.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.simple_list_item_inventory_query, null);

				holder = new ViewHolder();
				holder.code = (TextView) convertView
						.findViewById(R.id.item_code);
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.num = (TextView) convertView.findViewById(R.id.item_num);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.image_arrow);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each value is shown with toString, so every row must carry code, name and num
			// entries.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);

			holder.code.setText(kv.get("code").toString());
			holder.name.setText(kv.get("name").toString());

			holder.num.setText(kv.get("num").toString());
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.image_arrow);

			return convertView;
		}

		static class ViewHolder {

			TextView code;
			TextView name;
			TextView num;
			ImageView arrow;
		}
	}

	public void onBackClick(View v) {
		super.onBackPressed();
	}
}
