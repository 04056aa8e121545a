/*
 * Shows monthly sales statistics for a period picked from a drop-down, as both a bar chart and a
 * list, and opens a per-month detail screen on tap. getStat sends the selected index plus one as
 * "time_ago" to "/stat/order_stat.json", with the activity itself as callback. resultHandler
 * passes the reply to updateData, which copies element 1's month entries into mStatedByMonth,
 * sorts them by "year_month", and rebuilds the chart and list from that list. Bars, rows and click
 * lookups all index mStatedByMonth, so it must be refilled before either view is updated.
 */
package com.oblanor.erp.produce;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ProduceFinanceActivity extends Activity implements
		AdapterView.OnItemClickListener, BCHttpResultInterface {

	private final String TAG = "ProduceFinanceActivity";

	private LayoutInflater mInflater;
	private Button mSpinner;
	private PopupWindow popupWindow;
	private Resources mRes;

	/**
	 * A chosen position plus one becomes the "time_ago" request value, so reordering these strings
	 * changes what the server is asked for. For example, position 1 sends time_ago=2.
	 */
	private static final String[] mOpts = { "今年", "近12月", "近24月" };

	private ListView mListView;
	SimpleAdapter mListAdapter = null;
	/**
	 * Rows for mListAdapter, cleared and refilled in place because the adapter holds this
	 * reference.
	 */
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Pairs by position with mShowIds, so "price" fills R.id.price.
	 */
	private String[] mShowKeys = new String[] { "year_month", "price" };
	private int[] mShowIds = new int[] { R.id.year_month, R.id.price };

	private LinearLayout mChartContainer;
	private GraphicalView mChartView;

	private ProgressBar mProgressBar;
	private ImageView mRefreshBtn;

	/**
	 * Index into mOpts for the current period. The refresh button uses it to re-request the same
	 * period.
	 */
	private int mSpinnerSelected = 0;

	/**
	 * Holds the last reply. Element 0 is a profile with "field_desc", element 1 the month entries,
	 * and element 2 is forwarded to the month detail screen. It stays null until a JSONArray
	 * arrives.
	 */
	private JSONArray mStat;
	/**
	 * Month entries in ascending "year_month" text order; the one source for chart bars, list rows
	 * and click lookups.
	 */
	private ArrayList<JSONObject> mStatedByMonth = new ArrayList<JSONObject>();
	/**
	 * A single renderer is kept for the activity's life, and setRender reconfigures it before each
	 * chart rebuild.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_finance_query);
		super.onCreate(savedInstanceState);

		mListView = (ListView) this.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);

		initRefreshBtn();
		mRes = getResources();
		initSpinner();
		// Loads the default period at startup: position 0, sent as time_ago 1.
		getStat(mSpinnerSelected);

		mChartContainer = (LinearLayout) findViewById(R.id.chart);

		initList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void updateListData() {
		// Each row gets every field of its month entry, then "price" is replaced by its Integer
		// value, so a numeric price of 1234.5 is listed as 1234.
		mData.clear();
		for (int i = 0; i < mStatedByMonth.size(); i++) {
			HashMap<String, Object> kv = new HashMap<String, Object>();
			kv.putAll(mStatedByMonth.get(i));
			kv.put("price", mStatedByMonth.get(i).getInteger("price"));
			mData.add(kv);
		}

		mListAdapter.notifyDataSetChanged();
	}

	private void initList() {
		mListAdapter = new SimpleAdapter(this, mData,
				R.layout.simple_list_item_finance, mShowKeys, mShowIds);
		mListView.setAdapter(mListAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A list position equals an index in mStatedByMonth, because mData is built in the same
		// order.
		showDetail(mStatedByMonth.get(position).getString("year_month"));
	}

	private void showDetail(String year_month) {
		Intent intent = new Intent(this, ProduceFinanceMonthActivity.class);

		// The detail screen receives element 2 of the last reply as a JSON string, plus the chosen
		// month, and nothing else.
		intent.putExtra("data", mStat.getJSONArray(2).toJSONString());
		intent.putExtra("year_month", year_month);

		startActivity(intent);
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

	// spinner
	private void initSpinner() {
		mInflater = getLayoutInflater();
		mSpinner = (Button) findViewById(R.id.spinner);

		mSpinner.setText("销售统计: " + mOpts[mSpinnerSelected]);
	}

	public void onSpinnerClick(View v) {
		// Each click builds a new popup as wide as the button and listing mOpts. The up arrow set
		// here is reset to the down arrow when the popup closes.
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.title_tag_up), null);

		View view = mInflater.inflate(R.layout.popup_opt_layout, null);

		popupWindow = new PopupWindow(view, mSpinner.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		final ListView list = (ListView) view.findViewById(R.id.list);
		ArrayAdapter adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, R.id.text1, mOpts);

		list.setAdapter(adapter);

		// Focusable plus outside-touchable with a background lets an outside tap or Back close the
		// popup, which fires the dismiss listener below.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popmenu_bg));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String data = list.getItemAtPosition(position).toString();

				// Choosing an option stores it and requests that period at once. The button text
				// changes before the reply arrives.
				mSpinnerSelected = position;
				getStat(mSpinnerSelected);

				mSpinner.setText("销售统计: " + data);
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

	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		// Runs even when the popup is already closed, so the arrow always ends pointing down.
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

	// --------------------- chart

	private void updateChart() {
		// Each sorted month becomes one bar in order, labelled with its "year_month". The y axis
		// runs from 0 to 1.2 times the largest price; for example, prices 100, 250 and 180 give a
		// y maximum of 300.
		JSONObject stat_profile = mStat.getJSONObject(0);
		double maxPrice = 0;
		setRender();
		mRenderer.clearXTextLabels();
		CategorySeries series = new CategorySeries("");
		for (int i = 0; i < mStatedByMonth.size(); i++) {
			JSONObject stat_month = mStatedByMonth.get(i);
			String label = stat_month.getString("year_month");
			double price = stat_month.getDoubleValue("price");
			if (price > maxPrice) {
				maxPrice = price;
			}

			series.add(price);
			// The text label is placed at the x value of bar i, so each label sits under its own
			// bar.
			mRenderer.addXTextLabel(series.toXYSeries().getX(i), label);
		}

		JSONObject field_desc = stat_profile.getJSONObject("field_desc");

		// The y-axis title comes from the server's "field_desc" entry at key "price".
		mRenderer.setYTitle(field_desc.getString("price"));

		mRenderer.setShowAxes(true);
		mRenderer.setShowLabels(true);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(maxPrice * 1.2);

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		dataset.addSeries(series.toXYSeries());

		// Each update makes a new chart view from this dataset in place of the previous one.
		mChartContainer.removeAllViews();
		mChartView = ChartFactory.getBarChartView(this, dataset, mRenderer,
				BarChart.Type.DEFAULT);
		mChartContainer.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mChartView.setBackgroundColor(mRes.getColor(R.color.whitesmoke));

		// Tapping a bar opens the month at the bar's point index in mStatedByMonth; a tap that
		// selects no bar does nothing.
		mChartView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeriesSelection seriesSelection = mChartView
						.getCurrentSeriesAndPoint();
				double[] xy = mChartView.toRealPoint(0);

				if (seriesSelection != null) {
					JSONObject month = mStatedByMonth.get(seriesSelection
							.getPointIndex());

					if (month != null) {
						showDetail(month.getString("year_month"));
					}
				}
			}
		});
	}

	private void updateData(JSON result) {
		// A reply that is not a JSONArray is ignored, and the chart and list stay as they were.
		if (result instanceof JSONArray) {
			mStat = (JSONArray) result;

			JSONArray stat_by_months = mStat.getJSONArray(1);

			mStatedByMonth.clear();
			for (int i = 0; i < stat_by_months.size(); i++) {
				JSONObject stat_month = stat_by_months.getJSONObject(i);

				mStatedByMonth.add(stat_month);
			}

			// Comparison is plain string order, so months sort by time only if every value shares
			// one fixed-width, zero-padded format.
			Collections.sort(mStatedByMonth, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject o1, JSONObject o2) {
					return o1.get("year_month").toString()
							.compareTo(o2.get("year_month").toString());
				}
			});

			updateChart();
			updateListData();
		}

	}

	private void setRender() {
		// The x range is fixed at 0.5–5.5, so about five bars fit on screen, and horizontal
		// panning reaches the rest. Numeric x labels are off, leaving only the month text labels.
		mRenderer.setAxisTitleTextSize(15);
		mRenderer.setChartTitleTextSize(15);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setLegendTextSize(15);

		mRenderer.setXAxisMin(0.5);
		mRenderer.setXAxisMax(5.5);

		mRenderer.setXLabels(0);
		mRenderer.setYLabels(6);
		mRenderer.setYLabelsAlign(Paint.Align.CENTER);
		mRenderer.setXLabelsAlign(Paint.Align.CENTER);
		mRenderer.setPanEnabled(true, false);
		mRenderer.setShowGrid(true);
		mRenderer.setZoomEnabled(true);
		mRenderer.setZoomRate(1f);
		mRenderer.setBarSpacing(0.1f);
		mRenderer.setStartAngle(130);
		mRenderer.setMarginsColor(Color.argb(0, 0x01, 0x01, 0x01));
		mRenderer.setAxesColor(getResources().getColor(R.color.body));
		mRenderer.setLabelsColor(Color.parseColor("#00f2f2f2"));

		mRenderer.setBackgroundColor(mRes.getColor(R.color.body));
		mRenderer.setXLabelsColor(Color.parseColor("#689cd2"));
		mRenderer.setShowLegend(false);
		mRenderer.setClickEnabled(true);

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();

		r.setDisplayChartValues(true);
		r.setChartValuesTextSize(15f);
		r.setChartValuesTextAlign(Paint.Align.CENTER);
		r.setColor(Color.parseColor("#cc006a55"));

		mRenderer.addSeriesRenderer(r);
	}

	private void getStat(int id) {
		JSONObject para = AbladeApp.getInstance().getAppid();

		if (para != null) {
			// Sends the option index plus one, so the values are 1, 2 or 3.
			para.put("time_ago", id + 1);
			BCHttpService svc = new BCHttpService("/stat/order_stat.json",
					BCHttpService.HttpRequestType.GET);
			svc.setCallback(this);
			svc.send(para);
			// The spinner stays visible until one of the three handler methods below hides it.
			waiting();
		}
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting();
		updateData(result);
	}

	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting();
		// Errors and faults both hide the spinner and show the same retry dialog, leaving the
		// current statistics unchanged.
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting();
		new AlterDialogException(this, "操作失败，请检查网络并重试");
	}

	/**
	 * Re-requests the period that is currently selected.
	 */
	public void onRefresh(View v) {
		Log.d(TAG, "onRefresh");
		getStat(mSpinnerSelected);
	}

}
