/*
 * Replacement for the achartengine charting library: the chart view. A bar chart draws one bar per
 * x value of each series (series side by side) in its series renderer's colour, scaled to the
 * renderer's x and y ranges, with the renderer's x text labels under the bars; a pie chart draws
 * one slice per category value in the matching series renderer's colour. The chart area (the view
 * less fixed margins) is filled with the renderer's background colour. The last touch point is
 * kept for getCurrentSeriesAndPoint() and toRealPoint(); clicks reach the view's OnClickListener
 * as usual. No pan, zoom, axes, grid or legend.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private static final float MARGIN_TOP = 20, MARGIN_LEFT = 30, MARGIN_RIGHT = 20, MARGIN_BOTTOM = 20;
	private XYMultipleSeriesDataset mDataset;
	private CategorySeries mPieSeries;
	private XYMultipleSeriesRenderer mRenderer;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mTouchX = Float.NaN;
	private float mTouchY = Float.NaN;

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			CategorySeries pieSeries, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mPieSeries = pieSeries;
		mRenderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			mTouchX = event.getX();
			mTouchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	/** The bar under the last touch point, or null (also for a pie chart). */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (mDataset == null) {
			return null;
		}
		RectF bar = new RectF();
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			for (int i = 0; i < mDataset.getSeriesAt(s).getItemCount(); i++) {
				if (barRect(s, i, bar) && bar.contains(mTouchX, mTouchY)) {
					return new SeriesSelection(s, i);
				}
			}
		}
		return null;
	}

	/** The data coordinates [x, y] of the last touch point. */
	public double[] toRealPoint(int scale) {
		RectF area = chartArea();
		double[] r = range();
		return new double[] {
				r[0] + (mTouchX - area.left) * (r[1] - r[0]) / area.width(),
				r[3] - (mTouchY - area.top) * (r[3] - r[2]) / area.height() };
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF area = chartArea();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getBackgroundColor());
		canvas.drawRect(area, mPaint);
		if (mDataset != null) {
			drawBars(canvas, area);
		} else {
			drawPie(canvas, area);
		}
	}

	private void drawBars(Canvas canvas, RectF area) {
		RectF bar = new RectF();
		canvas.save();
		canvas.clipRect(area);
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = seriesRenderer(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				if (!barRect(s, i, bar)) {
					continue;
				}
				mPaint.setColor(sr.getColor());
				canvas.drawRect(bar, mPaint);
				if (sr.isDisplayChartValues()) {
					double y = series.getY(i);
					mPaint.setTextSize(sr.getChartValuesTextSize());
					mPaint.setTextAlign(sr.getChartValuesTextAlign());
					canvas.drawText(y == Math.rint(y) ? String.valueOf((long) y) : String.valueOf(y),
							bar.centerX(), bar.top - 4, mPaint);
				}
			}
		}
		canvas.restore();
		double[] r = range();
		mPaint.setColor(mRenderer.getXLabelsColor());
		mPaint.setTextSize(mRenderer.getLabelsTextSize());
		mPaint.setTextAlign(mRenderer.getXLabelsAlign());
		for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
			double x = label.getKey();
			if (x >= r[0] && x <= r[1]) {
				canvas.drawText(label.getValue(), xPixel(x, area, r),
						area.bottom + mRenderer.getLabelsTextSize() + 4, mPaint);
			}
		}
	}

	private void drawPie(Canvas canvas, RectF area) {
		double total = 0;
		for (int i = 0; i < mPieSeries.getItemCount(); i++) {
			total += mPieSeries.getValue(i);
		}
		if (total <= 0) {
			return;
		}
		float radius = Math.min(area.width(), area.height()) / 2;
		RectF oval = new RectF(area.centerX() - radius, area.centerY() - radius,
				area.centerX() + radius, area.centerY() + radius);
		float angle = mRenderer.getStartAngle();
		for (int i = 0; i < mPieSeries.getItemCount(); i++) {
			float sweep = (float) (mPieSeries.getValue(i) / total * 360);
			mPaint.setColor(seriesRenderer(i).getColor());
			canvas.drawArc(oval, angle, sweep, true, mPaint);
			angle += sweep;
		}
	}

	private SimpleSeriesRenderer seriesRenderer(int index) {
		int count = mRenderer.getSeriesRendererCount();
		if (count == 0) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(Color.GRAY);
			return r;
		}
		return mRenderer.getSeriesRendererAt(index % count);
	}

	private RectF chartArea() {
		float bottom = MARGIN_BOTTOM + (mDataset != null ? mRenderer.getLabelsTextSize() : 0);
		return new RectF(MARGIN_LEFT, MARGIN_TOP, Math.max(MARGIN_LEFT + 1, getWidth() - MARGIN_RIGHT),
				Math.max(MARGIN_TOP + 1, getHeight() - bottom));
	}

	/** xMin, xMax, yMin, yMax: the renderer's, or taken from the data where unset. */
	private double[] range() {
		double[] r = new double[] { mRenderer.getXAxisMin(), mRenderer.getXAxisMax(),
				mRenderer.getYAxisMin(), mRenderer.getYAxisMax() };
		int count = 0;
		double maxY = 0;
		for (int s = 0; mDataset != null && s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			count = Math.max(count, series.getItemCount());
			for (int i = 0; i < series.getItemCount(); i++) {
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		double[] data = new double[] { 0.5, count + 0.5, 0, maxY > 0 ? maxY : 1 };
		for (int k = 0; k < 4; k++) {
			if (Double.isNaN(r[k])) {
				r[k] = data[k];
			}
		}
		return r;
	}

	private float xPixel(double x, RectF area, double[] r) {
		return (float) (area.left + (x - r[0]) * area.width() / (r[1] - r[0]));
	}

	private float yPixel(double y, RectF area, double[] r) {
		return (float) (area.bottom - (y - r[2]) * area.height() / (r[3] - r[2]));
	}

	/** Puts the rectangle of bar i of series s into out; false when it lies outside the x range. */
	private boolean barRect(int s, int i, RectF out) {
		RectF area = chartArea();
		double[] r = range();
		XYSeries series = mDataset.getSeriesAt(s);
		double x = series.getX(i);
		float slot = (float) (area.width() / (r[1] - r[0]) / (1 + mRenderer.getBarSpacing()));
		float width = slot / mDataset.getSeriesCount();
		float left = xPixel(x, area, r) - slot / 2 + s * width;
		out.set(left, yPixel(series.getY(i), area, r), left + width, yPixel(r[2], area, r));
		out.sort();
		return out.right > area.left && out.left < area.right;
	}
}
