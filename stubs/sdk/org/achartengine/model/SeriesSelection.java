/*
 * Replacement for the achartengine charting library: the series and point (bar) that a touch
 * selected.
 */
package org.achartengine.model;

public class SeriesSelection {
	private int mSeriesIndex;
	private int mPointIndex;

	public SeriesSelection(int seriesIndex, int pointIndex) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}
}
