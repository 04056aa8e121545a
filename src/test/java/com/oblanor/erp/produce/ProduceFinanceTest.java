/*
 * Checks the sales statistics screens with native graphics, so the charts really draw and their
 * pixels and texts can be read back. Expected values come straight from the server's orders:
 * months() sums price per "yyyy-MM" of created_at for the logged-in user's company, and
 * orders(month) lists one month's orders for the split by branch. Before opening a screen,
 * addOrder() writes orders stamped with the current time into that data, under the server's lock.
 * assertBars() recovers bars from the chart's pixels, shares() measures slice colours, and
 * drawnTexts() captures drawn labels. The chart() check must pass before any of them runs.
 */
package com.oblanor.erp.produce;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.R;
import com.oblanor.erp.host.ErpCase;

import erpserver.ErpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Issue 7: sales statistics per month (ProduceFinanceActivity) and a month's split by branch (ProduceFinanceMonthActivity). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProduceFinanceTest extends ErpCase {

	@Test
	public void monthlyBarsAndRowsOpenTheMonth() throws Exception {
		// Adds to the current month; a row shows the month's sum truncated, so 1500.5 counts as
		// 1500 in the row text.
		addOrder(1500.5);
		ProduceFinanceActivity pf = openFinance();
		// months(1) covers January of this year up to now, the range of the screen's first
		// statistics.
		TreeMap<String, Double> months = months(1);
		assertEquals(expectedRows(months), rows((ListView) pf.findViewById(R.id.list), R.id.year_month));
		List<int[]> bars = assertBars(pf, months);

		((ListView) pf.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(months.firstKey() + " 销售情况", title(next(pf)));
		int[] last = bars.get(bars.size() - 1);
		// Tapping the middle of the last bar (left, right, top, bottom) must open the latest
		// month, like tapping its row.
		tap(chart(pf), (last[0] + last[1]) / 2, (last[2] + last[3]) / 2);
		assertEquals(months.lastKey() + " 销售情况", title(next(pf)));
	}

	@Test
	public void monthSplitByBranchSortedByAmount() throws Exception {
		addOrder(3000.5);
		ProduceFinanceActivity pf = openFinance();
		ListView list = (ListView) pf.findViewById(R.id.list);
		// The last row is the latest month, which holds the order just added.
		list.performItemClick(null, list.getCount() - 1, 0);
		ProduceFinanceMonthActivity pfm = next(pf);

		String month = months(1).lastKey();
		assertEquals(month + " 销售情况", title(pfm));
		final Map<String, Double> byBranch = new HashMap<String, Double>();
		for (JSONObject o : orders(month))
			byBranch.merge(byId("branches", o.getString("bid")).getString("name"), o.getDoubleValue("price"), Double::sum);
		List<String> names = new ArrayList<String>(byBranch.keySet());
		// Branches are sorted by amount, largest first, as the screen lists them.
		names.sort((a, b) -> Double.compare(byBranch.get(b), byBranch.get(a)));
		List<String> expected = new ArrayList<String>();
		for (String n : names)
			expected.add(n + " " + byBranch.get(n).intValue());
		assertEquals(expected, rows((ListView) pfm.findViewById(R.id.list), R.id.branch));

		// one slice per row in the screen's colours, in list order, sized by its share
		double[] shares = shares(chart(pfm), Color.parseColor("#339966"), Color.parseColor("#ca0e68"));
		// Each branch's share of the month, e.g. 3000 of 4000 is 0.75, is compared with its
		// colour's share within 0.02.
		double total = byBranch.values().stream().mapToDouble(Double::doubleValue).sum();
		for (int i = 0; i < names.size(); i++)
			assertEquals(names.get(i), byBranch.get(names.get(i)) / total, shares[i], 0.02);
	}

	@Test
	public void monthWithMoreBranchesThanColoursOpensItsSplit() throws Exception {
		// Each of the 22 new branches gets one order now, of 100 + i, so the amounts run 100..121
		// and branch 0 has the smallest.
		for (int i = 0; i < 22; i++) {
			JSONObject b = new JSONObject(true);
			b.put("_id", server.newId());
			b.put("cid", user().getString("cid"));
			b.put("name", "分厂" + i);
			synchronized (server) {
				server.list("branches").add(b);
			}
			addOrder(100 + i, b.getString("_id"));
		}
		ProduceFinanceActivity pf = openFinance();
		ListView list = (ListView) pf.findViewById(R.id.list);
		list.performItemClick(null, list.getCount() - 1, 0);
		ProduceFinanceMonthActivity pfm = next(pf);

		List<String> rows = rows((ListView) pfm.findViewById(R.id.list), R.id.branch);
		// 24 rows means two more branches already have sales this month, and row 23, the smallest,
		// must be branch 0 with 100.
		assertEquals(rows.toString(), 24, rows.size());
		assertEquals("分厂0 100", rows.get(23));
		// The chart must still be built when branches outnumber the slice colours.
		chart(pfm);
	}

	@Test
	public void periodSwitchAndRefreshRebuildTheBars() throws Exception {
		ProduceFinanceActivity pf = openFinance();
		// Period index 2 shows 24 months, which months(3) computes.
		pickPeriod(pf, 2);
		assertEquals("销售统计: 近24月", text(pf, R.id.spinner));
		waitForReply(pf);
		assertEquals(expectedRows(months(3)), rows((ListView) pf.findViewById(R.id.list), R.id.year_month));
		assertBars(pf, months(3));

		// Adding 3000 to the current month changes its bar, so the refreshed chart must redraw to
		// the new heights.
		addOrder(3000);
		pf.findViewById(R.id.refresh_btn).performClick();
		waitForReply(pf);
		assertEquals(expectedRows(months(3)), rows((ListView) pf.findViewById(R.id.list), R.id.year_month));
		assertBars(pf, months(3));

		// a shorter period after a longer one leaves none of the longer one's month labels
		pickPeriod(pf, 0);
		waitForReply(pf);
		List<int[]> bars = assertBars(pf, months(1));
		// The month labels expected are this year's first months, at most five and never more than
		// there are bars.
		List<String> expected = new ArrayList<String>(months(1).keySet()).subList(0, Math.min(bars.size(), 5));
		assertEquals(expected, drawnTexts(chart(pf), "\\d{4}-\\d{2}"));
	}

	// ------------------------------------------------------------ screens

	/** Logs in, taps 财务 on the functions page and waits for the first statistics reply. */
	private ProduceFinanceActivity openFinance() {
		ProduceFinanceActivity pf = openFunction(login(), "财务");
		waitForReply(pf);
		return pf;
	}

	private static String title(Activity a) {
		return text(a, R.id.title);
	}

	/** The list as shown: "first column text" + " " + price text per row. */
	private static List<String> rows(ListView list, int first) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = row(list, i);
			rows.add(text(row, first) + " " + text(row, R.id.price));
		}
		return rows;
	}

	private static View chart(Activity a) {
		ViewGroup chart = (ViewGroup) a.findViewById(R.id.chart);
		// The chart container must hold exactly one view. Its width must be laid out above zero
		// before it can be drawn into a bitmap.
		assertEquals(1, chart.getChildCount());
		View v = chart.getChildAt(0);
		waitFor(() -> v.getWidth() > 0);
		return v;
	}

	/** The view as drawn: pixel [x][y]. */
	private static int[][] pixels(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int[][] px = new int[b.getWidth()][b.getHeight()];
		for (int x = 0; x < px.length; x++)
			b.getPixels(px[x], 0, 1, x, 0, 1, b.getHeight());
		return px;
	}

	/**
	 * Checks the bar chart against the months: one bar per month, left to right, each as tall as its
	 * share of the tallest. Bars are read from the pixels: the commonest colour besides the two
	 * backgrounds, in the columns whose lowest run of it reaches the chart's base line.
	 */
	private static List<int[]> assertBars(Activity a, TreeMap<String, Double> months) {
		int[][] px = pixels(chart(a));
		// Pixels in either background colour are skipped when picking the bar colour.
		int plain = a.getResources().getColor(R.color.whitesmoke), back = a.getResources().getColor(R.color.body);
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		int colour = 0;
		for (int x = 0; x < px.length; x++)
			for (int y = 0; y < px[0].length; y++) {
				int c = px[x][y];
				// The bar colour is whichever colour first pulls ahead in count, so ties keep the
				// earlier one; colour 0 starts with a count of 0.
				if (c != plain && c != back && counts.merge(c, 1, Integer::sum) > counts.getOrDefault(colour, 0))
					colour = c;
			}
		int[][] runs = new int[px.length][];
		int base = -1;
		for (int x = 0; x < px.length; x++) {
			// bottom starts at -2 so that a match at y = 0 starts a new run instead of extending
			// one.
			int top = -1, bottom = -2;
			for (int y = 0; y < px[0].length; y++) {
				if (px[x][y] == colour) {
					// top resets on any gap, so when the column ends, top..bottom is the lowest
					// run of the bar colour.
					top = bottom == y - 1 ? top : y;
					bottom = y;
				}
			}
			runs[x] = new int[] { top, bottom };
			// The lowest bottom over all columns is the base line that bars stand on.
			base = Math.max(base, bottom);
		}
		List<int[]> bars = new ArrayList<int[]>(); // left, right, top, bottom
		for (int x = 0; x < px.length; x++) {
			// Columns whose lowest run stops above the base line are not bar columns and are
			// skipped.
			if (runs[x][1] != base)
				continue;
			int[] last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
			// A column right next to the previous bar widens it, and the bar's top becomes the
			// highest of its columns.
			if (last != null && last[1] == x - 1) {
				last[1] = x;
				last[2] = Math.min(last[2], runs[x][0]);
			} else {
				bars.add(new int[] { x, x, runs[x][0], base });
			}
		}
		assertEquals("bars", months.size(), bars.size());
		List<Double> prices = new ArrayList<Double>(months.values());
		double max = prices.stream().mapToDouble(Double::doubleValue).max().getAsDouble();
		// The bar of the month with the largest sum sets the scale for the others.
		int tallest = bars.get(prices.indexOf(max))[3] - bars.get(prices.indexOf(max))[2];
		for (int i = 0; i < bars.size(); i++)
			assertEquals("bar of " + new ArrayList<String>(months.keySet()).get(i), tallest * prices.get(i) / max,
					bars.get(i)[3] - bars.get(i)[2], 2);
		return bars;
	}

	/** The texts drawn on the view that match the pattern, in drawing order. */
	private static List<String> drawnTexts(View v, final String pattern) {
		final List<String> texts = new ArrayList<String>();
		// Only this drawText overload is intercepted; nothing is drawn into the bitmap.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.matches(pattern))
					texts.add(text);
			}
		});
		return texts;
	}

	/** Each colour's part of the pixels of all the given colours. */
	private static double[] shares(View chart, int... colours) {
		int[][] px = pixels(chart);
		double[] n = new double[colours.length];
		double all = 0;
		for (int x = 0; x < px.length; x++)
			for (int y = 0; y < px[0].length; y++)
				for (int i = 0; i < colours.length; i++)
					if (px[x][y] == colours[i]) {
						n[i]++;
						all++;
					}
		for (int i = 0; i < n.length; i++)
			n[i] /= all;
		return n;
	}

	// ------------------------------------------------------------ the server's data

	/** Stores an order of 城南分厂 (or of the branch) made now in the server's data, as POST /order_goods.json stores it. */
	private void addOrder(double price) {
		// Orders without a branch go to the branch whose name field is 城南分厂.
		addOrder(price, row("branches", "name", "城南分厂").getString("_id"));
	}

	private void addOrder(double price, String bid) {
		synchronized (server) {
			// Passing true to JSONObject keeps the keys in insertion order.
			JSONObject o = new JSONObject(true);
			o.put("_id", server.newId());
			o.put("cid", user().getString("cid"));
			o.put("sn", "T" + o.getString("_id"));
			o.put("bid", bid);
			o.put("price", price);
			// monthOf parses this value with "yyyy-MM-dd'T'HH:mm:ssZ", so ErpServer.now() must
			// produce that form.
			o.put("created_at", ErpServer.now());
			server.list("orders").add(o);
		}
	}

	private JSONObject user() {
		// The user with this login gives the cid that decides which orders count for the company.
		return row("users", "login", "13800000001");
	}

	/** The company's orders made in the month ("yyyy-MM"), or in any month when null. */
	private List<JSONObject> orders(String month) throws Exception {
		List<JSONObject> res = new ArrayList<JSONObject>();
		synchronized (server) {
			for (Object x : server.list("orders")) {
				JSONObject o = (JSONObject) x;
				// Orders of other companies are left out; a null month keeps every month.
				if (user().getString("cid").equals(o.getString("cid"))
						&& (month == null || month.equals(monthOf(o))))
					res.add(o);
			}
		}
		return res;
	}

	private static String monthOf(JSONObject order) throws Exception {
		Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(order.getString("created_at"));
		return new SimpleDateFormat("yyyy-MM").format(d);
	}

	/** Sales per month of the period (time_ago 1 this year, 3 the last 24 months), by month. */
	private TreeMap<String, Double> months(int timeAgo) throws Exception {
		Calendar c = Calendar.getInstance();
		// For period 1 the calendar goes back by the month index, e.g. from May (index 4) back to
		// January. Otherwise it goes back 23 months, so with the current month that makes 24.
		c.add(Calendar.MONTH, timeAgo == 1 ? -c.get(Calendar.MONTH) : -23);
		String first = new SimpleDateFormat("yyyy-MM").format(c.getTime());
		TreeMap<String, Double> m = new TreeMap<String, Double>();
		for (JSONObject o : orders(null))
			if (monthOf(o).compareTo(first) >= 0)
				m.merge(monthOf(o), o.getDoubleValue("price"), Double::sum);
		return m;
	}

	private static List<String> expectedRows(TreeMap<String, Double> months) {
		List<String> rows = new ArrayList<String>();
		for (Map.Entry<String, Double> e : months.entrySet())
			rows.add(e.getKey() + " " + e.getValue().intValue());
		return rows;
	}

	private JSONObject row(String list, String key, String value) {
		synchronized (server) {
			for (Object x : server.list(list))
				if (value.equals(((JSONObject) x).getString(key)))
					return (JSONObject) x;
		}
		// With no matching row the lookup gives null.
		return null;
	}
}
