/*
 * Shows a list of charges fetched over HTTP for a chosen time range, lets the user filter them by
 * text, and opens a detail screen for a tapped row. getCharges sends a GET request with the range
 * and shows a progress bar. The result, error and fault callbacks each hide it, and on success
 * updateDataSrc rebuilds mData from the returned array and sorts it. Typing in the search box
 * builds a filtered copy and shows it in a list inflated into the container through a ViewStub. A
 * tap on either list looks up the raw record in mCharges by order_sn and passes it as a JSON
 * string to QueryChargeDetailActivity.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;
import com.oblanor.erp.comp.IndexAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryChargeActivity extends Activity implements
		AdapterView.OnItemClickListener, BCHttpResultInterface {
	private final String TAG = "ChargeQueryActivity";
	private ListView mListView;
	private ListView mHistoryListView;
	private EditText mSearchName;
	SimpleAdapter mAdapter = null;
	/**
	 * Rows bound to mListView. Each is a copy of one charge's key/value pairs, so sorting or
	 * filtering them leaves mCharges in server order.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static, so it is shared by every instance of this activity. setUIElements replaces its
	 * contents with each search result.
	 */
	static ArrayList<HashMap<String, Object>> mHistoryData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Last array received from the server, which startChargeDetail searches for the tapped
	 * order_sn. It stays null until the first array response arrives.
	 */
	private JSONArray mCharges;
	LinearLayout mListContainer;
	/**
	 * Static because the static FilterAdapter reads it to inflate its rows and cannot reach
	 * instance fields.
	 */
	private static int mListItemId;
	private LayoutInflater mInflater;
	private PopupWindow popupWindow;
	
	/**
	 * Labels of the time-range options. The index chosen here is what getCharges turns into the
	 * time_ago parameter.
	 */
	private final static String[] mOpts = new String[]{
		"今天", "最近7天", "最近30天"
	};
	/**
	 * Index into mOpts. It starts at 1, so the first load shows the second label and sends
	 * time_ago 4.
	 */
	private int mSpinnerSelected = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_charge_query);
		super.onCreate(savedInstanceState);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		mSearchName = (EditText) findViewById(R.id.search_txt);
		mListContainer = (LinearLayout) findViewById(R.id.list_view_container);

		mListItemId = R.layout.simple_list_item_charge_query;
		mAdapter = new QueryOrderAdapter(this, mData, mListItemId,
				mShowKeys, mShowIds);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		initSearchListener();
		initUrl();
		initRefreshBtn();
		initSpinner();
		// Starts the first load. The progress views and the adapter must be set up first, since
		// waiting() and the callback use them.
		getCharges(mSpinnerSelected);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private String mUrl;
	private ImageView mRefreshBtn;
	private ProgressBar mProgressBar;
	private Button mSpinner;

	private void initUrl() {
		mUrl = "/charge.json";
	}


	/**
	 * On a non-empty JSONArray it replaces mCharges. A non-array result leaves the previous
	 * mCharges in place and rebuilds the rows from it, and if mCharges is still null the exception
	 * is caught and the list stays empty.
	 */
	private void updateDataSrc(JSON result) {
		try {
			mData.clear();
			// Notifies right away, so the list is blank even when the method returns early on an
			// empty array.
			mAdapter.notifyDataSetChanged();
			if (result instanceof JSONArray) {
				mCharges = (JSONArray) result;
				if (mCharges.isEmpty()) {
					Toast.makeText(this, "无数据！", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Iterator<Object> itr = mCharges.iterator();
			while (itr.hasNext()) {
				HashMap<String, Object> kv = new HashMap<String, Object>();
				JSONObject item = (JSONObject) itr.next();
				kv.putAll(item);
				mData.add(kv);
			}

			// Sorts by order_sn in descending string order, compared character by character. For
			// example, B2 comes before B10 because '2' is greater than '1'.
			Collections.sort(mData, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> o1,
						HashMap<String, Object> o2) {
					return o2.get("order_sn").toString()
							.compareTo(o1.get("order_sn").toString());
				}
			});
			mAdapter.notifyDataSetChanged();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	ViewStub mViewStub;

	private void initSearchListener() {
		mSearchName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Removes the previous result list, and anything else in the container, before a
				// new one is inflated, so results never stack.
				mListContainer.removeAllViews();
				final ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
				try {
					// A row matches when the lowercased text occurs in the lowercased order_sn, in
					// the pinyin form of c_name, or in c_name itself. Empty text matches every
					// row, since indexOf("") is 0.
					for (HashMap<String, Object> kv : mData) {
						String ori_c_name = kv.get("c_name").toString();
						String c_name = AbladeApp.Ch2Pinyin(ori_c_name);
						String k = s.toString().toLowerCase();
						// to lower case
						if (kv.get("order_sn").toString().toLowerCase()
								.indexOf(k) != -1
								|| c_name.indexOf(k) != -1
								|| ori_c_name.indexOf(k) != -1) {
							tempData.add(kv);
						}
					}
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
				// Inflating the stub replaces it in the container with the list_view_container
				// layout. The inflate listener then fills that layout with the matches.
				mViewStub = new ViewStub(QueryChargeActivity.this, R.layout.list_view_container);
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
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			HashMap<String, Object> kv = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
			String order_sn = ((String) kv.get("order_sn")).toString();
			onItemSelected(order_sn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onItemSelected(String order_sn) {
		startChargeDetail(order_sn);
	}
	
	/**
	 * Does nothing when inflation produced no view. Otherwise it copies the matches into
	 * mHistoryData, so the new FilterAdapter and its click handler read the same rows. Once
	 * mHistoryListView is set, resultHandler re-runs the search after each reload.
	 */
	private void setUIElements(View v, ArrayList<HashMap<String, Object>> tmpData) {
		if (v != null) {
			mHistoryData.clear();
			mHistoryData.addAll(tmpData);
			// Looked up through the activity rather than the inflated view, so it takes the view
			// with this id found in the activity's whole view tree.
			mHistoryListView = (ListView) findViewById(R.id.list_view);
			// 查询结果以列表显示
			FilterAdapter adaptor = new FilterAdapter(
					QueryChargeActivity.this, mHistoryData, mListItemId,
					mShowKeys, mShowIds);
			mHistoryListView.setAdapter(adaptor);
			mHistoryListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long arg3) {
							try {
								HashMap<String, Object> kv = (HashMap<String, Object>) mHistoryListView
										.getItemAtPosition(position);
								String order_sn = kv.get("order_sn")
										.toString();
								onItemSelected(order_sn);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			registerForContextMenu(mHistoryListView);
		}
	}
	
	/**
	 * Compares with String.equals against the raw value, so only records whose order_sn is a
	 * string equal to charge_sn are found. With no match, the detail screen starts without a data
	 * extra.
	 */
	private void startChargeDetail(String charge_sn) {
		String data = null;
		Iterator<Object> itr = mCharges.iterator();
		while(itr.hasNext()) {
			JSONObject item = (JSONObject) itr.next();
			if (charge_sn.equals(item.get("order_sn"))) {
				data = item.toString();
				break;
			}
		}
		Intent intent = new Intent(this, QueryChargeDetailActivity.class);
		if (data != null) {
			intent.putExtra("data", data);
		}
		startActivity(intent);
	}

	/**
	 * Status 0, 1 and 2 each pick their own drawable, and any other value falls back to
	 * pay_status0. A null status throws.
	 */
	static int getImgIdByStatus(String status) {
		int img_id = R.drawable.pay_status0;
		if (status.equals("0"))
			img_id = R.drawable.pay_status0;
		if (status.equals("1"))
			img_id = R.drawable.pay_status1;
		if (status.equals("2"))
			img_id = R.drawable.pay_status2;
		return img_id;
	}

	/**
	 * Turns the option index into time_ago: 0 sends 1, 1 sends 4, 2 sends 3, and any other index
	 * sends 0. The value is put into the object returned by getAppid() before the GET is sent, and
	 * the progress bar stays up until one of the callbacks runs.
	 */
	private void getCharges(int id) {

		JSONObject para = AbladeApp.getInstance().getAppid();
		int time_ago = 0;
		switch(id) {
		case 0: 
			time_ago = 1;
			break;
		case 1: 
			time_ago = 4;
			break;
		case 2: 
			time_ago = 3;
			break;
		}
		para.put("time_ago", time_ago);
		BCHttpService svc = new BCHttpService(mUrl, BCHttpService.HttpRequestType.GET);
		svc.setCallback(this);
		svc.send(para);
		waiting();
	}

	private void initRefreshBtn() {
		mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
		mRefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
	}

	private void waiting() {
		mProgressBar.setVisibility(View.VISIBLE);
		mRefreshBtn.setVisibility(View.GONE);
	}

	private void hideWaiting() {
		mProgressBar.setVisibility(View.GONE);
		mRefreshBtn.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Must run before onSpinnerClick, which uses the inflater and button set here.
	 */
	private void initSpinner() {
		mInflater = this.getLayoutInflater();
		mSpinner = (Button) findViewById(R.id.spinner);
		mSpinner.setText("财务: " + mOpts[mSpinnerSelected]);
	}


	/**
	 * Builds a new popup on each call, as wide as the button and listing mOpts. The arrow icon
	 * points up while the popup is open and back down on dismissal.
	 */
	public void onSpinnerClick(View v) {
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.title_tag_up), null);
		View view = mInflater.inflate(R.layout.popup_opt_layout, null);
		popupWindow = new PopupWindow(view, mSpinner.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final ListView list = (ListView) view.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, R.id.text1, mOpts);
		list.setAdapter(adapter);
		popupWindow.setFocusable(true);
		// Focusable plus outside-touchable lets a tap outside close the popup, which fires the
		// dismiss listener below.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popmenu_bg));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Picking an option stores its index, updates the label and reloads before the
				// popup closes.
				String data = list.getItemAtPosition(position).toString();
				mSpinnerSelected = position;
				mSpinner.setText("财务: " + data);
				getCharges(mSpinnerSelected);
				dismissPopupWindow();
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				toggleSpinnerNormal();
			}
		});
		popupWindow.showAsDropDown(mSpinner, 0, 0);
	}

	private void toggleSpinnerNormal() {
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.title_tag_down), null);
	}

	/**
	 * Resets the arrow even when the popup is already gone, since the dismiss listener fires only
	 * on an actual dismissal.
	 */
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		toggleSpinnerNormal();
	}
	
	@Override
	public void onBackPressed() {
		hideWaiting();		
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		updateDataSrc(result);
		if (mHistoryListView != null) // a search shows its own list: filter the new data again
			mSearchName.setText(mSearchName.getText().toString());
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		// Both failure paths end the same way: the progress bar is hidden and a network-failure
		// message is passed to AlterDialogException.
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}
	
	/**
	 * Reloads with the currently selected range.
	 */
	public void onRefresh(View v) {
		getCharges(mSpinnerSelected);
	}
	
	/**
	 * Builds search-result rows by hand with a ViewHolder: order number, customer name, a ￥ sign,
	 * amount and status icon. It is static, so it reads the static mListItemId.
	 */
	private static class FilterAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		private Context mCtxt;

		public FilterAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mInflater = LayoutInflater.from(context);
			mCtxt = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FilterAdapter.ViewHolder holder;

			// Only a new row view is inflated and searched for its child views. A recycled view
			// reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(mListItemId, null);

				holder = new FilterAdapter.ViewHolder();
				holder.sn = (TextView) convertView.findViewById(R.id.sn);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.state = (ImageView) convertView
						.findViewById(R.id.item_img_state);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.image_arrow);
				holder.symbol = (TextView) convertView.findViewById(R.id.symbol);
				convertView.setTag(holder);
			} else {
				holder = (FilterAdapter.ViewHolder) convertView.getTag();
			}

			// Each row must hold order_sn, c_name, to_pay and status, because a missing one throws
			// from getView.
			HashMap<String, Object> kv = (HashMap<String, Object>) getItem(position);

			holder.sn.setText(kv.get("order_sn").toString());
			holder.name.setText(kv.get("c_name").toString());
			holder.symbol.setText("￥");

			holder.price.setText(kv.get("to_pay").toString());

			String status = kv.get("status").toString();

			// Uses the same status-to-icon mapping as getImgIdByStatus.
			int img_id = R.drawable.pay_status0;
			if (status.equals("0")) {
				img_id = R.drawable.pay_status0;
			} else if (status.equals("1")) {
				img_id = R.drawable.pay_status1;
			} else if (status.equals("2")) {
				img_id = R.drawable.pay_status2;
			} 
			holder.state.setImageDrawable(mCtxt.getResources().getDrawable(img_id));
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.image_arrow);
			return convertView;
		}

		// ViewHolder
		static class ViewHolder {
			TextView sn;
			TextView name;
			TextView price;
			ImageView arrow;
			ImageView state;
			TextView symbol;
		}
	}

	/**
	 * The keys in mShowKeys bind by position to these views: order_sn to sn, c_name to name,
	 * to_pay to price.
	 */
	private int[] mShowIds = { R.id.sn, R.id.name, R.id.price };
	private String[] mShowKeys = { "order_sn", "c_name",  "to_pay" };
	
	/**
	 * Main list adapter. It lets IndexAdapter build the row, passing order_sn as its last
	 * argument, then sets the status icon. Status is read before the row is built, so a row
	 * without status throws.
	 */
	class QueryOrderAdapter extends IndexAdapter {
		Context mCtxt;

		public QueryOrderAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to, "order_sn");
			mCtxt = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String status = ((HashMap<String, Object>) getItem(position)).get(
					"status").toString();

			int img_id = getImgIdByStatus(status);

			View view = super.getView(position, convertView, parent);
			ImageView st = (ImageView) view.findViewById(R.id.item_img_state);
			st.setImageDrawable(mCtxt.getResources().getDrawable(img_id));
			return view;
		}
	}


}
