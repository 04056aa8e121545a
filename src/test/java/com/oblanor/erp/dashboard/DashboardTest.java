/*
 * Drives the production dashboard against the per-test ErpServer. Each test logs in, opens the
 * dashboard from the home page and compares its four list rows with figures that expectedRows
 * recomputes from the server's stored JSON. Tests change that JSON under the server lock, then
 * refresh through the title-bar button, a pull-down drag or the footer, and check that the rows
 * follow. One test goes from the stock lists by type or brand down to one item's stock per
 * warehouse. Rows are read by flattening each adapter-drawn row into its texts. Every read of
 * server data holds the server lock, because replies are produced on another thread.
 */
package com.oblanor.erp.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.Constants;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.PullDownLstContainer;
import com.oblanor.erp.host.ErpCase;
import com.oblanor.erp.produce.ProduceDashBoardActivity;
import com.oblanor.erp.produce.QueryProduceTaskActivity;
import com.oblanor.erp.produce.QueryPurchasedActivity;
import com.oblanor.erp.produce.QuerySampleActivity;

import erpserver.ErpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

/** Issue 6: the dashboard (pull-down list) and stock by type or brand. */
public class DashboardTest extends ErpCase {

	@Test
	public void dashboardShowsServerFiguresAndOpensTheQueries() throws Exception {
		ProduceDashBoardActivity db = openDashboard();
		ListView list = ((PullDownLstContainer) db.findViewById(R.id.pull_down_view)).getListView();
		assertEquals(expectedRows(), rows(list));
		// Row i's head background must come from drawable i; resId recovers the resource each
		// background was built from.
		int[] heads = { R.drawable.yellow, R.drawable.green, R.drawable.blue, R.drawable.black };
		for (int i = 0; i < 4; i++) {
			View head = row(list, i).findViewById(R.id.head);
			assertEquals(heads[i], resId(head.getBackground()));
		}
		// Row i must ask for the activity at index i; started takes each intent off the queue
		// without launching it, so the next click's intent is the one read.
		Class<?>[] opens = { QueryPurchasedActivity.class, QueryInventMainActivity.class, QuerySampleActivity.class,
				QueryProduceTaskActivity.class };
		for (int i = 0; i < 4; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			assertEquals(opens[i].getName(), started(db));
		}

		// an order verified elsewhere: the title bar's refresh button shows the new figures
		synchronized (server) {
			// rowsOf returns the live stored orders, so setting verify_s to "2" on each one
			// changes the server, and the unverified total of the first row drops to ￥0.
			for (Object o : rowsOf("orders"))
				((JSONObject) o).put("verify_s", "2");
		}
		db.findViewById(R.id.refresh_btn).performClick();
		// The progress is checked before any looper idle, so the click itself must show it;
		// waitForReply then idles until it is hidden.
		assertEquals(View.VISIBLE, db.findViewById(R.id.refresh_progress).getVisibility());
		waitForReply(db);
		assertEquals(expectedRows(), rows(list));
		assertTrue(rows(list).get(0).endsWith("待审核金额 ￥0"));

		// the load-more footer shows it is loading, then ends with the rows unchanged
		TextView footer = (TextView) ((ViewGroup) db.findViewById(R.id.pull_down_view)).getChildAt(2);
		// The container's child at index 2 is read as the footer. The loading text is asserted
		// before idling, and the rows must match expectedRows again because the data did not
		// change.
		footer.performClick();
		assertEquals(Constants.loading, footer.getText().toString());
		waitFor(() -> footer.getText().toString().equals("更多"));
		assertEquals(expectedRows(), rows(list));
	}

	@Test
	public void pullingTheListDownShowsAnOrderAddedOnTheServer() throws Exception {
		ProduceDashBoardActivity db = openDashboard();
		PullDownLstContainer pull = (PullDownLstContainer) db.findViewById(R.id.pull_down_view);
		List<String> before = rows(pull.getListView());
		assertEquals(expectedRows(), before);

		// The new order has no verify_s, so expectedRows adds its 2500 to the unverified total;
		// this is why the first row must differ after the pull.
		synchronized (server) {
			JSONObject o = new JSONObject();
			o.put("_id", server.newId());
			o.put("cid", COMPANY);
			o.put("sn", "29991231001");
			o.put("c_name", "星光服装批发");
			o.put("price", 2500);
			o.put("created_at", ErpServer.now());
			o.put("lines", new JSONArray());
			server.data().getJSONArray("orders").add(o);
		}
		// A 150-pixel downward drag from near the list's top, sent through the activity window,
		// starts the pull-to-refresh.
		drag(db, pull.getListView(), 150);
		// The header is the container's first child. It must show its refreshing text straight
		// after the drag and become GONE once the reply is handled.
		TextView header = (TextView) pull.getChildAt(0);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("正在刷新...", header.getText().toString());
		waitFor(() -> header.getVisibility() == View.GONE);
		List<String> after = rows(pull.getListView());
		assertEquals(expectedRows(), after);
		assertNotEquals(before.get(0), after.get(0));
	}

	@Test
	public void pullDownEndsWhenTheServerRefuses() throws Exception {
		ProduceDashBoardActivity db = openDashboard();
		PullDownLstContainer pull = (PullDownLstContainer) db.findViewById(R.id.pull_down_view);
		List<String> before = rows(pull.getListView());
		// From here on the server refuses the dashboard request; the header must still hide, and
		// the rows must stay as they were before the pull.
		server.on("GET", "/dashboard.json", r -> ErpServer.refuse("维护中"));
		drag(db, pull.getListView(), 150);
		TextView header = (TextView) pull.getChildAt(0);
		assertEquals("正在刷新...", header.getText().toString());
		waitFor(() -> header.getVisibility() == View.GONE);
		assertEquals(before, rows(pull.getListView()));
	}

	@Test
	public void stockByTypeOrBrandDownToOneItemPerWarehouse() throws Exception {
		ProduceDashBoardActivity db = openDashboard();
		ListView dash = ((PullDownLstContainer) db.findViewById(R.id.pull_down_view)).getListView();
		// The stock row, at position 1, opens the stock list; next launches it with the intent the
		// dashboard sent.
		dash.performItemClick(dash.getChildAt(1), 1, 1);
		QueryInventMainActivity main = next(db);
		ListView titles = (ListView) main.findViewById(R.id.list);
		waitFor(() -> titles.getCount() > 0);
		// The screen's order is not checked, so both sides are sorted before comparing.
		assertEquals(itemFieldValues("i_type"), sorted(rows(titles)));
		main.findViewById(R.id.btn_brand).performClick();
		assertEquals(itemFieldValues("brand"), sorted(rows(titles)));
		main.findViewById(R.id.btn_type).performClick();
		main.onBackClick(null);
		assertTrue(main.isFinishing());

		// stock of a new type arrives on the server: the next visit shows the kept list, refresh reloads it
		List<String> kept = itemFieldValues("i_type");
		synchronized (server) {
			// The row belongs to the seed company and its first stock; because the count must
			// later grow by exactly one, its type must be new to the data.
			server.data().getJSONArray("inventory").add(JSONObject.parseObject("{\"cid\":\"" + COMPANY
					+ "\",\"code\":\"QZ3001\",\"name\":\"半身裙\",\"brand\":\"云裳\",\"i_type\":\"裙装\",\"num\":40,\"sid\":\""
					+ rowsOf("stocks").getJSONObject(0).getString("_id") + "\"}"));
		}
		dash.performItemClick(dash.getChildAt(1), 1, 1);
		QueryInventMainActivity again = next(db);
		ListView titles2 = (ListView) again.findViewById(R.id.list);
		assertEquals(kept, sorted(rows(titles2)));
		again.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> titles2.getCount() == kept.size() + 1);
		assertEquals(itemFieldValues("i_type"), sorted(rows(titles2)));
		assertTrue(rows(titles2).contains("裙装"));

		// a type opens its items with their stock; the search box filters them
		JSONObject item = product("CS2001");
		String type = item.getString("i_type");
		// Clicks by the type's position among the drawn rows, with a null view and id 0, so the
		// screen's listener can rely only on the position.
		titles2.performItemClick(null, rows(titles2).indexOf(type), 0);
		ShopQueryInventActivity items = next(again);
		List<String> expected = new ArrayList<String>();
		// stockByCode is a TreeMap, so the expected rows come in ascending code order, each giving
		// code, name and total pieces; the screen must list them in that same order, since nothing
		// is sorted here.
		for (Map.Entry<String, Integer> e : stockByCode().entrySet())
			if (type.equals(product(e.getKey()).getString("i_type")))
				expected.add(e.getKey() + " " + product(e.getKey()).getString("name") + " " + e.getValue());
		assertEquals(expected, rows((ListView) items.findViewById(R.id.list_view)));
		assertTrue(expected.size() > 1);
		((EditText) items.findViewById(R.id.search_txt)).setText(item.getString("name"));
		ListView found = (ListView) items.findViewById(R.id.list_view);
		int total = stockByCode().get("CS2001");
		assertEquals(Arrays.asList("CS2001 " + item.getString("name") + " " + total), rows(found));

		// the item: its fields, and its stock per warehouse named from the base data's stocks
		found.performItemClick(found.getChildAt(0), 0, 0);
		ShopQueryInventSidActivity sid = next(items);
		assertEquals(Arrays.asList("型号 CS2001", "品名 " + item.getString("name"), "品牌 " + item.getString("brand"),
				"类别 " + type, "总库存 " + total), rows((ListView) sid.findViewById(R.id.list_view_product)));
		List<String> perStock = new ArrayList<String>();
		synchronized (server) {
			// Each inventory row for CS2001 is one warehouse, named by looking up its sid among
			// the stores; the seed data must hold exactly two of them.
			for (Object x : rowsOf("inventory")) {
				JSONObject r = (JSONObject) x;
				if (r.getString("code").equals("CS2001"))
					perStock.add(byId("stocks", r.getString("sid")).getString("name") + " 库存:\t" + r.getIntValue("num"));
			}
		}
		assertEquals(2, perStock.size());
		assertEquals(sorted(perStock), sorted(rows((ListView) sid.findViewById(R.id.list_view_sid))));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in and opens the dashboard with the home page's Dashboard button, once its rows are in. */
	private ProduceDashBoardActivity openDashboard() {
		Activity tab = login();
		// the home page is the shell's first hosted window (a root namespace, so look inside it)
		page(tab, 0).findViewById(R.id.btn_dashbd).performClick();
		// next launches the dashboard that the home page's button asked for.
		ProduceDashBoardActivity db = next(tab);
		ListView list = ((PullDownLstContainer) db.findViewById(R.id.pull_down_view)).getListView();
		// Waiting for both a row and a hidden progress ensures the first reply has been applied
		// before any test reads rows.
		waitFor(() -> list.getCount() > 0 && db.findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
		return db;
	}

	/** A real finger drag of dy pixels down over the view, from near its top, through the activity's window. */
	private static void drag(Activity a, View v, int dy) {
		// Coordinates are window-relative because the events go to the activity: x is the view's
		// centre and y sits 20 px below its top. Five moves spread dy evenly, 30 px each when dy
		// is 150, 20 ms apart, and the up arrives at the full distance 120 ms after the down.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + 20;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5f, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** Each row of the list as drawn by its adapter: the non-empty texts, space separated. */
	private static List<String> rows(ListView lv) {
		// Rows are drawn fresh through the adapter, so rows outside the screen count too, and the
		// result has getCount entries.
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			res.add(texts(row(lv, i)).trim());
		return res;
	}

	/**
	 * Depth first, each non-empty TextView adds its text plus one space, so texts A, "" and B give
	 * "A B ", which rows then trims; a group adds only what its children add.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static List<String> sorted(List<String> l) {
		// Sorts a copy, so the caller's list keeps its order.
		List<String> s = new ArrayList<String>(l);
		Collections.sort(s);
		return s;
	}

	/** The seed company's rows of one store (call with the server locked). */
	private JSONArray rowsOf(String name) {
		// Rows of other companies are skipped. The result holds the stored objects themselves, so
		// changing them changes the server's data.
		JSONArray res = new JSONArray();
		for (Object x : server.data().getJSONArray(name))
			if (COMPANY.equals(((JSONObject) x).getString("cid")))
				res.add(x);
		return res;
	}

	/** The product of a code, or for stock of an item with no product, its stock record. */
	private JSONObject product(String code) {
		// Products are searched before inventory, and the first match wins. Java locks are
		// reentrant, so callers that already hold the server lock can call this.
		synchronized (server) {
			for (String store : new String[] { "products", "inventory" })
				for (Object x : rowsOf(store))
					if (code.equals(((JSONObject) x).getString("code")))
						return (JSONObject) x;
		}
		return null;
	}

	/** Pieces in stock per item code, all warehouses. */
	private Map<String, Integer> stockByCode() {
		// Pieces of one code are summed across warehouses; for example, 30 and 10 give 40.
		Map<String, Integer> res = new TreeMap<String, Integer>();
		synchronized (server) {
			for (Object x : rowsOf("inventory")) {
				JSONObject r = (JSONObject) x;
				Integer n = res.get(r.getString("code"));
				res.put(r.getString("code"), (n == null ? 0 : n) + r.getIntValue("num"));
			}
		}
		return res;
	}

	/** The distinct types (or brands) of the items in stock, sorted. */
	private List<String> itemFieldValues(String field) {
		// The TreeSet drops duplicates and sorts, matching the sorted screen rows; each value is
		// taken from the product, or from the stock row when no product exists.
		TreeSet<String> res = new TreeSet<String>();
		for (String code : stockByCode().keySet())
			res.add(product(code).getString(field));
		return new ArrayList<String>(res);
	}

	/** The four dashboard rows as the screen must show them, computed from the server's data. */
	private List<String> expectedRows() throws Exception {
		// One lock covers the whole calculation, so orders, stock, samples and tasks are read from
		// one consistent state.
		synchronized (server) {
			// month is midnight on the first day of the current month in the default time zone; an
			// order counts for the month unless its created_at falls before that instant.
			Calendar month = Calendar.getInstance();
			month.set(Calendar.DAY_OF_MONTH, 1);
			month.set(Calendar.HOUR_OF_DAY, 0);
			month.set(Calendar.MINUTE, 0);
			month.set(Calendar.SECOND, 0);
			month.set(Calendar.MILLISECOND, 0);
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			int monthNum = 0;
			double monthSum = 0, unverified = 0;
			for (Object x : rowsOf("orders")) {
				JSONObject o = (JSONObject) x;
				if (!iso.parse(o.getString("created_at")).before(month.getTime())) {
					monthNum++;
					monthSum += o.getDoubleValue("price");
				}
				// Any order whose verify_s is not "2", including one without the field, adds to
				// the unverified total.
				if (!"2".equals(o.getString("verify_s")))
					unverified += o.getDoubleValue("price");
			}
			int pieces = 0;
			double value = 0;
			for (Map.Entry<String, Integer> e : stockByCode().entrySet()) {
				pieces += e.getValue();
				// Value is the total pieces of a code times the price of its product, or of its
				// stock row when it has no product.
				value += e.getValue() * product(e.getKey()).getDoubleValue("price");
			}
			int sampleNum = 0;
			double sampleSum = 0;
			for (Object x : rowsOf("samples")) {
				sampleNum += ((JSONObject) x).getIntValue("num");
				sampleSum += ((JSONObject) x).getIntValue("num") * ((JSONObject) x).getDoubleValue("price");
			}
			// Task status serves as an index, so statuses must be 0, 1 or 2; they fill the three
			// counts of the last row in that order.
			int[] st = new int[3];
			for (Object x : rowsOf("tasks"))
				st[((JSONObject) x).getIntValue("status")]++;
			// Amounts are rounded with Math.round, so 2499.5 shows as 2500. Labels and values are
			// joined with single spaces to match what rows produces.
			return Arrays.asList(
					"销售订单 本月订单 " + monthNum + " 本月金额 ￥" + Math.round(monthSum) + " 待审核金额 ￥" + Math.round(unverified),
					"库存 款数 " + stockByCode().size() + " 库存件数 " + pieces + " 库存金额 ￥" + Math.round(value),
					"样品 样品单数 " + rowsOf("samples").size() + " 样品件数 " + sampleNum + " 样品金额 ￥" + Math.round(sampleSum),
					"生产任务 未开工 " + st[0] + " 生产中 " + st[1] + " 已完工 " + st[2]);
		}
	}
}
