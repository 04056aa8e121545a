/*
 * Shows a pull-down list of dashboard summary rows fetched from "/dashboard.json", and opens a
 * query screen when a row is tapped. onCreate attaches the adapter to the shared mData list, then
 * loadData sends a GET with the app id. The mReceiver callback stores the returned JSONArray in
 * mDashItems, and updateData rebuilds mData from it. updateData then posts a message whose what is
 * the current mState, so mUIHandler tells the pull-down container which action has finished. For
 * that reason mState must be set before each request is sent.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.ColoredSimpleAdapter;
import com.oblanor.erp.comp.PullDownLstContainer;
import com.oblanor.erp.dashboard.QueryInventMainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * DashBoard
 * 
 */

public class ProduceDashBoardActivity extends Activity implements
		PullDownLstContainer.OnPullDownListener, AdapterView.OnItemClickListener {

	private static String TAG = "DashBoardActivity";

	private PullDownLstContainer mPullDownView;
	private ListView mListView;

	private static final int DB_DID_LOAD_DATA = 0;
	private static final int DB_DID_REFRESH = 1;
	private static final int DB_DID_MORE = 2;

	/**
	 * Holds one of the DB_DID_* codes for the action in progress. updateData reads it when it
	 * posts its completion message.
	 */
	private int mState;

	SimpleAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter. It is cleared and refilled in place rather than replaced,
	 * because the adapter keeps this same reference.
	 */
	ArrayList<HashMap<String, String>> mData = null;// 动态数组，存放数据，列表项所需要的数据

	/**
	 * Keys pair by position with mIds: "t1" fills R.id.t1, "v1" fills R.id.v1, and so on. Both
	 * arrays must keep the same order and length.
	 */
	private String[] mKeys = new String[] { "t1", "v1", "t2", "v2", "t3", "v3",
			"t4", "v4" };// 关联
	private int[] mIds = new int[] { R.id.t1, R.id.v1, R.id.t2, R.id.v2,
			R.id.t3, R.id.v3, R.id.t4, R.id.v4 };

	private ProgressBar mProgressBar;
	private ImageView mRefreshBtn;

	/**
	 * Stays null until the first JSONArray arrives; updateData skips rebuilding while it is null.
	 */
	private JSONArray mDashItems;
	
	/**
	 * One callback serves both pull-to-refresh and the refresh button. Every outcome hides the
	 * spinner, but only a JSONArray result changes the list.
	 */
	private BCHttpResultInterface mReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashbd);

		mData = new ArrayList<HashMap<String, String>>();
		mAdapter = new ColoredSimpleAdapter(this, mData,
				R.layout.simple_list_item_dashboard, mKeys, mIds);
		addListView();// 初始化ListView

		initReceiver();

		mState = DB_DID_LOAD_DATA;

		initRefreshBtn();

		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initReceiver() {
		mReceiver = new BCHttpResultInterface() {
			@Override
			public void resultHandler(JSON result) {
				hideWaiting();
				// A reply that is not a JSONArray is dropped, and the rows already shown stay as
				// they are; updateData still ends the load or refresh of the pull-down list.
				if (result instanceof JSONArray) {
					mDashItems = (JSONArray) result;
				}
				updateData();
			}

			@Override
			public void errorHandler(String errorMsg) {
				hideWaiting();
				updateData();
			}

			@Override
			public void faultHandler(String faultMsg) {
				hideWaiting();
				updateData();
			};
		};
	}

	protected void addListView() {
		try {
			mPullDownView = (PullDownLstContainer) findViewById(R.id.pull_down_view);
			mPullDownView.setOnPullDownListener(this);

			mListView = mPullDownView.getListView();

			// The adapter is created in onCreate before this method runs, so it already exists
			// when it is attached here.
			mListView.setAdapter(mAdapter);

			// A transparent selector removes the press highlight on rows.
			mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			mListView.setOnItemClickListener(this);
			mListView.setDivider(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void loadData() {
		final String urlString = "/dashboard.json";

		JSONObject para = AbladeApp.getInstance().getAppid();
		// When getAppid returns null, nothing is sent and the spinner is not shown.
		if (para != null) {
			BCHttpService svc = new BCHttpService(urlString,
					BCHttpService.HttpRequestType.GET);
			svc.setCallback(mReceiver);
			svc.send(para);
			waiting();
		}
	}

	/**
	 * Each server item becomes one row. "desc" goes to t1; for i = 0..2, table[0][i][1] goes to
	 * t(i+2) and table[1][i] goes to v(i+2). For example, table
	 * [[[x,"A"],[x,"B"],[x,"C"]],[5,6,7]] gives t2="A" v2="5", t3="B" v3="6", t4="C" v4="7",
	 * before any prefix is added.
	 */
	protected void updateData() {
		try {
			if (mDashItems != null) {
				mData.clear();

				for (int j = 0; j < mDashItems.size(); j++) {
					JSONObject item = mDashItems.getJSONObject(j);
					HashMap<String, String> kv = new HashMap<String, String>();

					kv.put("t1", item.get("desc").toString());
					String value;
					for (int i = 0; i < 3; i++) {
						kv.put("t" + (i + 2),
								item.getJSONArray("table").getJSONArray(0)
										.getJSONArray(i).getString(1)
										.toString());
						String prefix = "";
						// The currency prefix depends on row and column. Row 0 gets "￥" on v3 and
						// v4, and rows 1 and 2 get it on v4 only. Every other cell, and every row
						// from the fourth on, has no prefix; for example, j=0 and i=1 with value 6
						// gives "￥6".
						if (j == 0 && (i == 2 || i == 1)) {
							prefix = "￥";
						}

						if (j == 1 && i == 2) {
							prefix = "￥";
						}
						if (j == 2 && i == 2) {
							prefix = "￥";
						}

						// getIntValue reads each value as an int, so it is shown as a whole
						// number.
						value = prefix
								+ item.getJSONArray("table").getJSONArray(1)
										.getIntValue(i);

						kv.put("v" + (i + 2), value); // 金额统一显示为 "￥" ;
					}

					mData.add(kv);
				}

				mAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The what value chooses which notifyDid… method the container receives, and the Handler
		// runs it on the main thread.
		Message msg = mUIHandler.obtainMessage(mState);

		msg.obj = "After refresh " + System.currentTimeMillis();
		// 发送消息更新UI
		msg.sendToTarget();
	}

	/**
	 * The Handler is built during activity construction on the main thread. Its handleMessage
	 * therefore runs there, even for messages sent from onMore's background thread.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case DB_DID_LOAD_DATA:
				// Every sender in this class sets obj, so this notify always runs.
				if (msg.obj != null) {
					mAdapter.notifyDataSetChanged();
				}

				mPullDownView.notifyDidLoad();
				break;
			case DB_DID_REFRESH:
				String refreshText = (String) msg.obj;
				mAdapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh();
				break;
			case DB_DID_MORE:
				String moreText = (String) msg.obj;
				mAdapter.notifyDataSetChanged();
				mPullDownView.notifyDidMore();
				break;
			default:

				break;
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Positions map to fixed screens: 0 QueryPurchasedActivity, 1 QueryInventMainActivity, 2
		// QuerySampleActivity, 3 QueryProduceTaskActivity. Later positions do nothing.
		if (position == 0) {
			showOrder();
		} else if (position == 1) {
			showInvent();
		} else {
			if (position == 2) {
				showSample();
			}
			if (position == 3) {
				showProduce();
			}
		}

	}

	private void showOrder() {
		Intent intent = new Intent(this, QueryPurchasedActivity.class);

		startActivity(intent);
	}
	
	private void showProduce() {
		Intent intent = new Intent(this, QueryProduceTaskActivity.class);
		
		startActivity(intent);
	}

	private void showSample() {
		Intent intent = new Intent(this, QuerySampleActivity.class);

		startActivity(intent);
	}

	private void showInvent() {
		Intent intent = new Intent(this, QueryInventMainActivity.class);

		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		mState = DB_DID_REFRESH; // DID Refresh

		loadData();
	}

	@Override
	public void onMore() {
		// No extra data is loaded. The thread only posts DB_DID_MORE, so the container leaves its
		// load-more state and the list is redrawn.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mState = DB_DID_MORE;
				Message msg = mUIHandler.obtainMessage(mState);

				msg.obj = "After refresh " + System.currentTimeMillis();
				// 发送消息更新UI
				msg.sendToTarget();
			}
		}).start();

	}

	@Override
	public void onBackPressed() {
		// Restores the refresh icon before leaving, in case a request is still pending.
		this.hideWaiting();
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		onBackPressed();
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

	/**
	 * This is the refresh-button path. It sets mState to DB_DID_REFRESH, so the finished message
	 * calls notifyDidRefresh. With no app id it shows a dialog asking the user to log in again,
	 * and sends nothing.
	 */
	public void onRefresh(View v) {
		this.waiting();
		mState = DB_DID_REFRESH;

		JSONObject para = AbladeApp.getInstance().getAppid();
		if (para == null) {
			this.hideWaiting();
			new AlertDialog.Builder(this).setTitle("错误")
					.setNegativeButton("取消", null).setMessage("请重新登录")
					.show();
		} else {
			final String urlString = "/dashboard.json";
			BCHttpService svc = new BCHttpService(urlString,
					BCHttpService.HttpRequestType.GET);
			svc.setCallback(mReceiver);
			svc.send(para);
		}
	}

}
