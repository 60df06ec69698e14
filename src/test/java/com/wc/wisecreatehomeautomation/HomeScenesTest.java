/*
 * Drives MainActivity and the screens it starts under Robolectric, using the gateway and cloud
 * objects that TestEnv provides: the home tab, switching builds, area master switches, rooms and
 * device types, running scenes, and deleting and adding user scenes. TestEnv is started before
 * each test and stopped after it, together with the local photo server that one test creates. Most
 * tests sign in as 13800000001, open MainActivity from the intent that sign-in returns, and wait
 * in linkUp before touching views. Scene runs are read back as the gateway's controlinfo orders,
 * and their timing is checked against the scene's step interval.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.TestEnv.gateway;
import static com.wc.wisecreatehomeautomation.TestEnv.order;
import static com.wc.wisecreatehomeautomation.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;
import com.wc.wisecreatehomeautomation.adapter.MyScenesAdapter;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.db.SceneryModel;
import com.wc.wisecreatehomeautomation.fragment.SceneRightFragment;
import com.wc.wisecreatehomeautomation.fragment.ThridSceneFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScenesTest {
	/**
	 * The activity under test. open sets it, and so does sync when it reopens the screen, so the
	 * view helpers always read the latest instance.
	 */
	private MainActivity main;
	/**
	 * Controller for main's lifecycle. Tests use it to pause, stop, restart and destroy the
	 * activity.
	 */
	private ActivityController<MainActivity> screen;
	/**
	 * Only homeTabShowsBuildWeatherAreasAndPhotos sets this field. JUnit makes a new instance for
	 * each test, so in every other test it stays null.
	 */
	private HttpServer photos;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() {
		TestEnv.stop();
		// stop(0) closes the photo server at once, without waiting for open exchanges.
		if (photos != null) photos.stop(0);
	}

	private MainActivity open(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume. Robolectric does not launch
		// activities that a screen starts, so each screen is built from the intent the previous
		// one recorded.
		screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = screen.get();
		return main;
	}

	/** Waits for the link and for the states the gateway pushes after the login to be stored. */
	private static void linkUp() throws Exception {
		// The gateway's login order must come first. The states it pushes after that login are
		// signalled by a broadcast whose devicecode is all, which the next line polls for.
		order("login");
		waitFor("the pushed states", () -> shadowOf((Application) TestEnv.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "all".equals(i.getStringExtra("devicecode"))));
		// Once the states are stored, the client must report a live link.
		assertTrue(NettyClient.getInstance().getState());
	}

	private MainActivity home() throws Exception {
		// The assertions in these tests expect the seeded home of this account.
		open(TestEnv.signIn("13800000001"));
		linkUp();
		return main;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// try-with-resources closes the asset stream even if reading fails.
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	private View view(int id) {
		return main.findViewById(id);
	}

	private static String text(View v) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) v).getText().toString();
	}

	@Test
	public void homeTabShowsBuildWeatherAreasAndPhotos() throws Exception {
		Intent intent = TestEnv.signIn("13800000001");
		// A bundled PNG is served from a loopback server on a free port (port 0), so the area
		// photo is loaded over real HTTP.
		byte[] png = readAll(TestEnv.app().getAssets().open("images/weather/0.png"));
		photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		photos.createContext("/a01.png", x -> { x.sendResponseHeaders(200, png.length); x.getResponseBody().write(png); x.close(); });
		photos.start();
		// Area A01's photo1 is pointed at that server before MainActivity opens, so the first load
		// of the area list reads the new URL. The database handle is closed before the activity
		// uses it.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DBOpenHelper.getPath(), null, 0)) {
			db.execSQL("update area set photo1=? where areacode='A01'", new Object[] {"http://127.0.0.1:" + photos.getAddress().getPort() + "/a01.png"});
		}
		open(intent);
		linkUp();
		assertEquals("阳光花园", text(view(R.id.tv_build_name)));
		assertEquals("深圳", text(view(R.id.tv_location)));
		// The weather arrives asynchronously, so humidity and icon are only asserted after the
		// temperature has shown.
		waitFor("the weather", () -> "26°C".equals(text(view(R.id.tv_temp))));
		assertEquals("65%", text(view(R.id.tv_wea02)));
		assertNotNull(((ImageView) view(R.id.img_weather)).getDrawable());
		ListView areas = (ListView) view(R.id.lv_floor);
		// The seeded home has two areas.
		assertEquals(2, areas.getAdapter().getCount());
		View row = areas.getAdapter().getView(0, null, areas);
		assertTrue(TestEnv.texts(row).contains("一楼"));
		assertTrue(TestEnv.texts(row).contains("客厅 |"));
		View photoFrame = row.findViewById(R.id.fl_main);
		// Glide sets the background off the main thread, so the test polls for it instead of
		// asserting it at once.
		waitFor("the area photo", () -> photoFrame.getBackground() instanceof GlideBitmapDrawable);
		// The second area must show no photo, both in a fresh row and when it reuses the first
		// row's view. This proves that a recycled row drops the photo loaded for area A01.
		assertFalse(areas.getAdapter().getView(1, null, areas).findViewById(R.id.fl_main).getBackground() instanceof GlideBitmapDrawable);
		assertFalse("recycled row", areas.getAdapter().getView(1, row, areas).findViewById(R.id.fl_main).getBackground() instanceof GlideBitmapDrawable);
	}

	@Test
	public void switchingBuildReloadsAreasWeatherAndLogsInToTheNewGroup() throws Exception {
		Intent intent = TestEnv.signIn("13800000001");
		// Seeds a second build G002 with a role, one area, one room and one lighting device before
		// the activity loads, so the build picker lists two builds.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DBOpenHelper.getPath(), null, 0)) {
			db.execSQL("insert into build(groupcode,buildcode,build,location) values('G002','B002','海景公寓','北京')");
			db.execSQL("insert into usergroup(groupcode,rolecode,invaliddate) values('G002','user','')");
			db.execSQL("insert into area(groupcode,areacode,area,photo1) values('G002','A09','花园','')");
			db.execSQL("insert into room(groupcode,areacode,roomcode,room,seqno) values('G002','A09','R09','凉亭',1)");
			db.execSQL("insert into device(groupcode,roomcode,devicecode,devicetypecode,devicename,parameter,seqno) values('G002','R09','D011','lighting','凉亭灯','',1)");
		}
		open(intent);
		linkUp();
		waitFor("the weather", () -> "26°C".equals(text(view(R.id.tv_temp))));
		// Tapping the build name opens the picker dialog, which holds one child view per build.
		view(R.id.tv_build_name).performClick();
		ViewGroup builds = ShadowDialog.getLatestDialog().findViewById(R.id.ll_build_select);
		assertEquals(2, builds.getChildCount());
		assertEquals("海景公寓", text(builds.getChildAt(1)));
		builds.getChildAt(1).performClick();
		assertEquals("海景公寓", text(view(R.id.tv_build_name)));
		// Choosing a build stores its group code and role in the userInfo preferences.
		assertEquals("G002", TestEnv.app().getSharedPreferences("userInfo", 0).getString("group_code", ""));
		assertEquals("user", TestEnv.app().getSharedPreferences("userInfo", 0).getString("role_code", ""));
		ListView areas = (ListView) view(R.id.lv_floor);
		// After the switch the list shows only G002's single area, and its row names the room.
		assertEquals(1, areas.getAdapter().getCount());
		assertTrue(TestEnv.texts(areas.getAdapter().getView(0, null, areas)).contains("凉亭"));
		waitFor("the new weather", () -> "12°C".equals(text(view(R.id.tv_temp))));
		// Switching groups must log out of the gateway and then log in again, so the two orders
		// are consumed in that order. The second login carries the new group.
		order("logout");
		assertEquals("G002", order("login").getString("group"));
		waitFor("the link to the new group", () -> NettyClient.getInstance().getState());
	}

	@Test
	public void areaMasterSwitchSendsItsGroupControls() throws Exception {
		home();
		ListView areas = (ListView) view(R.id.lv_floor);
		// Only the first area shows the master switch. The second area's icon is INVISIBLE.
		View master = areas.getAdapter().getView(0, null, areas).findViewById(R.id.img_master);
		assertEquals(View.VISIBLE, master.getVisibility());
		assertEquals(View.INVISIBLE, areas.getAdapter().getView(1, null, areas).findViewById(R.id.img_master).getVisibility());
		master.performClick();
		// One tap sends one controlinfo per device of the area, D001 and D002, both switching off.
		// Both orders carry the same no value.
		JSONObject first = order("controlinfo"), second = order("controlinfo");
		assertEquals("D001 switch off", first.getString("dcode") + " " + first.getString("ftype") + " " + first.getString("fvalue"));
		assertEquals("D002 switch off", second.getString("dcode") + " " + second.getString("ftype") + " " + second.getString("fvalue"));
		assertEquals(first.getString("no"), second.getString("no"));
		waitFor("the gateway state", () -> "off".equals(gateway.state("D001", "switch")));
	}

	@Test
	public void roomLinkOpensRoomTabsWithDeviceGridsAndATapOpensTheDevice() throws Exception {
		home();
		ListView areas = (ListView) view(R.id.lv_floor);
		// Child 1 of the room links is the kitchen link, and its text is padded with a space on
		// each side.
		ViewGroup links = areas.getAdapter().getView(0, null, areas).findViewById(R.id.rl_rooms);
		assertEquals(" 厨房 ", text(links.getChildAt(1)));
		links.getChildAt(1).performClick();
		// The intent names room R02, and RoomsActivity is built from it by hand.
		Intent intent = TestEnv.nextStarted(main);
		assertEquals("R02", intent.getStringExtra("roomcode"));
		ActivityController<RoomsActivity> screen = Robolectric.buildActivity(RoomsActivity.class, intent).setup();
		RoomsActivity rooms = screen.get();
		// Advancing the looper 100 ms lets work posted during setup run before the title and tabs
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("一楼", text(rooms.findViewById(R.id.title)));
		assertEquals("客厅\n厨房\n", TestEnv.texts(rooms.findViewById(R.id.rl_rooms)));
		ViewPager pager = rooms.findViewById(R.id.vp_devices);
		// The pager opens on the tapped room, page 1. Its fragment's grid holds two devices.
		assertEquals(1, pager.getCurrentItem());
		GridView grid = ((MyScenesAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.gv_device);
		assertEquals(2, grid.getAdapter().getCount());
		// The second device of the kitchen, D010, opens DeviceDoorActivity with the DeviceModel as
		// the device extra.
		grid.performItemClick(null, 1, 1);
		Intent device = TestEnv.nextStarted(rooms);
		assertEquals(DeviceDoorActivity.class.getName(), device.getComponent().getClassName());
		assertEquals("D010", device.<DeviceModel>getParcelableExtra("device").getDeviceCode());
		pager.setCurrentItem(0); // a swipe to 客厅, a device opened there, and back
		GridView first = ((MyScenesAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.gv_device);
		first.performItemClick(null, 0, 0);
		assertTrue(TestEnv.nextStarted(rooms).hasExtra("device"));
		// After a full stop and restart the pager must stay on the page the user moved to, 0,
		// rather than go back to the room named in the intent.
		screen.pause().stop().restart().start().resume().windowFocusChanged(true);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void devicesTabListsTypesAndATypeOpensItsDevices() throws Exception {
		home();
		view(R.id.rb_devices).performClick();
		// Idling runs the work posted by the tab switch before the type grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView types = (GridView) view(R.id.gv_devices);
		// Ten device types are listed. Position 1 is the switch type, whose code and name go to
		// DeviceDtlActivity as extras.
		assertEquals(10, types.getAdapter().getCount());
		types.performItemClick(null, 1, 1);
		Intent intent = TestEnv.nextStarted(main);
		assertEquals(DeviceDtlActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("switch 开关", intent.getStringExtra("code") + " " + intent.getStringExtra("name"));
		DeviceDtlActivity list = Robolectric.buildActivity(DeviceDtlActivity.class, intent).setup().get();
		assertEquals("开关", text(list.findViewById(R.id.title)));
		GridView devices = list.findViewById(R.id.gv_devices);
		// The switch type has one device, D002, which opens DeviceSwitchActivity.
		assertEquals(1, devices.getAdapter().getCount());
		devices.performItemClick(null, 0, 0);
		Intent device = TestEnv.nextStarted(list);
		assertEquals(DeviceSwitchActivity.class.getName(), device.getComponent().getClassName());
		assertEquals("D002", device.<DeviceModel>getParcelableExtra("device").getDeviceCode());
	}

	private ViewPager scenesTab() {
		// Advancing 100 ms lets the scene pages build. Page 0 holds system scenes and page 1 holds
		// user scenes.
		view(R.id.rb_scenery).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (ViewPager) view(R.id.vp_scenes);
	}

	private static GridView scenes(ViewPager pager, int page) {
		// The adapter's fragment for the page must already have a view, so this is only called
		// after scenesTab.
		return ((MyScenesAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.gv_device);
	}

	/** Taps the scene and returns its orders as "dcode ftype fvalue fparas"; step i cannot arrive before i intervals. */
	private static String run(GridView grid, int position, int count, long interval) throws Exception {
		// start is taken before the tap, so step i passes only if it arrives at least i*interval
		// ms later. For example, with interval 500, step 1 must come no sooner than 500 ms.
		long start = System.currentTimeMillis();
		grid.performItemClick(null, position, position);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < count; i++) {
			JSONObject o = order("controlinfo");
			assertTrue("step " + i + " too early", System.currentTimeMillis() - start >= i * interval);
			// Each order carries the signed-in user's phone.
			assertEquals("13800000001", o.optString("user"));
			// optString gives an empty string when fparas is absent, which is why expected lines
			// such as "D001 switch off " end in a space.
			out.append(o.getString("dcode")).append(' ').append(o.getString("ftype")).append(' ').append(o.getString("fvalue")).append(' ').append(o.optString("fparas")).append('\n');
		}
		return out.toString();
	}

	@Test
	public void systemAndUserScenesRunTheirStepsInOrderWithTheirIntervals() throws Exception {
		home();
		ViewPager pager = scenesTab();
		GridView system = scenes(pager, 0);
		assertEquals("离家模式", ((SceneryModel) system.getAdapter().getItem(0)).getSceneName());
		// The system scene runs two switch-off steps 500 ms apart.
		assertEquals("D001 switch off \nD006 switch off \n", run(system, 0, 2, 500));
		GridView user = scenes(pager, 1);
		assertEquals("观影模式", ((SceneryModel) user.getAdapter().getItem(0)).getSceneName());
		// The user scene sends a linear step with fparas 64, then a control pause, 200 ms apart.
		assertEquals("D001 linear dynamic 64\nD006 control pause \n", run(user, 0, 2, 200));
		// Once main is destroyed, no receiver of either scene fragment may remain registered.
		screen.pause().stop().destroy();
		assertEquals(0, TestEnv.receiversOf(ThridSceneFragment.class) + TestEnv.receiversOf(SceneRightFragment.class));
	}

	private MainActivity sync() throws Exception {
		// Reopens the home the way a fresh start does. LoadingActivity is built, and MainActivity
		// is opened from the intent it starts, which replaces main and screen.
		main.finish();
		LoadingActivity loader = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		return open(TestEnv.nextStarted(loader));
	}

	private static String userScenes(GridView grid) {
		StringBuilder out = new StringBuilder();
		// The loop stops one short of the count because the last grid item is the add tile that
		// addScene taps. When only that tile exists, the result is empty.
		for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) out.append(((SceneryModel) grid.getAdapter().getItem(i)).getSceneName()).append(';');
		return out.toString();
	}

	/** Marks the first user scene for deletion and confirms the save. */
	private static void deleteFirstUserScene(ViewPager pager) {
		GridView user = scenes(pager, 1);
		// The listener is called directly with a null view to enter delete mode at position 0.
		user.getOnItemLongClickListener().onItemLongClick(user, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// A fresh row view for position 0 is taken so that its delete mark reflects the delete
		// mode.
		user.getAdapter().getView(0, null, user).findViewById(R.id.img_delete).performClick();
		// The save button sits in the pager's parent layout. It must be visible once a scene is
		// marked.
		View save = ((View) pager.getParent()).findViewById(R.id.ok);
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();
		// Taps OK on the confirmation dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
	}

	@Test
	public void deletedUserSceneIsGoneAfterTheNextSync() throws Exception {
		home();
		// The version is read before the delete. A different version afterwards shows that the
		// cloud has stored the change.
		String version = TestEnv.cloud.dataVersion("G001");
		ViewPager pager = scenesTab();
		deleteFirstUserScene(pager);
		waitFor("the scene deleted on the cloud", () -> !version.equals(dataVersionOf("G001")));
		// After the page reloads, exactly one SceneRightFragment receiver is registered, so the
		// old page's receiver is gone.
		assertEquals("the reloaded page's receiver alone", 1, TestEnv.receiversOf(SceneRightFragment.class));
		sync();
		// After the sync the user page holds only the add tile.
		assertEquals("", userScenes(scenes(scenesTab(), 1)));
	}

	@Test
	public void userSceneDeleteThatCannotReachTheCloudSaysSo() throws Exception {
		home();
		ViewPager pager = scenesTab();
		// The cloud is stopped before the delete, so its request fails and the network error toast
		// is expected.
		TestEnv.cloud.stop();
		deleteFirstUserScene(pager);
		waitFor("the failure shown", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String dataVersionOf(String group) {
		try {
			return TestEnv.cloud.dataVersion(group);
		} catch (Exception e) {
			// Wraps the checked exception so the method can be used inside a waitFor condition.
			throw new AssertionError(e);
		}
	}

	private AddScenesActivity addScene() throws Exception {
		GridView user = scenes(scenesTab(), 1);
		// The last tile of the user page is the add tile, and tapping it starts AddScenesActivity.
		user.performItemClick(null, user.getAdapter().getCount() - 1, 0);
		return Robolectric.buildActivity(AddScenesActivity.class, TestEnv.nextStarted(main)).setup().get();
	}

	private static void pick(AddScenesActivity add, String code, int button) {
		ListView devices = add.findViewById(R.id.lv_devices);
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			// Taps every device row whose code matches. There is no break, so a duplicate code
			// would add more than one step.
			if (code.equals(((DeviceModel) devices.getAdapter().getItem(i)).getDeviceCode())) devices.performItemClick(null, i, i);
		}
		ListView steps = add.findViewById(R.id.lv_powers);
		// The button is taken from the last step row, the one just added. With tv_open, D002
		// becomes a switch-on step and D006 a control-start step.
		steps.getAdapter().getView(steps.getAdapter().getCount() - 1, null, steps).findViewById(button).performClick();
	}

	private static void save(AddScenesActivity add, String name) throws Exception {
		// Waits one real second, past the double-tap guard, before tapping save.
		Thread.sleep(1000);
		add.findViewById(R.id.ok).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_message)).setText(name);
		dialog.findViewById(R.id.tv_ok).performClick();
	}

	@Test
	public void newSceneIsAddedWithItsStepsAndShowsAfterTheSync() throws Exception {
		home();
		AddScenesActivity add = addScene();
		pick(add, "D002", R.id.tv_open);
		pick(add, "D006", R.id.tv_open);
		save(add, "起床模式");
		waitFor("the saved scene", () -> TestEnv.dialogTexts().contains("操作成功"));
		sync();
		GridView user = scenes(scenesTab(), 1);
		// The new scene is listed after the existing one.
		assertEquals("观影模式;起床模式;", userScenes(user));
		// The new scene, at position 1, runs its two steps 200 ms apart.
		assertEquals("D002 switch on \nD006 control start \n", run(user, 1, 2, 200));
	}

	@Test
	public void newSceneIsRefusedWithoutANameOrWithoutAStep() throws Exception {
		home();
		AddScenesActivity add = addScene();
		// The count is taken here, so that neither refusal below may send a request to the cloud.
		int calls = TestEnv.cloud.requestCount();
		// Saving with no step is refused with a toast.
		save(add, "空场景");
		assertEquals("无待保存的场景数据", ShadowToast.getTextOfLatestToast());
		pick(add, "D002", R.id.tv_open);
		// A name of a single space is refused as empty.
		save(add, " ");
		assertEquals("场景名称不允许为空", ShadowToast.getTextOfLatestToast());
		// Idling lets any posted request start before the count is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(calls, TestEnv.cloud.requestCount());
	}
}
