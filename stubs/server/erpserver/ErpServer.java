// Replacement for the app's ERP server (used by the tests and the start command): a small HTTP server on 127.0.0.1 that keeps its data in memory, seeded from data.json.
package erpserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErpServer {
	public static final String DATA_FILE = "stubs/server/erpserver/data.json";
	static final String COOKIE = "_erp_session";
	static final String PRODUCT = "Shop::Product";
	static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	static final Random RND = new Random();

	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	public static class Req {
		public String method, path;
		public JSONObject params;
		public JSONObject user;
		public JSONObject company;
		public byte[] body;
		public String contentType;
		String session;
		HttpExchange ex;
	}

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	private final Map<String, String> sessions = new HashMap<String, String>(); // token -> user _id
	private final Map<String, byte[]> files = new HashMap<String, byte[]>(); // upyun path -> bytes
	private int idCount = 0;
	private long lastStamp = 0;

	public static ErpServer start(int port) throws IOException {
		ErpServer s = new ErpServer(port);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		ErpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.url());
	}

	ErpServer(int port) throws IOException {
		data = JSON.parseObject(shiftDates(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8")));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		registerSession();
		registerProducts();
		registerCrm();
		registerUpyun();
		OrderCalls.register(this);
	}

	/** The seed's dates are written as seen on its "_seed_day": move them all by the days since then. */
	static String shiftDates(String text) {
		Matcher m = Pattern.compile("\"_seed_day\": \"([0-9-]+)\"").matcher(text);
		if (!m.find())
			return text;
		long days = ChronoUnit.DAYS.between(LocalDate.parse(m.group(1)), LocalDate.now());
		StringBuffer out = new StringBuffer();
		Matcher d = Pattern.compile("\\b202[4-7]-[01][0-9]-[0-3][0-9]\\b").matcher(text);
		while (d.find())
			d.appendReplacement(out, LocalDate.parse(d.group()).plusDays(days).toString());
		d.appendTail(out);
		return out.toString();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public JSONObject data() {
		return data;
	}

	/* ---------------------- routing and the HTTP side ---------------------- */

	public void on(String method, String path, Handler h) {
		routes.put(method + " " + path, h);
	}

	private Handler find(String key) {
		Handler h = routes.get(key);
		if (h != null)
			return h;
		for (Map.Entry<String, Handler> e : routes.entrySet()) {
			String k = e.getKey();
			if (k.endsWith("*") && key.startsWith(k.substring(0, k.length() - 1)))
				return e.getValue();
		}
		return null;
	}

	// the calls answered without a session
	private static boolean isOpen(String path) {
		return path.equals("/auth.json") || path.equals("/base/init/register_app.json") || path.startsWith("/upyun/");
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			Req r = new Req();
			r.ex = ex;
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			r.body = readAll(ex.getRequestBody());
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			r.params = query(ex.getRequestURI().getRawQuery());
			String text = new String(r.body, "UTF-8").trim();
			if (text.startsWith("{"))
				r.params.putAll(JSON.parseObject(text));
			r.session = cookie(ex.getRequestHeaders().get("Cookie"));
			r.user = r.session == null ? null : byId("users", sessions.get(r.session));
			if (r.user != null)
				r.company = byId("companies", r.user.getString("cid"));

			Handler h = find(r.method + " " + r.path);
			Object res;
			if (h == null) {
				status = 404;
				res = refuse("no such call: " + r.method + " " + r.path);
			} else if (r.user == null && !isOpen(r.path)) {
				res = row("status", 401);
			} else {
				synchronized (this) {
					res = h.handle(r);
				}
			}
			if (res instanceof byte[]) {
				out = (byte[]) res;
				type = "image/jpeg";
			} else {
				if (res == null)
					res = ok();
				if (res instanceof JSONObject && r.path.startsWith("/upyun/"))
					status = ((JSONObject) res).getIntValue("code");
				out = JSON.toJSONString(res, SerializerFeature.DisableCircularReferenceDetect).getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = refuse(String.valueOf(e)).toJSONString().getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bo.write(buf, 0, n);
		in.close();
		return bo.toByteArray();
	}

	// GET values come from the app URL-encoded (UTF-8); decode what can be decoded
	static JSONObject query(String q) {
		JSONObject p = new JSONObject();
		if (q != null) {
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
			}
		}
		return p;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String cookie(List<String> headers) {
		if (headers != null) {
			for (String h : headers) {
				for (String c : h.split(";")) {
					c = c.trim();
					if (c.startsWith(COOKIE + "="))
						return c.substring(COOKIE.length() + 1);
				}
			}
		}
		return null;
	}

	/* ---------------------- data helpers ---------------------- */

	public JSONArray list(String name) {
		JSONArray a = data.getJSONArray(name);
		if (a == null) {
			a = new JSONArray();
			data.put(name, a);
		}
		return a;
	}

	public JSONObject byId(String name, String id) {
		return first(list(name), "_id", id);
	}

	public JSONArray ofCompany(String name, Req r) {
		JSONArray a = new JSONArray();
		String cid = r.user == null ? null : r.user.getString("cid");
		for (Object o : list(name)) {
			if (cid != null && cid.equals(((JSONObject) o).getString("cid")))
				a.add(o);
		}
		return a;
	}

	// the row of the session user's company with that id, or null
	JSONObject own(String name, String id, Req r) {
		JSONObject o = byId(name, id);
		return (o != null && r.user.getString("cid").equals(o.getString("cid"))) ? o : null;
	}

	static JSONObject first(JSONArray rows, String key, String value) {
		if (value != null) {
			for (Object o : rows) {
				if (value.equals(((JSONObject) o).getString(key)))
					return (JSONObject) o;
			}
		}
		return null;
	}

	public static JSONObject refuse(String msg) {
		return row("op_result", false, "total_error", msg);
	}

	public static JSONObject ok() {
		return row("op_result", true);
	}

	// the reply of the update calls: {op_result:true, ref_object:[o]}
	static JSONObject result(JSONObject o) {
		JSONArray a = new JSONArray();
		a.add(o);
		return row("op_result", true, "ref_object", a);
	}

	static JSONObject row(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String str(JSONObject o, String key) {
		String s = o == null ? null : o.getString(key);
		return s == null ? "" : s.trim();
	}

	public synchronized String newId() {
		return String.format("%08x%08x%08x", System.currentTimeMillis() / 1000, RND.nextInt(), ++idCount);
	}

	public static String now() {
		return iso(new Date());
	}

	public static String iso(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(d);
	}

	// a new time stamp for updated_at, later than every one given before (the app compares them as text)
	synchronized String stamp() {
		lastStamp = Math.max(System.currentTimeMillis() / 1000 * 1000, lastStamp + 1000);
		return iso(new Date(lastStamp));
	}

	void touch(JSONObject o) {
		String t = stamp();
		o.put("updated_at", t);
		o.put("uptag", t);
	}

	// a user as the app sees it: no password, "userid" = _id
	static JSONObject pub(JSONObject u) {
		JSONObject o = (JSONObject) u.clone();
		o.remove("password");
		o.put("userid", u.getString("_id"));
		return o;
	}

	JSONArray users(Req r) {
		JSONArray a = new JSONArray();
		for (Object o : ofCompany("users", r))
			a.add(pub((JSONObject) o));
		return a;
	}

	/* ---------------------- sign-in, registration, base data ---------------------- */

	private void registerSession() {
		on("POST", "/auth.json", new Handler() {
			public Object handle(Req r) {
				JSONObject in = r.params.getJSONObject("user");
				JSONObject u = first(list("users"), "login", str(in, "login"));
				if (u == null || !u.getString("password").equals(str(in, "password")))
					return refuse("用户名或密码错误");
				String token = UUID.randomUUID().toString().replace("-", "");
				sessions.put(token, u.getString("_id"));
				r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
				return pub(u);
			}
		});
		on("POST", "/logout.json", new Handler() {
			public Object handle(Req r) {
				sessions.remove(r.session);
				return ok();
			}
		});
		// a new company with one branch, one stock and its first user: login = mobile, password = its last four digits
		on("POST", "/base/init/register_app.json", new Handler() {
			public Object handle(Req r) {
				JSONObject in = r.params.getJSONObject("info");
				String mob = str(in, "c_mob");
				if (str(in, "name").length() < 2 || str(in, "c_name").length() < 2 || !mob.matches("\\d{5,}"))
					return refuse("注册信息不完整");
				if (first(list("users"), "login", mob) != null)
					return refuse("该手机号码已注册");
				String cid = newId(), bid = newId(), uid = newId(), app = str(in, "appid");
				list("companies").add(row("_id", cid, "name", str(in, "name"), "addr", str(in, "addr"),
						"contacter", str(in, "c_name"), "mob", mob, "created_at", now()));
				list("apps").add(row("_id", newId(), "cid", cid, "appid", app, "launch_type", in.get("launch_type"), "created_at", now()));
				list("branches").add(row("_id", bid, "cid", cid, "name", "总部", "addr", str(in, "addr")));
				list("stocks").add(row("_id", newId(), "cid", cid, "bid", bid, "name", "总仓"));
				JSONArray apps = new JSONArray();
				apps.add(row("appid", app, "role", "管理员"));
				list("users").add(row("_id", uid, "cid", cid, "login", mob, "password", mob.substring(mob.length() - 4),
						"name", str(in, "c_name"), "mob", mob, "branch_id", bid, "cur_app", app, "apps", apps, "created_at", now()));
				return row("op_result", true, "cid", cid, "userid", uid);
			}
		});
		on("GET", "/base/init/base_data.json", new Handler() {
			public Object handle(Req r) {
				JSONObject u = r.user;
				JSONArray videos = new JSONArray(); // each video is an object with one key, whose value the app shows
				for (Object v : list("videos"))
					videos.add(row("video", v));
				return row("user", row("_id", u.get("_id"), "branch_id", u.get("branch_id"), "company_id", u.get("cid"), "name", u.get("name")),
						"all_users", users(r), "stock", ofCompany("stocks", r), "branch", ofCompany("branches", r),
						"crm_company", ofCompany("customers", r), "videos", videos,
						"industry_spec_templates", data.getJSONObject("industry_spec_templates"));
			}
		});
	}

	// [[_id, updated_at]] of the company's rows
	Handler getIds(final String name) {
		return new Handler() {
			public Object handle(Req r) {
				JSONArray a = new JSONArray();
				for (Object o : ofCompany(name, r)) {
					JSONArray pair = new JSONArray();
					pair.add(((JSONObject) o).getString("_id"));
					pair.add(((JSONObject) o).getString("updated_at"));
					a.add(pair);
				}
				return a;
			}
		};
	}

	// the company's rows whose ids the app asks for, in its order
	Handler findByIds(final String name) {
		return new Handler() {
			public Object handle(Req r) {
				JSONArray a = new JSONArray();
				JSONArray ids = r.params.getJSONArray("ids");
				for (int i = 0; ids != null && i < ids.size(); i++) {
					JSONObject o = own(name, ids.getString(i), r);
					if (o != null)
						a.add(o);
				}
				return a;
			}
		};
	}

	/* ---------------------- products ---------------------- */

	static JSONArray images(JSONObject p) {
		if (p.getJSONArray("images") == null)
			p.put("images", new JSONArray());
		return p.getJSONArray("images");
	}

	private void registerProducts() {
		on("GET", "/shop/product/get_ids.json", getIds("products"));
		on("GET", "/base/product/get_ids.json", getIds("products"));
		on("POST", "/shop/product/find_by_ids.json", findByIds("products"));
		on("POST", "/base/product/find_by_ids.json", findByIds("products"));
		on("POST", "/shop/product.json", new Handler() {
			public Object handle(Req r) {
				JSONObject in = r.params.getJSONObject(PRODUCT);
				if (str(in, "code").length() == 0 || str(in, "name").length() == 0)
					return refuse("产品编码和名称不能为空");
				JSONObject p = row("_id", newId(), "cid", r.user.getString("cid"));
				for (String k : new String[] { "code", "name", "price", "purchase_price", "i_type", "brand" })
					p.put(k, str(in, k));
				p.put("pcode", p.get("code"));
				p.put("p_price", p.get("purchase_price"));
				p.put("skus", new JSONArray());
				p.put("images", new JSONArray());
				JSONArray imgs = in.getJSONArray("images");
				for (int i = 0; imgs != null && i < imgs.size(); i++) {
					JSONObject img = imgs.getJSONObject(i);
					img.put("_id", newId());
					images(p).add(img);
				}
				p.put("created_at", now());
				touch(p);
				list("products").add(p);
				return p;
			}
		});
		on("POST", "/shop/product/update/*", new Handler() {
			public Object handle(Req r) {
				String id = r.path.substring("/shop/product/update/".length()).replace(".json", "");
				JSONObject p = own("products", id, r), in = r.params.getJSONObject(PRODUCT);
				if (p == null)
					return refuse("产品不存在");
				if (str(in, "code").length() == 0 || str(in, "name").length() == 0)
					return refuse("产品编码和名称不能为空");
				for (String k : new String[] { "code", "name", "price", "p_price", "i_type", "brand" }) {
					if (in.containsKey(k))
						p.put(k, str(in, k));
				}
				if (in.containsKey("p_price"))
					p.put("purchase_price", p.get("p_price"));
				touch(p);
				return result(p);
			}
		});
		on("POST", "/base/product/batch_destroy.json", new Handler() {
			public Object handle(Req r) {
				JSONArray ids = r.params.getJSONArray("ids");
				int n = 0;
				for (Iterator<Object> it = list("products").iterator(); ids != null && it.hasNext();) {
					JSONObject p = (JSONObject) it.next();
					if (ids.contains(p.getString("_id")) && own("products", p.getString("_id"), r) != null) {
						for (Object img : images(p))
							dropFiles(((JSONObject) img).getString("_id"));
						it.remove();
						n++;
					}
				}
				return n == 0 ? refuse("产品不存在") : row("op_result", true, "count", n);
			}
		});
		on("POST", "/shop/product/append_image.json", new Handler() {
			public Object handle(Req r) {
				JSONObject p = own("products", r.params.getString("id"), r), img = r.params.getJSONObject("image");
				if (p == null || img == null)
					return refuse("产品或图片不存在");
				img.put("_id", newId());
				images(p).add(img);
				touch(p);
				return result(img);
			}
		});
		on("POST", "/shop/product/delete_image.json", new Handler() {
			public Object handle(Req r) {
				JSONObject p = own("products", r.params.getString("id"), r);
				String imgId = str(r.params.getJSONObject("image"), "_id");
				JSONObject img = p == null ? null : first(images(p), "_id", imgId);
				if (img == null)
					return refuse("产品或图片不存在");
				images(p).remove(img);
				dropFiles(imgId);
				touch(p);
				return result(p);
			}
		});
	}

	/* ---------------------- customers ---------------------- */

	private void registerCrm() {
		on("GET", "/crm/company/get_ids.json", getIds("customers"));
		on("POST", "/crm/company/find_by_ids.json", findByIds("customers"));
		on("POST", "/crm/company.json", new Handler() {
			public Object handle(Req r) {
				JSONObject in = r.params.getJSONObject("Crm::Company");
				if (str(in, "c_name").length() == 0)
					return refuse("客户名称不能为空");
				if (!str(in, "mob").matches("\\d*"))
					return refuse("手机号码只能是数字");
				JSONObject c = row("_id", newId(), "cid", r.user.getString("cid"));
				for (String k : new String[] { "c_name", "contacter", "mob", "addr" })
					c.put(k, str(in, k));
				c.put("created_at", now());
				c.put("updated_at", stamp());
				list("customers").add(c);
				return c;
			}
		});
	}

	/* ---------------------- UpYun form upload and download ---------------------- */

	// the app's save keys hold "//" (an empty path from the company id); keep paths with single slashes
	static String clean(String path) {
		return path.replaceAll("/+", "/");
	}

	void dropFiles(String imgId) {
		for (Iterator<String> it = files.keySet().iterator(); it.hasNext();) {
			if (it.next().contains("/" + imgId + "."))
				it.remove();
		}
	}

	// the fields of a multipart/form-data body
	static Map<String, byte[]> multipart(Req r) throws IOException {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		int i = r.contentType == null ? -1 : r.contentType.indexOf("boundary=");
		if (i < 0)
			return m;
		String boundary = r.contentType.substring(i + 9).split(";")[0].replace("\"", "").trim();
		String s = new String(r.body, "ISO-8859-1");
		for (String part : s.split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			Matcher name = PART_NAME.matcher(part.substring(0, h));
			if (name.find())
				m.put(name.group(1), part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes("ISO-8859-1"));
		}
		return m;
	}

	private void registerUpyun() {
		on("POST", "/upyun/*", new Handler() {
			public Object handle(Req r) throws Exception {
				String bucket = r.path.substring("/upyun/".length());
				Map<String, byte[]> f = multipart(r);
				if (f.get("policy") == null || f.get("signature") == null || f.get("signature").length == 0 || f.get("file") == null)
					return row("code", 400, "message", "policy, signature and file are required");
				JSONObject policy = JSON.parseObject(new String(Base64.getMimeDecoder().decode(f.get("policy")), "UTF-8"));
				if (!bucket.equals(policy.getString("bucket")))
					return row("code", 403, "message", "policy is for another bucket");
				if (policy.getLongValue("expiration") < System.currentTimeMillis() / 1000)
					return row("code", 403, "message", "policy has expired");
				String key = policy.getString("save-key");
				files.put(clean("/upyun/" + bucket + "/" + key), f.get("file"));
				return row("code", 200, "message", "ok", "url", key, "time", System.currentTimeMillis() / 1000);
			}
		});
		on("GET", "/upyun/*", new Handler() {
			public Object handle(Req r) {
				byte[] b = files.get(clean(r.path));
				return b != null ? b : row("code", 404, "message", "no such file");
			}
		});
	}
}
