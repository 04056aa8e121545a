/*
 * Drives the order screens end to end under Robolectric, against the server data that the tests
 * also read and edit directly. Each test starts at orders(), which logs in and opens the order
 * list. open() then switches to the longest period and taps the row of a chosen order, which
 * yields the two-tab order screen. verifyTab() takes that screen's first tab, editLine() starts
 * the line editor from it, and returnTo() carries the editor's result back. Every read or write of
 * the server's data here holds the server's lock. Orders are added or changed only through that
 * data, followed by a refresh.
 */
package com.oblanor.erp.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.host.ErpCase;

import erpserver.ErpServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 5: reviewing orders, from the functions page's Order button through the order tabs and the line editor. */
public class OrderReviewTest extends ErpCase {

	@Test
	public void ordersOfThePeriodNewestFirstSearchRefreshAndOpen() {
		// orders() has already waited for the first reply, so the list can be checked straight
		// away.
		QueryPurchasedActivity q = orders();
		assertEquals("销售： 最近7天", ((Button) q.findViewById(R.id.spinner)).getText().toString());
		// Row i is compared with element i of the stored list, so the list's order must match the
		// order stored() returns for the same period.
		assertRows(q, stored("orders", 7));

		// Period index 0 lists the same orders as stored(..., 1) and index 2 the same as
		// stored(..., 30), as the later asserts check.
		pickPeriod(q, 0);
		assertRows(q, stored("orders", 1));
		pickPeriod(q, 2);
		assertRows(q, stored("orders", 30));
		assertEquals("销售： 最近30天", ((Button) q.findViewById(R.id.spinner)).getText().toString());

		synchronized (server) {
			// A copy of an order from the shortest period gets a fresh _id, a new sn and the
			// current time, so it falls inside every period. Removing verify_s makes it an
			// unverified order, which assertRows expects to show order_status_0.
			JSONObject o = (JSONObject) stored("orders", 1).get(0).clone();
			o.put("_id", server.newId());
			o.put("sn", "99991231001");
			o.put("created_at", ErpServer.now());
			o.remove("verify_s");
			server.data().getJSONArray("orders").add(o);
		}
		// The new order appears only after a refresh, and it must come first: row 0 shows "DHB"
		// plus its sn.
		q.findViewById(R.id.refresh_btn).performClick();
		assertRows(q, stored("orders", 30));
		assertEquals("DHB99991231001", text(row(list(q), 0), R.id.item_sn));

		// The single-hit check below holds only while no other order of the period has this
		// customer name.
		JSONObject wanted = stored("orders", 30).get(2);
		((EditText) q.findViewById(R.id.search_txt)).setText(wanted.getString("c_name"));
		ListView found = list(q);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("DHB" + wanted.getString("sn"), text(row(found, 0), R.id.item_sn));

		// Tapping a filtered row must open that order, not the order at the same position in the
		// unfiltered list.
		found.performItemClick(row(found, 0), 0, 0);
		PurchasedTabActivity tab = next(q);
		assertEquals("订单: DHB" + wanted.getString("sn"), text(tab, R.id.title_name));
		assertEquals(2, tab.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void searchListTakesTheOrdersOfARefresh() {
		QueryPurchasedActivity q = orders();
		// Here the search text is set before the refresh, so the refreshed orders must pass
		// through the filter that is already active.
		JSONObject wanted = stored("orders", 7).get(0);
		((EditText) q.findViewById(R.id.search_txt)).setText(wanted.getString("c_name"));
		synchronized (server) {
			// The copy keeps wanted's c_name, so it matches the active search, and its newer time
			// puts it in row 0.
			JSONObject o = (JSONObject) wanted.clone();
			o.put("_id", server.newId());
			o.put("sn", "99991231001");
			o.put("created_at", ErpServer.now());
			server.data().getJSONArray("orders").add(o);
		}
		q.findViewById(R.id.refresh_btn).performClick();
		waitForReply(q);
		ListView found = list(q);
		assertEquals("DHB99991231001", text(row(found, 0), R.id.item_sn));
		found.performItemClick(row(found, 0), 0, 0);
		assertEquals("订单: DHB99991231001", text(next(q), R.id.title_name));
	}

	@Test
	public void verifyTabShowsTheOrderAndVerifiesIt() {
		// unverified() yields an order with no verify_s and exactly two lines.
		JSONObject order = unverified();
		PurchasedVerifyActivity v = verifyTab(open(order));
		assertEquals(order.getString("c_name"), text(v, R.id.c_name));
		assertEquals(order.getString("addr"), text(v, R.id.addr));
		assertEquals(order.getString("mob"), text(v, R.id.mob));
		synchronized (server) {
			// The screen shows the name of the user the order's userid points to, not the id
			// itself.
			assertEquals(server.byId("users", order.getString("userid")).getString("name"), text(v, R.id.userid));
		}
		// The expected texts come from the app's own time helpers, so only the choice of helper
		// per field is checked, not the format.
		assertEquals(AbladeApp.getInstance().getTime(order.getString("created_at")), text(v, R.id.create_time));
		assertEquals(AbladeApp.getInstance().getMMDD(order.getString("send_time")), text(v, R.id.send_time));
		assertEquals("￥" + order.getString("price"), text(v, R.id.need_pay));
		ListView lines = (ListView) v.findViewById(R.id.to_verified_list_view);
		assertLines(lines, order.getJSONArray("lines"));

		// Verifying is complete once the button hides. The same order object must then hold
		// verify_s "2", so stored() returns the server's own objects rather than copies.
		v.findViewById(R.id.btn_verify_order).performClick();
		waitFor(() -> v.findViewById(R.id.btn_verify_order).getVisibility() == View.GONE);
		synchronized (server) {
			assertEquals("2", order.getString("verify_s"));
		}
		JSONObject line = order.getJSONArray("lines").getJSONObject(1);
		// After verification, tapping a line must not start the editor. It shows a popup with the
		// line's fields instead.
		lines.performItemClick(row(lines, 1), 1, 1);
		assertTrue("no editor after verify", shadowOf(v).peekNextStartedActivity() == null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View detail = popup.getContentView();
		assertEquals(line.getString("name"), text(detail, R.id.item_detail_name));
		assertEquals(line.getString("code"), text(detail, R.id.item_detail_code));
		assertEquals(line.getString("spec"), text(detail, R.id.item_detail_spec));
		assertEquals(line.getString("color"), text(detail, R.id.item_detail_color));
		assertEquals("￥" + line.getString("price"), text(detail, R.id.item_detail_price));
		assertEquals(line.getString("num"), text(detail, R.id.item_detail_number));
	}

	@Test
	public void recordTabShowsStockNameTimeAndStatus() {
		JSONObject order = null;
		// The loop keeps overwriting order, so the last 30-day order with stock_s "2" is the one
		// opened.
		for (JSONObject o : stored("orders", 30)) {
			if ("2".equals(o.getString("stock_s")))
				order = o;
		}
		PurchasedTabActivity tab = open(order);
		// The record tab's activity is looked up under "order_log" once its tab has been tapped.
		tab.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		Activity r = tab.getLocalActivityManager().getActivity("order_log");
		assertTrue(r instanceof PurchasedRecordActivity);
		assertEquals("成品仓", text(r, R.id.sid));
		assertEquals(AbladeApp.getInstance().getTime(order.getString("out_stock_time")), text(r, R.id.out_stock_time));
		// This is the status text for an order whose stock_s is "2".
		assertEquals("已出库", text(r, R.id.stock_status_show));
	}

	@Test
	public void lineEditorChangesALineAndDeletesAnother() {
		JSONObject order = unverified();
		JSONObject first = order.getJSONArray("lines").getJSONObject(0);
		JSONObject second = order.getJSONArray("lines").getJSONObject(1);
		PurchasedVerifyActivity v = verifyTab(open(order));
		ListView lines = (ListView) v.findViewById(R.id.to_verified_list_view);

		// Before verification, tapping a line starts PurchasedModifyActivity, where the verified
		// case shows a popup.
		PurchasedModifyActivity m = editLine(v, lines, 0);
		// The line's name is shown in the view with id contacter.
		assertEquals(first.getString("name"), text(m, R.id.contacter));
		assertEquals(first.getString("code"), text(m, R.id.order_mod_code));
		((EditText) m.findViewById(R.id.order_mod_num).findViewById(R.id.value)).setText("25");
		((EditText) m.findViewById(R.id.order_mod_price).findViewById(R.id.clearable_edit)).setText("150");
		m.findViewById(R.id.order_mod_btn).performClick();
		// The editor must finish with RESULT_OK before the verify screen gets its result.
		returnTo(v, m);
		// The order price becomes the sum of num × price over its lines. If the second line is 10
		// × 20, the total is 25 × 150 + 200 = 3950.
		int total = 25 * 150 + second.getIntValue("num") * second.getIntValue("price");
		synchronized (server) {
			assertEquals(25, first.getIntValue("num"));
			assertEquals(150, first.getIntValue("price"));
			assertEquals(total, order.getIntValue("price"));
		}
		View row = row(lines, 0);
		assertEquals("25", text(row, R.id.item_number));
		// The row shows the number as an integer but the price as a float, hence "150.0".
		assertEquals("150.0", text(row, R.id.item_price));
		// The total is shown as a float, e.g. "￥3950.0" for 3950.
		assertEquals("￥" + (float) total, text(v, R.id.need_pay));

		m = editLine(v, lines, 1);
		// Deleting asks for confirmation; the dialog's positive button confirms it.
		m.findViewById(R.id.right_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		returnTo(v, m);
		synchronized (server) {
			// Only the first line remains, and the order price drops to that line alone: 25 × 150
			// = 3750.
			assertEquals(1, order.getJSONArray("lines").size());
			assertEquals(first.getString("_id"), order.getJSONArray("lines").getJSONObject(0).getString("_id"));
			assertEquals(25 * 150, order.getIntValue("price"));
		}
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals(first.getString("name"), text(row(lines, 0), R.id.item_name));
		assertEquals("￥" + (float) (25 * 150), text(v, R.id.need_pay));
	}

	@Test
	public void unchangedSubmitJustClosesTheEditor() {
		JSONObject order = unverified();
		String before;
		synchronized (server) {
			// The order's JSON text before the edit, compared below, shows that nothing in it
			// changed.
			before = order.toJSONString();
		}
		PurchasedVerifyActivity v = verifyTab(open(order));
		PurchasedModifyActivity m = editLine(v, (ListView) v.findViewById(R.id.to_verified_list_view), 0);
		m.findViewById(R.id.order_mod_btn).performClick();
		// A submit with no edits finishes the editor with RESULT_CANCELED, so returnTo, which
		// requires RESULT_OK, is not used.
		assertTrue(m.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
		synchronized (server) {
			assertEquals(before, order.toJSONString());
		}
	}

	/* ---------------------------------------------------------------- helpers */

	/** Logs in and presses the functions page's Order button. */
	private QueryPurchasedActivity orders() {
		QueryPurchasedActivity q = openFunction(login(), "订单");
		waitForReply(q);
		return q;
	}

	/** Opens this order from the list of the last 30 days. */
	private PurchasedTabActivity open(JSONObject order) {
		// Period index 2 holds every order of stored(..., 30), so any order picked from that list
		// has a row.
		QueryPurchasedActivity q = orders();
		pickPeriod(q, 2);
		List<JSONObject> all = stored("orders", 30);
		waitFor(() -> list(q).getAdapter().getCount() == all.size());
		// The row index equals the order's index in the stored list, which relies on the list
		// showing orders in stored() order; an order not in the list gives -1.
		int at = all.indexOf(order);
		list(q).performItemClick(row(list(q), at), at, at);
		return next(q);
	}

	private static PurchasedVerifyActivity verifyTab(PurchasedTabActivity tab) {
		// The verify tab's activity is registered under "order_info".
		return (PurchasedVerifyActivity) tab.getLocalActivityManager().getActivity("order_info");
	}

	/** Taps a line of the verify screen and starts the editor it asked for. */
	private static PurchasedModifyActivity editLine(PurchasedVerifyActivity v, ListView lines, int i) {
		lines.performItemClick(row(lines, i), i, i);
		// next(v) is the activity that v started from the tap.
		return next(v);
	}

	/** Waits until the editor finishes and hands its result back to the verify screen, as the system would. */
	private static void returnTo(PurchasedVerifyActivity v, PurchasedModifyActivity m) {
		waitFor(() -> m.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		// Robolectric does not deliver activity results by itself, so the editor's intent, code
		// and result intent are passed to the verify screen by hand.
		shadowOf(v).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
	}

	private JSONObject unverified() {
		for (JSONObject o : stored("orders", 30)) {
			// Exactly two lines lets one test edit one line and delete the other while still
			// checking a remaining line.
			if (!o.containsKey("verify_s") && o.getJSONArray("lines").size() == 2)
				return o;
		}
		throw new AssertionError("no unverified order");
	}

	/** Waits for the list to hold these orders, then checks each row's number, customer and status image. */
	private static void assertRows(QueryPurchasedActivity q, List<JSONObject> orders) {
		waitFor(() -> q.findViewById(R.id.refresh_progress).getVisibility() == View.GONE
				&& list(q).getAdapter().getCount() == orders.size());
		for (int i = 0; i < orders.size(); i++) {
			JSONObject o = orders.get(i);
			View row = row(list(q), i);
			assertEquals("DHB" + o.getString("sn"), text(row, R.id.item_sn));
			assertEquals(o.getString("c_name"), text(row, R.id.item_name));
			// No verify_s gives status 0; verified with stock_s "2" gives status 2; any other
			// verified order gives status 1.
			int img = !o.containsKey("verify_s") ? R.drawable.order_status_0
					: "2".equals(o.getString("stock_s")) ? R.drawable.order_status_2 : R.drawable.order_status_1;
			// The expected drawable is compared through the resource id that resId recovers from
			// the row's background.
			assertEquals(img, resId(row.findViewById(R.id.item_img_state).getBackground()));
		}
	}

	private static void assertLines(ListView lines, JSONArray stored) {
		assertEquals(stored.size(), lines.getAdapter().getCount());
		for (int i = 0; i < stored.size(); i++) {
			View row = row(lines, i);
			assertEquals(stored.getJSONObject(i).getString("name"), text(row, R.id.item_name));
			assertEquals(stored.getJSONObject(i).getString("price"), text(row, R.id.item_price));
			assertEquals(stored.getJSONObject(i).getString("num"), text(row, R.id.item_number));
		}
	}

	private static ListView list(Activity a) {
		// The order list is the view with id list_view.
		return (ListView) a.findViewById(R.id.list_view);
	}
}
