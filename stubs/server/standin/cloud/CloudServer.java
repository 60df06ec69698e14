/* Stand-in for the maker's cloud server: the HTTP API under /api, the avatars under /image/, the home database files under /dbfile/ and the release file under /download/. */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
	static final class Acct {
		String id, phone, pwd, name, remarks = "";
		byte[] avatar;
		final Map<String, String> trusted = new LinkedHashMap<>();
	}

	static final class Fail extends Exception {
		final String code;

		Fail(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	private record Built(String version, String md5, Path file) {}

	private static final String PHONE = "1\\d{10}";
	private final int port;
	private HttpServer http;
	private Path dir;
	private final Map<String, Home> homes = new LinkedHashMap<>();
	private final Map<String, Acct> accts = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, String> sms = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Set<String> seen = new HashSet<>();
	private final Map<String, Built> built = new HashMap<>();
	private final Map<String, String[]> weather = new LinkedHashMap<>();
	private int udpPort = 8898, nextId = 10001, relCode = 1;
	private String relAuto = "0";
	private boolean wrongFile;
	private int requests;

	public CloudServer(int port) {
		this.port = port;
		addAcct("13800000001", "123456", "张三", "户主");
		addAcct("13800000002", "123456", "李四", "家人");
		addAcct("13800000003", "123456", "王五", "");
		weather.put("深圳", new String[] {"0", "晴", "26", "27", "65", "东南风", "3级"});
		weather.put("北京", new String[] {"1", "多云", "12", "10", "30", "北风", "4级"});
	}

	private Acct addAcct(String phone, String pwd, String name, String remarks) {
		Acct a = new Acct();
		a.id = "u" + nextId++;
		a.phone = phone;
		a.pwd = pwd;
		a.name = name;
		a.remarks = remarks;
		accts.put(a.id, a);
		return a;
	}

	public synchronized void start() throws Exception {
		dir = Files.createTempDirectory("cloud-standin");
		Home h = new Home("G001", dir.resolve("home-G001.sqlite"), "/standin/cloud/schema.sql", "/standin/cloud/sample.sql");
		h.u("update localservice set udpip1='127.0.0.1', udpport1=? where groupcode=?", String.valueOf(udpPort), h.group);
		h.paras.put("phone", "400-800-8001");
		h.skins.add(new String[] {"S01", "经典蓝", "1"});
		h.skins.add(new String[] {"S02", "夜间黑", "0"});
		homes.put(h.group, h);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		h.u("update device set parameter=replace(parameter, 'rtsp://127.0.0.1:8554/', ?)", baseUrl() + "/video/");
	}

	/** Not synchronized: http.stop waits for a request that may be waiting for this lock. */
	public void stop() {
		if (http != null) http.stop(0);
		http = null;
		try (var w = Files.walk(dir)) {
			w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception ignored) {
		}
	}

	public int getPort() {
		return http != null ? http.getAddress().getPort() : port;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The gateway's UDP port written into localservice.udpport1; a change raises the data version. */
	public synchronized void setGatewayUdpPort(int p) throws Exception {
		if (p == udpPort) return;
		udpPort = p;
		for (Home h : homes.values()) {
			h.u("update localservice set udpport1=? where groupcode=?", String.valueOf(p), h.group);
			h.bump();
		}
	}

	public synchronized void setRelease(int versionCode, String autoUpdate) {
		relCode = versionCode;
		relAuto = autoUpdate;
	}

	/** When on, /dbfile serves bytes whose MD5 is not the DATACHECK it announced. */
	public synchronized void setServeWrongFile(boolean on) {
		wrongFile = on;
	}

	/** How many HTTP requests have arrived. */
	public synchronized int requestCount() {
		return requests;
	}

	public synchronized String lastSmsCode(String phone) {
		return sms.get(phone);
	}

	public synchronized boolean isTrusted(String phone, String deviceId) {
		Acct a = byPhone(phone);
		return a != null && a.trusted.containsKey(deviceId);
	}

	public synchronized void trustDevice(String phone, String deviceId) {
		byPhone(phone).trusted.put(deviceId, "test");
	}

	public synchronized String userId(String phone) {
		Acct a = byPhone(phone);
		return a == null ? null : a.id;
	}

	public synchronized String dataVersion(String group) throws Exception {
		return homes.get(group).version();
	}

	public static void main(String[] args) throws Exception {
		CloudServer s = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		if (args.length > 1) s.setGatewayUdpPort(Integer.parseInt(args[1]));
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("cloud stand-in at " + s.baseUrl());
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), m = x.getRequestMethod();
		byte[] body = x.getRequestBody().readAllBytes(), out;
		if (path.startsWith("/video/") && m.equals("GET")) {
			video(x);
			return;
		}
		int status = 200;
		String type = "application/json; charset=utf-8";
		synchronized (this) {
			requests++;
			try {
				if (path.matches("/api/(get|update)data") && m.equals("POST")) {
					out = legacy(path.startsWith("/api/get"), x.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/api/") && m.equals("POST")) {
					out = api(path.substring(4), new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				} else if (path.matches("/image/?") && m.equals("POST")) {
					out = upload(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/image/") && m.equals("GET") && accts.containsKey(path.substring(7))
						&& (out = accts.get(path.substring(7)).avatar) != null) {
					type = out.length > 1 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
				} else if (path.startsWith("/dbfile/") && m.equals("GET") && (out = dbFile(path.substring(8))) != null) {
					type = "application/octet-stream";
				} else if (path.equals("/download/wc.apk") && m.equals("GET")) {
					out = apk();
					type = "application/vnd.android.package-archive";
				} else {
					status = 404;
					out = "not found".getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			}
		}
		System.out.println("[cloud] " + m + " " + path + " -> " + status + (type.startsWith("application/json") ? " " + abbrev(new String(out, StandardCharsets.UTF_8)) : ""));
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	/** A camera's live stream: MPEG-TS null packets every 100 ms from its own thread, until the client leaves or the server stops. */
	private void video(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "video/mp2t");
		x.sendResponseHeaders(200, 0);
		byte[] chunk = new byte[188 * 8];
		for (int i = 0; i < chunk.length; i += 188) {
			chunk[i] = 0x47;
			chunk[i + 1] = 0x1f;
			chunk[i + 2] = (byte) 0xff;
			chunk[i + 3] = 0x10;
		}
		new Thread(() -> {
			try (OutputStream o = x.getResponseBody()) {
				while (http != null) {
					o.write(chunk);
					o.flush();
					Thread.sleep(100);
				}
			} catch (Exception ignored) {
			}
		}, "cloud-video").start();
	}

	private static String abbrev(String s) {
		return s.length() > 300 ? s.substring(0, 300) + "..." : s;
	}

	private String api(String p, String body) throws Exception {
		JSONObject res = new JSONObject();
		try {
			JSONObject r;
			try {
				r = new JSONObject(body);
			} catch (JSONException e) {
				throw new Fail("dataError", "请求格式错误");
			}
			String rid = f(r, "requestid");
			if (!rid.isEmpty() && !seen.add(rid)) throw new Fail("repeatError", "重复请求");
			Object d = call(p, r);
			res.put("result", "OK").put("datas", d == null ? new JSONObject() : d);
		} catch (Fail e) {
			res.put("result", "ERROR").put("errorcode", e.code).put("error", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			res.put("result", "ERROR").put("errorcode", "netError").put("error", "服务器内部错误");
		}
		return res.toString();
	}

	private String upload(String body) throws Exception {
		try {
			JSONObject r = new JSONObject(body);
			Acct a = accts.get(r.optString("userid"));
			byte[] img = Base64.getMimeDecoder().decode(r.optString("data"));
			if (a == null || img.length == 0) return "{\"result\":\"ERROR\"}";
			a.avatar = img;
			return "{\"result\":\"SUCCESS\"}";
		} catch (JSONException | IllegalArgumentException e) {
			return "{\"result\":\"ERROR\"}";
		}
	}

	private byte[] dbFile(String rest) throws Exception {
		String[] s = rest.split("/");
		Built b = s.length == 2 ? built.get(s[0]) : null;
		if (b == null || !b.md5().equals(s[1])) return null;
		byte[] bytes = Files.readAllBytes(b.file());
		if (!wrongFile) return bytes;
		byte[] w = java.util.Arrays.copyOf(bytes, bytes.length + 1);
		w[bytes.length] = 1;
		return w;
	}

	private byte[] apk() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("release.txt"));
			z.write(("versionCode=" + relCode + "\n").getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}

	// ---- the older query paths (PowerSetActivity): getdata / updatedata?getObject=<json>, answers {"RESULT","DATA"} ----

	private final Map<String, Set<String>> funcs = new HashMap<>();

	private static Map<String, String> where(String w) {
		Map<String, String> m = new HashMap<>();
		for (java.util.regex.Matcher x = java.util.regex.Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'").matcher(w); x.find();) m.put(x.group(1), x.group(2));
		return m;
	}

	/** The functions (powertype/power/powervalue) of a device a member may use; at first all of them if the member has the device. */
	private Set<String> grants(Home h, String uid, String dc) throws Exception {
		String k = h.group + "/" + uid + "/" + dc;
		if (!funcs.containsKey(k)) {
			Set<String> s = new HashSet<>();
			if (Home.isAdmin(h.role(uid)) || h.one("select devicecode from userpower where groupcode=? and userid=? and devicecode=?", h.group, uid, dc) != null)
				for (String[] p : h.q("select powertype,power,ifnull(powervalue,'') from devicepower where groupcode=? and devicecode=?", h.group, dc)) s.add(String.join("/", p));
			funcs.put(k, s);
		}
		return funcs.get(k);
	}

	private String legacy(boolean get, String query) throws Exception {
		JSONObject q = null, res = new JSONObject().put("RESULT", "OK");
		for (String kv : String.valueOf(query).split("&"))
			if (kv.startsWith("getObject=")) q = new JSONObject(java.net.URLDecoder.decode(kv.substring(10), StandardCharsets.UTF_8));
		try {
			if (q == null) throw new Fail("dataError", "getObject为空");
			String o = q.optString("DBOBJECT");
			Map<String, String> w = where(q.optString("WHERE"));
			JSONArray rows = new JSONArray();
			if (get && o.startsWith("PROC_GET_USERDEVICE_POWER_BYDEVICE(")) {
				String[] arg = o.substring(o.indexOf('(') + 1, o.lastIndexOf(')')).replace("'", "").split(",", -1);
				Acct me = accts.get(tokens.get(q.optString("VERIFY_NO"))), t = acct(arg[1]);
				if (me == null) throw new Fail("dataError", "登录已失效，请重新登录");
				Home h = home(arg[0]);
				member(h, me, true);
				member(h, t, false);
				Set<String> g = grants(h, t.id, arg[2]);
				JSONArray l = new JSONArray();
				for (String[] p : h.q("select powertype,power,ifnull(powervalue,'') from devicepower where groupcode=? and devicecode=?", h.group, arg[2]))
					l.put(obj("CONTROL_SET_CODE", arg[2], "FUNNAME", p[1], "POWER", p[1], "POWERTYPE", p[0], "POWERVALUE", p[2], "HASPOWER", g.contains(String.join("/", p)) ? "1" : JSONObject.NULL));
				rows.put(obj("DATA", l));
			} else if (get && o.equals("V_GATEWAY_USER")) {
				Acct a = acct(w.getOrDefault("USER_CODE", ""));
				for (Home h : homes.values()) if (h.role(a.id) != null) rows.put(obj("GATEWAYNO", h.group));
			} else if (get && o.equals("TB_GATEWAY_VERSION")) {
				rows.put(obj("VERSION", home(w.getOrDefault("GATEWAYNO", "")).version()));
			} else if (!get) {
				JSONArray l = q.getJSONArray("UPDATELIST");
				Map<String, Home> touched = new LinkedHashMap<>();
				for (int i = 0; i < l.length(); i++) {
					JSONObject u = l.getJSONObject(i);
					Map<String, String> v = where(u.optString("WHERE"));
					if (u.optString("TABLE").equals("TB_GATEWAY_VERSION") && u.optString("TYPE").equals("UPDATE")) {
						home(v.getOrDefault("GATEWAYNO", "")).bump();
						continue;
					}
					if (!u.optString("TABLE").equals("TB_USER_POWER")) throw new Fail("dataError", "不支持的更新");
					boolean ins = u.optString("TYPE").equals("INSERT");
					JSONObject fl = u.optJSONObject("FIELDS");
					if (ins && fl != null) for (String k : fl.keySet()) v.put(k, fl.optString(k));
					Acct t = acct(v.getOrDefault("USER_CODE", ""));
					Home h = homeOf(t);
					String dc = v.getOrDefault("CONTROL_SET_CODE", ""), f = v.get("POWERTYPE") + "/" + v.get("POWER") + "/" + v.getOrDefault("POWERVALUE", "");
					if (h == null || h.one("select devicecode from device where groupcode=? and devicecode=?", h.group, dc) == null) throw new Fail("dataError", "设备不存在");
					if (ins) grants(h, t.id, dc).add(f);
					else grants(h, t.id, dc).remove(f);
					touched.put(t.id + "/" + dc, h);
				}
				for (Map.Entry<String, Home> e : touched.entrySet()) {
					Home h = e.getValue();
					String[] k = e.getKey().split("/");
					h.u("delete from userpower where groupcode=? and userid=? and devicecode=?", h.group, k[0], k[1]);
					if (!grants(h, k[0], k[1]).isEmpty()) h.u("insert into userpower(groupcode,userid,devicecode) values(?,?,?)", h.group, k[0], k[1]);
				}
			} else throw new Fail("netError", "接口不存在");
			if (get) res.put("DATA", rows);
		} catch (Fail e) {
			res.put("RESULT", "ERROR").put("ERROR", e.getMessage());
		}
		return res.toString();
	}

	// ---- request helpers ----

	private static Object raw(JSONObject r, String k) {
		JSONObject d = r.optJSONObject("datas");
		if (d != null && d.has(k) && !d.isNull(k)) return d.opt(k);
		return r.has(k) && !r.isNull(k) ? r.opt(k) : "";
	}

	private static String f(JSONObject r, String k) {
		return String.valueOf(raw(r, k));
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private Acct byPhone(String phone) {
		for (Acct a : accts.values()) if (a.phone.equals(phone)) return a;
		return null;
	}

	private Acct acct(String idOrPhone) throws Fail {
		Acct a = accts.containsKey(idOrPhone) ? accts.get(idOrPhone) : byPhone(idOrPhone);
		if (a == null) throw new Fail("dataError", "用户不存在");
		return a;
	}

	/** The caller by its login token; USER_REGISTOR (not logged in) is taken where registor is true and gives null. */
	private Acct auth(JSONObject r, boolean registor) throws Fail {
		String v = f(r, "verify_no");
		if (registor && v.equals("USER_REGISTOR")) return null;
		Acct a = accts.get(tokens.get(v));
		String u = f(r, "user_id");
		if (a == null || !u.isEmpty() && !u.equals(a.id) && !u.equals(a.phone)) throw new Fail("dataError", "登录已失效，请重新登录");
		return a;
	}

	/** The caller by token when the app sends one, else by user_id. */
	private Acct who(JSONObject r) throws Fail {
		return f(r, "verify_no").isEmpty() ? acct(f(r, "user_id")) : auth(r, false);
	}

	private Home home(String group) throws Fail {
		Home h = homes.get(group);
		if (h == null) throw new Fail("emptyError", "家庭不存在");
		return h;
	}

	private Home homeOf(Acct a) throws Exception {
		for (Home h : homes.values()) if (h.role(a.id) != null) return h;
		return null;
	}

	private static String member(Home h, Acct a, boolean admin) throws Exception {
		String role = h.role(a.id);
		if (role == null || admin && !Home.isAdmin(role)) throw new Fail("dataError", "无权操作");
		return role;
	}

	private void changed(Acct a) throws Exception {
		for (Home h : homes.values()) if (h.role(a.id) != null) h.bump();
	}

	private static String role(String t) throws Fail {
		t = t.toLowerCase();
		if (!t.equals("admin") && !t.equals("user") && !t.equals("guest")) throw new Fail("dataError", "角色错误");
		return t;
	}

	/** Guest expiry as the database file keeps it (yyyy/MM/dd 00:00:00); "" for the other roles. */
	private static String expiry(String role, String date) throws Fail {
		if (!role.equals("guest")) return "";
		String[] p = date.trim().split("[^0-9]+");
		if (p.length < 3 || p[0].length() != 4) throw new Fail("dataError", "请选择有效期");
		return String.format("%s/%02d/%02d 00:00:00", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/** Refuses the request unless it carries the SMS code last sent to phone; a code serves once. */
	private void smsCode(JSONObject r, String phone) throws Fail {
		if (!f(r, "code").equals(sms.get(phone))) throw new Fail("dataError", "验证码错误");
		sms.remove(phone);
	}

	private static String md5(Path p) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)));
	}

	// ---- endpoints ----

	private Object call(String p, JSONObject r) throws Exception {
		switch (p) {
		case "/login": {
			String ph = f(r, "username").trim(), pw = f(r, "password");
			if (ph.isEmpty() || pw.isEmpty()) throw new Fail("dataError", "请输入账号和密码");
			Acct a = byPhone(ph);
			if (a == null) throw new Fail("dataError", "账号不存在");
			if (!a.pwd.equals(pw)) throw new Fail("dataError", "密码错误");
			String t = UUID.randomUUID().toString().replace("-", "");
			tokens.put(t, a.id);
			return obj("USERNAME", a.name, "USERID", a.id, "VERIFYNO", t);
		}
		case "/sys/getconfrim":
			if (!acct(f(r, "itemvalue")).trusted.containsKey(f(r, "itemparas"))) throw new Fail("dataError", "设备未认证");
			return null;
		case "/sys/addconfrim": {
			Acct a = acct(f(r, "itemvalue"));
			if (f(r, "itemparas").isEmpty()) throw new Fail("dataError", "设备号为空");
			smsCode(r, a.phone);
			a.trusted.put(f(r, "itemparas"), f(r, "itemkey"));
			return null;
		}
		case "/message/code": {
			String ph = f(r, "phone").trim(), code = String.format("%04d", random.nextInt(10000));
			if (!ph.matches(PHONE)) throw new Fail("dataError", "手机号码格式错误");
			sms.put(ph, code);
			// No text message goes out here. The code is only printed and kept in sms, where
			// lastSmsCode and smsCode read it.
			System.out.println("[cloud] SMS to " + ph + ": 您的验证码是" + code + "，请勿泄露。");
			return null;
		}
		case "/user/check":
			auth(r, true);
			if (byPhone(f(r, "itemid").trim()) == null) throw new Fail("emptyError", "账号不存在");
			return null;
		case "/user/setpwd": {
			Acct me = auth(r, true), a = byPhone(f(r, "itemid").trim());
			if (a == null) throw new Fail("emptyError", "账号不存在");
			if (me != null && me != a) throw new Fail("dataError", "无权操作");
			if (f(r, "itemvalue").length() < 6) throw new Fail("dataError", "密码不能少于6位");
			smsCode(r, a.phone);
			a.pwd = f(r, "itemvalue");
			tokens.values().removeIf(a.id::equals);
			changed(a);
			return null;
		}
		case "/user/change": {
			Acct me = auth(r, false);
			String nw = f(r, "itemvalue").trim();
			if (!me.phone.equals(f(r, "itemid").trim())) throw new Fail("dataError", "无权操作");
			if (!nw.matches(PHONE)) throw new Fail("dataError", "手机号码格式错误");
			if (byPhone(nw) != null) throw new Fail("dataError", "该手机号已被注册");
			smsCode(r, me.phone);
			me.phone = nw;
			tokens.values().removeIf(me.id::equals);
			changed(me);
			return null;
		}
		case "/user/addu": {
			Home h = home(f(r, "groupcode"));
			member(h, who(r), true);
			String ph = f(r, "usercode").trim(), t = role(f(r, "usertype")), exp = expiry(t, f(r, "diedate"));
			Acct a = byPhone(ph);
			if (a != null && h.role(a.id) != null) throw new Fail("dataError", "当前账号已存在");
			smsCode(r, ph);
			if (a == null) {
				String name = f(r, "username").trim(), pw = f(r, "userpass");
				if (!ph.matches(PHONE)) throw new Fail("dataError", "手机号码格式错误");
				if (name.isEmpty()) throw new Fail("dataError", "用户名不能为空");
				if (pw.length() < 6) throw new Fail("dataError", "密码不能少于6位");
				a = addAcct(ph, pw, name, f(r, "remarks"));
			}
			h.u("insert into usergroup(groupcode,rolecode,invaliddate,userid) values(?,?,?,?)", h.group, t, exp, a.id);
			h.bump();
			return null;
		}
		case "/user/getgroup": {
			Home h = home(f(r, "itemid"));
			member(h, who(r), false);
			JSONArray l = new JSONArray();
			for (String[] m : h.q("select userid,rolecode,invaliddate from usergroup where groupcode=? order by rowid", h.group)) {
				Acct a = accts.get(m[0]);
				String day = m[2].length() >= 10 ? m[2].substring(0, 10).replace('/', '-') : "";
				l.put(obj("USERPHONE", a.phone, "USERID", a.id, "USERNAME", a.name, "USERTYPE", m[1].toLowerCase(), "INVALIDDATE", day));
			}
			return l;
		}
		case "/user/changetype":
		case "/user/del": {
			Acct me = auth(r, false);
			Home h = home(f(r, "itemid"));
			member(h, me, true);
			String target = f(r, "itemvalue");
			if (h.role(target) == null) throw new Fail("emptyError", "成员不存在");
			if (p.equals("/user/del")) {
				if (target.equals(me.id)) throw new Fail("dataError", "不能删除自己");
				h.u("delete from usergroup where groupcode=? and userid=?", h.group, target);
				h.u("delete from userpower where groupcode=? and userid=?", h.group, target);
			} else {
				String t = role(f(r, "itemparas"));
				h.u("update usergroup set rolecode=?, invaliddate=? where groupcode=? and userid=?", t, expiry(t, f(r, "itemkey")), h.group, target);
			}
			h.bump();
			return null;
		}
		case "/user/setuser": {
			Acct me = auth(r, false);
			String uc = f(r, "usercode"), name = f(r, "username").trim();
			if (!uc.equals(me.phone)) throw new Fail("dataError", "无权操作");
			if (name.isEmpty()) throw new Fail("dataError", "用户名不能为空");
			if (f(r, "remarks").length() > 40) throw new Fail("dataError", "备注不能超过40个字");
			me.name = name;
			me.remarks = f(r, "remarks");
			changed(me);
			return null;
		}
		case "/sys/db": {
			Acct a = acct(f(r, "itemid"));
			Home h = homeOf(a);
			if (h == null) throw new Fail("emptyError", "账号未激活");
			String v = h.version();
			if (v.equals(f(r, "itemvalue"))) return obj("DATACHECK", "", "DATAPATH", "", "DATADOMAIN", "");
			Built b = built.get(a.id);
			if (b == null || !b.version().equals(v)) {
				Path out = dir.resolve("db-" + a.id + "-" + v + ".sqlite");
				h.buildFor(out, a.id, a.phone, a.pwd, a.name);
				if (b != null) Files.deleteIfExists(b.file());
				built.put(a.id, b = new Built(v, md5(out), out));
			}
			String url = baseUrl() + "/dbfile/" + a.id + "/" + b.md5();
			return obj("DATACHECK", b.md5(), "DATAPATH", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)), "DATADOMAIN", baseUrl());
		}
		case "/sys/androidversion":
		case "/sys/yingversion": {
			int cur;
			try {
				cur = Integer.parseInt(f(r, "itemvalue").trim());
			} catch (NumberFormatException e) {
				throw new Fail("dataError", "版本号错误");
			}
			JSONArray l = new JSONArray();
			if (relCode > cur) l.put(obj("URL", baseUrl() + "/download/wc.apk", "AUTOUPDATE", relAuto, "VERSIONCODE", String.valueOf(relCode)));
			return l;
		}
		case "/sys/getweather": {
			String loc = f(r, "itemid").trim();
			for (Map.Entry<String, String[]> e : weather.entrySet()) {
				if (!loc.isEmpty() && (loc.startsWith(e.getKey()) || e.getKey().startsWith(loc))) {
					String[] w = e.getValue();
					return obj("WEPCODE", w[0], "WEPNAME", w[1], "TEM", w[2], "TIGAN", w[3], "RHU", w[4], "WIND", w[5], "WINDS", w[6]);
				}
			}
			throw new Fail("emptyError", "暂无该地区天气");
		}
		case "/sys/getparas": {
			String v = home(f(r, "itemid")).paras.get(f(r, "itemparas"));
			if (v == null) throw new Fail("emptyError", "参数不存在");
			return obj("RESULTDATA", v);
		}
		case "/sys/getskin": {
			Acct a = byPhone(f(r, "itemid").trim());
			if (a == null) throw new Fail("emptyError", "账号不存在");
			JSONArray l = new JSONArray();
			for (Home h : homes.values()) {
				if (h.role(a.id) == null) continue;
				for (String[] s : h.skins)
					l.put(obj("GROUPCODE", h.group, "SKINCODE", s[0], "SKINNAME", s[1], "SKINICON", "", "DOWNLOAD", "", "VERSION", "1", "ISDEFAULT", s[2]));
			}
			return l;
		}
		case "/device/changename": {
			Home h = home(f(r, "itemid"));
			member(h, auth(r, false), false);
			String dc = f(r, "itemvalue"), name = f(r, "itemparas").trim();
			if (h.one("select devicecode from device where groupcode=? and devicecode=?", h.group, dc) == null) throw new Fail("emptyError", "设备不存在");
			if (name.isEmpty()) throw new Fail("dataError", "设备名称不能为空");
			if (h.one("select devicecode from device where groupcode=? and devicename=? and devicecode<>?", h.group, name, dc) != null)
				throw new Fail("dataError", "设备名称已存在");
			h.u("update device set devicename=? where groupcode=? and devicecode=?", name, h.group, dc);
			h.bump();
			return null;
		}
		case "/device/getdevice": {
			Home h = home(f(r, "itemid"));
			member(h, who(r), false);
			JSONArray l = new JSONArray();
			for (String[] d : h.q("select d.devicecode,d.devicename,d.devicetypecode,ifnull(t.devicetypename,d.devicetypecode) from device d left join devicetype t"
					+ " on t.groupcode=d.groupcode and t.devicetypecode=d.devicetypecode where d.groupcode=? order by t.seqno,d.seqno", h.group))
				l.put(obj("CONTROL_TYPE_DESC", d[3], "CONTROL_TYPE_CODE", d[2], "CONTROL_SET_CODE", d[0], "CONTROL_SET", d[1], "OBJECT_TYPE", "2", "OBJECT_ID", d[0]));
			return l;
		}
		case "/device/getpower": {
			Home h = home(f(r, "itemid"));
			member(h, who(r), false);
			String target = f(r, "itemvalue"), role = h.role(target);
			if (role == null) throw new Fail("emptyError", "成员不存在");
			JSONArray l = new JSONArray();
			for (String[] d : Home.isAdmin(role)
					? h.q("select devicecode from device where groupcode=? and devicetypecode=? order by seqno", h.group, f(r, "itemparas"))
					: h.q("select p.devicecode from userpower p join device d on d.groupcode=p.groupcode and d.devicecode=p.devicecode"
							+ " where p.groupcode=? and p.userid=? and d.devicetypecode=? order by d.seqno", h.group, target, f(r, "itemparas")))
				l.put(obj("CONTROL_SET_CODE", d[0]));
			return l;
		}
		case "/device/setpower": {
			Home h = home(f(r, "itemid"));
			member(h, auth(r, false), true);
			String target = f(r, "itemvalue"), type = f(r, "itemparas");
			if (h.role(target) == null) throw new Fail("emptyError", "成员不存在");
			Object k = raw(r, "itemkey");
			JSONArray keys = k instanceof JSONArray ? (JSONArray) k : new JSONArray(k.toString().isEmpty() ? "[]" : k.toString());
			List<String> codes = new ArrayList<>();
			for (int i = 0; i < keys.length(); i++) {
				String dc = keys.getJSONObject(i).optString("device_code");
				if (h.one("select devicecode from device where groupcode=? and devicecode=? and devicetypecode=?", h.group, dc, type) == null)
					throw new Fail("dataError", "设备不存在");
				if (!codes.contains(dc)) codes.add(dc);
			}
			h.u("delete from userpower where groupcode=? and userid=? and devicecode in (select devicecode from device where groupcode=? and devicetypecode=?)",
					h.group, target, h.group, type);
			for (String dc : codes) h.u("insert into userpower(groupcode,userid,devicecode) values(?,?,?)", h.group, target, dc);
			h.bump();
			return null;
		}
		case "/scene/add": {
			Acct me = auth(r, false);
			Home h = home(f(r, "group_code"));
			member(h, me, false);
			String no = f(r, "scene_no"), name = f(r, "scene_name").trim();
			Object s = raw(r, "lings");
			JSONArray steps = s instanceof JSONArray ? (JSONArray) s : new JSONArray();
			if (name.isEmpty()) throw new Fail("dataError", "场景名称不能为空");
			if (steps.length() == 0) throw new Fail("dataError", "场景步骤不能为空");
			if (no.isEmpty() || h.one("select sceneno from userscene where groupcode=? and sceneno=? union select sceneno from scene where groupcode=? and sceneno=?",
					h.group, no, h.group, no) != null) throw new Fail("dataError", "场景编号错误");
			if (h.one("select sceneno from userscene where groupcode=? and userid=? and scenename=?", h.group, me.id, name) != null)
				throw new Fail("dataError", "场景名称已存在");
			for (int i = 0; i < steps.length(); i++)
				if (h.one("select devicecode from device where groupcode=? and devicecode=?", h.group, steps.getJSONObject(i).optString("control_set_code")) == null)
					throw new Fail("dataError", "设备不存在");
			h.u("insert into userscene(groupcode,sceneno,scenename,seqno,userid) values(?,?,?,?,?)", h.group, no, name, f(r, "seq_no"), me.id);
			for (int i = 0; i < steps.length(); i++) {
				JSONObject st = steps.getJSONObject(i);
				h.u("insert into userscenedtl(groupcode,sceneno,devicecode,seqno,actioncode,actionvalue,actionparas,interval) values(?,?,?,?,?,?,?,200)", h.group, no,
						st.optString("control_set_code"), st.optString("seq_no"), st.optString("action_code"), st.optString("action_value"), st.optString("action_paras"));
			}
			h.bump();
			return null;
		}
		case "/scene/delete": {
			Acct me = auth(r, false);
			Home h = home(f(r, "itemid"));
			String role = member(h, me, false), no = f(r, "itemvalue");
			String owner = h.one("select userid from userscene where groupcode=? and sceneno=?", h.group, no);
			if (owner == null) throw new Fail("emptyError", "场景不存在");
			if (!owner.equals(me.id) && !Home.isAdmin(role)) throw new Fail("dataError", "无权操作");
			h.u("delete from userscene where groupcode=? and sceneno=?", h.group, no);
			h.u("delete from userscenedtl where groupcode=? and sceneno=?", h.group, no);
			h.bump();
			return null;
		}
		default:
			throw new Fail("netError", "接口不存在");
		}
	}
}
