/*
 * Robolectric tests of the app's link to the fake gateway. They cover the online login and its
 * periodic gateway check, and the LAN login that finds the gateway by UDP discovery. They also
 * cover control orders, the reports that update the devicestate table and the screen, and the AES
 * mode. online() and lan() are the two ways into the home, and light() builds the light screen
 * directly from a hand-made device. Each test starts fresh TestEnv fakes and stops them
 * afterwards.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.TestEnv.cloud;
import static com.wc.wisecreatehomeautomation.TestEnv.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayLinkTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() {
		TestEnv.stop();
	}

	/** The home tab after an online login, its gateway login frame taken. */
	private static MainActivity online() throws Exception {
		MainActivity main = TestEnv.home(TestEnv.signIn("13800000001"));
		// TestEnv.login holds the gateway login frame; its user and group must be those of the
		// signed-in account.
		assertEquals("u10001", TestEnv.login.getString("user"));
		assertEquals("G001", TestEnv.login.getString("group"));
		return main;
	}

	/** Signs in online (home database local), logs out as the app does, then logs in on the LAN. */
	private static MainActivity lan() throws Exception {
		MainActivity main = TestEnv.home(lanLogin());
		// The last discovery packet must carry the same user.
		assertEquals("u10001", gateway.lastDiscovery().getString("user"));
		return main;
	}

	/** The home screen that a LAN login starts, after an online sign-in and a logout. */
	private static Intent lanLogin() throws Exception {
		TestEnv.signIn("13800000001");
		// Clearing the userInfo preferences stands for the logout; the login screen must then show
		// the LAN toggle.
		TestEnv.app().getSharedPreferences("userInfo", 0).edit().clear().commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View toggle = login.findViewById(R.id.tb_check);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		toggle.performClick();
		// The cloud's request count is taken before typing; since it is unchanged after the login,
		// the LAN login made no cloud request.
		int calls = cloud.requestCount();
		TestEnv.typeLogin(login, "13800000001", "123456");
		Intent next = TestEnv.nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(calls, cloud.requestCount());
		return next;
	}

	private static DeviceLightActivity light() {
		// Built by hand, so the screen gets only a code, a name and a type, with no trip through
		// the device list.
		DeviceModel d001 = new DeviceModel();
		d001.setDeviceCode("D001");
		d001.setDeviceName("客厅吊灯");
		d001.setDeviceTypeCode("lighting");
		return Robolectric.buildActivity(DeviceLightActivity.class, new Intent().putExtra("device", d001)).setup().get();
	}

	private static String d001Switch() {
		Cursor c = DBOpenHelper.queryData("select statevalue from devicestate where devicecode='D001' and statetype='switch'");
		// Null when D001 has no switch row.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	private static JSONObject report(String value) throws Exception {
		return TestEnv.report("D001", "switch", value, "", "20240101130000");
	}

	@Test
	public void onlineHomeTabConnectsAndItsGatewayCheckShowsOnline() throws Exception {
		TextView state = online().findViewById(R.id.tv_state);
		// Lets the home tab's first gateway check come due.
		TestEnv.idleFor(1200);
		assertNotNull("no gateway check", gateway.nextOrder("checkgateway", 5000));
		Thread.sleep(300);
		// A reply of OFFLINE must show the disconnected status text.
		gateway.push(new JSONObject("{\"t\":\"logic\",\"logictype\":\"checkgateway\",\"data\":[{\"result\":\"OFFLINE\"}]}"));
		TestEnv.waitFor("offline shown", () -> "(服务断开)".equals(state.getText().toString()));
		// About five more seconds later a second check is sent, and the status text must then go
		// back to empty.
		TestEnv.idleFor(5200);
		assertNotNull("no second check", gateway.nextOrder("checkgateway", 5000));
		TestEnv.waitFor("online shown", () -> "".equals(state.getText().toString()));
	}

	@Test
	public void lanLoginFindsTheGatewayByUdpAndConnects() throws Exception {
		lan();
		// A plain gateway leaves model "PLAIN" and an empty key in the app's files.
		assertEquals("PLAIN", public_function.readStr(TestEnv.app(), "model.txt"));
		assertEquals("", public_function.readStr(TestEnv.app(), "key.txt"));
		TestEnv.waitFor("the home's states", () -> "on".equals(d001Switch()));
	}

	@Test
	public void lanDiscoveryWithoutAUsableAnswerIsResentOnceAndTheNextOneConnects() throws Exception {
		gateway.setDiscoveryReply(new byte[] {(byte) 0xAA}); // too short to hold an address
		Robolectric.buildActivity(MainActivity.class, lanLogin()).setup();
		TestEnv.waitFor("a discovery", () -> gateway.discoveries() == 1);
		gateway.setDiscoveryReply(new byte[0]); // no answer
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A network change must bring one discovery and exactly one resend: three in all, counting
		// the first.
		TestEnv.waitFor("the network change's discovery and its one resend", () -> gateway.discoveries() == 3);
		Thread.sleep(7000); // the app waits 5 s for an answer
		// No further attempt follows once the answer wait has run out.
		assertEquals(3, gateway.discoveries());
		// With the reply override cleared, the next network change must reach a login order.
		gateway.setDiscoveryReply(null);
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestEnv.idleFor(100);
		assertNotNull("no login", gateway.nextOrder("login", 10000));
	}

	@Test
	public void lightSwitchReachesTheGatewayAndItsReportUpdatesTableAndScreen() throws Exception {
		// D001 starts off at the gateway, so a tap on the toggle must send on.
		gateway.setState("D001", "switch", "off", "");
		online();
		TestEnv.waitFor("the home's states", () -> "off".equals(d001Switch()));
		DeviceLightActivity light = light();
		ToggleButton sw = light.findViewById(R.id.tb_switch);
		assertEquals(View.VISIBLE, sw.getVisibility());
		sw.performClick();
		TestEnv.idleFor(200);
		JSONObject order = gateway.nextOrder("controlinfo", 5000);
		assertNotNull("no control order", order);
		assertEquals("D001", order.getString("dcode"));
		assertEquals("switch", order.getString("ftype"));
		assertEquals("on", order.getString("fvalue"));
		// The gateway's report of the new state updates the table and then the toggle.
		TestEnv.waitFor("the reported state", () -> "on".equals(d001Switch()));
		assertTrue(sw.isChecked());
		// A pushed report that answers no order must also reach the table and the screen.
		gateway.push(report("off"));
		TestEnv.waitFor("the pushed state on screen", () -> !sw.isChecked() && "off".equals(d001Switch()));
	}

	@Test
	public void reportMissingAFieldLeavesTheTableAsItWas() throws Exception {
		online();
		TestEnv.waitFor("the home's states", () -> "on".equals(d001Switch()));
		JSONObject partial = report("off");
		// The report lacks its svalue. A complete report for D002 follows it, and once D002's row
		// carries that time the earlier report has been taken in, while D001 must still read on.
		partial.remove("svalue");
		gateway.push(partial);
		gateway.push(report("on").put("dcode", "D002"));
		TestEnv.waitFor("the next report", () -> {
			Cursor c = DBOpenHelper.queryData("select time from devicestate where devicecode='D002' and statetype='switch'");
			boolean done = c.moveToFirst() && "20240101130000".equals(c.getString(0));
			c.close();
			return done;
		});
		assertEquals("on", d001Switch());
	}

	@Test
	public void aesGatewayGetsEncryptedOrdersAndItsRepliesAreRead() throws Exception {
		// With a key set, the discovery leads the app to store "AES" and that key in its files.
		gateway.setAes("aeskey0123456789");
		gateway.setState("D001", "switch", "off", "");
		lan();
		assertEquals("AES", public_function.readStr(TestEnv.app(), "model.txt"));
		assertEquals("aeskey0123456789", public_function.readStr(TestEnv.app(), "key.txt"));
		TestEnv.waitFor("the home's states", () -> "off".equals(d001Switch()));
		DeviceLightActivity light = light();
		light.findViewById(R.id.tb_switch).performClick();
		TestEnv.idleFor(200);
		assertNotNull("no control order", gateway.nextOrder("controlinfo", 5000));
		// The control order must have reached the gateway encrypted, and the gateway's replies
		// must still be read.
		assertTrue(gateway.lastEncrypted());
		TestEnv.waitFor("the reported state", () -> "on".equals(d001Switch()));
		gateway.push(report("off"));
		TestEnv.waitFor("the pushed state on screen", () -> !((ToggleButton) light.findViewById(R.id.tb_switch)).isChecked());
	}
}
