/*
 * Robolectric tests of the per-device control screens against TestEnv's fake gateway and home
 * database, each screen reached as a user would from a type's device list. A typical test taps or
 * slides a control and reads the control order the gateway received with order(), rendered by
 * sent(). It then polls stored() until the gateway's report has reached the devicestate table and
 * the screen has followed. Reflection helpers feed gateway frames straight to the client's
 * listeners and reach the alarm screen's media player.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.TestEnv.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.NettyClientHandler;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		TestEnv.home(TestEnv.signIn("13800000001"));
	}

	@After
	public void tearDown() {
		TestEnv.stop();
	}

	/** Opens the devices tab's list of one type and taps its first device, as a user does. */
	private <T extends Activity> T open(String type) throws Exception {
		return this.<T>screen(type).get();
	}

	/** As open, the screen's controller, to take it through its lifecycle. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> screen(String type) throws Exception {
		// The device list screen gets the type as both its code and name extras.
		Intent list = new Intent(TestEnv.app(), DeviceDtlActivity.class).putExtra("code", type).putExtra("name", type);
		DeviceDtlActivity dtl = Robolectric.buildActivity(DeviceDtlActivity.class, list).setup().get();
		GridView grid = dtl.findViewById(R.id.gv_devices);
		// A null view at position 0 stands for a tap on the first tile. The started intent's class
		// name then decides which screen is built, so the tests do not fix which activity serves a
		// type.
		grid.performItemClick(null, 0, 0);
		Intent screen = TestEnv.nextStarted(dtl);
		// setup runs create, start and resume. The controller is returned so callers can also
		// pause, stop and destroy the screen.
		return Robolectric.buildActivity((Class<T>) Class.forName(screen.getComponent().getClassName()), screen).setup();
	}

	/**
	 * Hands a gateway frame to each listener of the gateway client, as its handler does (which swallows
	 * a throw, and so keeps the frame from the listeners after the one that threw).
	 */
	@SuppressWarnings("unchecked")
	private static void hear(JSONObject frame) throws Exception {
		// Reaches the NettyClient singleton's handler and its listeners map by reflection. Each
		// listener gets the frame with its "t" field as the type. Nothing here catches, so a
		// listener that throws fails the test instead of being swallowed.
		Field handler = NettyClient.class.getDeclaredField("nettyClientHandler");
		handler.setAccessible(true);
		Field listeners = NettyClientHandler.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		for (INettyClient.OnDataReceiveListener l : ((Map<String, INettyClient.OnDataReceiveListener>) listeners.get(handler.get(NettyClient.getInstance()))).values())
			l.onDataReceive(frame.getString("t"), frame);
	}

	private static MediaPlayer player(DeviceAlarmActivity alarm) throws Exception {
		Field f = DeviceAlarmActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(alarm);
	}

	private static JSONObject order() throws Exception {
		return TestEnv.order("controlinfo");
	}

	private static String sent(JSONObject o) {
		// The four fields are joined with single spaces and a missing field becomes empty, so a
		// switch order reads "D002 switch on " with a trailing space.
		return o.optString("dcode") + " " + o.optString("ftype") + " " + o.optString("fvalue") + " " + o.optString("fparas");
	}

	/** One value of the home database (first column of the first row), or null. */
	private static String db(String sql, String... args) {
		// Each call opens its own read-only connection to the home database file and closes it in
		// finally.
		SQLiteDatabase home = SQLiteDatabase.openDatabase(DBOpenHelper.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = home.rawQuery(sql, args)) {
			// Only the first column of the first row is read; null when no row matches.
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			home.close();
		}
	}

	private static String stored(String dcode, String stype) {
		// Value and params are joined in SQL with a space, giving e.g. "dynamic 255", or "on "
		// when params is empty.
		return db("select statevalue || ' ' || stateparas from devicestate where devicecode=? and statetype=?", dcode, stype);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void slide(SeekBar bar, int to) {
		bar.setProgress(to);
		// setProgress alone does not fire the stop-tracking callback, so it is invoked by hand, as
		// a finger lift would; in these tests that is what sends the order.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void lightDimmerSendsLinear0to255() throws Exception {
		DeviceLightActivity light = open("lighting");
		SeekBar bar = light.findViewById(R.id.sb_adjust);
		// The light opens at 50 on the 0 to 100 slider.
		assertEquals(50, bar.getProgress());
		assertEquals("当前亮度：50", text(light, R.id.tv_value));
		slide(bar, 100);
		// Full slide, progress 100, maps to 255, the top of the 0 to 255 range the gateway
		// receives.
		assertEquals("D001 linear dynamic 255", sent(order()));
		TestEnv.waitFor("dimmer state stored", () -> "dynamic 255".equals(stored("D001", "linear")));
		assertEquals(100, bar.getProgress());
		assertEquals("当前亮度：100", text(light, R.id.tv_value));
	}

	@Test
	public void lightOpensOnADecimalBrightness() throws Exception {
		// The stored brightness of 127.5 is half of 255, so the screen must open at 50 without
		// choking on the decimal.
		gateway.push(TestEnv.report("D001", "linear", "dynamic", "127.5", "20250101080000"));
		TestEnv.waitFor("brightness stored", () -> "dynamic 127.5".equals(stored("D001", "linear")));
		DeviceLightActivity light = open("lighting");
		assertEquals(50, ((SeekBar) light.findViewById(R.id.sb_adjust)).getProgress());
	}

	@Test
	public void switchTurnsOnAndTicksOnlyWithVoicePromptsOn() throws Exception {
		int[] played = {0};
		// Each media source prepared bumps the counter, which counts the ticks played; each clip
		// is 500 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> { played[0]++; return new ShadowMediaPlayer.MediaInfo(500, 0); });
		ToggleButton voice = Robolectric.buildActivity(UserMessageActivity.class).setup().get().findViewById(R.id.tb_check);
		// As the later assertions show, this first tap turns voice prompts off and the second one
		// turns them back on.
		voice.performClick();
		DeviceSwitchActivity sw = open("switch");
		ToggleButton power = sw.findViewById(R.id.tb_switch);
		assertFalse(power.isChecked());
		power.performClick();
		assertEquals("D002 switch on ", sent(order()));
		TestEnv.waitFor("switch on", () -> "on ".equals(stored("D002", "switch")) && power.isChecked());
		assertEquals("no tick with voice prompts off", 0, played[0]);
		voice.performClick();
		power.performClick();
		assertEquals("D002 switch off ", sent(order()));
		assertEquals(1, played[0]);
	}

	@Test
	public void curtainOpensStopsCloses() throws Exception {
		DeviceCurtainActivity curtain = open("curtain");
		int[] buttons = { R.id.img_start, R.id.img_stop, R.id.img_close };
		String[] orders = { "D006 switch on ", "D006 control pause ", "D006 switch off " };
		for (int i = 0; i < 3; i++) {
			// 550 ms leaves a margin above the drop window.
			Thread.sleep(i == 0 ? 0 : 550); // taps closer than 500 ms are dropped
			curtain.findViewById(buttons[i]).performClick();
			assertEquals(orders[i], sent(order()));
		}
		TestEnv.waitFor("curtain closed", () -> "off ".equals(stored("D006", "switch")));
		// None of the three taps may have shown a toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultOfAnOrderNotSentHereIsPassedOver() throws Exception {
		// A result whose number matches no order sent by these screens. Every screen open at that
		// time must pass it over without throwing, which hear surfaces.
		JSONObject stray = new JSONObject().put("t", "result").put("no", "20250101080000000").put("rt", "2").put("r", "y");
		open("curtain").findViewById(R.id.img_start).performClick();
		hear(stray);
		for (String type : new String[] { "aircon", "lighting", "switch", "heating", "freshair" }) {
			// Each screen is given an order in flight before the stray result arrives.
			open(type).findViewById(R.id.tb_switch).performClick();
			hear(stray);
		}
	}

	@Test
	public void airModeTemperatureWindAndPower() throws Exception {
		DeviceAirActivity air = open("aircon");
		SeekBar bar = air.findViewById(R.id.sb_adjust);
		assertEquals("27.5°C", text(air, R.id.tv_wind02));
		assertEquals("设置温度：24.0°C", text(air, R.id.tv_wind03));
		// The 0 to 14 slider covers 16.0 to 30.0 °C in steps of one degree: progress 8 shows 24.0,
		// 14 sends 30.0 and 0 sends 16.0.
		assertEquals(14, bar.getMax());
		assertEquals(8, bar.getProgress());
		air.findViewById(R.id.tb_heat).performClick();
		assertEquals("D003 mode heat ", sent(order()));
		// Choosing heat mode is followed by a second order that sets 26.0.
		assertEquals("D003 set-t dynamic 26.0", sent(order()));
		slide(bar, 14);
		assertEquals("D003 set-t dynamic 30.0", sent(order()));
		air.findViewById(R.id.tb_windspeed).performClick();
		assertEquals("D003 wind-level high ", sent(order()));
		TestEnv.waitFor("air states stored", () -> "heat ".equals(stored("D003", "mode")) && "high ".equals(stored("D003", "wind-level"))
				&& "dynamic 30.0".equals(stored("D003", "set-t")) && ((ToggleButton) air.findViewById(R.id.tb_heat)).isChecked());
		assertEquals("设置温度：30.0°C", text(air, R.id.tv_wind03));
		air.findViewById(R.id.tb_switch).performClick();
		assertEquals("D003 switch off ", sent(order()));
		// Turning the unit off must disable both the slider and the mode buttons.
		TestEnv.waitFor("air off", () -> "off ".equals(stored("D003", "switch")) && !bar.isEnabled());
		assertFalse(air.findViewById(R.id.tb_cool).isEnabled());
	}

	@Test
	public void heatSetsTemperatureAndTurnsOff() throws Exception {
		DeviceHeatActivity heat = open("heating");
		SeekBar bar = heat.findViewById(R.id.sb_adjust);
		assertEquals("20.5°C", text(heat, R.id.tv_wind02));
		// The heating slider moves half a degree per step from 16.0: progress 10 gives 21.0, 12
		// gives 22.0 and 0 gives 16.0.
		assertEquals(12, bar.getProgress());
		slide(bar, 10);
		assertEquals("D004 set-t dynamic 21.0", sent(order()));
		assertEquals("设置温度：21.0°C", text(heat, R.id.tv_wind03));
		heat.findViewById(R.id.tb_switch).performClick();
		assertEquals("D004 switch off ", sent(order()));
		TestEnv.waitFor("heat off", () -> "off ".equals(stored("D004", "switch")) && "dynamic 21.0".equals(stored("D004", "set-t"))
				&& !bar.isEnabled());
		assertEquals(10, bar.getProgress());
	}

	@Test
	public void sliderTouchedAtTheLowLimitSendsIt() throws Exception {
		// With both set points already at the lower limit, the sliders open at 0. Sliding to 0
		// changes nothing, yet the order must still be sent.
		gateway.push(TestEnv.report("D003", "set-t", "dynamic", "16.0", "20250101080000"));
		gateway.push(TestEnv.report("D004", "set-t", "dynamic", "16.0", "20250101080000"));
		TestEnv.waitFor("set points stored", () -> "dynamic 16.0".equals(stored("D003", "set-t")) && "dynamic 16.0".equals(stored("D004", "set-t")));
		slide(open("aircon").findViewById(R.id.sb_adjust), 0);
		assertEquals("D003 set-t dynamic 16.0", sent(order()));
		slide(open("heating").findViewById(R.id.sb_adjust), 0);
		assertEquals("D004 set-t dynamic 16.0", sent(order()));
	}

	@Test
	public void freshAirWindLevelAndPower() throws Exception {
		DeviceWindActivity wind = open("freshair");
		SeekBar bar = wind.findViewById(R.id.sb_adjust);
		// The fresh-air slider's steps 0, 1 and 2 send the levels low, middle and high.
		assertEquals("低速", text(wind, R.id.tv_wind02));
		slide(bar, 2);
		assertEquals("D005 wind-level high ", sent(order()));
		TestEnv.waitFor("wind high", () -> "high ".equals(stored("D005", "wind-level")) && "高速".equals(text(wind, R.id.tv_wind02)));
		wind.findViewById(R.id.tb_switch).performClick();
		assertEquals("D005 switch off ", sent(order()));
		TestEnv.waitFor("wind off", () -> "off ".equals(stored("D005", "switch")) && !bar.isEnabled());
	}

	@Test
	public void refusedWindLevelIsReported() throws Exception {
		DeviceWindActivity wind = open("freshair");
		// While refusing, the fake gateway rejects orders. The screen must show the failure toast,
		// and the stored level must keep its earlier value of low.
		gateway.setRefusing(true);
		slide(wind.findViewById(R.id.sb_adjust), 1);
		assertEquals("D005 wind-level middle ", sent(order()));
		TestEnv.waitFor("failure shown", () -> "指令执行失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("low ", stored("D005", "wind-level"));
	}

	@Test
	public void airSensorListsReadingsAndFollowsReports() throws Exception {
		DeviceFlyActivity fly = open("airsensor");
		ListView list = fly.findViewById(R.id.lv_paras);
		shadowOf(list).populateItems();
		String shown = TestEnv.texts(list);
		// Each row is the reading's name, a newline, then its value and unit.
		for (String row : new String[] { "PM2.5\n35 μg/m3", "PM10\n50 μg/m3", "VOC\n12.50 mg/m3", "温度\n25.1 °C", "湿度\n45 %", "二氧化碳\n600", "甲醛\n0.03" })
			assertTrue(shown, shown.contains(row));
		// The reported 0.12 must show on the PM2.5 row as 12.
		gateway.push(TestEnv.report("D008", "pm25", "dynamic", "0.12", "20250101080000"));
		TestEnv.waitFor("pm2.5 updated", () -> {
			shadowOf(list).populateItems();
			return TestEnv.texts(list).contains("PM2.5\n12 μg/m3");
		});
	}

	@Test
	public void doorFollowsItsState() throws Exception {
		DeviceDoorActivity door = open("door");
		assertEquals("门已关闭", text(door, R.id.tv_state));
		gateway.push(TestEnv.report("D010", "switch", "on", "", "20250101080000"));
		TestEnv.waitFor("door open", () -> "门已打开".equals(text(door, R.id.tv_state)));
	}

	@Test
	public void alarmListsTimesAndSoundsWhenRaised() throws Exception {
		// One-second clips let the alarm sound be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DeviceAlarmActivity alarm = open("alarm");
		ListView list = alarm.findViewById(R.id.lv_message);
		shadowOf(list).populateItems();
		assertTrue(TestEnv.texts(list).contains("2024年01月01日 12时00分00秒 报警解除!"));
		gateway.push(TestEnv.report("D007", "switch", "on", "", "20250102030405"));
		TestEnv.waitFor("alarm raised", () -> {
			shadowOf(list).populateItems();
			// The newest entry is listed first, with its time formatted from the report's
			// timestamp.
			return TestEnv.texts(list).startsWith("2025年01月02日 03时04分05秒 产生报警!");
		});
		Field f = DeviceAlarmActivity.class.getDeclaredField("player");
		f.setAccessible(true);
		MediaPlayer player = (MediaPlayer) f.get(alarm);
		TestEnv.waitFor("warning sound", player::isPlaying);
		// The warning sound must loop until something stops it.
		assertTrue(player.isLooping());
	}

	@Test
	public void alarmRaisedAndClearedInOneReportStaysSilent() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DeviceAlarmActivity alarm = open("alarm");
		ListView list = alarm.findViewById(R.id.lv_message);
		// One reportinfos frame carries both the raise and the clear. The list must end with the
		// clearing entry on top, and the player must not be left playing.
		gateway.push(new JSONObject().put("t", "reportinfos").put("data", new JSONArray()
				.put(TestEnv.report("D007", "switch", "on", "", "20250102030405"))
				.put(TestEnv.report("D007", "switch", "off", "", "20250102030410"))));
		TestEnv.waitFor("alarm cleared", () -> {
			shadowOf(list).populateItems();
			return TestEnv.texts(list).startsWith("2025年01月02日 03时04分10秒 报警解除!");
		});
		// Gives a delayed start of the sound time to happen before the check.
		TestEnv.idleFor(100);
		assertFalse(player(alarm).isPlaying());
	}

	@Test
	public void closedDoorAndAlarmScreensLetGo() throws Exception {
		// The action the door and alarm screens listen on. After destroy, no receiver may remain
		// for it, and the alarm's player must be released, reaching END.
		Intent report = new Intent("getDeviceState");
		screen("door").pause().stop().destroy();
		assertFalse("door", shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(report));
		ActivityController<DeviceAlarmActivity> alarm = screen("alarm");
		MediaPlayer player = player(alarm.get());
		alarm.pause().stop().destroy();
		assertFalse("alarm", shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(report));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void mediaPlaysPausesSwitchesChannelAndMutes() throws Exception {
		DeviceMediaActivity media = open("vedioplay");
		TableLayout hud = media.findViewById(R.id.hud_view);
		hud.setVisibility(View.VISIBLE); // the player's state table, hidden in the layout
		assertEquals("客厅", text(media, R.id.tb_para1));
		assertEquals("门口", text(media, R.id.tb_para2));
		assertTrue(TestEnv.texts(hud).contains("/video/cam1"));
		// The first channel's stream must be prepared before play is tapped.
		TestEnv.waitFor("cam1 prepared", () -> TestEnv.texts(hud).contains("prepared"));
		media.findViewById(R.id.img_start).performClick();
		assertTrue(TestEnv.texts(hud).contains("playing"));
		// The loading text hides once the stream stops buffering.
		TestEnv.waitFor("stream buffering", () -> media.findViewById(R.id.tv_load).getVisibility() != View.VISIBLE);
		media.findViewById(R.id.fl_main).performClick();
		media.findViewById(R.id.img_stop).performClick();
		assertTrue(TestEnv.texts(hud).contains("paused"));
		assertEquals(View.VISIBLE, media.findViewById(R.id.img_start).getVisibility());
		// Tapping the second channel switches the stream to cam2 and plays it.
		media.findViewById(R.id.tb_para2).performClick();
		assertTrue(TestEnv.texts(hud).contains("/video/cam2"));
		TestEnv.waitFor("cam2 playing", () -> TestEnv.texts(hud).contains("playing"));
		ImageView sound = media.findViewById(R.id.is_sound);
		sound.performClick();
		// Each tap on the sound icon swaps between the two icons, as mute turns on and off.
		assertEquals(R.drawable.play_sound01, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertEquals(R.drawable.play_sound02, shadowOf(sound.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void renameRefusesAUsedNameThenRenames() throws Exception {
		DeviceLightActivity light = open("lighting");
		// The group's data version in the cloud: a refused rename must leave it as it was, and an
		// accepted rename must raise it.
		String version = TestEnv.cloud.dataVersion("G001");
		// This name already belongs to another device of the home, so the rename must be refused
		// with a toast.
		rename(light, "客厅插座");
		assertEquals("新增的设备名称已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(version, TestEnv.cloud.dataVersion("G001"));
		rename(light, "餐厅吊灯");
		TestEnv.waitFor("renamed", () -> "餐厅吊灯".equals(text(light, R.id.title)));
		assertEquals("餐厅吊灯", text(light, R.id.name));
		assertEquals("餐厅吊灯", db("select devicename from device where devicecode=?", "D001"));
		assertTrue(Integer.parseInt(TestEnv.cloud.dataVersion("G001")) > Integer.parseInt(version));
	}

	/**
	 * Taps the edit icon, types the name into the dialog's field and confirms it with the OK
	 * button.
	 */
	private static void rename(Activity screen, String name) {
		screen.findViewById(R.id.img_edit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_message)).setText(name);
		dialog.findViewById(R.id.tv_ok).performClick();
	}
}
