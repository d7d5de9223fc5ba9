/*
 * 后台替身：代替应用的后台服务器，供测试与本地运行使用。
 * A stand-in for the app's backend, for tests and local runs. Not the real service.
 *
 * Run from the project root:
 *   java -cp ~/.m2/repository/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar stubs/server/StubServer.java 18765
 * It listens on 127.0.0.1:<port> only. The app posts every call to <base>/api/v1/<path>.json with the
 * fields u_id, u_token, loc_* and z_<data>; answers carry rtn_code ("S00000" on success, "E00001" for an
 * unknown or stale token), rtn_msg and z_<data>. Users, tweets, digs, comments, favourites and uploads
 * live in memory for one run; market data derives from stubs/server/data.json.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The constructor loads stocks and counties from the data JSON and fills a route table of path,
 * open flag and handler. serve sends /api/v1 calls to api, which merges query, form or multipart
 * fields into a Call and looks up the user by u_id, keeping it only if its token equals u_token.
 * Handlers run under the instance lock, one call at a time over the shared maps. Routes not marked
 * open refuse calls without such a user. A Fail becomes its code and message, and other exceptions
 * reach serve as an HTTP 500. Quotes, K-lines, holdings and rankings come from day(), whose Random
 * is seeded by stock code and trade date, so a given minute keeps the same price all day.
 */
public class StubServer {
	static final String OK = "S00000", RELOGIN = "E00001", BIZ = "E00002";
	static final ZoneId TZ = ZoneId.of("Asia/Shanghai");
	static final int PAGE = 10;

	/** 一次调用：请求字段、上传文件和令牌有效时的当前用户 */
	static class Call {
		Map<String, String> p = new HashMap<>();
		Map<String, Upload> f = new LinkedHashMap<>();
		User u;

		/** 数据字段（去掉 z_ 前缀的名字），缺省为空串 */
		String s(String key) {
			String v = p.get("z_" + key);
			return v == null ? "" : v.trim();
		}

		int i(String key, int dflt) {
			try {
				return Integer.parseInt(s(key));
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		/** 上传文件，带或不带 z_ 前缀 */
		Upload file(String key) {
			return f.containsKey("z_" + key) ? f.get("z_" + key) : f.get(key);
		}
	}

	record Upload(String name, String type, byte[] bytes) {
	}

	/** 业务失败：rtn_code 与中文 rtn_msg */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}

		Fail(String msg) {
			this(BIZ, msg);
		}
	}

	interface Handler {
		JSONObject run(Call c);
	}

	record Route(boolean open, Handler h) {
	}

	static class User {
		int id;
		String mobile = "", pwd = "", token = "", nickname = "", sex = "", avatar = "", region = "";
		String certName = "", certNo = "", custNo = "", zhifubao = "", bankno = "";
		boolean opened, bound;
		Set<String> stocks = new LinkedHashSet<>(), favs = new HashSet<>(), reads = new HashSet<>();
		List<String[]> guys = new ArrayList<>(); // {name, mobile, date}
	}

	static class Tweet {
		int id, uid;
		String content;
		boolean stick;
		LocalDateTime time;
		List<String> images = new ArrayList<>();
		Set<Integer> ups = new LinkedHashSet<>(), sharers = new LinkedHashSet<>();
	}

	static class Comment {
		int id, uid, target;
		String type, content, category;
		LocalDateTime time;
	}

	static class Dig {
		int id, uid;
		String code, content, voice = "", date, summary = "";
		LocalDateTime time;
	}

	static class Stock {
		String code, name, py;
		boolean index;
		double preclose, total, flt, eps, bps, dps;
		List<double[]> bars = new ArrayList<>();
	}

	/** 当日分时：每分钟的时间、价格、均价、成交量 */
	static class Day {
		int n;
		int[] time;
		double[] price, avg, vol;
		double open, high, low, close, volSum, amount, buyVol, sellVol, base;
	}

	final JSONObject data;
	final String base;
	final Map<String, Route> routes = new HashMap<>();
	final Map<String, Stock> stocks = new LinkedHashMap<>();
	final Map<String, JSONObject> counties = new LinkedHashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, String> captchas = new HashMap<>();
	final Map<String, Integer> openIds = new HashMap<>();
	final Map<Integer, Tweet> tweets = new TreeMap<>();
	final Map<Integer, Dig> digs = new TreeMap<>();
	final Map<Integer, Comment> comments = new TreeMap<>();
	final Map<String, List<String>> danmakus = new HashMap<>();
	final Map<String, Integer> shares = new HashMap<>();
	final List<String[]> feedbacks = new ArrayList<>();
	final Map<String, Upload> files = new HashMap<>();
	final Map<String, Integer> seqs = new HashMap<>();
	final Random rnd = new Random();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
		StubServer stub = new StubServer(Files.readString(Paths.get(dataFile)), "http://127.0.0.1:" + port);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::serve);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
		System.out.println("StubServer listening on " + stub.base);
	}

	StubServer(String json, String base) {
		this.data = JSON.parseObject(json);
		this.base = base;
		for (Object o : data.getJSONArray("stocks")) {
			JSONObject j = (JSONObject) o;
			Stock s = new Stock();
			s.code = j.getString("code");
			s.name = j.getString("name");
			s.py = j.getString("py");
			s.index = j.getBooleanValue("index");
			s.preclose = j.getDoubleValue("preclose");
			s.total = j.getDoubleValue("total");
			s.flt = j.getDoubleValue("float");
			s.eps = j.getDoubleValue("eps");
			s.bps = j.getDoubleValue("bps");
			s.dps = j.getDoubleValue("dps");
			for (Object b : j.getJSONArray("bars")) {
				s.bars.add(Arrays.stream(b.toString().split(",")).mapToDouble(Double::parseDouble).toArray());
			}
			stocks.put(s.code, s);
		}
		for (Object o : data.getJSONArray("counties")) {
			counties.put(((JSONObject) o).getString("code"), (JSONObject) o);
		}

		// 账户
		on("captchas/send", true, this::captchaSend);
		on("users/signin", true, this::signin);
		on("users/login", true, this::login);
		on("users/forget_pwd", true, this::forgetPwd);
		on("users/open_signin", true, this::openSignin);
		on("users/wx_login", true, this::wxLogin);
		on("users/reset_pwd", false, this::resetPwd);
		on("users/update_pwd", false, this::updatePwd);
		on("users/get_userinfo", false, this::userInfo);
		on("users/update_nickname", false, this::updateNickname);
		on("users/update_avatar", false, this::updateAvatar);
		on("users/update_region", false, this::updateRegion);
		on("users/update_cert", false, this::updateCert);
		on("users/refund/query", false, c -> obj("bankno", c.u.bankno, "zhifubao", c.u.zhifubao));
		on("users/refund/save", false, this::refundSave);
		on("roles/query", false, this::roleQuery);
		// 设置
		on("settings/feedback", false, this::feedback);
		on("settings/guys", false, this::guys);
		on("settings/award", false, this::award);
		on("brokerages/latest", false, this::brokerage);
		on("bulletins/latest", false, this::bulletin);
		on("favs/add_fav", false, this::addFav);
		// 地区
		on("regions/list", true, this::regionList);
		on("regions/locate", true, this::regionLocate);
		// 行情
		on("stocks/list", true, this::stockList);
		on("stocks/realquest", true, this::realquest);
		on("stocks/kline/day", true, this::klineDay);
		on("stocks/query_bwh", true, this::bwhQuery);
		on("stocks/query_hq3", true, this::hq3);
		on("stocks/query_zxg", false, this::zxg);
		on("stocks/query_holding", false, this::holding);
		on("stocks/openshare", false, this::openshare);
		on("favs/list_stock", false, this::listStock);
		on("favs/add_stock", false, this::addStock);
		on("favs/delete_stock", false, this::deleteStock);
		on("danmakus/list", true, this::danmakuList);
		on("danmakus/publish", false, this::danmakuPublish);
		on("rss/latest", true, this::rssLatest);
		on("rss/read", false, this::rssRead);
		// 交易
		on("tms/open", false, this::tmsOpen);
		on("tms/bind", false, this::tmsBind);
		on("tms/buy", false, c -> trade(c, "buy"));
		on("tms/sell", false, c -> trade(c, "sell"));
		on("tms/cancel", false, c -> trade(c, "cancel"));
		on("tms/transfer", false, c -> trade(c, "transfer"));
		on("tms/query", false, c -> trade(c, "query"));
		// 社区
		on("tweets/timeline", false, this::tweetTimeline);
		on("tweets/query_info", false, this::tweetInfo);
		on("tweets/create", false, this::tweetCreate);
		on("tweets/add_images", false, this::tweetImages);
		on("tweets/delete", false, this::tweetDelete);
		on("tweets/stick", false, this::tweetStick);
		on("votes/create", false, this::vote);
		on("comments/create", false, this::commentCreate);
		on("comments/delete", false, this::commentDelete);
		on("comments/list", false, this::commentList);
		// 挖股
		on("digs/create", false, this::digCreate);
		on("digs/summarize", false, this::digSummarize);
		on("digs/frag", false, this::digFrag);
		on("digs/hot10", false, this::hot10);
		on("digs/rank10", false, this::rank10);
		on("digs/get_info", false, this::digInfo);
		on("digs/comment_list", false, this::digComments);
		on("digs/timeline", false, this::digTimeline);
	}

	void on(String path, boolean open, Handler h) {
		routes.put(path, new Route(open, h));
	}

	// ------------------------------------------------------------------ HTTP

	void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/api/v1/") && path.endsWith(".json")) {
				api(ex, path.substring(8, path.length() - 5));
			} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				Upload up = files.get(path.substring(7));
				send(ex, 200, up.type(), up.bytes());
			} else if (path.equals("/stub/sms")) { // stands for the SMS the phone receives: the last code sent to mobile_no
				String code;
				synchronized (this) {
					code = captchas.get(query(ex.getRequestURI().getRawQuery()).get("mobile_no"));
				}
				send(ex, 200, "text/plain; charset=utf-8", String.valueOf(code).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/m/") && path.endsWith(".html")) {
				String html = page(path, query(ex.getRequestURI().getRawQuery()));
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? page("页面不存在", "") : html).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	void api(HttpExchange ex, String name) throws IOException {
		Call c = new Call();
		c.p.putAll(query(ex.getRequestURI().getRawQuery()));
		byte[] body = ex.getRequestBody().readAllBytes();
		String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ctype.startsWith("multipart/form-data")) {
			multipart(body, ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), c);
		} else {
			c.p.putAll(query(new String(body, StandardCharsets.ISO_8859_1)));
		}
		Route r = routes.get(name);
		JSONObject out;
		if (r == null) {
			out = status("E00404", "接口不存在");
		} else {
			synchronized (this) {
				User u = users.get(parseInt(c.p.get("u_id")));
				c.u = u != null && u.token.equals(c.p.get("u_token")) ? u : null;
				try {
					if (!r.open() && c.u == null) {
						throw new Fail(RELOGIN, "登录已失效，请重新登录");
					}
					JSONObject d = r.h().run(c), ok = status(OK, "成功");
					d.forEach((k, v) -> ok.put("z_" + k, v));
					out = ok;
				} catch (Fail f) {
					out = status(f.code, f.getMessage());
				}
			}
		}
		System.out.println(ex.getRequestMethod() + " " + name + " -> " + out.getString("rtn_code"));
		send(ex, r == null ? 404 : 200, "application/json; charset=utf-8", JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** application/x-www-form-urlencoded 或查询串，按 UTF-8 解码 */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** multipart/form-data：普通字段进 c.p，带 filename 的进 c.f */
	static void multipart(byte[] body, String boundary, Call c) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			int hdrEnd = indexOf(body, crlf2, start);
			int next = indexOf(body, delim, hdrEnd + 4);
			if (hdrEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=")) {
				String fn = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				String type = headers.matches("(?si).*content-type:.*")
						? headers.replaceAll("(?si).*content-type:\\s*([^\\r\\n]+).*", "$1").trim() : "application/octet-stream";
				c.f.put(name, new Upload(fn, type, value));
			} else {
				c.p.put(name, new String(value, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ helpers

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JSONObject status(String code, String msg) {
		return obj("rtn_code", code, "rtn_msg", msg);
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	static String f2(double x) {
		return String.format(Locale.ROOT, "%.2f", Math.abs(x) < 0.005 ? 0 : x);
	}

	static double r2(double x) {
		return Math.round(x * 100) / 100.0;
	}

	int next(String kind) {
		return seqs.merge(kind, 1, Integer::sum);
	}

	LocalDateTime now() {
		return LocalDateTime.now(TZ);
	}

	static String time(LocalDateTime t) {
		return t.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
	}

	/** 当前交易日：今天，周末则取上周五 */
	LocalDate tradeDay() {
		LocalDate d = now().toLocalDate();
		while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) {
			d = d.minusDays(1);
		}
		return d;
	}

	static String ymd(LocalDate d) {
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	/** 保存上传文件，返回本服务上的 URL */
	String save(Upload up) {
		String ext = up.name().contains(".") ? up.name().substring(up.name().lastIndexOf('.')) : "";
		String name = next("file") + ext.replaceAll("[^.A-Za-z0-9]", "");
		String type = up.type();
		if (type.startsWith("application/octet-stream")) {
			type = ext.matches("(?i)\\.jpe?g") ? "image/jpeg" : ext.equalsIgnoreCase(".png") ? "image/png" : type;
		}
		files.put(name, new Upload(up.name(), type, up.bytes()));
		return base + "/files/" + name;
	}

	String nick(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.nickname;
	}

	boolean admin(User u) {
		return data.getJSONArray("admins").contains(u.mobile);
	}

	static String require(String value, String msg) {
		if (value.isEmpty()) {
			throw new Fail(msg);
		}
		return value;
	}

	// ------------------------------------------------------------------ 账户

	User byMobile(String mobile) {
		return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
	}

	User newUser(String mobile, String nickname) {
		User u = new User();
		u.id = next("user");
		u.mobile = mobile;
		u.nickname = nickname;
		users.put(u.id, u);
		return u;
	}

	/** 登录：发新令牌，旧令牌随之失效 */
	JSONObject session(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return obj("user_id", String.valueOf(u.id), "token", u.token, "mobile_no", u.mobile, "name", u.nickname);
	}

	/** 校验并用掉该手机号最近一次下发的验证码 */
	void checkCaptcha(String mobile, String code) {
		if (code.isEmpty() || !code.equals(captchas.get(mobile))) {
			throw new Fail("验证码错误或已失效");
		}
		captchas.remove(mobile);
	}

	JSONObject captchaSend(Call c) {
		String mobile = require(c.s("mobile_no"), "请输入手机号码");
		boolean exists = byMobile(mobile) != null;
		if ("signin".equals(c.s("sms_type")) && exists) {
			throw new Fail("该手机号已注册，请直接登录");
		}
		if (!"signin".equals(c.s("sms_type")) && !exists) {
			throw new Fail("该手机号尚未注册");
		}
		String code = String.format("%06d", rnd.nextInt(1000000));
		captchas.put(mobile, code);
		return obj();
	}

	JSONObject signin(Call c) {
		String mobile = require(c.s("mobile_no"), "请输入手机号码");
		if (byMobile(mobile) != null) {
			throw new Fail("该手机号已注册，请直接登录");
		}
		checkCaptcha(mobile, c.s("captcha"));
		User u = newUser(mobile, "韭菜" + mobile.substring(Math.max(0, mobile.length() - 4)));
		u.pwd = require(c.s("password"), "请输入密码");
		return session(u);
	}

	JSONObject login(Call c) {
		User u = byMobile(c.s("mobile_no"));
		if (u == null) {
			throw new Fail("该手机号尚未注册");
		}
		if (u.pwd.isEmpty() || !u.pwd.equals(c.s("password"))) {
			throw new Fail("手机号或密码错误");
		}
		return session(u);
	}

	JSONObject forgetPwd(Call c) {
		User u = byMobile(c.s("mobile_no"));
		if (u == null) {
			throw new Fail("该手机号尚未注册");
		}
		checkCaptcha(u.mobile, c.s("captcha"));
		u.pwd = require(c.s("password"), "请输入新密码");
		return session(u);
	}

	JSONObject resetPwd(Call c) {
		if (!c.u.mobile.equals(c.s("mobile_no"))) {
			throw new Fail("手机号与当前账户不符");
		}
		checkCaptcha(c.u.mobile, c.s("captcha"));
		c.u.pwd = require(c.s("password"), "请输入新密码");
		return obj("token", session(c.u).getString("token"));
	}

	JSONObject updatePwd(Call c) {
		if (c.u.pwd.isEmpty() || !c.u.pwd.equals(c.s("old_pwd"))) {
			throw new Fail("原密码错误");
		}
		c.u.pwd = require(c.s("new_pwd"), "请输入新密码");
		return obj("token", session(c.u).getString("token"));
	}

	/** QQ 等开放平台登录：同一 openid 总是同一账户 */
	JSONObject openSignin(Call c) {
		String key = c.s("platform") + ":" + require(c.s("openid"), "开放平台授权失败");
		User u = users.get(openIds.getOrDefault(key, -1));
		if (u == null) {
			u = newUser("", c.s("nickname").isEmpty() ? "QQ用户" : c.s("nickname"));
			u.sex = c.s("sex");
			u.avatar = c.s("avatar_url");
			openIds.put(key, u.id);
		}
		return session(u);
	}

	/** 微信登录：每个新授权码建一个账户，同一授权码再来则是同一账户 */
	JSONObject wxLogin(Call c) {
		String key = "wx:" + require(c.s("auth_code"), "微信授权失败");
		User u = users.get(openIds.getOrDefault(key, -1));
		if (u == null) {
			u = newUser("", "");
			u.nickname = "微信用户" + u.id;
			openIds.put(key, u.id);
		}
		return session(u);
	}

	String regionName(String code) {
		JSONObject c = counties.get(code);
		return c == null ? "" : c.getString("province") + " " + c.getString("county");
	}

	String awardMethod(User u) {
		List<String> l = new ArrayList<>();
		if (!u.zhifubao.isEmpty()) {
			l.add("支付宝 " + u.zhifubao);
		}
		if (!u.bankno.isEmpty()) {
			l.add("银行卡 尾号" + u.bankno.substring(Math.max(0, u.bankno.length() - 4)));
		}
		return String.join("；", l);
	}

	JSONObject userInfo(Call c) {
		User u = c.u;
		String trader = data.getString("trader");
		return obj("cust_no", u.custNo, "acct_name", u.opened ? u.certName : "", "nickname", u.nickname,
				"cert_name", u.certName, "cert_no", u.certNo, "mobile_no", u.mobile,
				"stk_trader", u.opened ? trader : "", "sex", u.sex,
				"mobile_flag", u.mobile.isEmpty() ? "0" : "1", "email_flag", "0",
				"bind_flag", u.bound ? "1" : "0", "open_flag", u.opened ? "1" : "0",
				"bind_msg", u.bound ? "已绑定资金账号 " + u.custNo : "尚未绑定资金账号",
				"open_msg", u.opened ? trader + " 资金账号 " + u.custNo : "尚未开户",
				"avatar_url", u.avatar, "region_id", u.region, "region_name", regionName(u.region),
				"award_method", awardMethod(u));
	}

	JSONObject updateNickname(Call c) {
		String nick = require(c.s("nickname"), "昵称不能为空");
		if (users.values().stream().anyMatch(o -> o != c.u && o.nickname.equals(nick))) {
			throw new Fail("该昵称已被使用");
		}
		c.u.nickname = nick;
		return obj("nickname", nick);
	}

	JSONObject updateAvatar(Call c) {
		Upload up = c.file("avatar_file");
		if (up == null || up.bytes().length == 0) {
			throw new Fail("没有收到头像图片");
		}
		c.u.avatar = save(up);
		return obj("avatar_url", c.u.avatar);
	}

	JSONObject updateRegion(Call c) {
		if (!counties.containsKey(c.s("region_id"))) {
			throw new Fail("地区不存在");
		}
		c.u.region = c.s("region_id");
		return obj("region_id", c.u.region, "region_name", regionName(c.u.region));
	}

	JSONObject updateCert(Call c) {
		String name = require(c.s("cert_name"), "请输入真实姓名");
		String no = require(c.s("cert_no"), "请输入身份证号码").toUpperCase();
		if (users.values().stream().anyMatch(o -> o != c.u && o.certNo.equals(no))) {
			throw new Fail("该身份证号已被其他用户认证");
		}
		c.u.certName = name;
		c.u.certNo = no;
		return obj("cert_no", no, "cert_name", name, "open_flag", c.u.opened ? "1" : "0");
	}

	JSONObject refundSave(Call c) {
		if (c.s("zhifubao").isEmpty() && c.s("bankno").isEmpty()) {
			throw new Fail("请填写支付宝账号或银行卡号");
		}
		c.u.zhifubao = c.s("zhifubao");
		c.u.bankno = c.s("bankno");
		return obj("award_method", awardMethod(c.u));
	}

	JSONObject roleQuery(Call c) {
		return obj("flag", "admin".equals(c.s("role_name")) && admin(c.u));
	}

	// ------------------------------------------------------------------ 设置

	JSONObject feedback(Call c) {
		feedbacks.add(new String[] { String.valueOf(c.u.id), require(c.s("content"), "请填写反馈内容"), c.s("contact") });
		return obj();
	}

	/** 推荐的小伙伴：未注册为待注册；已注册后，填了领奖账户即算已兑奖 */
	JSONObject guys(Call c) {
		String amt = data.getString("award_amt");
		JSONArray arr = new JSONArray();
		int total = 0;
		for (String[] g : c.u.guys) {
			String state = byMobile(g[1]) == null ? "待注册" : awardMethod(c.u).isEmpty() ? "待兑奖" : "已兑奖";
			total += "已兑奖".equals(state) ? data.getIntValue("award_amt") : 0;
			arr.add(obj("name", g[0], "mobile_no", g[1], "amt", amt, "date", g[2], "state", state));
		}
		return obj("guys", arr, "total_amt", String.valueOf(total));
	}

	JSONObject award(Call c) {
		String name = require(c.s("hb_name"), "请输入小伙伴的姓名");
		String mobile = require(c.s("hb_mobile_no"), "请输入小伙伴的手机号码");
		if (!c.s("mobile_no").isEmpty() && c.u.mobile.isEmpty()) {
			c.u.mobile = c.s("mobile_no");
		}
		if (mobile.equals(c.u.mobile)) {
			throw new Fail("不能推荐自己");
		}
		if (users.values().stream().anyMatch(o -> o.guys.stream().anyMatch(g -> g[1].equals(mobile)))) {
			throw new Fail("该小伙伴已被推荐过");
		}
		c.u.guys.add(new String[] { name, mobile, ymd(now().toLocalDate()) });
		return obj("mobile_no", c.u.mobile);
	}

	JSONObject brokerage(Call c) {
		double paid = 0, unpaid = 0, pending = 0;
		for (Object o : guys(c).getJSONArray("guys")) {
			JSONObject g = (JSONObject) o;
			double amt = g.getDoubleValue("amt");
			switch (g.getString("state")) {
			case "已兑奖" -> paid += amt;
			case "待兑奖" -> unpaid += amt;
			default -> pending += amt;
			}
		}
		return obj("paid", f2(paid), "unpaid", f2(unpaid), "pending", f2(pending));
	}

	JSONObject bulletin(Call c) {
		JSONObject b = data.getJSONObject("bulletin");
		return obj("exist", !c.u.favs.contains("Bulletin:" + b.getString("id")), "bulletin_id", b.getString("id"),
				"content", b.getString("content"));
	}

	JSONObject addFav(Call c) {
		c.u.favs.add(require(c.s("fav_type"), "收藏类型不能为空") + ":" + require(c.s("favable_id"), "收藏对象不能为空"));
		return obj();
	}

	// ------------------------------------------------------------------ 地区

	JSONObject regionList(Call c) {
		JSONArray arr = new JSONArray();
		counties.values().forEach(j -> arr.add(obj("code", j.getString("code"), "province", j.getString("province"),
				"county", j.getString("county"), "py", j.getString("py"))));
		return obj("counties", arr);
	}

	/** 最近的区县；没有坐标时取第一个 */
	JSONObject regionLocate(Call c) {
		double lat, lng;
		try {
			lat = Double.parseDouble(c.s("latitude").isEmpty() ? c.p.get("loc_latitude") : c.s("latitude"));
			lng = Double.parseDouble(c.s("longitude").isEmpty() ? c.p.get("loc_longitude") : c.s("longitude"));
		} catch (Exception e) {
			lat = Double.NaN;
			lng = Double.NaN;
		}
		final double la = lat, ln = lng;
		JSONObject best = counties.values().stream().min(Comparator.comparingDouble(j -> Double.isNaN(la) ? 0
				: Math.pow(j.getDoubleValue("lat") - la, 2) + Math.pow(j.getDoubleValue("lng") - ln, 2))).get();
		return obj("region_id", best.getString("code"), "region_name", regionName(best.getString("code")));
	}

	// ------------------------------------------------------------------ 行情

	/** 全码（sh600000）或六位代码，大小写不限 */
	Stock stock(String code) {
		String k = code.trim().toLowerCase();
		if (stocks.containsKey(k)) {
			return stocks.get(k);
		}
		return k.matches("\\d{6}") ? stocks.values().stream().filter(s -> !s.index && s.code.endsWith(k)).findFirst().orElse(null) : null;
	}

	Stock needStock(String code) {
		Stock s = stock(code);
		if (s == null) {
			throw new Fail("股票代码不存在");
		}
		return s;
	}

	/** 到现在为止的分钟数（241 个交易分钟中）；非交易日或收盘后为整天 */
	int minutesSoFar() {
		LocalDateTime t = now();
		if (!t.toLocalDate().equals(tradeDay())) {
			return 241;
		}
		int m = t.getHour() * 60 + t.getMinute();
		return m < 570 ? 1 : m <= 690 ? m - 569 : m < 781 ? 121 : m <= 900 ? 121 + m - 780 : 241;
	}

	/** 当日分时，由代码和日期定出的随机游走；同一天里先前的分钟不会变 */
	Day day(Stock s) {
		Random r = new Random((s.code + ymd(tradeDay())).hashCode());
		Day d = new Day();
		d.n = minutesSoFar();
		d.time = new int[d.n];
		d.price = new double[d.n];
		d.avg = new double[d.n];
		d.vol = new double[d.n];
		d.base = s.index ? 1e6 : s.flt * 1e4 * 0.00001;
		double p = s.preclose * (1 + r.nextGaussian() * 0.006), amt = 0;
		for (int i = 0; i < 241; i++) {
			p = Math.min(s.preclose * 1.1, Math.max(s.preclose * 0.9, p * (1 + (i == 0 ? 0 : r.nextGaussian() * 0.0012))));
			double v = Math.round(d.base * (0.3 + r.nextDouble() * 1.4) / 100) * 100;
			if (i >= d.n) {
				continue;
			}
			int mod = i <= 120 ? 570 + i : 780 + i - 120;
			d.time[i] = mod / 60 * 10000 + mod % 60 * 100;
			d.price[i] = r2(p);
			d.vol[i] = v;
			d.volSum += v;
			amt += v * d.price[i];
			d.avg[i] = r2(amt / d.volSum);
			if (i > 0 && d.price[i] < d.price[i - 1]) {
				d.sellVol += v;
			} else {
				d.buyVol += v;
			}
		}
		d.amount = amt;
		d.open = d.price[0];
		d.close = d.price[d.n - 1];
		d.high = Arrays.stream(d.price).max().getAsDouble();
		d.low = Arrays.stream(d.price).min().getAsDouble();
		return d;
	}

	double ratio(Stock s, Day d) {
		return (d.close - s.preclose) / s.preclose * 100;
	}

	static String signed(double x) {
		return (x > 0.005 ? "+" : "") + f2(x);
	}

	JSONObject stockList(Call c) {
		JSONArray arr = new JSONArray();
		stocks.values().forEach(s -> arr.add(obj("code", s.code, "name", s.name, "py", s.py)));
		return obj("stocks", arr);
	}

	/** 分时（wjf_klinetype）或报价（wjf_realquote），z_data 是 JSON 文本 */
	JSONObject realquest(Call c) {
		Stock s = needStock(c.s("wjf_stkLabel"));
		Day d = day(s);
		if (!c.p.containsKey("z_wjf_realquote")) {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < d.n; i++) {
				rows.add(Arrays.asList(d.time[i], d.price[i], d.avg[i], (long) d.vol[i], r2(d.vol[i] * d.price[i] / 1e4)));
			}
			return obj("data", JSON.toJSONString(obj("kline", rows)));
		}
		Random r = new Random((s.code + d.n).hashCode());
		JSONArray ps = new JSONArray(), vs = new JSONArray(), pb = new JSONArray(), vb = new JSONArray();
		double sells = 0, buys = 0;
		for (int i = 0; i < 5; i++) {
			ps.add(f2(d.close + 0.01 * (i + 1)));
			pb.add(f2(d.close - 0.01 * i));
			long sv = (long) (d.base * r.nextDouble() / 100) * 100, bv = (long) (d.base * r.nextDouble() / 100) * 100;
			vs.add(sv);
			vb.add(bv);
			sells += sv;
			buys += bv;
		}
		JSONObject q = obj("lastclose", f2(s.preclose), "close", f2(d.close), "avprice", f2(d.avg[d.n - 1]),
				"open", f2(d.open), "high", f2(d.high), "low", f2(d.low), "vol", String.valueOf((long) d.volSum),
				"sellvol", String.valueOf((long) d.sellVol), "buyvol", String.valueOf((long) d.buyVol),
				"changehand", s.index ? "0.00" : f2(d.volSum / (s.flt * 1e4) * 100), "zhangfu", f2(ratio(s, d)),
				"zhangdie", f2(d.close - s.preclose), "liangbi", f2(d.volSum / (d.n * d.base)),
				"shiyinglv", s.index ? "0.00" : f2(d.close / s.eps), "amount", f2(d.amount / 1e4),
				"zongguben", f2(s.total), "liutonggu", f2(s.flt),
				"weibi", f2(sells + buys == 0 ? 0 : (buys - sells) / (buys + sells) * 100),
				"pricesell", ps, "volsell", vs, "pricebuy", pb, "volbuy", vb);
		return obj("data", JSON.toJSONString(obj("data", Arrays.asList(q))));
	}

	/** 日K：数据文件里的日线排在交易日之前的各个工作日，最后一根是当日 */
	List<String> kline(Stock s) {
		List<LocalDate> dates = new ArrayList<>();
		LocalDate t = tradeDay();
		while (dates.size() < s.bars.size()) {
			t = t.minusDays(1);
			if (t.getDayOfWeek() != DayOfWeek.SATURDAY && t.getDayOfWeek() != DayOfWeek.SUNDAY) {
				dates.add(0, t);
			}
		}
		Day d = day(s);
		List<double[]> bars = new ArrayList<>(s.bars);
		bars.add(new double[] { d.open, d.high, d.low, d.close });
		dates.add(tradeDay());
		List<String> rows = new ArrayList<>();
		double prev = bars.get(0)[0];
		for (int i = 0; i < bars.size(); i++) {
			double[] b = bars.get(i);
			rows.add(ymd(dates.get(i)) + "," + f2(b[0]) + "," + f2(b[1]) + "," + f2(b[2]) + "," + f2(b[3]) + ","
					+ f2(b[3] - prev) + "," + f2((b[3] - prev) / prev * 100));
			prev = b[3];
		}
		return rows;
	}

	JSONObject klineDay(Call c) {
		return obj("stocks", kline(needStock(c.s("stk_code"))));
	}

	/** 百宝盒数据：今开、最高、52周高低、股本、市值、市盈率等 */
	JSONObject bwh(Stock s) {
		Day d = day(s);
		double hi = d.high, lo = d.low;
		for (double[] b : s.bars) {
			hi = Math.max(hi, b[1]);
			lo = Math.min(lo, b[2]);
		}
		return obj("open", f2(d.open), "high", f2(d.high), "w52_high", f2(hi), "preclose", f2(s.preclose),
				"low", f2(d.low), "w52_low", f2(lo),
				"total_share", s.index ? "0.0" : f2(s.total / 1e4) + "亿", "mkt_amt", s.index ? "0.0" : f2(d.close * s.total / 1e4) + "亿",
				"float_share", s.index ? "0.0" : f2(s.flt / 1e4) + "亿", "pe_ttm", s.index ? "0.0" : f2(d.close / s.eps),
				"pb_ttm", s.index ? "0.0" : f2(d.close / s.bps), "yield_rate", s.index ? "0.0" : f2(s.dps / d.close * 100));
	}

	JSONObject bwhQuery(Call c) {
		Stock s = needStock(c.s("stk_code"));
		JSONObject o = bwh(s);
		o.put("stk_name", s.name);
		o.put("mine_flag", c.u != null && c.u.stocks.contains(s.code) ? "1" : "0");
		return o;
	}

	JSONObject brief(String code) {
		Stock s = stocks.get(code);
		Day d = day(s);
		return obj("code", s.code, "name", s.name, "price", f2(d.close), "delta", signed(d.close - s.preclose),
				"ratio", signed(ratio(s, d)) + "%");
	}

	JSONObject hq3(Call c) {
		return obj("sh", brief("sh000001"), "sz", brief("sz399001"), "cy", brief("sz399006"));
	}

	JSONObject zxg(Call c) {
		JSONArray arr = new JSONArray();
		c.u.stocks.forEach(code -> {
			JSONObject b = brief(code);
			b.remove("delta");
			arr.add(b);
		});
		return obj("stocks", arr);
	}

	/** 持仓：绑定了资金账号的用户才有，按数据文件里的仓位和当前价计算 */
	JSONObject holding(Call c) {
		JSONArray arr = new JSONArray();
		double mkt = 0, cost = 0, today = 0, cash = c.u.bound ? data.getDoubleValue("cash") : 0;
		if (c.u.bound) {
			for (Object o : data.getJSONArray("holdings")) {
				JSONObject h = (JSONObject) o;
				Stock s = stocks.get(h.getString("code"));
				Day d = day(s);
				int qty = h.getIntValue("qty");
				double cp = h.getDoubleValue("cost"), amt = qty * d.close, income = (d.close - cp) * qty;
				mkt += amt;
				cost += cp * qty;
				today += (d.close - s.preclose) * qty;
				arr.add(obj("code", s.code, "name", s.name, "mkt_amt", f2(amt), "income", f2(income),
						"ratio", f2(income / (cp * qty) * 100) + "%", "qty", String.valueOf(qty), "avl_qty", String.valueOf(qty),
						"cost", f2(cp), "price", f2(d.close)));
			}
		}
		double income = mkt - cost;
		JSONObject asset = obj("income_amt", f2(income), "income_ratio", f2(cost == 0 ? 0 : income / cost * 100) + "%",
				"today_amt", f2(today), "today_ratio", f2(mkt - today == 0 ? 0 : today / (mkt - today) * 100) + "%",
				"total_amt", f2(mkt + cash), "mkt_amt", f2(mkt), "avl_amt", f2(cash), "bal_amt", f2(cash));
		return obj("asset", asset, "stocks", arr);
	}

	JSONObject openshare(Call c) {
		shares.merge(stockKey(c.s("stk_code")), 1, Integer::sum);
		return obj();
	}

	/** 股票按全码小写计数；不是股票的（如新闻标题）原样 */
	String stockKey(String code) {
		Stock s = stock(code);
		return s == null ? code : s.code;
	}

	JSONObject listStock(Call c) {
		JSONArray arr = new JSONArray();
		c.u.stocks.forEach(code -> arr.add(obj("code", code)));
		return obj("favs", arr);
	}

	JSONObject addStock(Call c) {
		c.u.stocks.add(needStock(c.s("code")).code);
		return obj();
	}

	JSONObject deleteStock(Call c) {
		c.u.stocks.remove(stockKey(c.s("code")));
		return obj();
	}

	JSONObject danmakuList(Call c) {
		List<String> l = danmakus.getOrDefault(needStock(c.s("stk_code")).code, List.of());
		return obj("comments", new ArrayList<>(l.subList(Math.max(0, l.size() - 30), l.size())));
	}

	JSONObject danmakuPublish(Call c) {
		String content = require(c.s("content"), "弹幕内容不能为空");
		danmakus.computeIfAbsent(needStock(c.s("stk_code")).code, k -> new ArrayList<>()).add(content);
		return obj();
	}

	/** 行情快讯：每只股票和指数一条，按涨跌幅绝对值排序 */
	JSONObject rssLatest(Call c) {
		String hm = now().format(DateTimeFormatter.ofPattern("HH:mm"));
		JSONArray arr = new JSONArray();
		stocks.values().stream().sorted(Comparator.comparingDouble(s -> -Math.abs(ratio(s, day(s)))))
				.limit(Math.max(1, c.i("number", 30))).forEach(s -> {
					Day d = day(s);
					double r = ratio(s, d);
					arr.add(obj("id", s.code, "title", s.name + (r >= 0 ? "上涨" : "下跌") + f2(Math.abs(r)) + "%，报" + f2(d.close),
							"url", base + "/m/stocks/" + s.code + ".html", "time", hm, "channel", s.index ? "大盘" : "个股"));
				});
		return obj("rss", arr);
	}

	JSONObject rssRead(Call c) {
		c.u.reads.add(require(c.s("id"), "资讯不存在"));
		return obj();
	}

	// ------------------------------------------------------------------ 交易

	JSONObject tmsOpen(Call c) {
		User u = c.u;
		if (u.certNo.isEmpty()) {
			throw new Fail("请先完成实名认证");
		}
		if (!u.opened) {
			u.opened = true;
			u.custNo = String.format("3100%08d", u.id);
		}
		String payload = JSON.toJSONString(obj("cert_name", u.certName, "cert_no", u.certNo, "mobile_no", u.mobile,
				"cust_no", u.custNo, "time", now().toString()));
		String d = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest((d + u.token).getBytes(StandardCharsets.UTF_8));
			StringBuilder sign = new StringBuilder();
			for (byte b : md) {
				sign.append(String.format("%02x", b));
			}
			return obj("data", d, "sign", sign.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	JSONObject tmsBind(Call c) {
		if (!c.u.opened) {
			throw new Fail("请先开户");
		}
		c.u.bound = true;
		return obj("url", base + "/m/trades/bind.html?cust_no=" + c.u.custNo);
	}

	/** 交易页面地址：买、卖、撤单、转账、查询，都要先绑定资金账号 */
	JSONObject trade(Call c, String page) {
		if (!c.u.bound) {
			throw new Fail("请先绑定资金账号");
		}
		String q = "query".equals(page) ? "?tabval=" + c.i("tabval", 2)
				: c.s("stk_code").isEmpty() ? "" : "?code=" + needStock(c.s("stk_code")).code.substring(2);
		return obj("url", base + "/m/trades/" + page + ".html" + q);
	}

	// ------------------------------------------------------------------ 社区

	Tweet needTweet(int id) {
		Tweet t = tweets.get(id);
		if (t == null) {
			throw new Fail("帖子不存在或已删除");
		}
		return t;
	}

	String names(Set<Integer> uids) {
		return uids.stream().map(this::nick).collect(Collectors.joining(","));
	}

	/** 某条内容的评论，新的在前 */
	List<Comment> commentsOf(String type, int target) {
		List<Comment> l = comments.values().stream().filter(m -> m.type.equals(type) && m.target == target).collect(Collectors.toList());
		Collections.reverse(l);
		return l;
	}

	JSONObject commentJson(Comment m, User me) {
		return obj("id", m.id, "uid", String.valueOf(m.uid), "nickname", nick(m.uid), "mine_flag", m.uid == me.id,
				"content", m.content, "time", time(m.time));
	}

	/** 帖子的计数、点赞与扩散 */
	JSONObject tweetCounts(Tweet t, User me) {
		return obj("comment_count", commentsOf("Tweet", t.id).size(), "up_count", t.ups.size(), "share_count", t.sharers.size(),
				"up_flag", t.ups.contains(me.id), "share_flag", t.sharers.contains(me.id), "voters", names(t.ups),
				"sharers", names(t.sharers));
	}

	JSONObject tweetJson(Tweet t, User me) {
		User owner = users.get(t.uid);
		JSONObject o = obj("tweet_id", t.id, "owner_id", t.uid, "avatar_url", owner.avatar, "nickname", owner.nickname,
				"content", t.content, "time", time(t.time), "images", String.join(";", t.images), "mine_flag", t.uid == me.id,
				"stick_flag", t.stick);
		o.putAll(tweetCounts(t, me));
		JSONArray cs = new JSONArray();
		commentsOf("Tweet", t.id).stream().limit(5).forEach(m -> cs.add(commentJson(m, me)));
		o.put("comments", cs);
		return o;
	}

	/** 本地（local_flag=1）只看同一地区用户的帖子；置顶帖另列，普通帖按 last_id 向前翻页 */
	JSONObject tweetTimeline(Call c) {
		User me = c.u;
		boolean local = "1".equals(c.s("local_flag"));
		int last = c.i("last_id", Integer.MAX_VALUE);
		List<Tweet> scope = tweets.values().stream().filter(t -> !local || users.get(t.uid).region.equals(me.region))
				.sorted(Comparator.comparingInt((Tweet t) -> t.id).reversed()).collect(Collectors.toList());
		JSONArray sticks = new JSONArray(), list = new JSONArray();
		scope.stream().filter(t -> t.stick).forEach(t -> sticks.add(tweetJson(t, me)));
		List<Tweet> rest = scope.stream().filter(t -> !t.stick && t.id < last).collect(Collectors.toList());
		rest.stream().limit(PAGE).forEach(t -> list.add(tweetJson(t, me)));
		long userNumber = users.values().stream().filter(u -> !local || u.region.equals(me.region)).count();
		return obj("user_number", userNumber, "tweet_number", scope.size(), "more_flag", rest.size() > PAGE ? 1 : 0,
				"sticks", sticks, "tweets", list);
	}

	JSONObject tweetInfo(Call c) {
		JSONObject o = tweetJson(needTweet(c.i("tweet_id", -1)), c.u);
		o.remove("comments");
		return o;
	}

	JSONObject tweetCreate(Call c) {
		String content = c.s("content");
		if (content.length() < 5 || content.length() > 140) {
			throw new Fail("内容需在5到140字之间");
		}
		boolean stick = "1".equals(c.s("stick_flag"));
		if (stick && !admin(c.u)) {
			throw new Fail("没有置顶的权限");
		}
		Tweet t = new Tweet();
		t.id = next("tweet");
		t.uid = c.u.id;
		t.content = content;
		t.stick = stick;
		t.time = now();
		tweets.put(t.id, t);
		return obj("tweet_id", t.id);
	}

	JSONObject tweetImages(Call c) {
		Tweet t = needTweet(c.i("tweet_id", -1));
		if (t.uid != c.u.id) {
			throw new Fail("只能给自己的帖子添加图片");
		}
		List<String> keys = c.f.keySet().stream().filter(k -> k.matches("(z_)?image_\\d+"))
				.sorted(Comparator.comparingInt(k -> Integer.parseInt(k.replaceAll("\\D", "")))).collect(Collectors.toList());
		if (keys.isEmpty()) {
			throw new Fail("没有收到图片");
		}
		keys.forEach(k -> t.images.add(save(c.f.get(k))));
		return obj();
	}

	JSONObject tweetDelete(Call c) {
		Tweet t = needTweet(c.i("tweet_id", -1));
		if (t.uid != c.u.id && !admin(c.u)) {
			throw new Fail("无权删除该帖子");
		}
		tweets.remove(t.id);
		comments.values().removeIf(m -> m.type.equals("Tweet") && m.target == t.id);
		return obj();
	}

	JSONObject tweetStick(Call c) {
		Tweet t = needTweet(c.i("tweet_id", -1));
		if (!admin(c.u)) {
			throw new Fail("没有置顶的权限");
		}
		t.stick = "1".equals(c.s("stick_flag"));
		return obj();
	}

	/** 点赞（category=up）或扩散（其他 category，如 share）；flag 1 加上，0 撤回 */
	JSONObject vote(Call c) {
		if (!"Tweet".equals(c.s("votable_type"))) {
			throw new Fail("不支持的投票对象");
		}
		Tweet t = needTweet(c.i("votable_id", -1));
		Set<Integer> set = "up".equals(c.s("category")) ? t.ups : t.sharers;
		if ("0".equals(c.s("flag"))) {
			set.remove(c.u.id);
		} else {
			set.add(c.u.id);
		}
		return obj();
	}

	JSONObject commentCreate(Call c) {
		String type = c.s("commentable_type");
		int target = c.i("commentable_id", -1);
		if ("Tweet".equals(type)) {
			needTweet(target);
		} else if ("Dig".equals(type)) {
			needDig(target);
		} else {
			throw new Fail("不支持的评论对象");
		}
		Comment m = new Comment();
		m.id = next("comment");
		m.uid = c.u.id;
		m.type = type;
		m.target = target;
		m.content = require(c.s("content"), "评论内容不能为空");
		m.category = c.s("category");
		m.time = now();
		comments.put(m.id, m);
		JSONObject o = commentJson(m, c.u);
		o.put("id", String.valueOf(m.id));
		return o;
	}

	JSONObject commentDelete(Call c) {
		Comment m = comments.get(c.i("comment_id", -1));
		if (m == null) {
			throw new Fail("评论不存在或已删除");
		}
		if (m.uid != c.u.id && !admin(c.u)) {
			throw new Fail("只能删除自己的评论");
		}
		comments.remove(m.id);
		return obj();
	}

	JSONObject commentList(Call c) {
		String type = c.s("commentable_type");
		List<Comment> l = commentsOf(type, c.i("commentable_id", -1));
		JSONArray arr = new JSONArray();
		l.stream().limit(Math.max(0, c.i("number", Integer.MAX_VALUE))).forEach(m -> arr.add(commentJson(m, c.u)));
		return obj("count", l.size(), "comments", arr);
	}

	// ------------------------------------------------------------------ 挖股

	Dig needDig(int id) {
		Dig d = digs.get(id);
		if (d == null) {
			throw new Fail("挖股记录不存在");
		}
		return d;
	}

	List<Dig> digsOf(String code) {
		return digs.values().stream().filter(d -> d.code.equals(code)).collect(Collectors.toList());
	}

	Set<Integer> diggers(String code) {
		return digsOf(code).stream().map(d -> d.uid).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	String diggerNames(String code) {
		return diggers(code).stream().limit(3).map(this::nick).collect(Collectors.joining(","));
	}

	long mineCount(String code) {
		return users.values().stream().filter(u -> u.stocks.contains(code)).count();
	}

	boolean dug(User u, String code) {
		return diggers(code).contains(u.id);
	}

	JSONObject digCreate(Call c) {
		Stock s = needStock(c.s("stk_code"));
		Upload voice = c.file("voice");
		if (c.s("content").isEmpty() && voice == null) {
			throw new Fail("请说说挖这只股票的理由");
		}
		String date = ymd(tradeDay());
		if (digs.values().stream().anyMatch(d -> d.uid == c.u.id && d.code.equals(s.code) && d.date.equals(date))) {
			throw new Fail("今天已经挖过这只股票了");
		}
		Dig d = new Dig();
		d.id = next("dig");
		d.uid = c.u.id;
		d.code = s.code;
		d.content = c.s("content");
		d.voice = voice == null ? "" : save(voice);
		d.date = date;
		d.time = now();
		digs.put(d.id, d);
		return obj("dig_id", d.id);
	}

	/** 总结：给出 dig_id 时总结那一条，否则总结 trade_date 当天自己挖的股；可以不写（轻轻飘过） */
	JSONObject digSummarize(Call c) {
		Upload voice = c.file("voice");
		String content = c.s("content");
		List<Dig> mine;
		if (!c.s("dig_id").isEmpty()) {
			Dig d = needDig(c.i("dig_id", -1));
			if (d.uid != c.u.id) {
				throw new Fail("只能总结自己的挖股");
			}
			mine = List.of(d);
		} else {
			String date = c.s("trade_date").isEmpty() ? ymd(tradeDay()) : c.s("trade_date");
			mine = digs.values().stream().filter(d -> d.uid == c.u.id && d.date.equals(date)).collect(Collectors.toList());
			if (mine.isEmpty()) {
				throw new Fail("当天没有挖股，无法总结");
			}
		}
		String url = voice == null ? "" : save(voice);
		mine.forEach(d -> d.summary = content + (url.isEmpty() ? "" : " " + url));
		return obj();
	}

	/** 挖股首页：收盘后（含周末）看当日排行（3），盘中看热门（2） */
	JSONObject digFrag(Call c) {
		boolean closed = !now().toLocalDate().equals(tradeDay()) || now().getHour() >= 15;
		return obj("frag", closed ? "3" : "2");
	}

	/** 每只股票取最早挖它的那条作代表 */
	Map<String, Dig> firstDigs(List<Dig> l) {
		Map<String, Dig> m = new LinkedHashMap<>();
		l.forEach(d -> m.putIfAbsent(d.code, d));
		return m;
	}

	JSONObject hot10(Call c) {
		JSONArray arr = new JSONArray();
		firstDigs(new ArrayList<>(digs.values())).values().stream()
				.sorted(Comparator.comparingInt((Dig d) -> -diggers(d.code).size()).thenComparingInt(d -> -d.id)).limit(10)
				.forEach(d -> arr.add(obj("dig_id", d.id, "stk_code", d.code, "stk_name", stocks.get(d.code).name,
						"mine_count", String.valueOf(mineCount(d.code)), "share_count", String.valueOf(shares.getOrDefault(d.code, 0)),
						"pl_count", String.valueOf(commentsOf("Dig", d.id).size()), "diggers", diggerNames(d.code),
						"digger_count", diggers(d.code).size(), "dig_flag", dug(c.u, d.code))));
		return obj("digs", arr);
	}

	JSONObject rank10(Call c) {
		String date = ymd(tradeDay());
		List<Dig> todays = digs.values().stream().filter(d -> d.date.equals(date)).collect(Collectors.toList());
		Map<String, Dig> first = firstDigs(todays);
		int up = 0, down = 0, ping = 0;
		for (String code : first.keySet()) {
			Stock s = stocks.get(code);
			double r = Math.round(ratio(s, day(s)) * 100);
			up += r > 0 ? 1 : 0;
			down += r < 0 ? 1 : 0;
			ping += r == 0 ? 1 : 0;
		}
		JSONArray arr = new JSONArray();
		first.values().stream().sorted(Comparator.comparingDouble(d -> -ratio(stocks.get(d.code), day(stocks.get(d.code))))).limit(10)
				.forEach(d -> {
					List<Dig> same = todays.stream().filter(o -> o.code.equals(d.code)).collect(Collectors.toList());
					arr.add(obj("dig_id", d.id, "stk_code", d.code, "stk_name", stocks.get(d.code).name,
							"ratio", f2(ratio(stocks.get(d.code), day(stocks.get(d.code)))),
							"diggers", same.stream().map(o -> nick(o.uid)).distinct().limit(3).collect(Collectors.joining(",")),
							"digger_count", (int) same.stream().map(o -> o.uid).distinct().count(),
							"mine_flag", c.u.stocks.contains(d.code), "dig_flag", same.stream().anyMatch(o -> o.uid == c.u.id)));
				});
		boolean mine = todays.stream().anyMatch(d -> d.uid == c.u.id);
		return obj("ranks", obj("up", up, "down", down, "ping", ping), "trade_date", date, "my_dig_flag", mine ? 1 : 0, "digs", arr);
	}

	JSONObject digging(Dig d) {
		User u = users.get(d.uid);
		return obj("uid", String.valueOf(d.uid), "id", String.valueOf(d.id), "avatar_url", u.avatar,
				"nickname", u.nickname, "content", d.content, "voice_url", d.voice, "time", time(d.time));
	}

	JSONObject digInfo(Call c) {
		Dig d = needDig(c.i("dig_id", -1));
		return obj("stk_code", d.code, "stk_name", stocks.get(d.code).name, "mine_flag", String.valueOf(c.u.stocks.contains(d.code)),
				"mine_count", String.valueOf(mineCount(d.code)), "share_count", String.valueOf(shares.getOrDefault(d.code, 0)),
				"pl_count", String.valueOf(commentsOf("Dig", d.id).size()), "digger_count", String.valueOf(diggers(d.code).size()),
				"diggers", diggerNames(d.code), "digging", digging(d));
	}

	/** 挖股评论：id 小于 last_comment_id 的，新的在前，每页 page_size 条 */
	JSONObject digComments(Call c) {
		int last = c.i("last_comment_id", Integer.MAX_VALUE), size = Math.max(1, c.i("page_size", PAGE));
		List<Comment> l = commentsOf("Dig", needDig(c.i("dig_id", -1)).id).stream().filter(m -> m.id < last).collect(Collectors.toList());
		JSONArray arr = new JSONArray();
		l.stream().limit(size).forEach(m -> arr.add(commentJson(m, c.u)));
		return obj("more_flag", l.size() > size ? 1 : 0, "comments", arr);
	}

	/** 挖股时间线：id 小于 last_dig_id 的，新的在前 */
	JSONObject digTimeline(Call c) {
		int last = c.i("last_dig_id", Integer.MAX_VALUE), size = Math.max(1, c.i("page_size", PAGE));
		List<Dig> l = digs.values().stream().filter(d -> d.id < last).sorted(Comparator.comparingInt((Dig d) -> d.id).reversed())
				.collect(Collectors.toList());
		JSONArray arr = new JSONArray();
		l.stream().limit(size).forEach(d -> arr.add(obj("dig_id", d.id, "stk_code", d.code, "stk_name", stocks.get(d.code).name,
				"dig_flag", dug(c.u, d.code), "digging", digging(d), "bwh", bwh(stocks.get(d.code)))));
		return obj("more_flag", l.size() > size ? 1 : 0, "digs", arr);
	}

	// ------------------------------------------------------------------ 页面

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
	}

	/** 交易页面底部的返回链接，调用 StockTradeActivity 注入的 GYJava */
	static final String BACK = "<p><a href=\"javascript:GYJava.backToMarket('')\">返回行情</a></p>";

	/** /m/trades/<名>.html 与 /m/stocks/<代码>.html；不认识的返回 null */
	String page(String path, Map<String, String> q) {
		String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
		if (path.startsWith("/m/stocks/")) {
			Stock s = stock(name);
			if (s == null) {
				return null;
			}
			JSONObject b = brief(s.code);
			return page(s.name + "（" + s.code + "）", "<p>最新价 " + b.getString("price") + "，涨跌 " + b.getString("delta")
					+ "，涨跌幅 " + b.getString("ratio") + "</p>");
		}
		if (!path.startsWith("/m/trades/")) {
			return null;
		}
		synchronized (this) {
			Stock s = q.containsKey("code") ? stock(q.get("code")) : null;
			String st = s == null ? "" : ("<p>" + s.name + " " + s.code.substring(2) + "，最新价 " + brief(s.code).getString("price") + "</p>");
			String[] tabs = { "", "当前持仓", "当日委托", "历史委托", "历史成交", "当日成交", "资金流水", "交割单" };
			int tab = Math.max(1, Math.min(7, parseInt(q.getOrDefault("tabval", "2"))));
			return switch (name) {
			case "buy" -> page("买入", st + "<p>请输入买入价格和数量。</p>" + BACK);
			case "sell" -> page("卖出", st + "<p>请输入卖出价格和数量。</p>" + BACK);
			case "cancel" -> page("撤单", st + "<p>当前没有可撤的委托。</p>" + BACK);
			case "transfer" -> page("银证转账", "<p>可在银行与证券账户之间转入、转出资金。</p>" + BACK);
			case "query" -> page("查询：" + tabs[tab], "<p>暂无" + tabs[tab] + "记录。</p>" + BACK);
			case "bind" -> page("绑定资金账号", "<p>资金账号 " + esc(q.getOrDefault("cust_no", "")) + " 已绑定。</p>" + BACK);
			case "agreement" -> page("用户协议", "<p>" + data.getString("agreement") + "</p>");
			case "award_rule" -> page("推荐有奖规则", "<p>" + data.getString("award_rule").replace("{amt}", data.getString("award_amt")) + "</p>");
			default -> null;
			};
		}
	}
}
