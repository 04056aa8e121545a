/*
 * Replacement for the achartengine charting library: makes the chart views.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/**
	 * Ignores type; achartengine uses it to choose, e.g., stacked bars.
	 */
	public static GraphicalView getBarChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type type) {
		return new GraphicalView(context, dataset, null, renderer);
	}

	public static GraphicalView getPieChartView(Context context,
			CategorySeries series, XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, null, series, renderer);
	}
}
