/*
 * Shows sales statistics for a chosen period as a bar chart and a matching list, one entry per
 * month. getStat sends a GET to /stat/order_stat.json with the selected option as time_ago.
 * resultHandler passes the response to updateData, which caches it in the app data store, sorts
 * the month entries and redraws both views from the shared mStatedByMonth list. The dropdown popup
 * and onRefresh fetch the data again, while a tap on a bar or a row opens
 * QueryFinanceMonthActivity for that month, which reads the cached response.
 */
package com.oblanor.erp.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.base.BCHttpResultInterface;
import com.oblanor.base.BCHttpService;
import com.oblanor.base.BCHttpService.HttpRequestType;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.AlterDialogException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart.Type;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class QueryFinanceActivity extends Activity implements
		OnItemClickListener , BCHttpResultInterface {

	private final String TAG = "QueryFinanceActivity";
	private LayoutInflater mInflater;
	private GraphicalView mChartView;
	private ListView mListView;
	private PopupWindow popupWindow;
	private ImageView mRefreshBtn;
	private ProgressBar mProgressBar;
	private LinearLayout mChartContainer;
	private Resources mRes;
	/**
	 * Period choices. The index of the chosen one is sent as time_ago minus one, so the first
	 * entry sends 1 and the third sends 3.
	 */
	private static final String[] mOpts = new String[] { "今年", "近12月", "近24月" } ;
	private Button mSpinner;
	SimpleAdapter mListAdapter = null;
	ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Paired by position with mShowIds: the value under key i of each row map is bound to view id
	 * i.
	 */
	private String mShowKeys[] = new String[] { "year_month", "price" };
	private int mShowIds[] = new int[] { R.id.year_month, R.id.price };
	private int mSpinnerSelected = 0;
	/**
	 * Full response array. Element 0 holds the profile with field_desc and element 1 the per-month
	 * entries; the whole array is also cached for QueryFinanceMonthActivity, which reads element
	 * 2.
	 */
	private JSONArray mStat;
	/**
	 * Month entries sorted by year_month. The list rows, the chart bars and both click handlers
	 * share its indices, so any reordering must happen before the chart and list are rebuilt.
	 */
	private ArrayList<JSONObject> mStatedByMonth = new ArrayList<JSONObject>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_finance_query);
		super.onCreate(savedInstanceState);

		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		// Must run before getStat, because getStat calls waiting, which uses the progress bar and
		// refresh button found here.
		this.initRefreshBtn();

		mRes = getResources();

		this.initSpinner();
		
		this.getStat(mSpinnerSelected);

		mChartContainer = (LinearLayout) findViewById(R.id.chart);
		
		initList();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Rebuilds the adapter rows from mStatedByMonth in the same order, copying every field and
	 * replacing price with its integer value. The list therefore shows whole numbers, while the
	 * chart uses getDoubleValue.
	 */
	private void updateListData() {
		mData.clear();
		for (int i = 0; i < mStatedByMonth.size(); ++i) {
            HashMap<String, Object> kv = new HashMap<String, Object>() ;
            kv.putAll(mStatedByMonth.get(i));
            kv.put("price", mStatedByMonth.get(i).getInteger("price"));
            mData.add(kv);
        }
		// The adapter holds a reference to mData, so refilling that list in place and then making
		// this call is what refreshes the list.
		mListAdapter.notifyDataSetChanged();
	}
	
	private void initList() {
		mListAdapter = new SimpleAdapter(this, mData,
                R.layout.simple_list_item_finance, mShowKeys, mShowIds);
        mListView.setAdapter(mListAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			Intent intent = new Intent(this, QueryFinanceMonthActivity.class);
			intent.putExtra("url", "/stat/order_stat.json") ;
			intent.putExtra("year_month", mStatedByMonth.get(position).getString("year_month"));
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void initRefreshBtn() {
		mProgressBar = (ProgressBar) findViewById(R.id.refresh_progress);
		mRefreshBtn = (ImageView) findViewById(R.id.refresh_btn);
	}

	/**
	 * Swaps the refresh button for the progress bar while a request is out; hideWaiting reverses
	 * this on every result, error or fault.
	 */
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

	private void initSpinner() {
		mInflater = getLayoutInflater();
		mSpinner = (Button)findViewById(R.id.spinner);
		mSpinner.setText("销售统计: " + mOpts[mSpinnerSelected]) ;
	}
	
	/**
	 * Opens a dropdown of mOpts under the button, as wide as the button, with the arrow flipped up
	 * while it is open.
	 */
	public void onSpinnerClick(View v) {
		mSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
				getResources().getDrawable(R.drawable.title_tag_up), null);
		View view = mInflater.inflate(R.layout.popup_opt_layout, null);
		popupWindow = new PopupWindow(view, mSpinner.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final ListView list = (ListView) view.findViewById(R.id.list) ;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1, R.id.text1, mOpts);
		list.setAdapter(adapter);
		
        // Focusable plus outside-touchable with a background lets a tap outside close the popup.
        // Either way of closing fires the dismiss listener, which puts the down arrow back.
        popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popmenu_bg));
		
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				String data = list.getItemAtPosition(position).toString();
				mSpinnerSelected = position ;
				getStat(mSpinnerSelected) ;
				mSpinner.setText("销售统计: " + data);
				dismissPopupWindow();
			}
		});
		
		popupWindow.setOnDismissListener(new OnDismissListener() {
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
	 * Sets the arrow even when the popup is already gone, so calling it twice is harmless.
	 */
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		toggleSpinnerNormal();
	}
	
	@Override
	public void onBackPressed() {
		// Clears the progress state in case a request is still pending when the screen closes.
		hideWaiting();
		super.onBackPressed() ;
	}

	public void onBackClick(View v) {
		this.onBackPressed() ;
	}

	/**
	 * Builds the bar chart from mStatedByMonth, so it must run after updateData has filled mStat
	 * and the sorted month list.
	 */
	private void updateChart () {
		JSONObject stat_profile = mStat.getJSONObject(0) ;
		double maxPrice = 0 ;

		setRender();
		// The renderer is reused across updates, so labels from an earlier response are cleared
		// first.
		mRenderer.clearXTextLabels();
		CategorySeries series = new CategorySeries("");
		for (int i = 0; i < mStatedByMonth.size(); i++) {
			JSONObject stat_month = mStatedByMonth.get(i) ;
			String label  = stat_month.getString("year_month") ;
			double price = stat_month.getDoubleValue("price") ;
			if (price > maxPrice)
				maxPrice = price ;
			series.add(price);
			// toXYSeries numbers the bars from 1, so each month label lands under its own bar. The
			// 0.5 to 5.5 range set in setRender frames five bars, and horizontal pan reaches the
			// rest.
			mRenderer.addXTextLabel(series.toXYSeries().getX(i), label);
		}

		JSONObject field_desc = stat_profile.getJSONObject("field_desc") ;
		mRenderer.setYTitle(field_desc.getString("price")) ;
		mRenderer.setYAxisMin(0) ;
		// Leaves 20 percent headroom above the tallest bar: a maximum of 500 gives an axis top of
		// 600. With no months, maxPrice stays 0 and so does the axis top.
		mRenderer.setYAxisMax(maxPrice * 1.2) ;

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(series.toXYSeries());

		// A new chart view replaces the old one on every update instead of repainting it.
		mChartContainer.removeAllViews();
		mChartView = ChartFactory.getBarChartView(this, dataset, mRenderer,
				Type.DEFAULT);
		mChartContainer.addView(mChartView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mChartView.setBackgroundColor(mRes
				.getColor(R.color.whitesmoke));
		
		mChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is null when the tap misses every bar. Otherwise its point index
                // is the month's index in mStatedByMonth, since the bars were added in that order.
                SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
                mChartView.toRealPoint(0);
                if (seriesSelection != null) {
                	JSONObject month = mStatedByMonth.get(seriesSelection.getPointIndex()) ;
                    if (month != null){
                        Intent intent = new Intent(QueryFinanceActivity.this, QueryFinanceMonthActivity.class);
                        intent.putExtra("url", "/stat/order_stat.json") ;
            			intent.putExtra("year_month", month.getString("year_month"));
            			startActivity(intent);
                    }
                }
            }
        });
	}
	

	/**
	 * Only an array response is used; anything else leaves the screen as it was.
	 */
	private void updateData(JSON result) {
		if (result instanceof JSONArray) {
			mStat = (JSONArray) result;
			
			// Cached under the request path, which QueryFinanceMonthActivity receives as its url
			// extra and reads back.
			AbladeApp.getInstance().mDataStore.put("/stat/order_stat.json", result);
			
			JSONArray stat_by_months = mStat.getJSONArray(1) ;
			mStatedByMonth.clear();
			for (int i = 0; i < stat_by_months.size(); i++) {
				JSONObject stat_month = stat_by_months.getJSONObject(i) ;
				mStatedByMonth.add(stat_month) ;
			}
			// Ascending string comparison of year_month, so the chart bars and list rows run from
			// the smallest key to the largest.
			Collections.sort(mStatedByMonth, new Comparator<JSONObject>() {

	            @Override
	            public int compare(JSONObject o1, JSONObject o2) {
	                return o1.get("year_month").toString().compareTo(o2.get("year_month").toString());
	            }
	        });
			
			updateChart () ;
			updateListData();
		}
	}

	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/**
	 * Called on each chart update. The styling is reapplied every time, but the series renderer is
	 * added only while none exists, which keeps exactly one renderer for the single series in the
	 * dataset.
	 */
	private void setRender() {
		mRenderer.setAxisTitleTextSize(15);
		mRenderer.setChartTitleTextSize(15);
		mRenderer.setLabelsTextSize(1);
		mRenderer.setLegendTextSize(15);
		mRenderer.setXAxisMin(0.5);
		mRenderer.setXAxisMax(5.5);
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(6);
		mRenderer.setYLabelsAlign(Align.CENTER);
		mRenderer.setXLabelsAlign(Align.CENTER);
		mRenderer.setPanEnabled(true, false);
		mRenderer.setShowGrid(true);
		mRenderer.setZoomEnabled(true);
		mRenderer.setZoomRate(2);
		mRenderer.setBarSpacing(1);

		mRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
		mRenderer.setAxesColor(getResources().getColor(R.color.body));
		mRenderer.setLabelsColor(Color.parseColor("#00f2f2f2"));
		mRenderer.setBackgroundColor(mRes
				.getColor(R.color.body)) ;

		mRenderer.setXLabelsColor(Color.parseColor("#689cd2"));

		mRenderer.setShowLegend(false);
		mRenderer.setClickEnabled(true);

		SimpleSeriesRenderer r = new SimpleSeriesRenderer();

		r.setDisplayChartValues(true);
		r.setChartValuesTextSize(18);
		r.setChartValuesTextAlign(Align.CENTER);
		r.setColor(Color.parseColor("#cc006a55"));

		if (mRenderer.getSeriesRendererCount() == 0)
			mRenderer.addSeriesRenderer(r);
	}

	/**
	 * Sends the request only when getAppid returns parameters; otherwise nothing is sent and no
	 * progress is shown. id is the mOpts index and is sent as id + 1.
	 */
	private void getStat(int id) {
		JSONObject para = AbladeApp.getInstance().getAppid() ;
		if (para != null) {
			para.put("time_ago", id + 1) ;
			BCHttpService svc = new BCHttpService("/stat/order_stat.json", HttpRequestType.GET) ;
			svc.setCallback(this);
			svc.send(para) ;
			
			waiting() ;
		}
	}

	@Override
	public void resultHandler(JSON result) {
		hideWaiting() ;
		updateData(result) ;
	}
	@Override
	public void errorHandler(String errorMsg) {
		hideWaiting () ;
		new AlterDialogException(this, "操作失败，请检查网络并重试") ;
	}
	@Override
	public void faultHandler(String faultMsg) {
		hideWaiting () ;
		new AlterDialogException(this, "操作失败，请检查网络并重试") ;
	}


	public void onRefresh(View v) {
		Log.d(TAG, "onRefresh");
		this.getStat(mSpinnerSelected);
	}
}
