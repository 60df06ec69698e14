/* Stand-in for the maker's cloud server: one home's SQLite file (built from schema.sql + sample.sql), its data version, and the per-user database files made from it. */
package standin.cloud;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Home {
	final String group;
	final Path file;
	final Map<String, String> paras = new LinkedHashMap<>();
	final List<String[]> skins = new ArrayList<>();

	Home(String group, Path file, String... scripts) throws Exception {
		this.group = group;
		this.file = file;
		try (Connection c = open()) {
			for (String s : scripts) {
				try (InputStream in = Home.class.getResourceAsStream(s)) {
					if (in == null) throw new IllegalStateException("missing resource " + s);
					x(c, new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
	}

	Connection open() throws SQLException {
		return DriverManager.getConnection("jdbc:sqlite:" + file);
	}

	static PreparedStatement prep(Connection c, String sql, Object... a) throws SQLException {
		PreparedStatement s = c.prepareStatement(sql);
		for (int i = 0; i < a.length; i++) s.setObject(i + 1, a[i]);
		return s;
	}

	List<String[]> q(String sql, Object... a) throws SQLException {
		List<String[]> l = new ArrayList<>();
		try (Connection c = open(); PreparedStatement s = prep(c, sql, a); ResultSet r = s.executeQuery()) {
			int n = r.getMetaData().getColumnCount();
			while (r.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) row[i] = r.getString(i + 1) == null ? "" : r.getString(i + 1);
				l.add(row);
			}
		}
		return l;
	}

	String one(String sql, Object... a) throws SQLException {
		List<String[]> l = q(sql, a);
		return l.isEmpty() ? null : l.get(0)[0];
	}

	static int x(Connection c, String sql, Object... a) throws SQLException {
		if (a.length == 0) {
			try (Statement s = c.createStatement()) {
				return s.executeUpdate(sql);
			}
		}
		try (PreparedStatement s = prep(c, sql, a)) {
			return s.executeUpdate();
		}
	}

	int u(String sql, Object... a) throws SQLException {
		try (Connection c = open()) {
			return x(c, sql, a);
		}
	}

	String version() throws SQLException {
		return one("select version from dataversion where versiontype='data'");
	}

	void bump() throws SQLException {
		u("update dataversion set version=cast(cast(version as integer)+1 as text) where versiontype='data'");
	}

	String role(String userId) throws SQLException {
		return one("select rolecode from usergroup where groupcode=? and userid=?", group, userId);
	}

	static boolean isAdmin(String role) {
		return "admin".equalsIgnoreCase(role) || "sysuser".equalsIgnoreCase(role);
	}

	/** Writes the database file a user downloads: this home as the user sees it, the user first in table user. */
	void buildFor(Path out, String userId, String phone, String pwd, String name) throws Exception {
		String role = role(userId);
		Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + out)) {
			c.setAutoCommit(false);
			x(c, "delete from user");
			x(c, "insert into user(usercode,userpwd,userdesc,userid) values(?,?,?,?)", phone, pwd, name, userId);
			x(c, "delete from usergroup where userid<>?", userId);
			x(c, "delete from userscene where userid<>?", userId);
			x(c, "delete from userscenedtl where sceneno not in (select sceneno from userscene)");
			if (!isAdmin(role)) {
				for (String t : new String[] {"device", "devicepower", "devicestate", "groupcontrol", "scenedtl", "userscenedtl"})
					x(c, "delete from " + t + " where devicecode not in (select devicecode from userpower where userid=?)", userId);
				x(c, "delete from devicetype where devicetypecode not in (select devicetypecode from device)");
			}
			x(c, "drop table userpower");
			c.commit();
			c.setAutoCommit(true);
			x(c, "vacuum");
		}
	}
}
