/*
 * Replacement for the achartengine charting library: how a chart is drawn. Used for both the bar
 * and the pie chart; GraphicalView reads the series renderers, background colour, axis ranges,
 * bar spacing, x text labels (size, colour, alignment) and start angle. The other settings are
 * only kept.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds every setting in one class with no superclass; in achartengine it extends DefaultRenderer,
 * which holds the shared ones such as the series renderers, background colour and start angle.
 */
public class XYMultipleSeriesRenderer {
	private ArrayList<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private TreeMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private int mBackgroundColor = Color.TRANSPARENT;
	private float mLabelsTextSize = 10;
	private int mXLabelsColor = Color.LTGRAY;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	/**
	 * Only one x and one y range are kept here, with NaN for unset; achartengine keeps a range per
	 * scale and marks unset ones with its own null value.
	 */
	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private double mBarSpacing;
	private float mStartAngle;

	// kept only; the plain drawing does not use them
	private boolean mClickEnabled, mShowLegend, mPanX, mPanY, mZoomEnabled, mShowGrid, mShowAxes, mShowLabels;
	private int mLabelsColor, mAxesColor, mMarginsColor, mXLabels, mYLabels;
	private float mZoomRate, mAxisTitleTextSize, mChartTitleTextSize, mLegendTextSize;
	private Paint.Align mYLabelsAlign;
	private String mYTitle;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		mXTextLabels.clear();
	}

	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setXLabelsAlign(Paint.Align align) {
		mXLabelsAlign = align;
	}

	public Paint.Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setStartAngle(float angle) {
		mStartAngle = angle;
	}

	public float getStartAngle() {
		return mStartAngle;
	}

	public void setClickEnabled(boolean enabled) { mClickEnabled = enabled; }
	public void setShowLegend(boolean show) { mShowLegend = show; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public void setAxesColor(int color) { mAxesColor = color; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public void setPanEnabled(boolean x, boolean y) { mPanX = x; mPanY = y; }
	public void setZoomEnabled(boolean enabled) { mZoomEnabled = enabled; }
	public void setZoomRate(float rate) { mZoomRate = rate; }
	public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
	public void setChartTitleTextSize(float size) { mChartTitleTextSize = size; }
	public void setLegendTextSize(float size) { mLegendTextSize = size; }
	public void setXLabels(int count) { mXLabels = count; }
	public void setYLabels(int count) { mYLabels = count; }
	public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
	public void setShowGrid(boolean show) { mShowGrid = show; }
	public void setShowAxes(boolean show) { mShowAxes = show; }
	public void setShowLabels(boolean show) { mShowLabels = show; }
	public void setYTitle(String title) { mYTitle = title; }
}
