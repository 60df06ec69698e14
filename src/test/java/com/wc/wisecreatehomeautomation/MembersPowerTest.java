/*
 * Tests member management and device permissions for account 13800000001, whose home TestEnv opens
 * before each test. The tests list members with avatars, change a member's role and remove them,
 * and add members through the SMS check: an existing account directly, and a new one through a
 * name and password screen. They also set which devices and which device functions a member may
 * use. Changes are checked by reopening the screens, by the cloud's data version, or by logging in
 * as the new account.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.SettingsAccountTest.click;
import static com.wc.wisecreatehomeautomation.SettingsAccountTest.dialogOk;
import static com.wc.wisecreatehomeautomation.SettingsAccountTest.type;
import static com.wc.wisecreatehomeautomation.TestEnv.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.adapter.DeviceDetailPowerListAdapter;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.UserPower;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MembersPowerTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		TestEnv.home(TestEnv.signIn("13800000001"));
	}

	@After
	public void tearDown() {
		TestEnv.stop();
	}

	/** The member list screen once its rows are shown. */
	static ListView members(int rows) throws InterruptedException {
		// The list fills asynchronously, so the test waits for the exact row count. populateItems
		// then creates the child views that getChildAt reads.
		UsersListActivity ul = Robolectric.buildActivity(UsersListActivity.class).setup().get();
		ListView lv = ul.findViewById(R.id.lv_list);
		TestEnv.waitFor(rows + " members", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
		shadowOf(lv).populateItems();
		return lv;
	}

	@Test
	public void memberListShowsAvatarsAndRoleChangeAndRemovalReachTheCloud() throws Exception {
		// Posts an avatar of one solid colour for u10002. The row's image is then polled until
		// pixel (1,1) has that colour.
		SettingsAccountTest.postAvatar("u10002", 0xff0000ff);
		ListView lv = members(2);
		// Row 1 is the member 李四.
		View row = lv.getChildAt(1);
		assertTrue(TestEnv.texts(row), TestEnv.texts(row).contains("李四\n普通用户\n13800000002"));
		ImageView icon = row.findViewById(R.id.img_icon);
		TestEnv.waitFor("avatar", () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1) == 0xff0000ff);
		row.findViewById(R.id.img_edit).performClick();
		Intent edit = TestEnv.nextStarted((Activity) lv.getContext());
		ChangeRoleActivity cr = Robolectric.buildActivity(ChangeRoleActivity.class, edit).setup().get();
		// rb_03 is the role that the list later shows with a validity date of
		// public_function.getOldDate(7).
		click(cr, R.id.rb_03);
		click(cr, R.id.tv_commit);
		TestEnv.waitFor("saved", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		dialogOk();
		// OK on the saved dialog finishes the role screen.
		assertTrue(cr.isFinishing());
		String shown = TestEnv.texts(members(2).getChildAt(1));
		assertTrue(shown, shown.contains("访客\n13800000002\n有效期：" + public_function.getOldDate(7)));
		// A new role screen is built from the same edit intent to remove the member. The list must
		// then drop to one row.
		ChangeRoleActivity del = Robolectric.buildActivity(ChangeRoleActivity.class, edit).setup().get();
		click(del, R.id.tv_delete);
		TestEnv.waitFor("removed", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		members(1);
	}

	@Test
	public void addUserChecksTheSmsCodeAndAddsExistingAndNewAccounts() throws Exception {
		AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class).setup().get();
		type(add, R.id.et_code, "13800000003");
		SettingsAccountTest.smsCode(add, R.id.tv_verifycode, R.id.et_verifycode, "13800000003");
		String code = cloud.lastSmsCode("13800000003");
		// A wrong code is tried first and must be refused by the server.
		type(add, R.id.et_verifycode, SettingsAccountTest.otherCode(code));
		// Waits one real second, past the double-tap guard.
		Thread.sleep(1000);
		click(add, R.id.tv_commit);
		TestEnv.waitFor("the server's refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(add, R.id.et_verifycode, code);
		Thread.sleep(1000);
		click(add, R.id.tv_commit);
		TestEnv.waitFor("added", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		AddUserActivity add2 = Robolectric.buildActivity(AddUserActivity.class).setup().get();
		click(add2, R.id.rb_01); // admin first, then guest: the shown date is the one sent
		click(add2, R.id.rb_03);
		type(add2, R.id.et_code, "13900000001");
		SettingsAccountTest.smsCode(add2, R.id.tv_verifycode, R.id.et_verifycode, "13900000001");
		Thread.sleep(1000);
		click(add2, R.id.tv_commit);
		// A number without an account leads to AddUserPassActivity instead of a done dialog.
		Intent next = TestEnv.nextStarted(add2);
		AddUserPassActivity pass = Robolectric.buildActivity(AddUserPassActivity.class, next).setup().get();
		type(pass, R.id.et_name, "赵六");
		type(pass, R.id.et_pass, "Zhou8888Ab");
		click(pass, R.id.tv_commit);
		TestEnv.waitFor("created", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		dialogOk();
		// The password screen returns 111. Feeding that result back to add2 must finish it.
		assertEquals(111, shadowOf(pass).getResultCode());
		shadowOf(add2).receiveResult(next, 111, null);
		assertTrue(add2.isFinishing());
		// The list now holds four members: the two seeded ones, 王五 and 赵六.
		ListView lv = members(4);
		assertTrue(TestEnv.texts(lv).contains("王五\n普通用户\n13800000003"));
		assertTrue(TestEnv.texts(lv).contains("赵六\n访客\n13900000001\n有效期：" + public_function.getOldDate(7)));
		TestEnv.app().getSharedPreferences("userInfo", 0).edit().clear().commit(); // as after a logout
		// The new account must log in with the password exactly as typed.
		TestEnv.knownDevice("13900000001");
		assertEquals("the password as typed", LoadingActivity.class.getName(),
				TestEnv.loginWith("13900000001", "Zhou8888Ab").getComponent().getClassName());
	}

	/** The member 李四's lighting devices, opened from the device permission screen as a user does. */
	private static Intent memberLighting() throws InterruptedException {
		DevicePowerActivity dp = Robolectric.buildActivity(DevicePowerActivity.class).setup().get();
		ListView lv = dp.findViewById(R.id.lv_list);
		// The list has 20 rows, one per member and control type. The loop keeps the last row that
		// matches u10002 and lighting.
		TestEnv.waitFor("rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
		int at = -1;
		for (int i = 0; i < 20; i++) {
			UserPower u = (UserPower) lv.getAdapter().getItem(i);
			if ("u10002".equals(u.getUserId()) && "lighting".equals(u.getControlTypeCode())) at = i;
		}
		// at stays -1 if no row matches.
		shadowOf(lv).performItemClick(at);
		Intent detail = TestEnv.nextStarted(dp);
		assertEquals("13800000002", detail.getStringExtra("userCode"));
		return detail;
	}

	@Test
	public void devicePowerListsMembersByTypeAndSavesAMembersDevices() throws Exception {
		Intent detail = memberLighting();
		// D001 starts out allowed. Tapping it turns it off.
		ToggleButton d001 = powerSwitch(detail, true);
		d001.performClick();
		Activity screen = (Activity) d001.getContext();
		ListView lv = screen.findViewById(R.id.lv_list);
		// Rebinding row 0 into its own view must keep the tapped state.
		assertFalse("rebound", ((ToggleButton) lv.getAdapter().getView(0, lv.getChildAt(0), lv).findViewById(R.id.img_in)).isChecked());
		UserPower d002 = new UserPower();
		d002.setControlSetCode("D002");
		// A two-row adapter with a blank second permission for D002 tests view reuse directly.
		DeviceDetailPowerListAdapter two = new DeviceDetailPowerListAdapter(screen, Arrays.asList((UserPower) lv.getAdapter().getItem(0), d002), new ArrayList<String>());
		View row = two.getView(0, null, lv);
		row.findViewById(R.id.img_in).performClick();
		// Row 0's view, tapped, is reused for row 1. It must show row 1's unchecked state and the
		// switch_cut background, not row 0's.
		ToggleButton recycled = two.getView(1, row, lv).findViewById(R.id.img_in);
		assertFalse(recycled.isChecked());
		assertEquals(R.drawable.switch_cut, shadowOf(recycled.getBackground()).getCreatedFromResId());
		click(screen, R.id.tv_commit);
		TestEnv.waitFor("saved", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		// After saving, the reopened detail screen must show D001 off.
		powerSwitch(detail, false);
	}

	/** The switch of the member's only lighting device once the detail screen shows its permission. */
	private static ToggleButton powerSwitch(Intent detail, boolean on) throws InterruptedException {
		DeviceDetailPowerActivity dd = Robolectric.buildActivity(DeviceDetailPowerActivity.class, detail).setup().get();
		ListView lv = dd.findViewById(R.id.lv_list);
		// One second of looper time runs the screen's posted work before the device list is
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestEnv.waitFor("device list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1
				&& dd.findViewById(R.id.sl).getVisibility() == View.VISIBLE);
		shadowOf(lv).populateItems();
		ToggleButton t = lv.getChildAt(0).findViewById(R.id.img_in);
		assertEquals(on, t.isChecked());
		return t;
	}

	@Test
	public void powerSetShowsAndSavesTheFunctionsAMemberMayUseOfADevice() throws Exception {
		// The toggle's context is the detail activity, so a tap on its first row opens the power
		// set screen for D001.
		Activity detail = (Activity) powerSwitch(memberLighting(), true).getContext();
		shadowOf((ListView) detail.findViewById(R.id.lv_list)).performItemClick(0);
		Intent start = TestEnv.nextStarted(detail);
		assertEquals("客厅吊灯 13800000002 D001", start.getStringExtra("deviceName") + " "
				+ start.getStringExtra("userCode") + " " + start.getStringExtra("deviceCode"));
		LinearLayout functions = powerSet(start, true, true);
		// The version is read before saving. Saving must raise it by exactly one.
		String version = cloud.dataVersion("G001");
		// Child 0 is the linear function. Tapping it turns it off, and the reopened screen then
		// shows linear off and switch on.
		functions.getChildAt(0).findViewById(R.id.tb_power_switch).performClick();
		click((Activity) functions.getContext(), R.id.tv_commit);
		TestEnv.waitFor("saved", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		assertEquals(Integer.parseInt(version) + 1, Integer.parseInt(cloud.dataVersion("G001")));
		powerSet(start, false, true);
	}

	/** The device's action functions on the permission screen, checked as on says, sorted by name (linear, switch). */
	private static LinearLayout powerSet(Intent start, boolean... on) throws InterruptedException {
		PowerSetActivity ps = Robolectric.buildActivity(PowerSetActivity.class, start).setup().get();
		assertEquals("客厅吊灯权限", ((TextView) ps.findViewById(R.id.title)).getText().toString());
		LinearLayout l = ps.findViewById(R.id.ll_action);
		// The function rows appear asynchronously. The wait ends when there is one row per
		// expected state.
		TestEnv.waitFor("functions", () -> l.getChildCount() == on.length);
		for (int i = 0; i < on.length; i++) assertEquals(on[i], ((ToggleButton) l.getChildAt(i).findViewById(R.id.tb_power_switch)).isChecked());
		return l;
	}
}
