/*
 * Replacement for the achartengine charting library: the XY series a bar chart shows.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
	private ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
