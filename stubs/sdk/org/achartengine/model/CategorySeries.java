/*
 * Replacement for the achartengine charting library: a series of values, each with a category
 * name; toXYSeries() places value k at x = k + 1.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class CategorySeries {
	private String mTitle;
	private ArrayList<String> mCategories = new ArrayList<String>();
	private ArrayList<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public void add(double value) {
		add(String.valueOf(mCategories.size()), value);
	}

	public void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public double getValue(int index) {
		return mValues.get(index);
	}

	public int getItemCount() {
		return mValues.size();
	}

	public XYSeries toXYSeries() {
		XYSeries xy = new XYSeries(mTitle);
		for (int k = 0; k < mValues.size(); k++) {
			xy.add(k + 1, mValues.get(k));
		}
		return xy;
	}
}
