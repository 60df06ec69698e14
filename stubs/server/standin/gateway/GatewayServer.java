// Stands in for the home gateway: TCP frames (55/AA type payload \r\n) with heartbeat, login, controlinfo
// and logic answers, reportinfo(s) pushes of the device states it keeps, and the UDP discovery answer.
package standin.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServer {
	private static final byte APP = 0x55, GW = (byte) 0xAA, HEART = 0x60, CONTROL = 0x67, LOGIC = 0x79;

	private int tcpPort, udpPort;
	private ServerSocket server;
	private DatagramSocket udp;
	private volatile boolean running;
	private volatile String aesKey;
	private final String udpKey = "wcgatewaykey0001";
	private volatile boolean lastEncrypted;
	private volatile boolean refusing;
	private volatile JSONObject lastDiscovery;
	private volatile byte[] discoveryReply;
	private volatile int discoveries;
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final LinkedBlockingQueue<JSONObject> pending = new LinkedBlockingQueue<>();
	/** dcode + "\n" + stype -> {group, dcode, stype, svalue, sparas, stime} */
	private final Map<String, String[]> states = new LinkedHashMap<>();

	public GatewayServer(int tcpPort, int udpPort) {
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
		seed();
	}

	public static void main(String[] args) throws Exception {
		GatewayServer g = new GatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8899,
				args.length > 1 ? Integer.parseInt(args[1]) : 8898);
		if (args.length > 2) g.setAes(args[2]);
		g.start();
		System.out.println("gateway stand-in: tcp " + g.getTcpPort() + ", udp " + g.getUdpPort()
				+ ", " + (g.aesKey == null ? "PLAIN" : "AES") + ", " + g.states.size() + " states");
		Thread.currentThread().join();
	}

	public synchronized void start() throws Exception {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(tcpPort));
		tcpPort = server.getLocalPort();
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(udpPort));
		udpPort = udp.getLocalPort();
		running = true;
		daemon(this::acceptLoop, "gw-accept");
		daemon(this::udpLoop, "gw-udp");
	}

	public synchronized void stop() {
		running = false;
		try { if (server != null) server.close(); } catch (Exception ignored) { }
		if (udp != null) udp.close();
		for (Client c : clients) c.close();
		clients.clear();
	}

	public int getTcpPort() { return tcpPort; }
	public int getUdpPort() { return udpPort; }
	/** AES mode with this key (16 chars); null = plain. */
	public void setAes(String key) { aesKey = key; }

	/** A gateway whose devices fail: orders are answered r "n" and change no state. */
	public void setRefusing(boolean refuse) { refusing = refuse; }
	/** Whether the last non-heartbeat payload from the app was AES text (not plain JSON). */
	public boolean lastEncrypted() { return lastEncrypted; }
	/** The decrypted JSON of the last UDP discovery request taken, or null. */
	public JSONObject lastDiscovery() { return lastDiscovery; }
	/** Discovery is answered with these bytes (none when empty) in place of the address; null = the address. */
	public void setDiscoveryReply(byte[] reply) { discoveryReply = reply; }
	/** How many readable discovery requests came in. */
	public int discoveries() { return discoveries; }

	/** The next order taken since the last call, or null after timeoutMs. */
	public JSONObject nextOrder(long timeoutMs) throws InterruptedException {
		return pending.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** The next order whose "t" or "logictype" is kind (others are skipped), or null after timeoutMs. */
	public JSONObject nextOrder(String kind, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
			JSONObject o = nextOrder(left);
			if (o != null && (kind.equals(o.optString("t")) || kind.equals(o.optString("logictype")))) return o;
		}
		return null;
	}

	public String state(String dcode, String stype) {
		synchronized (states) {
			String[] r = states.get(dcode + "\n" + stype);
			return r == null ? null : r[3];
		}
	}

	public void setState(String dcode, String stype, String svalue, String sparas) {
		keep(null, dcode, stype, svalue, sparas, now());
	}

	/** Sends the JSON (AA 67) to every connected client; a reportinfo with all five fields is also kept as state. */
	public void push(JSONObject json) {
		if ("reportinfo".equals(json.optString("t")) && json.has("dcode") && json.has("stype") && json.has("svalue")
				&& json.has("sparas") && json.has("stime"))
			keep(null, json.optString("dcode"), json.optString("stype"), json.optString("svalue"),
					json.optString("sparas"), json.optString("stime"));
		for (Client c : clients) c.send(CONTROL, json);
	}

	private void keep(String group, String dcode, String stype, String svalue, String sparas, String stime) {
		synchronized (states) {
			String k = dcode + "\n" + stype;
			String[] old = states.get(k);
			if (group == null) group = old != null ? old[0] : "";
			if (old == null) {
				for (String[] r : states.values()) if (r[1].equals(dcode) && !r[0].isEmpty()) group = r[0];
			}
			states.put(k, new String[] {group, dcode, stype, svalue, sparas == null ? "" : sparas, stime});
		}
	}

	private JSONObject reportinfos(String group) throws Exception {
		JSONArray data = new JSONArray();
		synchronized (states) {
			boolean known = false;
			for (String[] r : states.values()) known |= r[0].equals(group);
			for (String[] r : states.values()) {
				if (known && !r[0].isEmpty() && !r[0].equals(group)) continue;
				data.put(new JSONObject().put("dcode", r[1]).put("stype", r[2]).put("svalue", r[3])
						.put("sparas", r[4]).put("stime", r[5]));
			}
		}
		return new JSONObject().put("t", "reportinfos").put("data", data);
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	static String aes(String text, String key, boolean encrypt) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		if (encrypt) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		return new String(c.doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private void acceptLoop() {
		while (running) {
			try {
				Client c = new Client(server.accept());
				clients.add(c);
				daemon(c, "gw-client");
			} catch (Exception e) {
				if (!running) return;
			}
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[4096];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				int n = p.getLength();
				if (n < 2 || buf[0] != 0x56 || buf[1] != 0x58) continue;
				String body = new String(buf, 2, n - 2, StandardCharsets.UTF_8).trim();
				JSONObject req;
				try {
					req = new JSONObject(aes(body, udpKey, false));
				} catch (Exception e) {
					System.err.println("gateway stand-in: discovery not readable with the UDP key, ignored");
					continue;
				}
				lastDiscovery = req;
				byte[] reply = discoveryReply;
				discoveries++;
				if (reply != null) {
					if (reply.length > 0) udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					continue;
				}
				String key = aesKey;
				JSONObject ans = new JSONObject().put("t", "udpinfo").put("ip", "127.0.0.1")
						.put("port", String.valueOf(tcpPort)).put("model", key == null ? "PLAIN" : "AES")
						.put("key", key == null ? "" : key);
				byte[] out = frame((byte) 0x58, ans.toString());
				udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (Exception e) {
				if (!running) return;
			}
		}
	}

	private static byte[] frame(byte type, String payload) {
		byte[] b = payload.getBytes(StandardCharsets.UTF_8);
		byte[] f = new byte[b.length + 4];
		f[0] = GW;
		f[1] = type;
		System.arraycopy(b, 0, f, 2, b.length);
		f[f.length - 2] = '\r';
		f[f.length - 1] = '\n';
		return f;
	}

	/** Seeds the state table from the devicestate rows of the cloud stand-in's sample home, if present. */
	private void seed() {
		try {
			String sql = null;
			InputStream in = GatewayServer.class.getResourceAsStream("/standin/cloud/sample.sql");
			if (in != null) {
				try (InputStream i = in) {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					for (int n; (n = i.read(b)) > 0; ) o.write(b, 0, n);
					sql = o.toString("UTF-8");
				}
			} else {
				File f = new File("stubs/server/standin/cloud/sample.sql");
				if (f.isFile()) sql = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
			if (sql != null) seed(sql);
		} catch (Exception e) {
			System.err.println("gateway stand-in: sample states not read: " + e);
		}
	}

	private void seed(String sql) {
		Matcher mt = Pattern.compile("(?i)insert\\s+into\\s+[\"`]?devicestate[\"`]?\\s*(\\(([^)]*)\\))?\\s*values").matcher(sql);
		while (mt.find()) {
			List<String> cols = new ArrayList<>();
			for (String c : (mt.group(2) != null ? mt.group(2) : "groupcode,devicecode,statetype,statevalue,stateparas,time").split(","))
				cols.add(c.replaceAll("[\"`\\s]", "").toLowerCase());
			List<String> row = null;
			int i = mt.end();
			while (i < sql.length()) {
				char ch = sql.charAt(i);
				if (ch == ';') break;
				if (ch == '(') row = new ArrayList<>();
				else if (ch == ')' && row != null) {
					Map<String, String> m = new LinkedHashMap<>();
					for (int k = 0; k < cols.size() && k < row.size(); k++) m.put(cols.get(k), row.get(k));
					if (m.get("devicecode") != null && m.get("statetype") != null)
						keep(m.getOrDefault("groupcode", ""), m.get("devicecode"), m.get("statetype"),
								m.get("statevalue") == null ? "" : m.get("statevalue"), m.get("stateparas"),
								m.get("time") == null ? "" : m.get("time"));
					row = null;
				} else if (ch == '\'' && row != null) {
					StringBuilder s = new StringBuilder();
					for (i++; i < sql.length(); i++) {
						if (sql.charAt(i) == '\'') {
							if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') i++;
							else break;
						}
						s.append(sql.charAt(i));
					}
					row.add(s.toString());
				} else if (row != null && !Character.isWhitespace(ch) && ch != ',') {
					int e = i;
					while (e < sql.length() && ",)".indexOf(sql.charAt(e)) < 0) e++;
					String t = sql.substring(i, e).trim();
					row.add(t.equalsIgnoreCase("null") ? null : t);
					i = e - 1;
				}
				i++;
			}
		}
	}

	private class Client implements Runnable {
		final Socket s;
		OutputStream out;
		volatile String group = "";

		Client(Socket s) throws Exception {
			this.s = s;
			out = s.getOutputStream();
		}

		public void run() {
			try (InputStream in = new BufferedInputStream(s.getInputStream())) {
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				int prev = -1;
				for (int b; (b = in.read()) >= 0; prev = b) {
					if (prev == '\r' && b == '\n') {
						byte[] fr = f.toByteArray();
						f.reset();
						b = -1;
						try {
							handle(fr);
						} catch (Exception e) {
							System.err.println("gateway stand-in: frame ignored: " + e);
						}
					} else {
						if (prev >= 0) f.write(prev);
					}
				}
			} catch (Exception ignored) {
			} finally {
				close();
			}
		}

		void handle(byte[] fr) throws Exception {
			int len = fr.length;
			if (len < 2 || fr[0] != APP) return;
			if (fr[1] == HEART) {
				send(HEART, null);
				return;
			}
			if (fr[1] != CONTROL && fr[1] != LOGIC) return;
			String body = new String(fr, 2, len - 2, StandardCharsets.UTF_8).trim();
			boolean enc = !body.startsWith("{");
			lastEncrypted = enc;
			if (enc) {
				if (aesKey == null) return;
				body = aes(body, aesKey, false);
			}
			JSONObject o = new JSONObject(body);
			pending.add(o);
			String t = o.optString("t");
			if ("controlinfo".equals(t)) control(o);
			else if ("logic".equals(t)) logic(o);
		}

		void control(JSONObject o) throws Exception {
			String dcode = o.optString("dcode", null), ftype = o.optString("ftype", null);
			if (dcode == null || ftype == null) return;
			String value = o.optString("fvalue"), paras = o.optString("fparas"), time = now();
			if (!refusing) keep(null, dcode, ftype, value, paras, time);
			if (o.has("user") && o.has("no"))
				send(CONTROL, new JSONObject().put("t", "result").put("no", o.optString("no")).put("rt", "2").put("r", refusing ? "n" : "y"));
			if (refusing) return;
			JSONObject rep = new JSONObject().put("t", "reportinfo").put("dcode", dcode).put("stype", ftype)
					.put("svalue", value).put("sparas", paras).put("stime", time);
			for (Client c : clients) c.send(CONTROL, rep);
		}

		void logic(JSONObject o) throws Exception {
			String type = o.optString("logictype");
			JSONArray asked = o.optJSONArray("data"), data = new JSONArray();
			if ("login".equals(type)) {
				group = o.optString("group");
				send(CONTROL, reportinfos(group));
				return;
			}
			if ("logout".equals(type)) {
				close();
				return;
			}
			if ("checkgateway".equals(type)) data.put(new JSONObject().put("result", "ONLINE"));
			else if ("checkdevice".equals(type)) {
				for (int i = 0; asked != null && i < asked.length(); i++) {
					JSONObject d = asked.optJSONObject(i);
					if (d != null) data.put(new JSONObject().put("dcode", d.optString("dcode")).put("result", "online"));
				}
			} else if ("asrcontrol".equals(type)) {
				JSONObject d = asked == null ? null : asked.optJSONObject(0);
				data.put(new JSONObject().put("no", d == null ? "" : d.optString("no")).put("result", "success"));
			} else if ("asrtoken".equals(type)) {
				String exp = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
				data.put(new JSONObject().put("result", "success").put("token",
						new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "")).put("expiretime", exp)));
			} else return;
			send(LOGIC, new JSONObject().put("t", "logic").put("logictype", type).put("data", data));
		}

		synchronized void send(byte type, JSONObject json) {
			try {
				String p = json == null ? "" : json.toString();
				String key = aesKey;
				if (json != null && key != null) p = aes(p, key, true);
				out.write(frame(type, p));
				out.flush();
			} catch (Exception e) {
				close();
			}
		}

		void close() {
			clients.remove(this);
			try {
				if (!s.isClosed()) {
					s.shutdownOutput();
					s.close();
				}
			} catch (Exception ignored) {
			}
		}
	}
}
