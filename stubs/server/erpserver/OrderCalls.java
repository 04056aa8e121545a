// Part of the replacement for the app's ERP server: orders, charges, statistics, dashboard, inventory, production tasks and samples.
package erpserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Adds order, charge, statistics, dashboard, inventory, production task and sample calls to the
 * shared ErpServer, all reading and changing the session company's rows through s.ofCompany and
 * s.list. An order gets a per-day sn from nextSn, and total resets its price to the sum of line
 * price times num after it is created and after each line edit or deletion; each such change, and
 * each verification, is appended to "logs" for get_logs to read. The period lists keep rows by
 * created_at through inPeriod, starting from daysSince or, for the statistics, from orderStat's
 * first month. Charges, dashboard rows and inventory are worked out again on every call from the
 * stored orders, charges, inventory records, products, samples and tasks, and amounts pass through
 * money, which rounds to cents and gives whole amounts as longs.
 */
class OrderCalls {

	static void register(final ErpServer s) {
		// orders of the period (time_ago 1 = today, 4 = last 7 days, 3 = last 30 days), newest first
		s.on("GET", "/order_goods.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				JSONArray res = inPeriod(s.ofCompany("orders", r), daysSince(r.params.getIntValue("time_ago")));
				Collections.sort(res, new Comparator<Object>() {
					public int compare(Object a, Object b) {
						return ((JSONObject) b).getString("sn").compareTo(((JSONObject) a).getString("sn"));
					}
				});
				return res;
			}
		});
		s.on("POST", "/order_goods.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				return createOrder(s, r);
			}
		});
		s.on("POST", "/verify/verify.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				JSONObject o = find(s.ofCompany("orders", r), r.params.getString("id"));
				if (o == null) {
					return ErpServer.refuse("订单不存在");
				}
				o.put("verify_s", r.params.getString("verify_s"));
				o.put("updated_at", ErpServer.now());
				log(s, r, o, "审核订单 DHB" + o.getString("sn"));
				return ErpServer.ok();
			}
		});
		s.on("POST", "/order/update_line.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				JSONObject o = find(s.ofCompany("orders", r), r.params.getString("id"));
				JSONObject line = o == null ? null : find(o.getJSONArray("lines"), r.params.getString("line_id"));
				if (line == null) {
					return ErpServer.refuse("订单明细不存在");
				}
				JSONObject v = r.params.getJSONObject("line");
				String desc = "修改 " + line.getString("name") + " " + line.getString("color") + "/" + line.getString("spec")
						+ ": 数量 " + line.getIntValue("num") + "→" + v.getIntValue("num")
						+ ", 单价 " + line.get("price") + "→" + money(v.getDoubleValue("price"));
				line.put("num", v.getIntValue("num"));
				line.put("price", money(v.getDoubleValue("price")));
				if (v.containsKey("profit")) {
					line.put("profit", money(v.getDoubleValue("profit")));
				}
				total(o);
				log(s, r, o, desc);
				return ErpServer.ok();
			}
		});
		// a line of the order "id": named by "line_id", or by the path of /order_goods/destroy/<line id>.json
		ErpServer.Handler deleteLine = new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				String lineId = r.path.startsWith("/order_goods/destroy/")
						? r.path.substring("/order_goods/destroy/".length()).replace(".json", "") : r.params.getString("line_id");
				JSONObject o = find(s.ofCompany("orders", r), r.params.getString("id"));
				JSONObject line = o == null ? null : find(o.getJSONArray("lines"), lineId);
				if (line == null) {
					return ErpServer.refuse("订单明细不存在");
				}
				o.getJSONArray("lines").remove(line);
				total(o);
				log(s, r, o, "删除 " + line.getString("name") + " " + line.getString("color") + "/" + line.getString("spec")
						+ " 数量 " + line.getIntValue("num"));
				return ErpServer.ok();
			}
		};
		s.on("POST", "/order/delete_line.json", deleteLine);
		s.on("POST", "/order_goods/destroy/*", deleteLine);
		s.on("GET", "/order/get_logs.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				JSONArray res = new JSONArray();
				for (Object x : s.ofCompany("logs", r)) {
					JSONObject lg = (JSONObject) x;
					if (lg.getString("oid").equals(r.params.getString("id"))) {
						JSONObject e = new JSONObject(true);
						e.put("user_name", lg.getString("user_name"));
						e.put("desc", lg.getString("desc"));
						e.put("time", lg.getString("time"));
						res.add(e);
					}
				}
				return res;
			}
		});
		s.on("GET", "/charge.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				JSONArray res = new JSONArray();
				for (Object x : inPeriod(s.ofCompany("orders", r), daysSince(r.params.getIntValue("time_ago")))) {
					res.add(charge(s, r, (JSONObject) x));
				}
				return res;
			}
		});
		s.on("GET", "/stat/order_stat.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				return orderStat(s.ofCompany("orders", r), r.params.getIntValue("time_ago"));
			}
		});
		s.on("GET", "/dashboard.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				return dashboard(s, r);
			}
		});
		s.on("GET", "/inventory.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				return inventory(s, r);
			}
		});
		s.on("GET", "/erp/produce_task.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				JSONArray res = new JSONArray();
				for (Object x : inPeriod(s.ofCompany("tasks", r), daysSince(r.params.getIntValue("time_ago")))) {
					res.add(task((JSONObject) x));
				}
				return res;
			}
		});
		s.on("GET", "/erp/raw_product.json", new ErpServer.Handler() {
			public Object handle(ErpServer.Req r) {
				return inPeriod(s.ofCompany("samples", r), daysSince(r.params.getIntValue("time_ago")));
			}
		});
	}

	// ---------------------------------------------------------------- orders

	/** Stores the order the app commits (OrderCommitActivity) and answers it as stored. */
	static JSONObject createOrder(ErpServer s, ErpServer.Req r) {
		JSONObject head = r.params.getJSONObject("SsOrderGoods");
		if (head == null) {
			return ErpServer.refuse("订单信息不完整");
		}
		JSONArray sent = r.params.getJSONArray("lines");
		if (sent == null || sent.isEmpty()) {
			return ErpServer.refuse("订单没有产品");
		}
		JSONObject o = new JSONObject(true);
		o.put("_id", s.newId());
		o.put("cid", r.user.getString("cid"));
		o.put("sn", nextSn(s.list("orders"), new Date()));
		o.putAll(head);
		if (head.containsKey("mob")) {
			o.put("mob", head.getString("mob"));
		}
		if (!o.containsKey("userid")) {
			o.put("userid", r.user.getString("_id"));
		}
		String sendTime = toIso(head.getString("send_time"));
		o.remove("send_time");
		if (sendTime != null) {
			o.put("send_time", sendTime);
		}
		o.put("created_at", ErpServer.now());
		o.put("updated_at", o.getString("created_at"));
		o.put("stock_s", "0");
		JSONArray lines = new JSONArray();
		for (Object x : sent) {
			JSONObject l = new JSONObject(true);
			l.put("_id", s.newId());
			l.putAll((JSONObject) x);
			l.put("num", l.getIntValue("num"));
			l.put("price", money(l.getDoubleValue("price")));
			l.put("username", userName(r));
			lines.add(l);
		}
		o.put("lines", lines);
		total(o);
		s.list("orders").add(o);
		log(s, r, o, "新建订单 DHB" + o.getString("sn") + ", " + lines.size() + " 个产品, 金额 " + o.get("price"));
		return o;
	}

	/** sn = yyyyMMdd + 3-digit number of the day, so string order is creation order. */
	static String nextSn(JSONArray all, Date d) {
		String day = new SimpleDateFormat("yyyyMMdd").format(d);
		int n = 0;
		for (Object x : all) {
			String sn = ((JSONObject) x).getString("sn");
			if (sn != null && sn.startsWith(day)) {
				n = Math.max(n, Integer.parseInt(sn.substring(8)));
			}
		}
		return day + String.format("%03d", n + 1);
	}

	/** The order's price is the sum of price * num over its lines. */
	static void total(JSONObject o) {
		double sum = 0;
		for (Object x : o.getJSONArray("lines")) {
			JSONObject l = (JSONObject) x;
			sum += l.getDoubleValue("price") * l.getIntValue("num");
		}
		o.put("price", money(sum));
		o.put("updated_at", ErpServer.now());
	}

	static void log(ErpServer s, ErpServer.Req r, JSONObject o, String desc) {
		JSONObject lg = new JSONObject(true);
		lg.put("_id", s.newId());
		lg.put("cid", o.getString("cid"));
		lg.put("oid", o.getString("_id"));
		lg.put("user_name", userName(r));
		lg.put("desc", desc);
		lg.put("time", ErpServer.now());
		s.list("logs").add(lg);
	}

	static String userName(ErpServer.Req r) {
		String n = r.user.getString("name");
		return n != null ? n : r.user.getString("login");
	}

	// ---------------------------------------------------------------- charges

	/**
	 * The receivable of an order: to_pay = order price, split into a deposit line and a goods line
	 * (lines[0], lines[1]); what was paid comes from the "charges" row of the order (oid), if any.
	 * status "0" nothing paid, "1" partly paid, "2" paid in full.
	 */
	static JSONObject charge(ErpServer s, ErpServer.Req r, JSONObject o) {
		JSONObject paid = null;
		for (Object x : s.ofCompany("charges", r)) {
			if (o.getString("_id").equals(((JSONObject) x).getString("oid"))) {
				paid = (JSONObject) x;
			}
		}
		double toPay = o.getDoubleValue("price");
		double deposit = paid == null ? 0 : Math.min(paid.getDoubleValue("deposit"), toPay);
		double payDeposit = paid == null ? 0 : paid.getDoubleValue("pay_deposit");
		double payGoods = paid == null ? 0 : paid.getDoubleValue("pay_goods");
		double total = payDeposit + payGoods;
		String status = total <= 0 ? "0" : (total >= toPay ? "2" : "1");
		JSONObject c = new JSONObject(true);
		c.put("order_sn", "DHB" + o.getString("sn"));
		c.put("sn", paid != null && paid.containsKey("sn") ? paid.getString("sn") : "YS" + o.getString("sn"));
		c.put("c_name", o.getString("c_name"));
		c.put("mob", o.getString("mob"));
		c.put("to_pay", money(toPay));
		c.put("total_pay", money(total));
		c.put("status", status);
		c.put("status_show", "0".equals(status) ? "未收款" : ("1".equals(status) ? "部分收款" : "已收款"));
		JSONArray lines = new JSONArray();
		lines.add(payLine(deposit, payDeposit));
		lines.add(payLine(toPay - deposit, payGoods));
		c.put("lines", lines);
		return c;
	}

	static JSONObject payLine(double toPay, double pay) {
		JSONObject l = new JSONObject(true);
		l.put("pay", money(pay));
		l.put("to_pay", money(toPay));
		return l;
	}

	// ---------------------------------------------------------------- statistics

	/**
	 * [ {field_desc:{price}}, [{year_month, price}] per month with sales, [{year_month, bid, price}] ].
	 * time_ago 1 = this year, 2 = the last 12 months, 3 = the last 24 months (calendar months, this one included).
	 */
	static JSONArray orderStat(JSONArray orders, int timeAgo) {
		Calendar c = startOfDay(new Date());
		c.set(Calendar.DAY_OF_MONTH, 1);
		if (timeAgo == 1) {
			c.set(Calendar.MONTH, Calendar.JANUARY);
		} else {
			c.add(Calendar.MONTH, timeAgo == 3 ? -23 : -11);
		}
		Map<String, Double> byMonth = new TreeMap<String, Double>();
		Map<String, Double> byBranch = new TreeMap<String, Double>();
		SimpleDateFormat ym = new SimpleDateFormat("yyyy-MM");
		for (Object x : inPeriod(orders, c.getTime())) {
			JSONObject o = (JSONObject) x;
			String m = ym.format(parse(o.getString("created_at")));
			String bid = o.getString("bid") == null ? "" : o.getString("bid");
			add(byMonth, m, o.getDoubleValue("price"));
			add(byBranch, m + "\t" + bid, o.getDoubleValue("price"));
		}
		JSONArray res = new JSONArray();
		JSONObject desc = new JSONObject();
		JSONObject fields = new JSONObject();
		fields.put("price", "金额");
		desc.put("field_desc", fields);
		res.add(desc);
		JSONArray months = new JSONArray();
		for (Map.Entry<String, Double> e : byMonth.entrySet()) {
			JSONObject m = new JSONObject(true);
			m.put("year_month", e.getKey());
			m.put("price", money(e.getValue()));
			months.add(m);
		}
		res.add(months);
		JSONArray branches = new JSONArray();
		for (Map.Entry<String, Double> e : byBranch.entrySet()) {
			JSONObject m = new JSONObject(true);
			m.put("year_month", e.getKey().split("\t", -1)[0]);
			m.put("bid", e.getKey().split("\t", -1)[1]);
			m.put("price", money(e.getValue()));
			branches.add(m);
		}
		res.add(branches);
		return res;
	}

	static void add(Map<String, Double> m, String k, double v) {
		m.put(k, (m.containsKey(k) ? m.get(k) : 0) + v);
	}

	// ---------------------------------------------------------------- dashboard

	/** Four rows in the order the dashboard opens them: orders, stock, samples, production tasks. */
	static JSONArray dashboard(ErpServer s, ErpServer.Req r) {
		Calendar month = startOfDay(new Date());
		month.set(Calendar.DAY_OF_MONTH, 1);
		JSONArray orders = s.ofCompany("orders", r);
		JSONArray thisMonth = inPeriod(orders, month.getTime());
		double monthSum = 0;
		for (Object x : thisMonth) {
			monthSum += ((JSONObject) x).getDoubleValue("price");
		}
		double unverified = 0;
		for (Object x : orders) {
			if (!"2".equals(((JSONObject) x).getString("verify_s"))) {
				unverified += ((JSONObject) x).getDoubleValue("price");
			}
		}
		JSONArray res = new JSONArray();
		res.add(dashRow("销售订单", "本月订单", "本月金额", "待审核金额", thisMonth.size(), monthSum, unverified));

		int pieces = 0;
		double value = 0;
		JSONArray inv = inventory(s, r);
		JSONArray products = s.ofCompany("products", r);
		for (Object x : inv) {
			JSONObject it = (JSONObject) x;
			pieces += it.getIntValue("num");
			JSONObject p = byCode(products, it.getString("code"));
			value += it.getIntValue("num") * (p == null ? 0 : toDouble(p.getString("price")));
		}
		res.add(dashRow("库存", "款数", "库存件数", "库存金额", inv.size(), pieces, value));

		JSONArray samples = s.ofCompany("samples", r);
		int sampleNum = 0;
		double sampleSum = 0;
		for (Object x : samples) {
			JSONObject sp = (JSONObject) x;
			sampleNum += sp.getIntValue("num");
			sampleSum += sp.getIntValue("num") * sp.getDoubleValue("price");
		}
		res.add(dashRow("样品", "样品单数", "样品件数", "样品金额", samples.size(), sampleNum, sampleSum));

		int[] st = new int[3];
		for (Object x : s.ofCompany("tasks", r)) {
			int i = ((JSONObject) x).getIntValue("status");
			if (i >= 0 && i < 3) {
				st[i]++;
			}
		}
		res.add(dashRow("生产任务", "未开工", "生产中", "已完工", st[0], st[1], st[2]));
		return res;
	}

	/** {desc, table:[[[key,label] x3], [value x3]]}; the app reads the values with getIntValue. */
	static JSONObject dashRow(String desc, String l1, String l2, String l3, double v1, double v2, double v3) {
		JSONArray labels = new JSONArray();
		String[] ls = { l1, l2, l3 };
		for (int i = 0; i < 3; i++) {
			JSONArray pair = new JSONArray();
			pair.add("v" + (i + 1));
			pair.add(ls[i]);
			labels.add(pair);
		}
		JSONArray values = new JSONArray();
		values.add(Math.round(v1));
		values.add(Math.round(v2));
		values.add(Math.round(v3));
		JSONArray table = new JSONArray();
		table.add(labels);
		table.add(values);
		JSONObject row = new JSONObject(true);
		row.put("desc", desc);
		row.put("table", table);
		return row;
	}

	// ---------------------------------------------------------------- inventory

	/**
	 * One row per item (product code) from the "inventory" stock records {code, sid, num}:
	 * num = all warehouses, invs = per warehouse, sid = the warehouse holding most,
	 * free_num = num less what unshipped orders hold of the item's skus.
	 */
	static JSONArray inventory(ErpServer s, ErpServer.Req r) {
		Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
		JSONArray products = s.ofCompany("products", r);
		for (Object x : s.ofCompany("inventory", r)) {
			JSONObject rec = (JSONObject) x;
			String code = rec.getString("code");
			JSONObject it = items.get(code);
			if (it == null) {
				JSONObject p = byCode(products, code);
				JSONObject src = p != null ? p : rec;
				it = new JSONObject(true);
				it.put("code", code);
				it.put("name", src.getString("name"));
				it.put("brand", src.getString("brand"));
				it.put("i_type", src.getString("i_type"));
				it.put("num", 0);
				it.put("invs", new JSONArray());
				items.put(code, it);
			}
			JSONObject inv = null;
			for (Object y : it.getJSONArray("invs")) {
				if (((JSONObject) y).getString("sid").equals(rec.getString("sid"))) {
					inv = (JSONObject) y;
				}
			}
			if (inv == null) {
				inv = new JSONObject(true);
				inv.put("sid", rec.getString("sid"));
				inv.put("num", 0);
				it.getJSONArray("invs").add(inv);
			}
			inv.put("num", inv.getIntValue("num") + rec.getIntValue("num"));
			it.put("num", it.getIntValue("num") + rec.getIntValue("num"));
		}
		JSONArray orders = s.ofCompany("orders", r);
		JSONArray res = new JSONArray();
		for (JSONObject it : items.values()) {
			int most = -1;
			for (Object y : it.getJSONArray("invs")) {
				if (((JSONObject) y).getIntValue("num") > most) {
					most = ((JSONObject) y).getIntValue("num");
					it.put("sid", ((JSONObject) y).getString("sid"));
				}
			}
			Set<String> codes = new HashSet<String>();
			codes.add(it.getString("code"));
			JSONObject p = byCode(products, it.getString("code"));
			if (p != null && p.getJSONArray("skus") != null) {
				for (Object k : p.getJSONArray("skus")) {
					codes.add(((JSONObject) k).getString("code"));
				}
			}
			int held = 0;
			for (Object x : orders) {
				JSONObject o = (JSONObject) x;
				if ("2".equals(o.getString("stock_s"))) {
					continue;
				}
				for (Object y : o.getJSONArray("lines")) {
					JSONObject l = (JSONObject) y;
					if (codes.contains(l.getString("code")) || it.getString("code").equals(l.getString("pcode"))) {
						held += l.getIntValue("num");
					}
				}
			}
			it.put("free_num", Math.max(0, it.getIntValue("num") - held));
			res.add(it);
		}
		return res;
	}

	static JSONObject byCode(JSONArray rows, String code) {
		for (Object x : rows) {
			if (code != null && code.equals(((JSONObject) x).getString("code"))) {
				return (JSONObject) x;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- production tasks

	/** A stored task with num, finish_num and in_num summed from its colour/size lines. */
	static JSONObject task(JSONObject t) {
		JSONObject res = new JSONObject(true);
		res.putAll(t);
		JSONArray specs = t.getJSONArray("spec_lines");
		if (specs != null) {
			int num = 0, fin = 0, in = 0;
			for (Object x : specs) {
				JSONObject l = (JSONObject) x;
				num += l.getIntValue("num");
				fin += l.getIntValue("finish_num");
				in += l.getIntValue("in_num");
			}
			res.put("num", num);
			res.put("finish_num", fin);
			res.put("in_num", in);
		}
		return res;
	}

	// ---------------------------------------------------------------- periods, dates, money

	/** time_ago of the list screens: 1 = today, 4 = last 7 days, 3 = last 30 days (today included); else no limit. */
	static Date daysSince(int timeAgo) {
		Calendar c = startOfDay(new Date());
		if (timeAgo == 1) {
			return c.getTime();
		} else if (timeAgo == 4) {
			c.add(Calendar.DATE, -6);
			return c.getTime();
		} else if (timeAgo == 3) {
			c.add(Calendar.DATE, -29);
			return c.getTime();
		}
		return null;
	}

	/** Rows whose created_at is at or after from (all rows when from is null). */
	static JSONArray inPeriod(JSONArray rows, Date from) {
		JSONArray res = new JSONArray();
		for (Object x : rows) {
			Date d = parse(((JSONObject) x).getString("created_at"));
			if (from == null || (d != null && !d.before(from))) {
				res.add(x);
			}
		}
		return res;
	}

	static Calendar startOfDay(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	static Date parse(String iso) {
		try {
			return iso == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(iso);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The app sends send_time as "yyyy-MM-dd"; stored as ISO. */
	static String toIso(String t) {
		if (t == null) {
			return null;
		}
		String[] forms = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd" };
		for (String f : forms) {
			try {
				return ErpServer.iso(new SimpleDateFormat(f, Locale.US).parse(t));
			} catch (ParseException e) {
				// next form
			}
		}
		return null;
	}

	/** Money rounded to cents: a whole amount as a long (398), else a double (398.5). */
	static Object money(double d) {
		BigDecimal b = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP);
		if (b.compareTo(b.setScale(0, RoundingMode.HALF_UP)) == 0) {
			return b.longValue();
		}
		return b.doubleValue();
	}

	static double toDouble(String v) {
		try {
			return v == null ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JSONObject find(JSONArray rows, String id) {
		if (rows == null || id == null) {
			return null;
		}
		for (Object x : rows) {
			if (id.equals(((JSONObject) x).getString("_id"))) {
				return (JSONObject) x;
			}
		}
		return null;
	}
}
