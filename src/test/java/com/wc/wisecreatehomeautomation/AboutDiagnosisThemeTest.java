/*
 * Robolectric tests that sign in against the TestEnv fake cloud and gateway, then drive the about
 * page, the fault-diagnosis screens and the theme screen. They check what each screen shows and
 * which gateway orders it sends. setUp starts a fresh environment for every test and tearDown
 * stops it. Replies come from background threads, so results are awaited with TestEnv.waitFor
 * polls. Main-looper idling advances the screens' scheduled UI work.
 */
package com.wc.wisecreatehomeautomation;

import static com.wc.wisecreatehomeautomation.SettingsAccountTest.click;
import static com.wc.wisecreatehomeautomation.SettingsAccountTest.open;
import static com.wc.wisecreatehomeautomation.TestEnv.cloud;
import static com.wc.wisecreatehomeautomation.TestEnv.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.adapter.CheckDeviceAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutDiagnosisThemeTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		// Every test starts as a signed-in user on the home screen.
		TestEnv.home(TestEnv.signIn("13800000001"));
	}

	@After
	public void tearDown() {
		TestEnv.stop();
	}

	/**
	 * Gives the resource id the image's drawable was created from, so status icons are compared by
	 * resource rather than by pixels.
	 */
	private static int shownResource(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aboutShowsVersionContactPhoneAndOpensThePrivacyAndHelpPages() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The shown version must equal the installed package's versionName exactly.
		assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName, ((TextView) about.findViewById(R.id.tv_version_code)).getText().toString());
		TextView phone = about.findViewById(R.id.tv_phone);
		// The phone number appears only after it has been fetched, so it is polled for rather than
		// read at once.
		TestEnv.waitFor("contact phone", () -> phone.getVisibility() == View.VISIBLE);
		assertEquals("联系电话：400-800-8001", phone.getText().toString());
		TextView power = about.findViewById(R.id.tv_power);
		((Spanned) power.getText()).getSpans(0, 4, ClickableSpan.class)[0].onClick(power);
		// Tapping the first clickable span within the first four characters must start the privacy
		// page, which open then takes and builds.
		PowerBookActivity privacy = open(about, PowerBookActivity.class);
		assertEquals("https://docs.example/help/android/yszc.html", shadowOf((WebView) privacy.findViewById(R.id.wv_book)).getLastLoadedUrl());
		BookActivity help = Robolectric.buildActivity(BookActivity.class).setup().get();
		assertEquals("https://download.homeautomation.example/help/android/info.html", shadowOf((WebView) help.findViewById(R.id.wv_book)).getLastLoadedUrl());
	}

	@Test
	public void faultDiagnosisChecksNetworkGatewayAndEachDevice() throws Exception {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		click(config, R.id.rl_net);
		NetStateActivity net = open(config, NetStateActivity.class);
		// Lets the diagnosis screen post its gateway check before the fake gateway is asked for
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull(gateway.nextOrder("checkgateway", 5000));
		ImageView gw = net.findViewById(R.id.img_03);
		// The gateway light turns green only after the fake gateway answers; the network lights
		// must already be green by then.
		TestEnv.waitFor("gateway online", () -> shownResource(gw) == R.drawable.green);
		assertEquals(R.drawable.green, shownResource(net.findViewById(R.id.img_01)));
		assertEquals(R.drawable.green, shownResource(net.findViewById(R.id.img_02)));
		Thread.sleep(1000);
		click(config, R.id.rl_device);
		CheckDeviceActivity check = open(config, CheckDeviceActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The device check order must list all ten devices of the test home.
		assertEquals(10, gateway.nextOrder("checkdevice", 5000).getJSONArray("data").length());
		ListView lv = check.findViewById(R.id.lv_list);
		TestEnv.waitFor("devices checked", () -> {
			// populateItems lays out the rows, so getChildAt(0) exists on each poll.
			shadowOf(lv).populateItems();
			ImageView mark = lv.getChildAt(0).findViewById(R.id.img_devicestate);
			return mark.getDrawable() != null && shownResource(mark) == R.drawable.gou;
		});
		assertEquals(10, lv.getAdapter().getCount());
		// The answer map holds only the first device, so the second row has no answer.
		HashMap<String, String> firstOnly = new HashMap<>();
		firstOnly.put(((DeviceModel) lv.getAdapter().getItem(0)).getDeviceCode(), "online");
		CheckDeviceAdapter partly = new CheckDeviceAdapter(check, Arrays.asList((DeviceModel) lv.getAdapter().getItem(0),
				(DeviceModel) lv.getAdapter().getItem(1)), firstOnly);
		// Row 1 is drawn into the view made for row 0, which carries row 0's mark. The assertion
		// requires the adapter to clear the mark rather than leave it behind.
		View recycled = partly.getView(1, partly.getView(0, null, lv), lv);
		assertNull("no mark without an answer", ((ImageView) recycled.findViewById(R.id.img_devicestate)).getDrawable());
	}

	@Test
	public void themesOfTheHomeAreShownAndAFailedLoadShowsTheFailureView() throws Exception {
		ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
		GridView grid = theme.findViewById(R.id.gv_theme);
		TestEnv.waitFor("themes", () -> grid.getAdapter() != null);
		shadowOf(grid).populateItems();
		assertTrue(TestEnv.texts(grid), TestEnv.texts(grid).contains("经典蓝") && TestEnv.texts(grid).contains("夜间黑"));
		// With the cloud stopped, the second theme screen gets no reply. Idling AppConfig.outtime
		// seconds runs its countdown to the end, which must show the failure view and hide the
		// loading one.
		cloud.stop();
		ThemeActivity failed = Robolectric.buildActivity(ThemeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.outtime));
		assertEquals(View.VISIBLE, failed.findViewById(R.id.empty).getVisibility());
		assertEquals(View.INVISIBLE, failed.findViewById(R.id.loading).getVisibility());
	}

	/** Opens the theme screen while the cloud holds its answer for the given seconds of the countdown. */
	private static ThemeActivity themesAnsweredAfter(int seconds) throws Exception {
		ThemeActivity theme;
		// Holding the cloud's monitor while the looper idles keeps the answer back, so the list
		// arrives only after the given seconds of countdown have run.
		synchronized (cloud) {
			theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		}
		GridView grid = theme.findViewById(R.id.gv_theme);
		TestEnv.waitFor("themes", () -> grid.getAdapter() != null);
		return theme;
	}

	@Test
	public void themesArrivingInTheLastSecondOrAfterTheCountdownShowNoFailureView() throws Exception {
		// After outtime minus one seconds, one more second ends the countdown after the answer
		// came, and the failure view must stay gone.
		ThemeActivity last = themesAnsweredAfter(AppConfig.outtime - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, last.findViewById(R.id.empty).getVisibility());
		// An answer that arrives exactly at the end of the countdown must also leave the failure
		// view gone.
		ThemeActivity late = themesAnsweredAfter(AppConfig.outtime);
		assertEquals(View.GONE, late.findViewById(R.id.empty).getVisibility());
	}
}
