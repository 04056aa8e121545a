/*
 * Shows the customer list and returns the tapped customer to the caller. On create it asks the
 * server for all customer ids, lets the cache manager pick which ones to fetch, fetches only those
 * through find_by_ids, merges them into the "customers" cache and rebuilds the sorted mData behind
 * the main list. Typing in the search box filters mData on name or contact, including their
 * Ch2Pinyin forms, and shows matches in a list inflated fresh into list_view_container. A tap in
 * either list returns the row's fields with RESULT_OK, and back returns RESULT_CANCELED. The add
 * button opens CrmItemActivity; onResume reloads the cache so a new entry appears on return.
 */
package com.oblanor.erp.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCUtil;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.IndexAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrmMainActivity extends Activity implements AdapterView.OnItemClickListener {
	private static String TAG = "CrmMainActivity";

	private ListView mListView;

	// 保存从服务器收到的全部关联单位
	SimpleAdapter mAdapter = null;
	/**
	 * Backing list of mAdapter; initData clears and refills this same list in place, so the
	 * adapter never needs a new reference.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

	// 显示key值
	private String[] mShowKeys = { "c_name", "contacter", "mob" };
	// 显示view id
	private int[] mShowIds = { R.id.c_name, R.id.contacter, R.id.mob };

	private ProgressDialog mDialog;
	private EditText mSearchName;
	private LinearLayout mListContainer;
	private ViewStub mViewStub;
	private ListView mHistoryListView;

	/**
	 * Shown or hidden as a pair by initData: the list layout when there is data, the blank layout
	 * otherwise.
	 */
	LinearLayout mListContainerLayout, mBlank;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_main);
		mListContainerLayout = (LinearLayout) findViewById(R.id.layout_list);
		mBlank = (LinearLayout) findViewById(R.id.layout_blank);

		// The request starts before initList builds mAdapter; its callbacks end in initData, which
		// calls mAdapter.notifyDataSetChanged, so they depend on initList having run by then.
		getCustomerIds();

		initSearch();

		initList();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (null != mAdapter) {

			// Re-reads the whole cached array so a customer saved by CrmItemActivity shows up on
			// return.
			initData(AbladeApp.getInstance().mCacheManager.getJsonArray("customers"));
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initList() {

		mListView = (ListView) findViewById(R.id.list_view);
		mAdapter = new IndexAdapter(this, mData, R.layout.simple_list_item_crm, mShowKeys, mShowIds, "c_name");
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter for search results; each row's views are looked up once and kept in a ViewHolder
	 * stored as the row's tag, so recycled rows skip findViewById.
	 */
	private static class FilterAdapter extends SimpleAdapter {

		private LayoutInflater mInflater;

		public FilterAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_item_crm, null);
				holder = new ViewHolder();
				holder.c_name = (TextView) convertView.findViewById(R.id.c_name);
				holder.contacter = (TextView) convertView.findViewById(R.id.contacter);
				holder.mob = (TextView) convertView.findViewById(R.id.mob);
				holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			@SuppressWarnings("unchecked")
			HashMap<String, String> kv = (HashMap<String, String>) this.getItem(position);

			if (kv.containsKey("c_name")) {
				holder.c_name.setText(kv.get("c_name").toString());
			}
			if (kv.containsKey("mob")) {
				holder.mob.setText(kv.get("mob").toString());
			}
			if (kv.containsKey("contacter")) {
				holder.contacter.setText(kv.get("contacter").toString());
			}
			holder.img = (ImageView) convertView.findViewById(R.id.image_arrow);

			return convertView;
		}

		static class ViewHolder {
			TextView c_name, contacter, mob;
			ImageView img;
		}
	}

	/**
	 * 初始化搜索
	 */
	private void initSearch() {

		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

		mSearchName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				// Removes the previous results list, so only one filtered list is in the container
				// at a time.
				mListContainer.removeAllViews();

				ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();

				// A row without c_name throws in toString; the catch ends the loop and tempData
				// keeps only matches found before that row.
				try {
					// Only the query is lowercased; names are matched as stored. An empty query
					// gives indexOf("") == 0, so every row matches.
					String k = s.toString().toLowerCase();
					for (HashMap<String, Object> kv : mData) {
						String c_name = kv.get("c_name").toString();
						String name = AbladeApp.Ch2Pinyin(c_name);
						if (c_name.indexOf(k) != -1 || name.indexOf(k) != -1) {
							tempData.add(kv);
							// Skips the contact test so a row matching on both name and contact is
							// added once.
							continue;
						}

						Object contactPara = kv.get("contacter");
						if (contactPara != null) {

							String contacter = contactPara.toString();
							if (contacter.indexOf(k) != -1 || AbladeApp.Ch2Pinyin(contacter).indexOf(k) != -1) {
								tempData.add(kv);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, e.getMessage());
				}

				// A new stub each time; inflating it at once fires onInflate, which hands the
				// inflated view and this search's tempData to setUIElements.
				mViewStub = new ViewStub(CrmMainActivity.this, R.layout.list_view_container);
				mViewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
					@Override
					public void onInflate(ViewStub stub, View inflated) {
						setUIElements(inflated, tempData);
					}
				});
				mListContainer.addView(mViewStub);
				mViewStub.inflate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

	}

	/**
	 * 获取ids
	 */
	private void getCustomerIds() {

		// The dialog is opened before the request; each branch below, and each callback, closes
		// it.
		waiting();
		JSONObject para = AbladeApp.getInstance().getAppid();
		// A null app id is treated as not logged in: no request is sent and the user is told to
		// log in again.
		if (para == null) {
			hideWaiting();
			new AlertDialog.Builder(CrmMainActivity.this).setTitle("错误").setNegativeButton("取消", null).setMessage("请重新登录").show();

		} else {
			BCHttpService svc = new BCHttpService("/crm/company/get_ids.json", BCHttpService.HttpRequestType.GET);
			svc.setCallback(new BCHttpResultInterface() {
				@Override
				public void resultHandler(JSON result) {

					// The reply is the server's id list; the cache manager returns the ids to
					// fetch. If there are none, the cached list is shown at once; otherwise the
					// dialog stays open until getCustomers answers.
					JSONArray idsToGet = AbladeApp.getInstance().mCacheManager.getUpdateIds("customers", (JSONArray) result);
					if (!idsToGet.isEmpty()) {
						getCustomers(idsToGet);
					} else {
						initData(AbladeApp.getInstance().mCacheManager.getJsonArray("customers"));
						hideWaiting();
					}
				}

				// Failures here only close the dialog; no message is shown, and the list stays
				// empty unless onResume fills it.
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

	/**
	 * 获取数据 显示
	 * 
	 * @param ids
	 */

	private void getCustomers(JSONArray ids) {
		JSONObject para = AbladeApp.getInstance().getAppid();
		BCHttpService svc = new BCHttpService("/crm/company/find_by_ids.json", BCHttpService.HttpRequestType.POST);
		// The ids to fetch ride on the same app-id object, sent as a POST body.
		para.put("ids", ids);
		svc.setCallback(new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				hideWaiting();

				// New records are merged into the cache and then the whole cached array is shown,
				// so old and new customers appear together.
				AbladeApp.getInstance().mCacheManager.addJsonArray("customers", (JSONArray) result);
				initData(AbladeApp.getInstance().mCacheManager.getJsonArray("customers"));

			}

			@Override
			public void errorHandler(String errorMsg) {

				hideWaiting();
				new AlterDialogException(CrmMainActivity.this, "获取客户失败, " + errorMsg);
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				new AlterDialogException(CrmMainActivity.this, "获取客户失败, " + faultMsg);

			}
		});
		svc.send(para);

	}

	/**
	 * Closes any open dialog first, so repeated calls never stack two dialogs.
	 */
	protected final void waiting() {
		hideWaiting();

		mDialog = ProgressDialog.show(CrmMainActivity.this, "", Constants.loading, true);
		mDialog.setInverseBackgroundForced(true);
	}

	private final void hideWaiting() {
		try {
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void initData(JSONArray customers) {

		// An empty array returns early, leaving mData, the list and layout visibility as they
		// were.
		if (customers.isEmpty()) {
			return;
		}
		mData.clear();
		for (int i = 0; i < customers.size(); i++) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			JSONObject item = (JSONObject) customers.get(i);
			kv.putAll(item);
			// mob is read as a Long and replaced by BCUtil.getNotNullString's string form of it.
			kv.put("mob", BCUtil.getNotNullString(item.getLong("mob")));
			mData.add(kv);
		}
		// Sorted with String.compareTo, which orders by UTF-16 code units: "Zeta" comes before
		// "alpha" because 'Z' is 90 and 'a' is 97.
		Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
				String name1 = o1.get("c_name").toString();
				String name2 = o2.get("c_name").toString();
				return name1.compareTo(name2);
			}
		});
		mAdapter.notifyDataSetChanged();

		if (mData.isEmpty()) {
			mBlank.setVisibility(View.VISIBLE);
			mListContainerLayout.setVisibility(View.GONE);
			return;
		}
		mBlank.setVisibility(View.GONE);
		mListContainerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		try {
			@SuppressWarnings("unchecked")
			HashMap<String, String> kv = (HashMap<String, String>) mListView.getItemAtPosition(position);
			onItemSelected(kv, position);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void onAdd(View view) {
		Intent intent = new Intent(CrmMainActivity.this, CrmItemActivity.class);
		startActivity(intent);

	}

	/**
	 * Static, so shared by all instances; setUIElements clears and refills it on every search.
	 */
	static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();

	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {

		if (null != v) {

			mHistoryData.clear();
			mHistoryData.addAll(tmpData);

			mHistoryListView = (ListView) findViewById(R.id.list_view);
			FilterAdapter adapter = new FilterAdapter(this, mHistoryData, R.layout.simple_list_item_crm, mShowKeys, mShowIds);
			mHistoryListView.setAdapter(adapter);
			mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, String> kv = (HashMap<String, String>) mHistoryListView.getItemAtPosition(position);
						onItemSelected(kv, position);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
					}
				}
			});
			// The results list is registered for a context menu each time it is rebuilt.
			registerForContextMenu(mHistoryListView);
		}

	}

	/**
	 * Copies only the keys present in the row into the result Intent; the row's _id travels as
	 * "exid". Then finishes with RESULT_OK.
	 */
	private void onItemSelected(HashMap<String, String> kv, int position) {

		// 呼叫者返回联系信息
		Intent intent = new Intent();
		if (kv.containsKey("c_name")) {
			intent.putExtra("c_name", kv.get("c_name").toString());
		}
		if (kv.containsKey("contacter")) {
			intent.putExtra("contacter", kv.get("contacter").toString());
		}
		if (kv.containsKey("mob")) {
			intent.putExtra("mob", kv.get("mob"));
		}
		if (kv.containsKey("addr")) {
			intent.putExtra("addr", kv.get("addr").toString());
		}
		if (kv.containsKey("_id")) {
			intent.putExtra("exid", kv.get("_id"));
		}

		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	/**
	 * Does not call super; it always finishes with RESULT_CANCELED and an empty Intent so the
	 * caller sees a cancel.
	 */
	@Override
	public void onBackPressed() {

		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

}
