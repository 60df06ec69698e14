package com.wc.wisecreatehomeautomation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.gateway.GatewayServer;

/** Starts the cloud and gateway stand-ins on free ports of this machine and points AppConfig at them. */
public final class TestEnv {
	public static CloudServer cloud;
	public static GatewayServer gateway;
	/** The gateway login frame that home() took. */
	public static JSONObject login;
	/** The home screen that home() started, to take it through its lifecycle. */
	public static ActivityController<MainActivity> mainScreen;

	public static void start() throws Exception {
		// The client an earlier test left closes on its own work thread; wait for a fresh one.
		NettyClient old = NettyClient.getInstance();
		old.closeNetty();
		waitFor("the earlier gateway client closed", () -> NettyClient.getInstance() != old);
		AppConfig.voice = "1"; // a new install's voice prompts, whatever an earlier test switched
		gateway = new GatewayServer(0, 0);
		gateway.start();
		cloud = new CloudServer(0);
		cloud.setGatewayUdpPort(gateway.getUdpPort());
		cloud.start();
		AppConfig.testURL = cloud.baseUrl() + "/api";
		AppConfig.testImage = cloud.baseUrl() + "/image/";
		AppConfig.testDbFile = cloud.baseUrl() + "/dbfile/";
		AppConfig.gatewayHost = "127.0.0.1";
		AppConfig.gatewayPort = gateway.getTcpPort();
		AppConfig.udpGroup = "127.0.0.1";
		NetRequest.baseURL = AppConfig.testURL + "/";
		DBOpenHelper.ReSetDB();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The privacy policy agreed and this device trusted for the account, as after an earlier login. */
	public static void knownDevice(String phone) {
		app().getSharedPreferences("powerInfo", 0).edit().putBoolean("power", true).commit();
		app().getSharedPreferences("deviceInfo", 0).edit().putString("deviceid", "test-device").commit();
		cloud.trustDevice(phone, "test-device");
	}

	/** Types phone, password and the shown captcha into the login screen and taps 登录. */
	public static void typeLogin(LoginActivity login, String phone, String password) {
		((EditText) login.findViewById(R.id.et_user_name)).setText(phone);
		((EditText) login.findViewById(R.id.et_user_password)).setText(password);
		TextView captcha = login.findViewById(R.id.tv_captcha);
		((EditText) login.findViewById(R.id.et_captcha)).setText(captcha.getText());
		login.findViewById(R.id.btn_login).performClick();
	}

	/** The next app screen started (permission requests passed over), waiting for it. */
	public static Intent nextStarted(Activity from) throws InterruptedException {
		final Intent[] next = new Intent[1];
		waitFor("an activity started by " + from.getClass().getSimpleName(), () -> {
			next[0] = shadowOf(from).getNextStartedActivity();
			while (next[0] != null && next[0].getComponent() == null) next[0] = shadowOf(from).getNextStartedActivity();
			return next[0] != null;
		});
		return next[0];
	}

	/** Logs in through a new LoginActivity; the screen it starts next. */
	public static Intent loginWith(String phone, String password) throws InterruptedException {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typeLogin(screen, phone, password);
		return nextStarted(screen);
	}

	/** Logs in on a trusted device through LoginActivity and LoadingActivity; the home database is then local. */
	public static Intent signIn(String phone) throws InterruptedException {
		knownDevice(phone);
		Activity loader = Robolectric.buildActivity(LoadingActivity.class, loginWith(phone, "123456")).setup().get();
		return nextStarted(loader);
	}

	/** The home screen after sign-in, once its home tab has chosen the home and sent the gateway its login. */
	public static MainActivity home(Intent main) throws Exception {
		mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup();
		MainActivity act = mainScreen.get();
		login = gateway.nextOrder("login", 20000);
		assertNotNull("no login frame", login);
		waitFor("home chosen", () -> !act.getSharedPreferences("userInfo", 0).getString("group_code", "").isEmpty());
		return act;
	}

	/** Runs the main looper with the clock moving (delayed sends) until the gateway takes an order of that kind. */
	public static JSONObject order(String kind) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idleFor(50);
			JSONObject o = gateway.nextOrder(kind, 20);
			if (o != null) return o;
		}
		throw new AssertionError("no " + kind + " reached the gateway");
	}

	public static JSONObject report(String dcode, String stype, String svalue, String sparas, String stime) throws Exception {
		return new JSONObject().put("t", "reportinfo").put("dcode", dcode).put("stype", stype).put("svalue", svalue)
				.put("sparas", sparas).put("stime", stime);
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** All texts shown under a view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/** How many receivers the fragment class has registered and not unregistered. */
	public static long receiversOf(Class<?> fragment) {
		return shadowOf((Application) app()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver.getClass().getName().startsWith(fragment.getName() + "$")).count();
	}

	/** The texts of the dialog shown last, or "" when none shows. */
	public static String dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	public static void stop() {
		NettyClient.getInstance().closeNetty();
		if (cloud != null) cloud.stop();
		if (gateway != null) gateway.stop();
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
