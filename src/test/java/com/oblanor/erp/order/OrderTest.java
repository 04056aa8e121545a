/*
 * Drives the app's order flow screen by screen under Robolectric, against the ErpServer inherited
 * from ErpCase: the home page's Order button, product types, a category, the purchase screen, the
 * cart, the customer list and the commit. Robolectric does not move between activities by itself,
 * so the test keeps its own task stack of ActivityControllers. go() opens what the top screen just
 * started, or brings a singleTask screen forward. back() drops finished screens and hands a result
 * to the screen now on top. Tests change the server's JSON data and read what the app stored
 * there, always while holding the server's monitor.
 */
package com.oblanor.erp.order;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.AbladeApp;
import com.oblanor.erp.R;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.crm.CrmItemActivity;
import com.oblanor.erp.crm.CrmMainActivity;
import com.oblanor.erp.host.ErpCase;
import com.oblanor.erp.produce.OrderCommitActivity;
import com.oblanor.erp.produce.PurchaseActivity;
import com.oblanor.erp.produce.PurchasedTabActivity;

import erpserver.ErpServer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends ErpCase {
	/** The screens of the task above the home page, bottom first, and who started each. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Maps each screen that go() opened to the screen it was started from; back() delivers a
	 * result only when the screen now on top is that starter.
	 */
	private final Map<Activity, Activity> startedBy = new HashMap<Activity, Activity>();

	/** Logs in and presses the home page's Order button. */
	private OrderEntryActivity orderEntry() {
		// The button lives on page 0 of what login() returns; its context is the activity whose
		// shadow recorded the start, so the intent is taken from there.
		View order = page(login(), 0).findViewById(R.id.btn_order);
		order.performClick();
		// OrderEntry becomes the bottom of stack; the shell below it is not tracked, so back() has
		// no controller to restart under it.
		stack.add(Robolectric.buildActivity(OrderEntryActivity.class,
				shadowOf((Activity) order.getContext()).getNextStartedActivity()).setup());
		return (OrderEntryActivity) top();
	}

	private Activity top() {
		// Throws IndexOutOfBoundsException while stack is still empty, that is before orderEntry()
		// has run.
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Opens what the top screen started last, as the system would for the launch modes of the
	 * manifest: a singleTask screen already in the task comes forward (the screens above it finish;
	 * it gets onNewIntent, then onResume); otherwise a new screen opens on top, and the one below
	 * stops, or finishes when it was started with FLAG_ACTIVITY_NO_HISTORY.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T go() throws Exception {
		Activity from = top();
		Intent intent = shadowOf(from).getNextStartedActivity();
		ComponentName c = intent.getComponent();
		// The launch mode comes from the manifest entry of the target component, so this branch
		// follows the app's own declaration.
		if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(c, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			// The search runs from the bottom, so the lowest screen of that class is the one
			// brought forward.
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass().getName().equals(c.getClassName())) {
					// Every screen above the found one is finished and removed, top first; with
					// the match at index 1 of three entries, only the entry at index 2 goes.
					while (stack.size() > i + 1)
						stack.remove(stack.size() - 1).get().finish();
					// onNewIntent runs before restart and resume, so the screen sees the new
					// intent before it shows again; no startedBy entry is made on this path.
					stack.get(i).newIntent(intent).restart().resume();
					return (T) top();
				}
			}
		}
		// A screen created with no-history leaves as soon as it starts another: finish() marks it
		// finishing, which also skips the pause and stop below, and back() later strips it
		// together with whatever finished above it.
		if ((stack.get(stack.size() - 1).getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)
			from.finish(); // by the intent it was created with
		// A screen that finished itself while starting the next, as the purchase screen does on
		// buy, is left in stack finishing rather than stopped.
		if (!from.isFinishing())
			stack.get(stack.size() - 1).pause().stop();
		// A caller expecting the wrong type T gets a ClassCastException at its own assignment, not
		// here.
		stack.add(Robolectric.buildActivity((Class<T>) Class.forName(c.getClassName()), intent).setup());
		startedBy.put(top(), from);
		return (T) top();
	}

	/** The top screen finished: the one below comes back, with the result it asked for. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T back() {
		Activity done = top();
		// back() may only follow the top screen finishing itself; any other call fails this
		// assertion.
		assertTrue(done.isFinishing());
		// Each finishing screen is dropped from the top down, so a no-history screen directly
		// below the finished one goes in the same call; none of them is destroyed, only forgotten.
		while (top().isFinishing())
			stack.remove(stack.size() - 1);
		// The order restart, result, then resume matches Android, where onActivityResult arrives
		// after onStart and just before onResume.
		stack.get(stack.size() - 1).restart();
		// The result is passed on only if the finished screen set one and was started from the
		// screen now on top; after a singleTask jump or a no-history removal, the screen on top
		// may be another one and then gets nothing.
		if (shadowOf(done).getResultIntent() != null && startedBy.get(done) == top())
			shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		stack.get(stack.size() - 1).resume();
		return (T) top();
	}

	/** Lays the views out and runs what is due now, as a frame would. */
	private static void frame() {
		// Advances the paused main looper's clock by 20 ms and runs every message due by then,
		// including layout passes posted after a view change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The texts shown under {@code id} in the list's rows. */
	private static List<String> shown(ListView list, int id) {
		// Only rows that exist as children are read, so a long list yields the rows on screen
		// rather than every adapter item.
		frame();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			// Rows without a view of that id are skipped rather than failing.
			if (t != null)
				r.add(t.getText().toString());
		}
		return r;
	}

	/** Taps the row whose text under {@code id} is {@code text}. */
	private static void tap(ListView list, int id, String text) {
		frame();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null && t.getText().toString().equals(text)) {
				// Child i sits at adapter position first-visible plus i; with position 4 first on
				// screen, the child at i = 2 is position 6.
				int pos = list.getFirstVisiblePosition() + i;
				// performItemClick calls the list's item click listener with this position and id,
				// with no touch events.
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		// The failure message lists the rows that were on screen, to show what the tap could have
		// matched.
		throw new AssertionError("no row " + text + " in " + shown(list, id));
	}

	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert dialog was shown or the latest one is no longer showing; the
		// text is read from the view with the app's id content, not from the dialog's own message.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.content)).getText().toString() : null;
	}

	/** From OrderEntry: add, a type, a product code → the product's PurchaseActivity. */
	private PurchaseActivity product(String type, String code) throws Exception {
		top().findViewById(R.id.btn_add).performClick();
		// Each tap starts the next screen and go() opens it: OrderCreate, then OrderCategory, then
		// Purchase; the type row is matched on item_title and the code row on item_code.
		OrderCreateActivity create = go();
		tap((ListView) create.findViewById(R.id.list), R.id.item_title, type);
		OrderCategoryActivity category = go();
		tap((ListView) category.findViewById(R.id.list_view), R.id.item_code, code);
		return go();
	}

	/** Buys the product with the sizes and colours it offers first, back in OrderEntry. */
	private OrderEntryActivity buy(String type, String code) throws Exception {
		PurchaseActivity purchase = product(type, code);
		// No size or colour is chosen here, so this depends on what the purchase screen
		// preselects; go() then opens whatever buying started.
		purchase.findViewById(R.id.product_buy).performClick();
		return go();
	}

	private ListView cart() {
		return (ListView) top().findViewById(R.id.list);
	}

	@Test
	public void orderButtonShowsCartAndHeaderAddOpensProducts() throws Exception {
		OrderEntryActivity e = orderEntry();
		assertEquals(Collections.emptyList(), shown(cart(), R.id.name));
		// A fresh login starts with an empty cart, and submit is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, e.findViewById(R.id.btn_submit_order).getVisibility());
		e.findViewById(R.id.btn_add).performClick();
		assertTrue(go() instanceof OrderCreateActivity);
	}

	@Test
	public void productTypesBrandsRefreshAndSortedSearchableCategory() throws Exception {
		orderEntry().findViewById(R.id.btn_add).performClick();
		OrderCreateActivity create = go();
		ListView titles = (ListView) create.findViewById(R.id.list);
		List<String> types = shown(titles, R.id.item_title);
		// Types and brands are sorted before comparing, so only which entries appear is checked,
		// not the order the screen uses.
		Collections.sort(types);
		assertEquals(asList("T恤", "衬衫", "裤装"), types);
		create.findViewById(R.id.btn_brand).performClick();
		List<String> brands = shown(titles, R.id.item_title);
		Collections.sort(brands);
		assertEquals(asList("云裳", "北风"), brands);

		// a product the app has not seen yet: the refresh downloads it
		JSONObject linen = (JSONObject) serverProduct("CS1001").clone();
		synchronized (server) {
			linen.putAll(JSONObject.parseObject("{\"_id\":\"65f0000000000000000f0099\",\"code\":\"CS0500\",\"name\":\"亚麻短袖衬衫\",\"brand\":\"海岸\",\"price\":\"139\"}"));
			server.data().getJSONArray("products").add(linen);
		}
		// onRefresh is called directly with a null argument; the titles are polled until the new
		// brand appears, since the result arrives later.
		create.onRefresh(null);
		waitFor(() -> shown(titles, R.id.item_title).contains("海岸"));

		// Switches the list back from brands to types before tapping the type row.
		create.findViewById(R.id.btn_type).performClick();
		tap(titles, R.id.item_title, "衬衫");
		OrderCategoryActivity category = go();
		ListView products = (ListView) category.findViewById(R.id.list_view);
		// Codes come in ascending order with the new CS0500 first, and the names follow the same
		// rows.
		assertEquals(asList("CS0500", "CS1001", "CS2001"), shown(products, R.id.item_code));
		assertEquals(asList("亚麻短袖衬衫", "女式纯棉衬衫", "男式商务衬衫"), shown(products, R.id.item_name));

		((EditText) category.findViewById(R.id.search_txt)).setText("nssw"); // pinyin initials of 男式商务衬衫
		// The list is looked up again after the search text changes; only the matching code is
		// left in it.
		ListView found = (ListView) category.findViewById(R.id.list_view);
		assertEquals(asList("CS2001"), shown(found, R.id.item_code));
		tap(found, R.id.item_code, "CS2001");
		PurchaseActivity purchase = go();
		assertEquals("男式商务衬衫", text(purchase, R.id.product_name));
		assertEquals("198", text(purchase, R.id.sale_price));
	}

	@Test
	public void purchaseSizeColourDiscountQuantityBuyShowsCartRow() throws Exception {
		// Opens OrderEntry through login and the Order button, so product() starts from that
		// screen.
		orderEntry();
		PurchaseActivity purchase = product("T恤", "TX1001");
		assertEquals("圆领短袖T恤", text(purchase, R.id.product_name));
		TextView size = (TextView) purchase.findViewById(R.id.product_size);
		TextView colour = (TextView) purchase.findViewById(R.id.product_color);
		size.performClick();
		chooseItem("L");
		colour.performClick();
		chooseItem("黑色");
		View discount = purchase.findViewById(R.id.buy_discount);
		((EditText) discount.findViewById(R.id.value)).setText("90");
		assertEquals("71.1", text(purchase, R.id.sale_price)); // 79 at 90 %
		View num = purchase.findViewById(R.id.buy_num);
		// Two presses of btn_inc give the cart a quantity of 3, so the counter starts at 1.
		num.findViewById(R.id.btn_inc).performClick();
		num.findViewById(R.id.btn_inc).performClick();
		purchase.findViewById(R.id.product_buy).performClick();
		// Buying finishes the purchase screen itself before go() opens the next one.
		assertTrue(purchase.isFinishing());

		OrderEntryActivity e = go();
		assertEquals(asList("圆领短袖T恤"), shown(cart(), R.id.name));
		assertEquals(asList("71.1"), shown(cart(), R.id.price));
		assertEquals(asList("3"), shown(cart(), R.id.num));
		assertEquals(View.VISIBLE, e.findViewById(R.id.btn_submit_order).getVisibility());
		// The cart model stores the chosen size as spec and the colour as color.
		assertEquals("L", AbladeApp.getInstance().mCart.get(0).getSpec());
		assertEquals("黑色", AbladeApp.getInstance().mCart.get(0).getColor());
	}

	@Test
	public void choosersOfferOnlyTheSizesAndColoursTheOtherChoiceLeaves() throws Exception {
		synchronized (server) {
			JSONObject tee = (JSONObject) serverProduct("TX1001").clone();
			// TX3001 offers only S with 白色 and M with 黑色, so choosing S leaves one colour, and
			// choosing that colour leaves one size.
			tee.putAll(JSONObject.parseObject("{\"_id\":\"65f0000000000000000f0097\",\"code\":\"TX3001\",\"skus\":["
					+ "{\"spec\":\"S\",\"color\":\"白色\",\"code\":\"TX3001-S\"},{\"spec\":\"M\",\"color\":\"黑色\",\"code\":\"TX3001-M\"}]}"));
			server.data().getJSONArray("products").add(tee);
		}
		orderEntry();
		PurchaseActivity purchase = product("T恤", "TX3001");
		purchase.findViewById(R.id.product_size).performClick();
		chooseItem("S");
		purchase.findViewById(R.id.product_color).performClick();
		assertEquals(asList("白色"), choices());
		chooseItem("白色");
		purchase.findViewById(R.id.product_size).performClick();
		assertEquals(asList("S"), choices());
	}

	@Test
	public void buyWithoutSizeShowsMessage() throws Exception {
		synchronized (server) {
			JSONObject coat = (JSONObject) serverProduct("KZ2001").clone();
			// WT1001 is a copy of KZ2001 with a new type and an empty skus array, so its type
			// appears in the list and no size can be chosen.
			coat.putAll(JSONObject.parseObject("{\"_id\":\"65f0000000000000000f0098\",\"code\":\"WT1001\",\"name\":\"羊毛大衣\",\"i_type\":\"外套\",\"skus\":[]}"));
			server.data().getJSONArray("products").add(coat);
		}
		orderEntry();
		PurchaseActivity purchase = product("外套", "WT1001");
		purchase.findViewById(R.id.product_buy).performClick();
		// Buying with no size shows a dialog, keeps the purchase screen open and leaves the cart
		// empty.
		assertEquals("请选择大小", dialogText());
		assertFalse(purchase.isFinishing());
		assertTrue(AbladeApp.getInstance().mCart.isEmpty());
	}

	@Test
	public void cartRowChangeAndDeleteAfterConfirm() throws Exception {
		orderEntry();
		buy("衬衫", "CS1001");
		tap(cart(), R.id.name, "女式纯棉衬衫");
		CartItemModifyActivity modify = go();
		assertEquals("女式纯棉衬衫", text(modify, R.id.order_mod_name));
		// The edit screen shows the price as 168.0; quantity 5 and price 150 are saved with
		// order_mod_btn, which finishes the screen so that back() returns to the cart.
		assertEquals("168.0", text(modify, R.id.order_mod_price));
		((EditText) modify.findViewById(R.id.order_mod_num).findViewById(R.id.value)).setText("5");
		((BCEditText) modify.findViewById(R.id.order_mod_price)).setText("150");
		modify.findViewById(R.id.order_mod_btn).performClick();
		back();
		assertEquals(asList("150.0"), shown(cart(), R.id.price));
		assertEquals(asList("5"), shown(cart(), R.id.num));

		tap(cart(), R.id.name, "女式纯棉衬衫");
		modify = go();
		modify.findViewById(R.id.right_btn).performClick();
		assertEquals("删除当前产品?", dialogText());
		// Deleting needs the confirm dialog's ok; the extra idle below lets the row's removal
		// finish before the list is read.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		back();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the row slides out
		assertEquals(Collections.emptyList(), shown(cart(), R.id.name));
		assertTrue(AbladeApp.getInstance().mCart.isEmpty());
	}

	@Test
	public void customerPickSortedSearchAndCreate() throws Exception {
		orderEntry();
		buy("衬衫", "CS1001");
		synchronized (server) { // a customer added elsewhere since the login: CrmMain downloads it
			server.data().getJSONArray("customers").add(JSONObject.parseObject("{\"_id\":\"65f000000000000000000e09\","
					+ "\"cid\":\"65f000000000000000000c01\",\"c_name\":\"东方服饰城\",\"contacter\":\"周强\",\"mob\":\"13911110009\","
					+ "\"addr\":\"武汉市汉正街1号\",\"updated_at\":\"2026-01-02T09:00:00+0800\"}"));
		}
		((OrderEntryActivity) top()).onAddress(null);
		CrmMainActivity crm = go();
		ListView list = (ListView) crm.findViewById(R.id.list_view);
		List<String> names = new ArrayList<String>();
		// The expected order is built from every customer name on the server, the new one
		// included, and Collections.sort orders them by UTF-16 code units.
		synchronized (server) {
			for (Object c : server.data().getJSONArray("customers"))
				names.add(((JSONObject) c).getString("c_name"));
		}
		Collections.sort(names);
		// sorted by name (as many rows as the screen shows)
		waitFor(() -> shown(list, R.id.c_name).size() > 2 && shown(list, R.id.c_name).equals(names.subList(0, shown(list, R.id.c_name).size())));

		crm.onAdd(null);
		CrmItemActivity item = go();
		((BCEditText) item.findViewById(R.id.c_name)).setText("百合服饰");
		((BCEditText) item.findViewById(R.id.contacter)).setText("孙悦");
		((BCEditText) item.findViewById(R.id.mob)).setText("13922223333");
		((BCEditText) item.findViewById(R.id.addr)).setText("苏州市观前街5号");
		item.findViewById(R.id.btn_create).performClick();
		// The item screen finishes once the create completes; the last customer stored on the
		// server is then the one just entered.
		waitFor(() -> item.isFinishing());
		JSONObject stored;
		synchronized (server) {
			stored = (JSONObject) server.data().getJSONArray("customers").get(server.data().getJSONArray("customers").size() - 1);
		}
		assertEquals("百合服饰", stored.getString("c_name"));
		// Returns to the customer list, which must now show the new name in its sorted place.
		back();
		names.add("百合服饰");
		Collections.sort(names);
		List<String> rows = shown(list, R.id.c_name);
		assertTrue(rows.contains("百合服饰"));
		assertEquals(names.subList(0, rows.size()), rows);

		((EditText) crm.findViewById(R.id.search_txt)).setText("bh"); // pinyin initials
		ListView found = (ListView) crm.findViewById(R.id.list_view);
		assertEquals(asList("百合服饰"), shown(found, R.id.c_name));
		tap(found, R.id.c_name, "百合服饰");
		// Tapping a customer finishes the list, and back() passes its result to OrderEntry, which
		// started it; the asserts show name, contact and mobile are filled while the cart keeps
		// its row.
		OrderEntryActivity e = back();
		assertEquals("百合服饰", ((EditText) e.findViewById(R.id.order_client_name)).getText().toString());
		assertEquals("孙悦", text(e, R.id.contacter));
		assertEquals("13922223333", text(e, R.id.order_client_mobile));
		assertEquals(asList("女式纯棉衬衫"), shown(cart(), R.id.name)); // bought before the pick
	}

	@Test
	public void customerWithoutMobilePicksNoNumber() throws Exception {
		orderEntry();
		synchronized (server) {
			// This customer has no mob field, so its row shows an empty mobile and picking it
			// leaves the order's mobile empty.
			server.data().getJSONArray("customers").add(JSONObject.parseObject("{\"_id\":\"65f000000000000000000e09\","
					+ "\"cid\":\"" + COMPANY + "\",\"c_name\":\"东方服饰城\",\"contacter\":\"周强\","
					+ "\"updated_at\":\"2026-01-02T09:00:00+0800\"}"));
		}
		((OrderEntryActivity) top()).onAddress(null);
		CrmMainActivity crm = go();
		ListView list = (ListView) crm.findViewById(R.id.list_view);
		waitFor(() -> shown(list, R.id.c_name).contains("东方服饰城"));
		// The mobile cell is taken from the same row index as the name, since both lists are read
		// from the same children.
		assertEquals("", shown(list, R.id.mob).get(shown(list, R.id.c_name).indexOf("东方服饰城")));
		tap(list, R.id.c_name, "东方服饰城");
		OrderEntryActivity e = back();
		assertEquals("周强", text(e, R.id.contacter));
		assertEquals("", text(e, R.id.order_client_mobile));
	}

	@Test
	public void customerListWithoutLoginAsksToLogInAgain() {
		// With the static user cleared, CrmMain asks for a new login during setup, and no progress
		// dialog may be left showing.
		AbladeApp.mUser = null; // no login in this process
		Robolectric.buildActivity(CrmMainActivity.class).setup();
		assertEquals("请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void nextChecksCustomerThenCommitStoresOrder() throws Exception {
		orderEntry();
		OrderEntryActivity e = buy("衬衫", "CS1001");
		e.findViewById(R.id.btn_submit_order).performClick();
		// With no customer chosen, submitting stops at the name check; ok closes the dialog.
		assertEquals("信息不完整, 请补充姓名", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();

		e.onAddress(null);
		CrmMainActivity crm = go();
		ListView list = (ListView) crm.findViewById(R.id.list_view);
		waitFor(() -> shown(list, R.id.c_name).contains("星光服装批发"));
		tap(list, R.id.c_name, "星光服装批发");
		e = back();
		assertEquals("星光服装批发", ((EditText) e.findViewById(R.id.order_client_name)).getText().toString());
		e = buy("T恤", "TX1001"); // after the pick: the customer is still there
		assertEquals("星光服装批发", ((EditText) e.findViewById(R.id.order_client_name)).getText().toString());
		assertEquals(asList("女式纯棉衬衫", "圆领短袖T恤"), shown(cart(), R.id.name));

		BCEditText mob = (BCEditText) e.findViewById(R.id.order_client_mobile);
		assertEquals("13911110001", mob.getText().toString());
		// The mobile filled from the picked customer is cut to four digits so the mobile check
		// fails, then put back.
		mob.setText("1391");
		e.findViewById(R.id.btn_submit_order).performClick();
		assertEquals("信息不完整, 请补充手机号码", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		mob.setText("13911110001");
		e.findViewById(R.id.btn_submit_order).performClick();
		OrderCommitActivity commit = go();
		assertEquals("星光服装批发", text(commit, R.id.order_client_name));
		assertEquals("广州市越秀区站前路18号", text(commit, R.id.order_client_address));
		// summary counts the two cart rows and sumPrice adds one of each price.
		assertEquals("2", text(commit, R.id.summary));
		assertEquals("247.0", text(commit, R.id.sumPrice)); // 168 + 79

		LocalDate day = LocalDate.now().plusDays(7);
		commit.findViewById(R.id.order_client_delivery_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, hence getMonthValue() minus 1; the field then shows
		// the parts without zero padding, so month 3 and day 9 read 3 and 9, not 03 and 09.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame(); // the dialog hands the click on through its handler
		assertEquals(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth(), text(commit, R.id.order_client_delivery_time));

		commit.findViewById(R.id.btn_commit).performClick();
		// The commit posts the order; the wait ends once the commit screen has started the next
		// screen.
		waitFor(() -> shadowOf(commit).peekNextStartedActivity() != null);
		PurchasedTabActivity tab = go();
		JSONObject order;
		synchronized (server) {
			JSONArray orders = server.data().getJSONArray("orders");
			// The last order on the server is copied while the lock is held, so the asserts read a
			// copy after the lock is released.
			order = (JSONObject) orders.getJSONObject(orders.size() - 1).clone();
		}
		assertEquals("订单: DHB" + order.getString("sn"), text(tab, R.id.title_name));
		assertEquals("订单提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(order.getString("_id").length() > 0);
		// The order number begins with today's date as digits only, from LocalDate.toString with
		// the dashes removed.
		assertTrue(order.getString("sn").startsWith(LocalDate.now().toString().replace("-", "")));
		assertTrue(order.getString("created_at").startsWith(LocalDate.now().toString()));
		assertTrue(order.getString("send_time").startsWith(day.toString()));
		assertEquals("星光服装批发", order.getString("c_name"));
		assertEquals("65f000000000000000000e01", order.getString("exid"));
		assertEquals(247, order.getIntValue("price"));
		JSONArray lines = order.getJSONArray("lines");
		assertEquals(2, lines.size());
		assertEquals("CS1001", lines.getJSONObject(0).getString("pcode"));
		assertEquals("TX1001", lines.getJSONObject(1).getString("pcode"));
		assertTrue(lines.getJSONObject(0).getString("_id").length() > 0);
		// A committed order leaves the app's cart empty.
		assertTrue(AbladeApp.getInstance().mCart.isEmpty());

		tab.onBackPressed();
		// Backing out of the purchased tab returns to OrderEntry, which then shows an empty cart
		// and hides submit again.
		e = back();
		assertEquals(Collections.emptyList(), shown(cart(), R.id.name));
		assertEquals(View.INVISIBLE, e.findViewById(R.id.btn_submit_order).getVisibility());
	}

	@Test
	public void commitSendsDayAndOriginalPriceAndTellsOfAnUnreadableMobile() throws Exception {
		synchronized (server) {
			// ori_price is set on the server before login, so the product the app loads carries it
			// into the order line.
			serverProduct("CS1001").put("ori_price", 199);
		}
		orderEntry();
		OrderEntryActivity e = buy("衬衫", "CS1001");
		((EditText) e.findViewById(R.id.order_client_name)).setText("星光服装批发");
		((BCEditText) e.findViewById(R.id.order_client_mobile)).setText("139-1111-0001");
		e.findViewById(R.id.btn_submit_order).performClick();
		OrderCommitActivity commit = go();
		commit.findViewById(R.id.btn_commit).performClick();
		// A mobile with dashes makes the commit fail with a dialog instead of leaving the screen.
		assertEquals("订单提交失败, 请检查手机号码和订单信息", dialogText());

		commit.onBackPressed();
		e = back();
		((BCEditText) e.findViewById(R.id.order_client_mobile)).setText("13911110001");
		// A one-element array lets the handler lambda store the request, since a lambda can only
		// capture effectively final locals.
		JSONObject[] sent = new JSONObject[1];
		server.on("POST", "/order_goods.json", r -> {
			sent[0] = r.params;
			return ErpServer.ok();
		});
		e.findViewById(R.id.btn_submit_order).performClick();
		// go() opens the new commit screen and its commit button is pressed at once, with no
		// delivery date picked.
		go().findViewById(R.id.btn_commit).performClick();
		waitFor(() -> sent[0] != null);
		// With no date picked, send_time is today.
		assertEquals(LocalDate.now().toString(), sent[0].getJSONObject("SsOrderGoods").getString("send_time"));
		assertEquals(199, sent[0].getJSONArray("lines").getJSONObject(0).getIntValue("ori_price"));
	}
}
