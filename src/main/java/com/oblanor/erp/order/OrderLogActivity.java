/*
 * Shows the change log of one order, whose id arrives as the "data" extra. onCreate binds an empty
 * list with the empty-state tips shown, then getLog sends a GET to /order/get_logs.json with this
 * activity as the callback. A successful result replaces the rows with user name, shortened
 * description and formatted time. Each row keeps the full description for a popup opened by
 * tapping it. mDialog doubles as the in-flight marker: it is set while a request runs, cleared by
 * every outcome, and also decides what back does.
 */
package com.oblanor.erp.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.oblanor.erp.comp.CommonSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderLogActivity extends Activity implements
		BCHttpResultInterface {
	private ListView mListView;
	private SimpleAdapter mAdapter;
	private String mId;
	private TextView mTips;
	protected ProgressDialog mDialog;
	private ArrayList<HashMap<String, String>> mData;
	private static String TAG = "OrderLogActivity";
	private View mPopView;
	private LayoutInflater mInflater;
	private PopupWindow mPopWindow;
	private JSONArray mOrderLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_log);
		Intent intent = getIntent();
		try {
			// A missing extra leaves mId null, which getLog puts under "id" as is.
			mId = intent.getStringExtra("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mData = new ArrayList<HashMap<String, String>>();
		mInflater = LayoutInflater.from(this);
		mTips = (TextView) findViewById(R.id.tips);
		initList();
		getLog();
	}

	private void initList() {
		mListView = (ListView) findViewById(R.id.order_log_list_view);
		mAdapter = new CommonSimpleAdapter(this, mData,
				R.layout.simple_list_item_order_log, new String[] { "name",
						"event", "time" }, new int[] { R.id.item_name,
						R.id.item_event, R.id.item_time });
		mListView.setAdapter(mAdapter);
		// mData is still empty here, so the list starts hidden and the tips visible until logs
		// arrive.
		if (mData.isEmpty()) {
			mListView.setVisibility(View.GONE);
			mTips.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mTips.setVisibility(View.GONE);
		}
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new popup view is inflated on every tap; its close button dismisses the window
				// and drops the reference.
				mPopView = mInflater.inflate(R.layout.popup_visit_log_layout,
						null);
				Button cnf = (Button) mPopView.findViewById(R.id.btn_close);
				cnf.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mPopWindow != null) {
							mPopWindow.dismiss();
							mPopWindow = null;
						}
					}
				});
				TextView popTitle = (TextView) mPopView.findViewById(R.id.title);
				popTitle.setText("订单记录");
				@SuppressWarnings("unchecked")
				String content = ((HashMap<String, String>) mAdapter
						.getItem(position)).get("desc").toString();
				TextView popContent = (TextView) mPopView
						.findViewById(R.id.content);
				popContent.setText(content);
				mPopWindow = new PopupWindow(mPopView,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopWindow.setFocusable(true);
				mPopWindow.setOutsideTouchable(true);
				// Any touch dismisses the popup; returning false lets the touch still be handled
				// normally.
				mPopWindow.setTouchInterceptor(new View.OnTouchListener() {
					public boolean onTouch(View arg0, MotionEvent arg1) {
						mPopWindow.dismiss();
						return false;
					}
				});
				mPopWindow.showAtLocation((View) findViewById(R.id.order_log_main),
						Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
	}

	public void getLog() {
		// No new request is sent while a progress dialog is showing, so repeated calls do not
		// overlap.
		if (mDialog == null) {
			waiting();
			JSONObject para = AbladeApp.getInstance().getAppid();
			para.put("id", mId);
			BCHttpService svc = new BCHttpService(
					"/order/get_logs.json", BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
		}
	}

	protected final void waiting() {
		mDialog = ProgressDialog.show(this, "", Constants.loading, true);
	}

	private final void hideWaiting() {
		try {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		} catch (Throwable e) {
			// Any failure while dismissing is logged instead of thrown.
			Log.e(TAG, "[showWaiting]" + e.getMessage());
		}
	}

	private void procGetLogSucc(JSON data) {
		hideWaiting();
		try {
			mOrderLog = (JSONArray) data;
			// An empty log returns early, leaving the rows and the tips as they were.
			if (mOrderLog.size() == 0) {
				return;
			}
			mData.clear();
			for (int i = 0; i < mOrderLog.size(); i++) {
				JSONObject lg = mOrderLog.getJSONObject(i);
				HashMap<String, String> kv = new HashMap<String, String>();
				kv.put("name", lg.getString("user_name"));
				String desc =  BCUtil.getNotNullString(lg.getString("desc"));
				kv.put("desc", desc);
				// Descriptions over 10 characters show their first 8 plus "...": a 12-character
				// text shows 8 characters, while 9 or 10 characters show whole.
				if (desc.length() > 10) {
					kv.put("event", desc.substring(0, 8) + "...");
				} else {
					kv.put("event", desc);
				}
				kv.put("time", AbladeApp.getInstance().getTime(lg.getString("time")));
				mData.add(kv);
			}
			mAdapter.notifyDataSetChanged();
			if (mData.isEmpty()) {
				mListView.setVisibility(View.GONE);
				mTips.setVisibility(View.VISIBLE);
			} else {
				mListView.setVisibility(View.VISIBLE);
				mTips.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// While a request is pending, back only hides the dialog; the response is still handled
		// when it arrives.
		if (mDialog != null) {
			hideWaiting();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void resultHandler(JSON result) {
		procGetLogSucc(result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		// Errors and faults only hide the dialog, and the rows and tips keep their state.
		hideWaiting();
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
	}
}
