/*
 * Hosts three tabs over one production task JSON string: basic info, material list and
 * material-pick records. Each tab is a child activity that receives the same "data" extra and
 * parses it on its own. After adding the tabs, onCreate restyles every tab indicator and then sets
 * the title bar to the task's "sn" value. That value comes from mToVerifiedOrder, which is parsed
 * with org.json partway through the tab setup.
 */
package com.oblanor.erp.produce;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.oblanor.erp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskTabActivity extends TabActivity {

	private static String TAG = "ProduceTabActivity";
	private String data;
	private TabHost tabHost;

	private JSONObject mToVerifiedOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_verify_tab);

		data = getIntent().getStringExtra("data");
		tabHost = getTabHost();

		try {
			Intent intent_basic = new Intent().setClass(this,
					TaskBasicActivity.class);
			intent_basic.putExtra("data", data);
			TabHost.TabSpec tab1 = tabHost.newTabSpec("basic")
					.setIndicator("基本信息").setContent(intent_basic);
			tabHost.addTab(tab1);

			Intent intent_material = new Intent(this,
					TaskMaterialActivity.class);
			intent_material.putExtra("data", data);
			TabHost.TabSpec tab2 = tabHost.newTabSpec("material")
					.setIndicator("物料清单").setContent(intent_material);
			tabHost.addTab(tab2);

			// This parse sits between the second and third tabs, so a string that fails to parse
			// jumps to the catch with only two tabs added and the styling loop skipped.
			mToVerifiedOrder = new JSONObject(data);

			Intent intent_log = new Intent(this,
					TaskMaterialRecordActivity.class);
			intent_log.putExtra("data", data);
			TabHost.TabSpec tab3 = tabHost.newTabSpec("order_log")
					.setIndicator("领料记录").setContent(intent_log);
			tabHost.addTab(tab3);

			TabWidget tabWidget = tabHost.getTabWidget();
			// Restyles every indicator: black title text, title moved from the bottom to the
			// centre, and a fixed height with the radio_btn background. The cast below expects
			// each indicator title to sit in a RelativeLayout.
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				View child = tabWidget.getChildAt(i);
				TextView tv = (TextView) child.findViewById(android.R.id.title);
				tv.setTextColor(this.getResources()
						.getColor(R.color.black));
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv
						.getLayoutParams();
				// Passing 0 as the subject clears the ALIGN_PARENT_BOTTOM rule, so the title can
				// centre instead of staying at the bottom.
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				// The height is set in raw pixels, not density-independent units.
				child.getLayoutParams().height = 70;
				child.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.radio_btn));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.d(TAG, "tabid " + tabId);
				if (tabId.equals("order_log")) {
					getLocalActivityManager().getActivity(
							tabHost.getCurrentTabTag());
				}
			}
		});
		initTitle();
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.title_name);
		try {
			// A missing "sn" throws JSONException, which is printed, and the title keeps its
			// layout text.
			title.setText("生产单号: " + mToVerifiedOrder.getString("sn"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Click handler for the back button; it goes through onBackPressed, which finishes this tab
	 * host.
	 */
	public void onBackClick(View v) {
		this.onBackPressed();
	}
}
