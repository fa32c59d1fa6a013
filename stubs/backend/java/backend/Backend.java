/*
 * Stand-in for the app's backend (test side): one HTTP server on 127.0.0.1 that the JVM's proxy
 * properties send every app host to; it answers by path, state in memory, seeded from seed.json.
 * It also stands in for the outside services the backend uses: the SMS gateway (codes are printed
 * and kept for smsCode) and WeChat's payment server (a prepay stays unpaid until markPaid).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
	private static final long HOUR = 3600000L;
	private static final Random RND = new Random();
	private static final String[] STATES = { "", "待付款", "进行中", "待确认", "待评价", "已完成" };
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static HttpServer server;
	private static JSONObject seed;
	private static String apk;
	private static final Map<Integer, JSONObject> products = new LinkedHashMap<>();
	private static final Set<String> pics = new HashSet<>();
	private static final Map<String, byte[]> files = new HashMap<>();
	private static final Map<String, String> codes = new HashMap<>();
	private static final List<User> users = new ArrayList<>();
	private static final List<Order> orders = new ArrayList<>();
	private static final List<JSONObject> remarks = new ArrayList<>();
	private static final Map<String, long[]> prepays = new HashMap<>();
	private static String lastPrepay;
	private static int seq;

	private static class User {
		int id, by, cur;
		long cash, time;
		String phone, cname = "", sex = "", imgicon = "", pwd;
		List<JSONObject> addrs = new ArrayList<>(), bills = new ArrayList<>();
		List<int[]> cart = new ArrayList<>();
		Map<String, String> recs = new LinkedHashMap<>();
	}

	private static class Order {
		int id, uid, sta, equ;
		long time;
		String byuname = "", byphone = "", address = "";
		List<int[]> items = new ArrayList<>();
	}

	private static class Refused extends RuntimeException {
		Refused(String msg) {
			super(msg);
		}
	}

	public static synchronized int start() {
		if (server == null) {
			try {
				seed = new JSONObject(new String(Backend.class.getResourceAsStream("/backend/seed.json").readAllBytes(), UTF_8));
				JSONArray ps = seed.getJSONArray("products");
				for (int i = 0; i < ps.length(); i++)
					products.put(ps.getJSONObject(i).getInt("id"), ps.getJSONObject(i));
				collect(seed);
				apk = URI.create(seed.getJSONObject("version").getString("url")).getPath();
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				s.createContext("/", Backend::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend");
					t.setDaemon(true);
					return t;
				}));
				s.start();
				server = s;
			} catch (Exception e) {
				throw new IllegalStateException("backend stand-in did not start", e);
			}
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "");
		return port;
	}

	public static synchronized void reset() {
		users.clear();
		orders.clear();
		remarks.clear();
		prepays.clear();
		files.clear();
		codes.clear();
		lastPrepay = null;
		seq = 0;
	}

	public static synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	public static synchronized String lastPrepayId() {
		return lastPrepay;
	}

	public static synchronized void markPaid(String prepayId) {
		long[] p = prepays.get(prepayId);
		if (p == null)
			throw new IllegalArgumentException("no such prepay: " + prepayId);
		if (p[3] == 1)
			return;
		p[3] = 1;
		if (p[2] == 0) {
			User u = find((int) p[0]);
			u.cash += p[1];
			u.bills.add(0, obj("yr", text(System.currentTimeMillis()), "opmoney", yuan(p[1]), "ordersta", 2, "ucname", "", "ucname2", "微信充值"));
		} else {
			for (Order o : orders)
				if (o.id == p[2] && o.sta == 1)
					pay(o);
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		byte[] in = x.getRequestBody().readAllBytes();
		String path = x.getRequestURI().getPath();
		String type = "application/json;charset=utf-8";
		int code = 200;
		byte[] out;
		synchronized (Backend.class) {
			if ("GET".equals(x.getRequestMethod())) {
				out = file(path);
				if (out == null)
					code = 404;
				else
					type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
			} else {
				String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
				String key = seg.length > 1 ? seg[seg.length - 2] + "/" + seg[seg.length - 1] : seg[0];
				JSONObject r;
				try {
					r = call(key, form(in, x.getRequestHeaders().getFirst("Content-Type")));
				} catch (Refused e) {
					r = no(e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					r = no("参数错误");
				}
				if (r == null) {
					code = 404;
					r = no("接口不存在");
				}
				out = r.toString().getBytes(UTF_8);
			}
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out == null ? -1 : out.length);
		if (out != null)
			try (OutputStream os = x.getResponseBody()) {
				os.write(out);
			}
		x.close();
	}

	private static JSONObject call(String k, Map<String, String> f) throws Exception {
		User u;
		Order o;
		JSONObject r;
		switch (k) {
		case "c_splash/getSplashScreen":
			need(f, "id3", "设备信息缺失");
			return ok(null);
		case "c_login/getMsg": {
			String p = need(f, "uphone", "手机号不能为空"), c = String.format("%06d", RND.nextInt(1000000));
			codes.put(p, c);
			System.out.println("[SMS stand-in] " + p + ": " + c);
			return ok(null);
		}
		case "c_login/login": {
			String p = s(f, "uphone");
			checkCode(p, s(f, "code"));
			u = byPhone(p);
			if (u == null) {
				u = new User();
				u.id = users.size() + 1;
				u.phone = p;
				users.add(u);
			}
			User by = null;
			for (User x : users)
				if (by == null && x != u && x.recs.containsKey(p))
					by = x;
			r = ok(obj("user", obj("id", u.id)));
			r.put("iscomment", by == null ? 0 : 1);
			if (by != null) {
				if (u.by == 0)
					u.by = by.id;
				r.put("uname", by.phone);
				r.put("uid", String.valueOf(by.id));
				r.put("uphone", by.phone);
			}
			return r;
		}
		case "c_myinfo/getMyinfo":
			u = user(f);
			return ok(obj("cname", u.cname, "uname", u.phone, "cash", yuan(u.cash), "imgicon", u.imgicon, "mobilenum", u.phone, "sexName", u.sex));
		case "c_userinfo/editName":
			user(f).cname = need(f, "cname", "昵称不能为空");
			return ok(null);
		case "c_userinfo/editSex":
			user(f).sex = need(f, "sex", "请选择性别");
			return ok(null);
		case "c_userinfo/editImgicon": {
			u = user(f);
			String b = f.get("file"), p = "/upload/head_" + u.id + "_" + (++seq) + ".jpg";
			if (b == null || b.isEmpty())
				throw new Refused("请选择图片");
			files.put(p, b.getBytes(ISO_8859_1));
			u.imgicon = p;
			return ok(obj("imgicon", p));
		}
		case "c_moneypay/getUserpwd":
			r = ok(null);
			r.put("status", user(f).pwd == null ? 0 : 1);
			return r;
		case "c_moneypay/setUpwd":
			u = user(f);
			if (u.pwd != null)
				throw new Refused("已设置过支付密码");
			u.pwd = need(f, "upwd", "密码不能为空");
			return ok(null);
		case "c_userinfo/editPwd":
			u = user(f);
			if (u.pwd == null || !u.pwd.equals(s(f, "oldpwd")))
				throw new Refused("原密码错误");
			u.pwd = need(f, "newpwd", "新密码不能为空");
			return ok(null);
		case "c_userinfo/forgetPwd":
			u = byPhone(s(f, "uphone"));
			if (u == null)
				throw new Refused("用户不存在");
			checkCode(u.phone, s(f, "code"));
			u.pwd = need(f, "newpwd", "新密码不能为空");
			return ok(null);
		case "c_pro/prolist": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject p : products.values())
				l.add(obj("id", p.getInt("id"), "pname", p.getString("pname"), "money", yuan(p.getLong("money")), "icon", p.getString("icon")));
			return ok(obj("list", page(l, f)));
		}
		case "c_pro/prodetail": {
			JSONObject p = product((int) n(f, "pid"));
			JSONArray d = new JSONArray(), ds = p.getJSONArray("detail");
			for (int i = 0; i < ds.length(); i++)
				d.put(obj("content", ds.getString(i)));
			return ok(obj("banner", p.getJSONArray("banner"), "proinfo", d));
		}
		case "c_pro/remarks": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject m : remarks)
				if (m.getInt("pid") == n(f, "pid"))
					l.add(m);
			return ok(obj("list", page(l, f)));
		}
		case "c_car/addCart": {
			u = user(f);
			int pid = product((int) n(f, "pid")).getInt("id");
			long num = f.containsKey("buynum") ? n(f, "buynum") : 1;
			if (num < 1)
				throw new Refused("数量错误");
			int[] row = row(u, pid);
			if (row == null)
				u.cart.add(row = new int[] { ++seq, pid, 0 });
			row[2] += num;
			return ok(obj("carsize", u.cart.size()));
		}
		case "c_car/minusCart": {
			u = user(f);
			int[] row = row(u, (int) n(f, "pid"));
			if (row == null)
				throw new Refused("购物车中没有该商品");
			row[2] = Math.max(1, row[2] - 1);
			return ok(obj("carsize", u.cart.size()));
		}
		case "c_car/cartlists":
			return ok(cart(user(f)));
		case "c_car/delCart": {
			u = user(f);
			long cid = n(f, "cid");
			if (!u.cart.removeIf(c -> c[0] == cid))
				throw new Refused("购物车中没有该商品");
			return ok(cart(u));
		}
		case "c_order/settle": {
			JSONObject j = new JSONObject(s(f, "json"));
			u = find(j.optInt("uid"));
			JSONArray l = j.optJSONArray("list");
			if (l == null || l.length() == 0)
				throw new Refused("请选择服务");
			o = new Order();
			List<Integer> cids = new ArrayList<>();
			for (int i = 0; i < l.length(); i++) {
				JSONObject it = l.getJSONObject(i), p = product(it.optInt("pid"));
				int c = it.optInt("count", 1);
				if (c < 1)
					throw new Refused("数量错误");
				o.items.add(new int[] { p.getInt("id"), c, p.getInt("money") });
				cids.add(it.optInt("cid"));
			}
			o.id = orders.size() + 1;
			o.uid = u.id;
			orders.add(o);
			u.cart.removeIf(c -> cids.contains(c[0]));
			return ok(obj("oid", o.id, "carsize", u.cart.size()));
		}
		case "c_order/setTime": {
			o = order(f);
			long t = time(s(f, "uytime"));
			if (t < 0)
				throw new Refused("请选择服务时间");
			o.time = t;
			find(o.uid).time = t;
			return ok(null);
		}
		case "c_addr/getDaddr": {
			u = user(f);
			JSONObject a = current(u);
			return ok(obj("dtime", dtime(u), "add1", "", "add2", "", "add3", "", "addrinfo", a.getString("address"), "uname", a.getString("uname"), "uphone", a.getString("uphone")));
		}
		case "c_order/confirmAppoint": {
			o = order(f);
			u = find(o.uid);
			JSONObject a = current(u);
			if (o.sta > 1)
				throw new Refused("订单已支付");
			o.byuname = need(f, "byuname", "请填写联系人");
			o.byphone = need(f, "byphone", "请填写联系电话");
			long t = time(s(f, "uytime"));
			o.time = t < 0 ? dtime(u) : t;
			o.equ = n(f, "isequ") == 1 ? 1 : 0;
			o.address = a.getString("address");
			o.sta = 1;
			return ok(null);
		}
		case "c_order/backApp":
			o = order(f);
			return ok(obj("appoint", obj("shimoney", yuan(total(o)), "uytime", o.time, "address", o.address, "byuname", o.byuname,
					"byuphone", o.byphone, "equname", o.equ == 1 ? "有设备" : "无设备"), "proinfo", items(o)));
		case "c_myorder/ingorder":
		case "c_myorder/finishorder": {
			u = user(f);
			List<JSONObject> l = new ArrayList<>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				o = orders.get(i);
				int st = sta(o);
				if (o.uid == u.id && (k.endsWith("finishorder") ? st == 5 : st >= 1 && st <= 4))
					l.add(obj("pname", title(o), "shimoney", total(o), "ordersta", st, "id", o.id));
			}
			return ok(obj("list", page(l, f)));
		}
		case "c_myorder/waitconfirm":
			o = order(f);
			if (sta(o) != 3)
				throw new Refused("该订单不能确认");
			o.sta = 4;
			return ok(null);
		case "c_remark/saveReamrk": {
			u = user(f);
			o = order(f);
			if (o.uid != u.id)
				throw new Refused("订单不存在");
			if (o.sta != 4)
				throw new Refused("该订单不能评价");
			String t = need(f, "rtext", "评价内容不能为空"), now = text(System.currentTimeMillis());
			o.sta = 5;
			for (int[] it : o.items)
				remarks.add(0, obj("pid", it[0], "rtext", t, "pname", products.get(it[0]).getString("pname"), "rtime", now,
						"imgicon", u.imgicon, "uname", u.cname.isEmpty() ? u.phone : u.cname));
			return ok(null);
		}
		case "c_myorder/orderdetail":
			o = order(f);
			return ok(obj("order", obj("uname", o.byuname, "uphone", o.byphone, "shimoney", yuan(total(o)), "address", o.address,
					"uytime", o.time > 0 ? text(o.time) : "", "ordersta", STATES[sta(o)], "suname", seed.getString("servicer")), "orderinfo", items(o)));
		case "c_moneypay/packagepay": {
			u = user(f);
			if (u.pwd == null || !u.pwd.equals(s(f, "pwd")))
				throw new Refused("支付密码错误");
			o = order(f);
			if (o.uid != u.id)
				throw new Refused("订单不存在");
			if (o.sta != 1)
				throw new Refused("该订单不是待付款订单");
			if (u.cash < total(o))
				return obj("success", true, "msg", "余额不足", "status", 0);
			u.cash -= total(o);
			pay(o);
			r = ok(null);
			r.put("status", 1);
			return r;
		}
		case "getWxId": {
			u = byPhone(s(f, "phone"));
			long m = n(f, "money"), oid = n(f, "oid");
			if (u == null)
				throw new Refused("用户不存在");
			if (m <= 0)
				throw new Refused("金额错误");
			if (oid != 0 && order(f).sta != 1)
				throw new Refused("该订单不是待付款订单");
			String id = "wx" + System.currentTimeMillis() + (++seq), nonce = Long.toHexString(RND.nextLong()),
					ts = String.valueOf(System.currentTimeMillis() / 1000), appid = "wx0000standin", partner = "1900000000";
			prepays.put(id, new long[] { u.id, m, oid, 0 });
			lastPrepay = id;
			// The sign here is the lowercase SHA-256 hex of this string alone, whereas WeChat
			// Pay's app payment signs the sorted parameters with the merchant API key appended
			// (MD5 or HMAC-SHA256, upper-case hex), so WeChat would not accept this sign.
			String sign = "appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner + "&prepayid=" + id + "&timestamp=" + ts;
			StringBuilder h = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(sign.getBytes(UTF_8)))
				h.append(String.format("%02x", b));
			return obj("success", true, "msg", "操作成功", "status", 1, "appid", appid, "partnerid", partner, "prepayid", id,
					"noncestr", nonce, "timestamp", ts, "package", "Sign=WXPay", "sign", h.toString());
		}
		case "c_cbill/mybill":
			return ok(obj("list", page(user(f).bills, f)));
		case "c_addr/addAddr": {
			u = user(f);
			String n = need(f, "uname", "请填写联系人"), p = need(f, "uphone", "请填写联系电话"), a = need(f, "address", "请填写服务地址");
			u.addrs.add(obj("id", ++seq, "address", a, "uname", n, "uphone", p, "isdefault", u.addrs.isEmpty() ? 1 : 0));
			return ok(null);
		}
		case "c_addr/addrlist":
			return ok(new JSONArray(user(f).addrs));
		case "c_addr/getAddr": {
			u = user(f);
			JSONObject a = addr(u, n(f, "aid"));
			u.cur = a.getInt("id");
			return ok(obj("addinfo", a.getString("address")));
		}
		case "c_addr/setDefaultaddr": {
			u = user(f);
			JSONObject a = addr(u, n(f, "addrid"));
			for (JSONObject x : u.addrs)
				x.put("isdefault", x == a ? 1 : 0);
			return ok(null);
		}
		case "c_addr/delAddr": {
			u = user(f);
			JSONObject a = addr(u, n(f, "aid"));
			u.addrs.remove(a);
			if (a.getInt("isdefault") == 1 && !u.addrs.isEmpty())
				u.addrs.get(0).put("isdefault", 1);
			return ok(null);
		}
		case "c_book/setRecommend": {
			u = user(f);
			String n = need(f, "rname", "姓名不能为空"), p = need(f, "rphone", "手机号不能为空");
			if (u.recs.containsKey(p))
				throw new Refused("已推荐过该号码");
			u.recs.put(p, n);
			return ok(null);
		}
		case "c_book/delRecommend":
			if (user(f).recs.remove(s(f, "rphone")) == null)
				throw new Refused("该号码未被推荐");
			return ok(null);
		case "c_book/downline": {
			u = user(f);
			JSONArray hb = new JSONArray(), other = new JSONArray();
			for (User x : users)
				if (x.by == u.id)
					hb.put(obj("uname", x.cname.isEmpty() ? x.phone : x.cname, "uid", x.id, "imgicon", x.imgicon, "mobilenum", x.phone));
			for (Map.Entry<String, String> e : u.recs.entrySet())
				if (byPhone(e.getKey()) == null)
					other.put(obj("uname", e.getValue(), "uid", 0, "imgicon", "", "mobilenum", e.getKey()));
			return ok(new JSONArray().put(group("伙伴", hb)).put(group("店铺", seed.getJSONArray("shops")))
					.put(group("运营中心", seed.getJSONArray("centres"))).put(group(JSONObject.NULL, other)));
		}
		case "c_version/backversion":
			return ok(seed.getJSONObject("version"));
		default:
			return null;
		}
	}

	private static Map<String, String> form(byte[] in, String type) {
		Map<String, String> f = new HashMap<>();
		String body = new String(in, ISO_8859_1);
		if (type != null && type.contains("multipart/")) {
			String b = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
			for (String part : body.split(Pattern.quote("--" + b))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
				if (!m.find())
					continue;
				String v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				f.put(m.group(1), part.substring(0, h).contains("filename=") ? v : new String(v.getBytes(ISO_8859_1), UTF_8));
			}
		} else {
			for (String kv : body.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					f.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return f;
	}

	private static byte[] file(String path) throws IOException {
		if (files.containsKey(path))
			return files.get(path);
		if (path.equals(apk))
			return "soldavel update package (stand-in)".getBytes(UTF_8);
		if (!pics.contains(path))
			return null;
		BufferedImage im = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++)
			im.setRGB(i % 48, i / 48, path.hashCode() & 0xffffff);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	private static void collect(Object o) {
		if (o instanceof JSONObject j) {
			for (Iterator<String> i = j.keys(); i.hasNext();)
				collect(j.opt(i.next()));
		} else if (o instanceof JSONArray a) {
			for (int i = 0; i < a.length(); i++)
				collect(a.opt(i));
		} else if (o instanceof String s && s.endsWith(".png")) {
			pics.add(URI.create(s).getPath());
		}
	}

	private static JSONObject obj(Object... kv) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject ok(Object o) {
		return obj("success", true, "msg", "操作成功", "obj", o);
	}

	private static JSONObject no(String msg) {
		return obj("success", false, "msg", msg, "status", 0);
	}

	private static JSONObject group(Object name, JSONArray friends) {
		return obj("name", name, "size", friends.length(), "friends", friends);
	}

	private static String s(Map<String, String> f, String k) {
		String v = f.get(k);
		return v == null ? "" : v.trim();
	}

	private static String need(Map<String, String> f, String k, String msg) {
		if (s(f, k).isEmpty())
			throw new Refused(msg);
		return s(f, k);
	}

	private static long n(Map<String, String> f, String k) {
		try {
			return Long.parseLong(s(f, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONArray page(List<JSONObject> l, Map<String, String> f) {
		long rows = n(f, "rows") < 1 ? 1000 : n(f, "rows"), from = Math.max(0, (n(f, "page") - 1) * rows);
		return new JSONArray(l.subList((int) Math.min(from, l.size()), (int) Math.min(from + rows, l.size())));
	}

	private static String yuan(long fen) {
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}

	private static String text(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	private static long time(String t) {
		if (t.isEmpty())
			return -1;
		if (t.matches("\\d+"))
			return Long.parseLong(t);
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(t).getTime();
		} catch (ParseException e) {
			throw new Refused("时间格式错误");
		}
	}

	private static long dtime(User u) {
		return u.time > 0 ? u.time : (System.currentTimeMillis() + 3 * HOUR - 1) / HOUR * HOUR;
	}

	private static void checkCode(String phone, String code) {
		if (code.isEmpty() || !code.equals(codes.get(phone)))
			throw new Refused("验证码错误");
	}

	private static User find(long id) {
		for (User u : users)
			if (u.id == id)
				return u;
		throw new Refused("用户不存在");
	}

	private static User user(Map<String, String> f) {
		return find(n(f, "uid"));
	}

	private static User byPhone(String phone) {
		for (User u : users)
			if (u.phone.equals(phone))
				return u;
		return null;
	}

	private static Order order(Map<String, String> f) {
		for (Order o : orders)
			if (o.id == n(f, "oid"))
				return o;
		throw new Refused("订单不存在");
	}

	private static JSONObject product(int id) {
		if (!products.containsKey(id))
			throw new Refused("商品不存在");
		return products.get(id);
	}

	private static JSONObject addr(User u, long id) {
		for (JSONObject a : u.addrs)
			if (a.optInt("id") == id)
				return a;
		throw new Refused("地址不存在");
	}

	private static JSONObject current(User u) {
		JSONObject d = null;
		for (JSONObject a : u.addrs) {
			if (a.optInt("id") == u.cur)
				return a;
			if (a.optInt("isdefault") == 1)
				d = a;
		}
		if (d == null)
			throw new Refused("请先添加服务地址");
		return d;
	}

	private static int[] row(User u, int pid) {
		for (int[] c : u.cart)
			if (c[1] == pid)
				return c;
		return null;
	}

	private static JSONArray cart(User u) {
		JSONArray a = new JSONArray();
		for (int[] c : u.cart) {
			JSONObject p = products.get(c[1]);
			a.put(obj("pid", c[1], "cid", c[0], "icon", p.optString("icon"), "pname", p.optString("pname"), "buyamount", c[2], "price", yuan(p.optLong("money"))));
		}
		return a;
	}

	private static int sta(Order o) {
		return o.sta == 2 && o.time < System.currentTimeMillis() ? 3 : o.sta;
	}

	private static long total(Order o) {
		long t = 0;
		for (int[] it : o.items)
			t += (long) it[1] * it[2];
		return t;
	}

	private static String title(Order o) {
		return products.get(o.items.get(0)[0]).optString("pname") + (o.items.size() > 1 ? " 等" : "");
	}

	private static JSONArray items(Order o) {
		JSONArray a = new JSONArray();
		for (int[] it : o.items)
			a.put(obj("pname", products.get(it[0]).optString("pname"), "number", it[1], "money", yuan(it[2]), "allmoney", yuan((long) it[1] * it[2])));
		return a;
	}

	private static void pay(Order o) {
		o.sta = 2;
		find(o.uid).bills.add(0, obj("yr", text(System.currentTimeMillis()), "opmoney", yuan(total(o)), "ordersta", 1, "ucname", title(o), "ucname2", ""));
	}
}
