package com.oblanor.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.oblanor.erp.comp.BCEditText;
import com.oblanor.erp.dashboard.QueryChargeActivity;
import com.oblanor.erp.dashboard.QueryChargeDetailActivity;
import com.oblanor.erp.dashboard.QueryFinanceActivity;
import com.oblanor.erp.dashboard.QueryFinanceMonthActivity;
import com.oblanor.erp.dashboard.QueryInventActivity;
import com.oblanor.erp.dashboard.QueryInventMainActivity;
import com.oblanor.erp.dashboard.QueryInventSidActivity;
import com.oblanor.erp.dashboard.ShopQueryPurchaseActivity;
import com.oblanor.erp.host.ErpCase;
import com.oblanor.erp.model.CartItem;
import com.oblanor.erp.order.OrderBuyActivity;
import com.oblanor.erp.order.OrderEntryActivity;
import com.oblanor.erp.order.OrderLogActivity;
import com.oblanor.erp.order.OrderModifyActivity;
import com.oblanor.erp.order.OrderOutRecordActivity;
import com.oblanor.erp.produce.ProductColorSizeSettingActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 10: the screens no menu of this build opens, each started with its extras after a login. */
public class NoMenuScreensTest extends ErpCase {

	@Test
	public void financeByMonthPeriodAndMonthSplit() throws Exception {
		login();
		QueryFinanceActivity finance = Robolectric.buildActivity(QueryFinanceActivity.class).setup().get();
		ListView list = (ListView) finance.findViewById(R.id.list);
		waitFor(() -> list.getCount() > 0);
		// expected for "近24月": sales per month of the 24 calendar months up to this one
		Calendar from = Calendar.getInstance();
		from.set(Calendar.DAY_OF_MONTH, 1);
		from.add(Calendar.MONTH, -23);
		String first = new SimpleDateFormat("yyyy-MM").format(from.getTime());
		TreeMap<String, Double> months = new TreeMap<String, Double>();
		for (JSONObject o : rows("orders")) {
			String m = o.getString("created_at").substring(0, 7);
			if (m.compareTo(first) >= 0)
				months.put(m, (months.containsKey(m) ? months.get(m) : 0) + o.getDoubleValue("price"));
		}
		assertTrue("this year has fewer months", list.getCount() < months.size());
		pickPeriod(finance, 2);
		waitFor(() -> list.getCount() == months.size());
		assertEquals("销售统计: 近24月", text(finance, R.id.spinner));
		int i = 0;
		for (Map.Entry<String, Double> m : months.entrySet()) {
			assertEquals(m.getKey(), text(list, i, R.id.year_month));
			assertEquals(String.valueOf(m.getValue().intValue()), text(list, i++, R.id.price));
		}

		// a tap on the last bar of the rebuilt chart opens that month split by branch
		View chart = ((LinearLayout) finance.findViewById(R.id.chart)).getChildAt(0);
		waitFor(() -> chart.getWidth() > 0);
		int bar = Math.min(months.size(), 5) - 1; // the chart shows five bars
		float slot = (chart.getWidth() - 50) / 5f;
		tap(chart, 30 + slot * (bar + 0.5f), chart.getHeight() - 25);
		QueryFinanceMonthActivity month = next(finance);
		String ym = new ArrayList<String>(months.keySet()).get(bar);
		assertEquals(ym + " 销售情况", text(month, R.id.title));
		TreeMap<String, Double> byBranch = new TreeMap<String, Double>();
		for (JSONObject o : rows("orders"))
			if (o.getString("created_at").startsWith(ym)) {
				String b = byId("branches", o.getString("bid")).getString("name");
				byBranch.put(b, (byBranch.containsKey(b) ? byBranch.get(b) : 0) + o.getDoubleValue("price"));
			}
		ListView branches = (ListView) month.findViewById(R.id.list);
		assertEquals(byBranch.size(), branches.getCount());
		for (int k = 0; k < branches.getCount(); k++)
			assertEquals(String.valueOf(byBranch.get(text(branches, k, R.id.branch)).intValue()),
					text(branches, k, R.id.price));

		// a row opens its month too
		list.performItemClick(null, 0, 0);
		month = next(finance);
		assertEquals(months.firstKey() + " 销售情况", text(month, R.id.title));
	}

	@Test
	public void chargesOfThePeriodSearchRefreshAndDetail() throws Exception {
		login();
		QueryChargeActivity charges = Robolectric.buildActivity(QueryChargeActivity.class).setup().get();
		ListView list = (ListView) charges.findViewById(R.id.list_view);
		waitFor(() -> list.getCount() > 0);
		List<JSONObject> orders = ordersSince(29);
		pickPeriod(charges, 2);
		waitFor(() -> list.getCount() == orders.size());
		for (int i = 0; i < orders.size(); i++) { // newest first
			JSONObject o = orders.get(orders.size() - 1 - i);
			assertEquals("DHB" + o.getString("sn"), text(list, i, R.id.sn));
			assertEquals(o.getString("c_name"), text(list, i, R.id.name));
			assertEquals(o.getString("price"), text(list, i, R.id.price));
			assertEquals(payImage(o), resId(((ImageView) row(list, i).findViewById(R.id.item_img_state)).getDrawable()));
		}

		// a payment on the server shows after refresh
		JSONObject newest = orders.get(orders.size() - 1);
		assertEquals(R.drawable.pay_status0, payImage(newest));
		synchronized (server) {
			server.data().getJSONArray("charges").add(JSON.parseObject("{\"_id\":\"x1\",\"cid\":\"" + newest.getString("cid")
					+ "\",\"oid\":\"" + newest.getString("_id") + "\",\"deposit\":1000,\"pay_deposit\":1000,\"pay_goods\":0}"));
		}
		charges.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> resId(((ImageView) row(list, 0).findViewById(R.id.item_img_state)).getDrawable()) == R.drawable.pay_status1);

		// search by customer, open the detail: payment lines and totals
		((EditText) charges.findViewById(R.id.search_txt)).setText(newest.getString("c_name"));
		ListView found = (ListView) charges.findViewById(R.id.list_view);
		assertEquals(1, found.getCount());
		assertEquals("DHB" + newest.getString("sn"), text(found, 0, R.id.sn));
		found.performItemClick(null, 0, 0);
		QueryChargeDetailActivity detail = next(charges);
		assertEquals("DHB" + newest.getString("sn"), text(detail, R.id.title_name));
		ListView head = (ListView) detail.findViewById(R.id.list_view_1);
		assertEquals(newest.getString("c_name"), text(head, 2, R.id.item_value));
		assertEquals(newest.getString("mob"), text(head, 3, R.id.item_value));
		ListView totals = (ListView) detail.findViewById(R.id.list_view_2);
		assertEquals("￥" + newest.getString("price"), text(totals, 0, R.id.item_value));
		assertEquals("￥1000", text(totals, 1, R.id.item_value));
		assertEquals("部分收款", text(totals, 2, R.id.item_value));
		ListView lines = (ListView) detail.findViewById(R.id.list_view_3);
		assertEquals("￥1000", text(lines, 0, R.id.price));
		assertEquals("已收取", text(lines, 0, R.id.desc));
		assertEquals("￥" + (newest.getIntValue("price") - 1000), text(lines, 1, R.id.price));
		assertEquals("未收取", text(lines, 1, R.id.desc));

		// paid in full while the search shows: a refresh filters the new figures
		synchronized (server) {
			byId("charges", "x1").put("pay_goods", newest.getIntValue("price") - 1000);
		}
		charges.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> resId(((ImageView) row((ListView) charges.findViewById(R.id.list_view), 0)
				.findViewById(R.id.item_img_state)).getDrawable()) == R.drawable.pay_status2);

		// the shop edition's screen: same charges, oldest first, in the same row layout
		ShopQueryPurchaseActivity shop = Robolectric.buildActivity(ShopQueryPurchaseActivity.class).setup().get();
		ListView shopList = (ListView) shop.findViewById(R.id.list_view);
		List<JSONObject> week = ordersSince(6);
		waitFor(() -> shopList.getCount() == week.size());
		for (int i = 0; i < week.size(); i++) {
			assertEquals("DHB" + week.get(i).getString("sn"), text(shopList, i, R.id.item_sn));
			assertEquals(week.get(i).getString("c_name"), text(shopList, i, R.id.item_name));
			assertEquals(week.get(i).getString("price"), text(shopList, i, R.id.item_time));
			assertEquals(payImage(week.get(i)), resId(row(shopList, i).findViewById(R.id.item_img_state).getBackground()));
		}
		shopList.performItemClick(null, 0, 0);
		detail = next(shop);
		assertEquals("DHB" + week.get(0).getString("sn"), text(detail, R.id.title_name));
		((EditText) shop.findViewById(R.id.search_txt)).setText(newest.getString("sn"));
		synchronized (server) {
			byId("charges", "x1").put("pay_goods", 0);
		}
		shop.findViewById(R.id.refresh_btn).performClick();
		waitFor(() -> resId(row((ListView) shop.findViewById(R.id.list_view), 0).findViewById(R.id.item_img_state)
				.getBackground()) == R.drawable.pay_status1);
	}

	@Test
	public void inventoryOfATypeSearchAndStockPerWarehouse() throws Exception {
		login();
		QueryInventMainActivity main = Robolectric.buildActivity(QueryInventMainActivity.class).setup().get();
		ListView types = (ListView) main.findViewById(R.id.list);
		waitFor(() -> types.getCount() > 0);
		types.performItemClick(null, 0, 0);
		Intent given = shadowOf(main).getNextStartedActivity(); // the key and value extras QueryInventMain gives
		String type = given.getStringExtra("value");
		assertEquals("i_type", given.getStringExtra("key"));
		QueryInventActivity invent = Robolectric.buildActivity(QueryInventActivity.class,
				new Intent(main, QueryInventActivity.class).putExtras(given)).setup().get();
		TreeMap<String, Integer> stock = new TreeMap<String, Integer>();
		for (JSONObject rec : rows("inventory")) {
			JSONObject p = serverProduct(rec.getString("code"));
			if (type.equals(p.getString("i_type")))
				stock.put(p.getString("code"), (stock.containsKey(p.getString("code")) ? stock.get(p.getString("code")) : 0)
						+ rec.getIntValue("num"));
		}
		ListView list = (ListView) invent.findViewById(R.id.list_view);
		assertEquals(stock.size(), list.getCount());
		int i = 0;
		for (Map.Entry<String, Integer> e : stock.entrySet()) {
			assertEquals(e.getKey(), text(list, i, R.id.item_code));
			assertEquals(serverProduct(e.getKey()).getString("name"), text(list, i, R.id.item_name));
			assertEquals(String.valueOf(e.getValue()), text(list, i++, R.id.item_num));
		}

		// an item kept in one warehouse: the reply has one row per item, naming the warehouse holding most
		String code = null;
		for (String c : stock.keySet()) {
			int n = 0;
			for (JSONObject rec : rows("inventory"))
				if (c.equals(rec.getString("code")))
					n++;
			if (n == 1 && code == null)
				code = c;
		}
		((EditText) invent.findViewById(R.id.search_txt)).setText(code);
		ListView found = (ListView) invent.findViewById(R.id.list_view);
		assertEquals(1, found.getCount());
		found.performItemClick(null, 0, 0);
		QueryInventSidActivity sid = next(invent);
		JSONObject p = serverProduct(code);
		int held = 0; // what orders not yet out of stock hold of the item
		for (JSONObject o : rows("orders"))
			if (!"2".equals(o.getString("stock_s")))
				for (Object l : o.getJSONArray("lines"))
					if (code.equals(((JSONObject) l).getString("pcode")))
						held += ((JSONObject) l).getIntValue("num");
		ListView detail = (ListView) sid.findViewById(R.id.list_view_product);
		String[] want = { code, p.getString("name"), p.getString("brand"), type, "" + stock.get(code),
				"" + (stock.get(code) - held) };
		for (int k = 0; k < want.length; k++)
			assertEquals(want[k], text(detail, k, R.id.item_value));
		ListView perStock = (ListView) sid.findViewById(R.id.list_view_sid);
		String where = null;
		for (JSONObject rec : rows("inventory"))
			if (code.equals(rec.getString("code")))
				where = rec.getString("sid");
		assertEquals(1, perStock.getCount());
		assertEquals(byId("stocks", where).getString("name"), text(perStock, 0, R.id.item_title));
		assertEquals("库存 :" + stock.get(code) + " ,  可用 :" + (stock.get(code) - held), text(perStock, 0, R.id.item_value));
	}

	@Test
	public void inventoryOfABrandWhileAnItemHasNoBrand() throws Exception {
		synchronized (server) { // stock of an item with no product and no brand
			server.data().getJSONArray("inventory").add(JSON.parseObject("{\"cid\":\"" + COMPANY
					+ "\",\"code\":\"QZ3002\",\"name\":\"半身裙\",\"i_type\":\"裙装\",\"num\":5,\"sid\":\""
					+ rows("inventory").get(0).getString("sid") + "\"}"));
		}
		login();
		QueryInventMainActivity main = Robolectric.buildActivity(QueryInventMainActivity.class).setup().get();
		ListView brands = (ListView) main.findViewById(R.id.list);
		waitFor(() -> brands.getCount() > 0);
		main.findViewById(R.id.btn_brand).performClick();
		String brand = serverProduct("CS1001").getString("brand");
		int at = 0;
		while (!brand.equals(text(brands, at, R.id.item_title)))
			at++;
		brands.performItemClick(null, at, 0);
		QueryInventActivity invent = Robolectric.buildActivity(QueryInventActivity.class,
				new Intent(main, QueryInventActivity.class).putExtras(shadowOf(main).getNextStartedActivity())).setup().get();
		TreeSet<String> codes = new TreeSet<String>();
		for (JSONObject rec : rows("inventory")) {
			JSONObject p = serverProduct(rec.getString("code"));
			if (p != null && brand.equals(p.getString("brand")))
				codes.add(p.getString("code"));
		}
		ListView list = (ListView) invent.findViewById(R.id.list_view);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			shown.add(text(list, i, R.id.item_code));
		assertEquals(new ArrayList<String>(codes), shown);
	}

	@Test
	public void buyAddsACartItemAndGoesToOrderEntry() throws Exception {
		login();
		JSONObject product = serverProduct("CS1001");
		String cached = AbladeApp.getInstance().mCacheManager.getJsonObj("products", product.getString("_id")).toJSONString();
		OrderBuyActivity buy = Robolectric.buildActivity(OrderBuyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderBuyActivity.class).putExtra("data", cached)).setup().get();
		assertEquals(product.getString("i_type"), text(buy, R.id.product_type));
		assertEquals(product.getString("name"), text(buy, R.id.product_name));
		assertEquals(product.getString("color"), text(buy, R.id.product_color));
		assertEquals(product.getString("spec"), text(buy, R.id.product_size));
		BCEditText price = (BCEditText) buy.findViewById(R.id.sale_price);
		assertEquals(product.getString("price"), price.getText().toString());
		View discount = buy.findViewById(R.id.buy_discount);
		((EditText) discount.findViewById(R.id.value)).setText("90");
		assertEquals("151.2", price.getText().toString());
		View num = buy.findViewById(R.id.buy_num);
		num.findViewById(R.id.btn_inc).performClick();
		num.findViewById(R.id.btn_inc).performClick();
		buy.findViewById(R.id.product_buy).performClick();

		CartItem item = AbladeApp.getInstance().mCart.get(AbladeApp.getInstance().mCart.size() - 1);
		assertEquals(product.getString("name"), item.getName());
		assertEquals(151.2f, item.getPrice(), 0.001f);
		assertEquals(90, item.getDiscount());
		assertEquals(3, item.getNum());
		assertEquals(product.getString("_id"), item.product.getString("_id"));
		assertTrue(buy.isFinishing());
		OrderEntryActivity entry = next(buy);
		ListView cart = (ListView) entry.findViewById(R.id.list);
		View row = row(cart, cart.getCount() - 1);
		assertEquals(product.getString("name"), text(row, R.id.name));
		assertEquals("3", text(row, R.id.num));
	}

	@Test
	public void orderLogShowsEntriesAndWholeDescriptionOnTap() throws Exception {
		login();
		JSONObject order = rows("orders").get(1);
		List<JSONObject> logs = new ArrayList<JSONObject>();
		for (JSONObject lg : rows("logs"))
			if (order.getString("_id").equals(lg.getString("oid")))
				logs.add(lg);
		assertTrue(logs.size() > 1);
		OrderLogActivity log = Robolectric.buildActivity(OrderLogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderLogActivity.class).putExtra("data", order.getString("_id")))
				.setup().get();
		ListView list = (ListView) log.findViewById(R.id.order_log_list_view);
		waitFor(() -> list.getCount() == logs.size());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, log.findViewById(R.id.tips).getVisibility());
		for (int i = 0; i < logs.size(); i++) {
			String desc = logs.get(i).getString("desc");
			assertEquals(logs.get(i).getString("user_name"), text(list, i, R.id.item_name));
			assertEquals(desc.length() > 10 ? desc.substring(0, 8) + "..." : desc, text(list, i, R.id.item_event));
			assertEquals(AbladeApp.getInstance().getTime(logs.get(i).getString("time")), text(list, i, R.id.item_time));
		}
		list.performItemClick(null, 1, 1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(logs.get(1).getString("desc"), text(popup.getContentView(), R.id.content));
		popup.getContentView().findViewById(R.id.btn_close).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void outOfStockTimeAndStockRecords() throws Exception {
		login();
		JSONObject order = null;
		for (JSONObject o : rows("orders"))
			if (o.containsKey("stock_records") && order == null)
				order = o;
		OrderOutRecordActivity out = Robolectric.buildActivity(OrderOutRecordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderOutRecordActivity.class).putExtra("data", order.toJSONString()))
				.setup().get();
		assertEquals(AbladeApp.getInstance().getTime(order.getString("stock_time")), text(out, R.id.time));
		assertEquals(View.VISIBLE, out.findViewById(R.id.desc).getVisibility());
		JSONArray records = order.getJSONArray("stock_records");
		ListView list = (ListView) out.findViewById(R.id.list);
		assertEquals(records.size(), list.getCount());
		for (int i = 0; i < records.size(); i++) {
			assertEquals(records.getJSONObject(i).getString("code"), text(list, i, R.id.code));
			assertEquals(records.getJSONObject(i).getString("name"), text(list, i, R.id.name));
			assertEquals(records.getJSONObject(i).getString("out_count"), text(list, i, R.id.out_count));
		}
	}

	@Test
	public void colourAndSizeTilesToggleWhenTapped() throws Exception {
		login();
		ProductColorSizeSettingActivity setting = Robolectric.buildActivity(ProductColorSizeSettingActivity.class).setup().get();
		JSONObject templates;
		synchronized (server) {
			templates = JSON.parseObject(server.data().getJSONObject("industry_spec_templates").toJSONString());
		}
		GridView colors = (GridView) setting.findViewById(R.id.colorGrid);
		GridView sizes = (GridView) setting.findViewById(R.id.sizeGrid);
		waitFor(() -> colors.getChildCount() > 0 && sizes.getChildCount() > 0);
		assertEquals(templates.getJSONArray("color").size(), colors.getCount());
		assertEquals(templates.getJSONArray("spec").size(), sizes.getCount());
		for (int i = 0; i < colors.getChildCount(); i++)
			assertEquals(templates.getJSONArray("color").getJSONArray(i).getString(1),
					((TextView) colors.getChildAt(i)).getText().toString());
		assertEquals(templates.getJSONArray("spec").getJSONArray(0).getString(1),
				((TextView) sizes.getChildAt(0)).getText().toString());
		View tile = sizes.getChildAt(1);
		assertEquals(R.anim.product_shape_rounded_rectangle_unselected, resId(tile.getBackground()));
		tile.performClick();
		assertEquals(R.anim.product_shape_rounded_rectangle_selected, resId(tile.getBackground()));
		tile.performClick();
		assertEquals(R.anim.product_shape_rounded_rectangle_unselected, resId(tile.getBackground()));
		colors.getChildAt(0).performClick();
		assertEquals(R.anim.product_shape_rounded_rectangle_selected, resId(colors.getChildAt(0).getBackground()));
	}

	@Test
	public void tileSelectionStaysWithItsColourAndSizeWhenTheGridScrolls() throws Exception {
		synchronized (server) {
			JSONObject t = server.data().getJSONObject("industry_spec_templates");
			for (int i = 0; i < 20; i++) {
				t.getJSONArray("color").add(JSON.parseArray("[\"c" + i + "\",\"色" + i + "\"]"));
				t.getJSONArray("spec").add(JSON.parseArray("[\"s" + i + "\",\"码" + i + "\"]"));
			}
		}
		login();
		ProductColorSizeSettingActivity setting = Robolectric.buildActivity(ProductColorSizeSettingActivity.class).setup().get();
		for (int id : new int[] { R.id.colorGrid, R.id.sizeGrid }) {
			GridView grid = (GridView) setting.findViewById(id);
			waitFor(() -> grid.getChildCount() > 0);
			String picked = ((TextView) grid.getChildAt(0)).getText().toString();
			grid.getChildAt(0).performClick();
			grid.scrollListBy(400);
			assertSelected(grid, picked);
			grid.scrollListBy(-400);
			assertSelected(grid, picked);
			assertEquals(picked, ((TextView) grid.getChildAt(0)).getText().toString());
		}
	}

	/** Of the tiles shown, only the one with this label (if shown) has the selected look. */
	private static void assertSelected(GridView grid, String label) {
		waitFor(() -> !grid.isLayoutRequested());
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView tile = (TextView) grid.getChildAt(i);
			assertEquals(tile.getText().toString(), label.equals(tile.getText().toString()),
					resId(tile.getBackground()) == R.anim.product_shape_rounded_rectangle_selected);
		}
	}

	@Test
	public void orderModifyShowsTheLineAndDeleteRemovesTheLine() throws Exception {
		login();
		JSONObject order = rows("orders").get(0);
		JSONObject line = order.getJSONArray("lines").getJSONObject(0);
		OrderModifyActivity modify = Robolectric.buildActivity(OrderModifyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderModifyActivity.class)
						.putExtra("post_id", order.getString("_id")).putExtra("line", line.toString())).setup().get();
		int[] ids = { R.id.order_mod_name, R.id.order_mod_code, R.id.order_mod_brand, R.id.order_mod_spec, R.id.order_mod_color };
		String[] keys = { "name", "code", "brand", "spec", "color" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(line.getString(keys[i]), text(modify, ids[i]));
		View num = modify.findViewById(R.id.order_mod_num);
		assertEquals(line.getString("num"), ((EditText) num.findViewById(R.id.value)).getText().toString());
		assertEquals(line.getFloatValue("price") + "", ((BCEditText) modify.findViewById(R.id.order_mod_price)).getText().toString());

		modify.findViewById(R.id.right_btn).performClick();
		AlertDialog ask = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> modify.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
		assertEquals(0, JSON.parseObject(shadowOf(modify).getResultIntent().getStringExtra("data")).getIntValue("num"));
		JSONArray lines = byId("orders", order.getString("_id")).getJSONArray("lines"); // the order stays, without that line
		assertEquals(order.getJSONArray("lines").size() - 1, lines.size());
		for (Object l : lines)
			assertFalse(line.getString("_id").equals(((JSONObject) l).getString("_id")));
		JSONObject last = rows("logs").get(rows("logs").size() - 1);
		assertEquals(order.getString("_id"), last.getString("oid"));
	}

	// ---------------------------------------------------------------- helpers

	/** A copy of a collection of the server's data. */
	private List<JSONObject> rows(String name) {
		synchronized (server) {
			return JSON.parseArray(server.data().getJSONArray(name).toJSONString(), JSONObject.class);
		}
	}

	/** The orders created since the start of the day `days` days ago, oldest first. */
	private List<JSONObject> ordersSince(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		String from = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject o : rows("orders"))
			if (o.getString("created_at").substring(0, 10).compareTo(from) >= 0)
				res.add(o);
		res.sort((a, b) -> a.getString("sn").compareTo(b.getString("sn")));
		return res;
	}

	/** The pay-status image an order's charge shows: nothing, part or all of its price paid. */
	private int payImage(JSONObject order) {
		double paid = 0;
		for (JSONObject c : rows("charges"))
			if (order.getString("_id").equals(c.getString("oid")))
				paid = c.getDoubleValue("pay_deposit") + c.getDoubleValue("pay_goods");
		return paid <= 0 ? R.drawable.pay_status0 : paid >= order.getDoubleValue("price") ? R.drawable.pay_status2 : R.drawable.pay_status1;
	}

	/** The text of the view with this id in row {@code position} of the list. */
	private static String text(ListView list, int position, int id) {
		return text(row(list, position), id);
	}
}
