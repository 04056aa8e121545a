/*
 * Shows one month's sales split by branch as a pie chart and a list, without any network request.
 * initData reads the response that QueryFinanceActivity cached under the url extra, keeps the
 * entries of element 2 whose year_month equals the extra, and sorts them by price, largest first.
 * initList and initChart both read that list, so they must run after initData. Branch ids are
 * turned into names through AbladeApp.getBranchName for both views.
 */
package com.oblanor.erp.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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

public class QueryFinanceMonthActivity extends Activity implements
		OnItemClickListener {

	private final String TAG = "QueryFinanceActivity";
	private GraphicalView mChartView;
	private ListView mListView;
	private LinearLayout mChartContainer;
	private CategorySeries mSeries;
	private Resources mRes;
	SimpleAdapter mListAdapter = null ;
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private String mShowKeys[] = new String[] { "branch", "price" };
	private int mShowIds[] = new int[]{R.id.branch, R.id.price} ;

	/**
	 * Branch entries for the chosen month, sorted by price in descending order; the list rows and
	 * the pie slices follow this order.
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
		Intent intent = getIntent() ;
		
		initData(intent) ;
		initList();
		initChart();
		
	}
	
	/**
	 * If nothing is cached under url, _tStat is null and the getJSONArray call throws.
	 */
	private void initData(Intent intent) {
		String url = intent.getStringExtra("url") ;
		String year_month = intent.getStringExtra("year_month") ;

		TextView title = (TextView)findViewById(R.id.title) ;
		title.setText(year_month + " 销售情况") ;
		
		JSONArray _tStat = (JSONArray)AbladeApp.getInstance().mDataStore.get(url) ;
		JSONArray stat_by_branch = _tStat.getJSONArray(2) ;
		for (int i = 0; i < stat_by_branch.size(); i++) {
			JSONObject stat_month_branch = stat_by_branch.getJSONObject(i) ;
			// Entries for other months are skipped, so a month with no matches leaves an empty
			// list and an empty pie.
			if (stat_month_branch.getString("year_month").equals(year_month))
				mStatedByBranch.add(stat_month_branch) ;
		}
		Collections.sort(mStatedByBranch, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // The arguments are reversed to give descending order: prices 300 and 500 put the
                // 500 entry first.
                return Double.compare(o2.getDoubleValue("price"), o1.getDoubleValue("price"));
            }
        });
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> itemAtPosition = (HashMap<String, Object>) mListView
					.getItemAtPosition(position);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed() ;
	}

	public void onBackClick(View v) {
		this.onBackPressed() ;
	}

	/**
	 * Each row map carries only the branch name and the price as an integer, matching mShowKeys
	 * for the row layout.
	 */
	private void initList() {
		for (int i = 0; i < mStatedByBranch.size(); ++i) {
            HashMap<String, Object> kv = new HashMap<String, Object>() ;
            String bid = mStatedByBranch.get(i).getString("bid") ;
            String branch = AbladeApp.getInstance().getBranchName(bid) ;
            kv.put("branch", branch) ;
            kv.put("price", mStatedByBranch.get(i).getInteger("price"));
            mData.add(kv);
        }
		mListAdapter = new SimpleAdapter(this, mData,
                R.layout.simple_list_item_finance_month, mShowKeys, mShowIds);
        mListView.setAdapter(mListAdapter);
	}
	
	/**
	 * Adds one series renderer per slice, in slice order, then sets chart-wide styling. With 21
	 * colours, slice index 21 takes the first colour again.
	 */
	private void initRender(int count) {
		int[] COLORS = new int[] { Color.parseColor("#339966"),
				Color.parseColor("#ca0e68"), Color.parseColor("#d9c3a7"),
				Color.parseColor("#98c6b8"), Color.parseColor("#eeccf4"),
				Color.parseColor("#abaa4b"), Color.parseColor("#619142"),
				Color.parseColor("#9d455a"), Color.parseColor("#5b3673"),
				Color.parseColor("#eecd6b"), Color.parseColor("#eee3c1"),
				Color.parseColor("#7373eb"), Color.parseColor("#c1c1eb"),
				Color.parseColor("#6aec6a"), Color.parseColor("#bfecbf"),
				Color.parseColor("#ccccff"), Color.parseColor("#9966ff"),
				Color.parseColor("#ff99cc"), Color.parseColor("#ff6699"),
				Color.parseColor("#ccff99"), Color.parseColor("#5fb85f") };
		for (int i = 0; i < count; i++) {
			SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
			// colors repeat when there are more slices than colors
			renderer.setColor(COLORS[i % COLORS.length]);
			mRenderer.addSeriesRenderer(renderer);
		}

		mRenderer.setClickEnabled(true);
		mRenderer.setShowLegend(false);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLabelsColor(Color.MAGENTA);

		mRenderer.setPanEnabled(true, true);
		mRenderer.setBackgroundColor(mRes
				.getColor(R.color.white));

		mRenderer.setZoomEnabled(true);
		mRenderer.setZoomRate(2);
		mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		mRenderer.setAxesColor(Color.BLUE);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setXLabelsColor(Color.BLACK);
		
	}
	
	/**
	 * Sums all prices first so that each slice label can show its share.
	 */
	private void initChart() {
		double total = 0 ;
		mSeries = new CategorySeries("");
		for (int i = 0; i < mStatedByBranch.size(); i++) {
			total += mStatedByBranch.get(i).getDoubleValue("price")  ;
		}
		for (int i = 0; i < mStatedByBranch.size(); i++) {
			double price = mStatedByBranch.get(i).getDoubleValue("price")  ;
			String bid = mStatedByBranch.get(i).getString("bid") ;
            String branch = AbladeApp.getInstance().getBranchName(bid) ;
			// The share is truncated to a whole percent: 500 of 800 gives 62.5 and shows 62%, so
			// the labels need not add up to 100. If the total is 0, the division gives NaN, which
			// casts to 0%.
			mSeries.add(branch + "(" + (int)(100 * price / total) + "%)", price);
		}

		// Needs the slice count, so it runs after the series is filled.
		initRender(mSeries.getItemCount());

		// Creates and attaches the view the first time; if the view already exists, it is
		// repainted instead.
		if (mChartView == null) {
			mChartView = ChartFactory
					.getPieChartView(this, mSeries, mRenderer);
			mChartContainer.addView(mChartView, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mChartView.setBackgroundColor(mRes
					.getColor(R.color.whitesmoke));
		} else {
			mChartView.repaint();
		}
	}


}
