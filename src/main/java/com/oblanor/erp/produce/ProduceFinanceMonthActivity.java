/*
 * Shows one month's sales per branch as a list sorted by revenue and as a pie chart. onCreate
 * takes the intent's "data" JSON array and its "year_month" string. initData keeps only the
 * entries for that month and sorts them by price, highest first, into mStatedByBranch. initList
 * and initChart both read that shared list, so row i and slice i describe the same branch. Branch
 * ids are turned into names through AbladeApp's getBranchName, and each slice label also carries
 * the branch's whole-percent share of the month's total.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ProduceFinanceMonthActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private final String TAG = "ProduceFinanceMonthActivity";
	private ListView mListView;
	SimpleAdapter mListAdapter = null;
	/**
	 * Row maps for the SimpleAdapter, one per entry of mStatedByBranch in sorted order, each keyed
	 * "customer" and "price" to match mShowKeys.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private GraphicalView mChartView;
	private LinearLayout mChartContainer;
	private CategorySeries mSeries;
	/**
	 * The pie's shared renderer; initRender appends one series renderer per slice, so it is filled
	 * once per activity instance.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	private Resources mRes;

	private JSONArray mMonthStat;

	/**
	 * Parallel with mShowIds: the key at each index fills the view id at the same index, so
	 * "customer" goes to R.id.branch and "price" to R.id.price.
	 */
	private String[] mShowKeys = new String[] { "customer", "price" };
	private int[] mShowIds = new int[] { R.id.branch, R.id.price };

	/**
	 * Entries of the shown month only, sorted by price descending; the list and the chart both
	 * build from it in this order.
	 */
	private ArrayList<JSONObject> mStatedByBranch = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_finance_month_query);

		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		mChartContainer = (LinearLayout) findViewById(R.id.chart);

		mRes = getResources();

		Intent intent = getIntent();

		// initData must run first, because initList and initChart both read the mStatedByBranch it
		// fills.
		initData(intent);
		initList();
		initChart();
	}

	private void initData(Intent intent) {

		String data = intent.getStringExtra("data");

		mMonthStat = JSON.parseArray(data);
		final String year_month = intent.getStringExtra("year_month");

		TextView title = (TextView)findViewById(R.id.title);
		title.setText( year_month  + " 销售情况");
		
		// 对销售记录进行归纳
		for (int i = 0; i < mMonthStat.size(); i++) {

			// The entry is kept only when its "year_month" equals the extra; entries for other
			// months are dropped.
			JSONObject stat_month_branch = mMonthStat.getJSONObject(i);

			// 判断是否为当月的归纳
			if (stat_month_branch.getString("year_month").equals(year_month)) {
				mStatedByBranch.add(stat_month_branch);
			}
		}

		// 按照营收进行排序
		Collections.sort(mStatedByBranch, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {

				double lhs_price = lhs.getDoubleValue("price");
				double rhs_price = rhs.getDoubleValue("price");

				// Arguments are swapped so larger prices sort first: compare(300, 500) returns a
				// positive value, which places the 500 entry ahead.
				return Double.compare(rhs_price, lhs_price);

			}

		});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		try {
			HashMap<String, Object> map = (HashMap<String, Object>) mListView.getItemAtPosition(position);

		}

		catch (Exception e) {

			Log.e(TAG, e.getMessage());

		}

	} //// end of onItemClick

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBackClick(View v) {
		this.onBackPressed();
	}

	private String getNameByExid(String exid) {

		JSONArray customers = AbladeApp.getInstance().mCacheManager
				.getJsonArray("customers");

		for (Object c : customers) {
			JSONObject customer = (JSONObject) c;
			if (customer.get("_id").equals(exid)) {
				return customer.getString("c_name");
			}
		}

		return "";
	}

	private void initList() {

		for (int i = 0; i < mStatedByBranch.size(); i++) {

			HashMap<String, Object> kv = new HashMap<String, Object>();

			// The branch name is stored under the key "customer" because mShowKeys binds that key
			// to the R.id.branch view.
			String bid = mStatedByBranch.get(i).getString("bid");

			// id 转为名称
			String customer = AbladeApp.getInstance().getBranchName(bid);
			kv.put("customer", customer);
			// The list reads price with getInteger, while initChart reads the same field with
			// getDoubleValue.
			kv.put("price", mStatedByBranch.get(i).getInteger("price"));

			mData.add(kv);

		}

		// Rows keep mData order, which is the sorted order of mStatedByBranch.
		mListAdapter = new SimpleAdapter(this, mData,
				R.layout.simple_list_item_finance_month, mShowKeys, mShowIds);

		mListView.setAdapter(mListAdapter);

	}

	/**
	 * Adds count series renderers whose colours come from a fixed table, then sets the pie's
	 * touch, label, background and margin styling.
	 */
	private void initRender(int count) {

		final int[] COLORS = 
            { 
			Color.parseColor("#339966"),
			Color.parseColor("#ca0e68"), 
			Color.parseColor("#d9c3a7"),
			Color.parseColor("#98c6b8"), 
			Color.parseColor("#eeccf4"),
			Color.parseColor("#abaa4b"),
			
			Color.parseColor("#619142"),
			Color.parseColor("#9d455a"),
			Color.parseColor("#5b3673"), 
			Color.parseColor("#eecd6b"),		// 金色的	
			Color.parseColor("#eee3c1"),		// 米色的	
			Color.parseColor("#7373eb"),
			Color.parseColor("#c1c1eb"),
			
			Color.parseColor("#6aec6a"),
			Color.parseColor("#bfecbf"),
			Color.parseColor("#ccccff"),
			Color.parseColor("#9966ff"),
			Color.parseColor("#ff99cc"),
			
			Color.parseColor("#ff6699"), 
			Color.parseColor("#ccff99"),
			Color.parseColor("#5fb85f"),
            };
		
		for (int i = 0; i < count; i++) {
			SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();

			// The index wraps modulo the 21-entry table, so past 21 slices the colours repeat:
			// zero-based slice 21 reuses the first colour, slice 22 the second.
			renderer.setColor(COLORS[i % COLORS.length]);
			mRenderer.addSeriesRenderer(renderer);
		}
		mRenderer.setClickEnabled(true);

		mRenderer.setShowLegend(false);

		mRenderer.setLabelsTextSize(20f);

		mRenderer.setLabelsColor(Color.MAGENTA);

		// 拖动
		mRenderer.setPanEnabled(true, true);

		// 背景
		mRenderer.setBackgroundColor(mRes.getColor(R.color.white));

		// 放大
		mRenderer.setZoomEnabled(true);
		mRenderer.setZoomRate(2f);

		// 最外层框框
		mRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));

		mRenderer.setAxesColor(Color.BLUE);
		// The last call wins, so this replaces the magenta set earlier and labels draw black.
		mRenderer.setLabelsColor(Color.BLACK);

		mRenderer.setXLabelsColor(Color.BLACK);
	}

	/**
	 * Builds the pie in two passes over mStatedByBranch: the first sums every price so the second
	 * can label each slice with its share.
	 */
	private void initChart() {

		double total = 0d;
		mSeries = new CategorySeries("");

		for (int i = 0; i < mStatedByBranch.size(); i++) {

			total += mStatedByBranch.get(i).getDoubleValue("price");

		}

		for (int i = 0; i < mStatedByBranch.size(); i++) {

			double price = mStatedByBranch.get(i).getDoubleValue("price");

			String bid = mStatedByBranch.get(i).getString("bid");

			String customer = AbladeApp.getInstance().getBranchName(bid);

			// The slice value is the raw price, but the int cast truncates the label's share:
			// prices 500/300/200 give 50%, 30% and 20%, while 1/1/1 give 33% each. If every price
			// is zero, 0/0 is NaN and the cast gives 0%.
			mSeries.add(customer + "(" + (int) (100.0 * price / total) + "%)", price);

		}

		// 取count个颜色
		initRender(mSeries.getItemCount());

		// mChartView starts null, so the first build creates the pie view and adds it to fill the
		// container; the repaint branch is reached only if initChart runs again on this instance.
		if (mChartView == null) {

			mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);

			mChartContainer.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));

			// 背景
			mChartView.setBackgroundColor(mRes.getColor(R.color.whitesmoke));

		}

		else {
			mChartView.repaint();
		}

	}

}
