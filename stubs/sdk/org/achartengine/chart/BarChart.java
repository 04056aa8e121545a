/*
 * Replacement for the achartengine charting library: the bar chart kinds (only DEFAULT,
 * bars of several series side by side).
 */
package org.achartengine.chart;

public class BarChart {

	public enum Type {
		DEFAULT
	}
}
