/*
 * Runs the sign-in paths against the cloud that TestEnv starts before each test and stops after
 * it. These are a login on a trusted device, a local refusal and a server refusal, privacy consent
 * on first start, the SMS check for a new device, a password reset, and the refusals shown while
 * loading. Robolectric does not launch activities that a screen starts, so each step builds the
 * next screen from the intent the previous one recorded. A second tap on the same screen is
 * preceded by later.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.TestEnv.cloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	@After
	public void tearDown() {
		TestEnv.stop();
	}

	private static LoginActivity login() {
		// Builds a fresh LoginActivity on each call. The second call in the new-device test stands
		// for the next start of the app.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Past the screens' double-tap guard (real time) before the next tap. */
	private static void later() throws InterruptedException {
		Thread.sleep(1000);
		// Idling runs the tasks posted to the main looper during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent loadingAfterLogin(String phone, String password) throws InterruptedException {
		Intent loading = TestEnv.loginWith(phone, password);
		// The login must lead to LoadingActivity. Any other target fails here.
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		return loading;
	}

	/** Runs LoadingActivity and waits for the dialog that sends the user back to login. */
	private static String loadingRefusal(String phone) throws InterruptedException {
		// The password 123456 is the one the tests use for these accounts.
		Robolectric.buildActivity(LoadingActivity.class, loadingAfterLogin(phone, "123456")).setup();
		TestEnv.waitFor("the loading dialog", () -> TestEnv.dialogTexts().contains("即将返回登录界面"));
		// Returns every dialog text, so the caller can check which reason was given.
		return TestEnv.dialogTexts();
	}

	@Test
	public void loginOnTrustedDeviceDownloadsTheHomeAndOpensMain() throws Exception {
		Intent main = TestEnv.signIn("13800000001");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The device table exists only once the downloaded home database is in place.
		assertTrue(com.wc.wisecreatehomeautomation.db.DBOpenHelper.tableExists("device"));
	}

	@Test
	public void emptyPhoneIsRefusedLocallyAndAWrongPasswordShowsTheServersError() throws Exception {
		TestEnv.knownDevice("13800000001");
		LoginActivity login = login();
		// An empty phone is refused before any request, so the cloud count stays 0.
		TestEnv.typeLogin(login, "", "123456");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("用户名或者密码不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, cloud.requestCount());
		// Without this wait the next tap would fall inside the double-tap guard.
		later();
		TestEnv.typeLogin(login, "13800000001", "654321");
		TestEnv.waitFor("the error dialog", () -> TestEnv.dialogTexts().contains("密码错误"));
		// Only the wrong-password login reached the cloud.
		assertEquals(1, cloud.requestCount());
	}

	@Test
	public void firstStartAsksForPrivacyConsentAndAgreeingLetsTheLoginGoOn() throws Exception {
		LoginActivity login = login();
		assertTrue(TestEnv.dialogTexts().contains("隐私政策"));
		Spanned body = (Spanned) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message1)).getText();
		// The first clickable span of the dialog body must cover exactly the policy title.
		ClickableSpan link = body.getSpans(0, body.length(), ClickableSpan.class)[0];
		assertEquals("《示例应用用户隐私政策》", body.subSequence(body.getSpanStart(link), body.getSpanEnd(link)).toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		// Agreeing leaves the login screen open.
		assertFalse(login.isFinishing());
		((CheckBox) login.findViewById(R.id.cb_check)).setChecked(true);
		TestEnv.typeLogin(login, "13800000001", "123456");
		// The bt_commit view appears only once the device check is shown.
		TestEnv.waitFor("the device check", () -> login.findViewById(R.id.bt_commit) != null);
	}

	@Test
	public void newDevicePassesTheSmsCheckAndIsTrustedNextTime() throws Exception {
		// Setting the power flag first keeps the consent dialog, seen in the previous test, out of
		// the way.
		TestEnv.app().getSharedPreferences("powerInfo", 0).edit().putBoolean("power", true).commit();
		LoginActivity login = login();
		TestEnv.typeLogin(login, "13800000001", "123456");
		TestEnv.waitFor("the device check", () -> login.findViewById(R.id.bt_commit) != null);
		// The confirm view is the sibling that follows ll_login in their shared parent.
		View confirm = ((ViewGroup) login.findViewById(R.id.ll_login).getParent()).getChildAt(1);
		confirm.findViewById(R.id.tv_captcha).performClick();
		TestEnv.waitFor("the SMS", () -> cloud.lastSmsCode("13800000001") != null);
		String code = cloud.lastSmsCode("13800000001");
		EditText captcha = confirm.findViewById(R.id.et_captcha);
		// A wrong code is sent first, so the server's refusal is seen before the right code is
		// accepted.
		captcha.setText(SettingsAccountTest.otherCode(code));
		confirm.findViewById(R.id.bt_commit).performClick();
		TestEnv.waitFor("the server's refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		captcha.setText(code);
		confirm.findViewById(R.id.bt_commit).performClick();
		Intent loading = TestEnv.nextStarted(login);
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		// The device id saved in preferences must now be trusted by the cloud for this phone.
		String device = TestEnv.app().getSharedPreferences("deviceInfo", 0).getString("deviceid", "");
		assertTrue(cloud.isTrusted("13800000001", device));
		// next start: the remembered user is checked and goes straight on
		LoginActivity again = login();
		assertEquals(LoadingActivity.class.getName(), TestEnv.nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordIsReplacedAndTheNewOneLogsIn() throws Exception {
		TestEnv.knownDevice("13800000001");
		LoginActivity login = login();
		login.findViewById(R.id.tv_forget_password).performClick();
		// Reset is opened with the TYPE extra set to F.
		Intent forgetIntent = shadowOf(login).getNextStartedActivity();
		assertEquals("F", forgetIntent.getStringExtra("TYPE"));
		Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, forgetIntent).setup().get();
		((EditText) forget.findViewById(R.id.et_user)).setText("13800000001");
		forget.findViewById(R.id.tv_code).performClick();
		TestEnv.waitFor("the SMS", () -> cloud.lastSmsCode("13800000001") != null);
		String code = cloud.lastSmsCode("13800000001");
		((EditText) forget.findViewById(R.id.et_code)).setText(SettingsAccountTest.otherCode(code));
		((EditText) forget.findViewById(R.id.et_code01)).setText("abcdef");
		((EditText) forget.findViewById(R.id.et_code02)).setText("abcdef");
		later();
		forget.findViewById(R.id.tv_commit).performClick();
		TestEnv.waitFor("the server's refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) forget.findViewById(R.id.et_code)).setText(code);
		later();
		forget.findViewById(R.id.tv_commit).performClick();
		TestEnv.waitFor("the done dialog", () -> TestEnv.dialogTexts().contains("操作成功"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
		// OK on the done dialog returns to LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(forget).getNextStartedActivity().getComponent().getClassName());
		// Only the new password is tried, and it must reach LoadingActivity.
		loadingAfterLogin("13800000001", "abcdef");
	}

	@Test
	public void databaseFileWithAnotherMd5IsRefused() throws Exception {
		TestEnv.knownDevice("13800000001");
		// With a wrong file served, loading must stop and name the failed file check.
		cloud.setServeWrongFile(true);
		assertTrue(loadingRefusal("13800000001").contains("数据库文件校验失败"));
	}

	@Test
	public void accountWithoutHomeIsNotActivated() throws Exception {
		TestEnv.knownDevice("13800000003");
		assertTrue(loadingRefusal("13800000003").contains("账号未激活"));
	}
}
