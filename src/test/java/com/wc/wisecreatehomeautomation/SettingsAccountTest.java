/*
 * Drives the settings and account screens under Robolectric against local cloud and gateway
 * servers that TestEnv starts before each test and stops after it, with user 13800000001 already
 * signed in. Static helpers click views, type text, tap OK on the latest dialog and follow the
 * next started activity, so each test reads as a series of user steps. Every wait goes through
 * TestEnv.waitFor, which runs the main looper until a condition holds, so the servers' replies can
 * reach the UI. The tests cover the shown and uploaded avatar, the version check, logout cleanup,
 * the voice preference, password and phone changes, and profile edits.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.TestEnv.cloud;
import static com.wc.wisecreatehomeautomation.TestEnv.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.wc.wisecreatehomeautomation.fragment.FourthSetFragment;
import com.wc.wisecreatehomeautomation.phototask.CropImage;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
	/**
	 * The intent that sign-in leaves for the home screen; tests that need MainActivity build it
	 * from this through TestEnv.home.
	 */
	private Intent main;

	@Before
	public void setUp() throws Exception {
		// Must run before signIn, because signIn trusts the device on the cloud server that start
		// creates.
		TestEnv.start();
		main = TestEnv.signIn("13800000001");
	}

	@After
	public void tearDown() {
		// Closes the gateway client and both servers, so the next test's start can wait for a
		// fresh client and bind new ports.
		TestEnv.stop();
	}

	/**
	 * Encodes an 8x8 bitmap filled with one ARGB colour as PNG, which is lossless, so pixel (1,1)
	 * decodes back to exactly that colour; the avatar waits compare against it.
	 */
	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Uploads a one-colour avatar for the user, as the avatar screen does. */
	static void postAvatar(String userId, int color) throws Exception {
		// Posts a JSON body with userid and the Base64 PNG to the cloud's /image/ endpoint; the
		// 200 check makes a failed upload stop the test here rather than in a later avatar wait.
		HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/image/").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("{\"userid\":\"" + userId + "\",\"data\":\"" + Base64.getEncoder().encodeToString(png(color)) + "\"}").getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Taps tv_ok on whichever dialog was shown last, so call it only once the wanted dialog is
	 * showing.
	 */
	static void dialogOk() {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
	}

	/**
	 * Takes the next started activity, skipping intents without a component, checks that it is of
	 * type, and builds it from that intent through setup so it is created and resumed.
	 */
	static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
		Intent next = TestEnv.nextStarted(from);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Gets the SMS code for phone through the screen's "get code" button and types it in. */
	static void smsCode(Activity a, int button, int field, String phone) throws InterruptedException {
		click(a, button);
		// The code is read from the cloud server's record for the phone, not from the screen; it
		// exists only after the server has handled the button's request.
		TestEnv.waitFor("SMS code", () -> cloud.lastSmsCode(phone) != null);
		type(a, field, cloud.lastSmsCode(phone));
	}

	/** A 4-digit code that is not code. */
	static String otherCode(String code) {
		return "0000".equals(code) ? "1111" : "0000";
	}

	/** Opens the account screen's row, passes its SMS check and commits the new value, typed twice. */
	private static ForgetPasswordActivity change(UserMessageActivity um, int row, String value) throws InterruptedException {
		click(um, row);
		ForgetPasswordActivity fp = open(um, ForgetPasswordActivity.class);
		smsCode(fp, R.id.tv_code, R.id.et_code, "13800000001");
		type(fp, R.id.et_code01, value);
		type(fp, R.id.et_code02, value);
		Thread.sleep(600);
		click(fp, R.id.tv_commit);
		// This dialog text is the only sign that the server accepted the change; callers then tap
		// OK or query the server.
		TestEnv.waitFor("done dialog", () -> TestEnv.dialogTexts().contains("即将返回登录界面"));
		return fp;
	}

	@Test
	public void settingsTabShowsAvatarSaysUpToDateAndLogsOut() throws Exception {
		// A pure green avatar is uploaded first so the settings tab has one to load; the wait
		// below compares pixel (1,1) against 0xff00ff00.
		postAvatar("u10001", 0xff00ff00);
		MainActivity act = TestEnv.home(main);
		click(act, R.id.rb_set);
		TestEnv.waitFor("settings tab", () -> act.findViewById(R.id.tv_out) != null);
		// The signed-in phone number must appear among the visible texts of the fragment
		// container.
		assertTrue(TestEnv.texts(act.findViewById(R.id.rl_main_fragmengt)).contains("13800000001"));
		ImageView img = act.findViewById(R.id.img_main);
		TestEnv.waitFor("avatar", () -> img.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) img.getDrawable()).getBitmap().getPixel(1, 1) == 0xff00ff00);
		click(act, R.id.rl_update);
		TestEnv.waitFor("up to date", () -> TestEnv.dialogTexts().contains("当前已是最新版本"));
		// While signed in, the push alias equals user id u10001; logout must remove it.
		assertEquals("u10001", act.getSharedPreferences("jpush", 0).getString("alias", null));
		Thread.sleep(1000);
		click(act, R.id.tv_out);
		dialogOk();
		TestEnv.waitFor("alias cleared", () -> act.getSharedPreferences("jpush", 0).getString("alias", null) == null);
		// Logout must also send the gateway a logout order within 5 s and leave userInfo with no
		// entries.
		assertNotNull(gateway.nextOrder("logout", 5000));
		assertTrue(act.getSharedPreferences("userInfo", 0).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), TestEnv.nextStarted(act).getComponent().getClassName());
		assertTrue(act.isFinishing());
		// Destroying the home screen through the controller that home() kept lets the next line
		// check that the settings fragment unregistered its receivers.
		TestEnv.mainScreen.pause().stop().destroy();
		assertEquals("the settings tab's receiver stays", 0, TestEnv.receiversOf(FourthSetFragment.class));
		TestEnv.idleFor(12000); // the home tab's 5 s status loop stopped with the screen
	}

	@Test
	public void voiceToggleIsStoredAndPasswordChangeTakesTheNewPassword() throws Exception {
		UserMessageActivity um = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
		ToggleButton voice = um.findViewById(R.id.tb_check);
		// TestEnv.start resets AppConfig.voice to "1", so the toggle starts checked; switching it
		// off stores "0" under voice in userInfo.
		assertTrue(voice.isChecked());
		voice.performClick();
		assertFalse(voice.isChecked());
		assertEquals("0", um.getSharedPreferences("userInfo", 0).getString("voice", null));
		ForgetPasswordActivity fp = change(um, R.id.rl_changepass, "654321");
		dialogOk();
		// Success ends at LoginActivity, and a fresh login with the new password reaching
		// LoadingActivity shows the server took the new password.
		assertEquals(LoginActivity.class.getName(), TestEnv.nextStarted(fp).getComponent().getClassName());
		assertEquals(LoadingActivity.class.getName(), TestEnv.loginWith("13800000001", "654321").getComponent().getClassName());
	}

	@Test
	public void phoneChangeMovesTheAccountToTheNewNumber() throws Exception {
		UserMessageActivity um = Robolectric.buildActivity(UserMessageActivity.class).setup().get();
		change(um, R.id.rl_changephone, "13900000009");
		// The cloud server now maps the new number to the same user id and the old number to none.
		assertEquals("u10001", cloud.userId("13900000009"));
		assertNull(cloud.userId("13800000001"));
	}

	@Test
	public void profileNameAndRemarksAreSavedAndAnEmptyNameIsRefused() throws Exception {
		UserChangeActivity uc = Robolectric.buildActivity(UserChangeActivity.class).setup().get();
		// The profile screen loads the stored name 张三 for this account.
		assertEquals("张三", ((TextView) uc.findViewById(R.id.et_name)).getText().toString());
		// A single space is refused like an empty name, so the screen checks the name after
		// trimming.
		type(uc, R.id.et_name, " ");
		click(uc, R.id.tv_commit);
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		type(uc, R.id.et_name, "张老三");
		type(uc, R.id.et_remarks, "一家之主");
		click(uc, R.id.tv_commit);
		TestEnv.waitFor("saved", () -> TestEnv.dialogTexts().contains("即将退出界面"));
		// After saving, the new name is stored in userInfo under guys_name.
		assertEquals("张老三", uc.getSharedPreferences("userInfo", 0).getString("guys_name", null));
		dialogOk();
		assertTrue(uc.isFinishing());
		// Clearing userInfo and logging in again shows the name is restored from the server, not
		// from the old local value.
		TestEnv.app().getSharedPreferences("userInfo", 0).edit().clear().commit();
		TestEnv.loginWith("13800000001", "123456");
		assertEquals("张老三", TestEnv.app().getSharedPreferences("userInfo", 0).getString("guys_name", null));
	}

	@Test
	public void newAvatarIsPickedCroppedUploadedAndShown() throws Exception {
		// Storage permissions are granted up front so the pick and crop flow starts without a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		postAvatar("u10001", 0xff00ff00);
		MainActivity act = TestEnv.home(main);
		click(act, R.id.rb_set);
		TestEnv.waitFor("settings tab", () -> act.findViewById(R.id.img_main) != null);
		ImageView img = act.findViewById(R.id.img_main);
		TestEnv.waitFor("old avatar", () -> img.getDrawable() instanceof BitmapDrawable);
		UserChangeActivity uc = Robolectric.buildActivity(UserChangeActivity.class).setup().get();
		ImageView icon = uc.findViewById(R.id.img_icon);
		// Width 8 tells the earlier uploaded 8x8 avatar apart from the 20-pixel one expected after
		// cropping.
		TestEnv.waitFor("old avatar on the profile", () -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 8);
		click(uc, R.id.img_icon);
		// Tapping the icon must start ACTION_PICK for a result; the test answers it below with a
		// file URI.
		Intent pick = shadowOf(uc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 40x20 red image is picked; the crop result is checked below to be 20x20.
		Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		wide.eraseColor(0xffff0000);
		File picked = new File(uc.getCacheDir(), "picked.png");
		try (FileOutputStream o = new FileOutputStream(picked)) {
			wide.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(uc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(uc).getNextStartedActivityForResult().intent;
		// CropImage, run from the crop intent, writes its output to the path in the image-path
		// extra and must have set RESULT_OK by the end of setup.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Bitmap cropped = BitmapFactory.decodeFile(crop.getStringExtra("image-path"));
		assertEquals(20, cropped.getWidth());
		assertEquals(20, cropped.getHeight());
		// Passing the cropper's result back to the profile screen leads to the upload, which
		// reports success with a toast.
		shadowOf(uc).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		TestEnv.waitFor("uploaded", () -> "图像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// Fetching /image/u10001 from the cloud shows the server now holds the 20-pixel image.
		HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "/image/u10001").openConnection();
		assertEquals(20, BitmapFactory.decodeStream(c.getInputStream()).getWidth());
		// The settings tab's ImageView, still alive in MainActivity, must also switch to the new
		// avatar.
		TestEnv.waitFor("settings tab avatar", () -> ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 20);
	}
}
