/*
 * Exercises wake-word and press-to-talk voice control, the push alias and push-driven logout, the
 * update download and install, and gateway reconnection after network changes, with user
 * 13800000001 signed in against local cloud and gateway servers. Speech input comes from the
 * SpeechSource classes of the two recognisers: tests queue sentences with say, and tearDown clears
 * them. Frames the app sends to the gateway are checked through gateway.nextOrder and
 * TestEnv.order, which return the next frame of a given kind. Audio recording and connectivity are
 * driven through Robolectric shadows.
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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.aip.asrwakeup3.core.SpeechSource;
import com.wc.wisecreatehomeautomation.common.NettyClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jpush.android.service.PushChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class VoicePushUpdateTest {
	/**
	 * The intent that sign-in leaves for the home screen, used by TestEnv.home or by extra
	 * MainActivity builds.
	 */
	private Intent main;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		main = TestEnv.signIn("13800000001");
	}

	@After
	public void tearDown() {
		// Clearing both speech sources keeps sentences that a test queued but did not use away
		// from later tests.
		SpeechSource.clear();
		com.alibaba.idst.util.SpeechSource.clear();
		TestEnv.stop();
	}

	private static void touch(View v, int action) {
		// Sends one touch event of the given action at (1,1) with zero timestamps; press-to-talk
		// is a DOWN followed by an UP.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void wakeWordSendsTheSentenceAndAQuietPanelCloses() throws Exception {
		MainActivity act = TestEnv.home(main);
		View panel = act.findViewById(R.id.rl_wake);
		TextView said = act.findViewById(R.id.tv_wake);
		// The wake phrase comes first, then the sentence, which appears in tv_wake on the open
		// panel.
		SpeechSource.say("小睿小睿");
		SpeechSource.say("打开客厅灯");
		TestEnv.waitFor("sentence shown", () -> "打开客厅灯".equals(said.getText().toString()));
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The panel closes by itself after the sentence, which reaches the gateway as the command
		// of the first data entry of an asrcontrol order.
		TestEnv.waitFor("panel closed after the sentence", () -> panel.getVisibility() != View.VISIBLE);
		assertEquals("打开客厅灯", TestEnv.order("asrcontrol").getJSONArray("data").getJSONObject(0).getString("command"));
		TestEnv.waitFor("control success", () -> "控制成功".equals(ShadowToast.getTextOfLatestToast()));

		// With RECORD_AUDIO granted, tapping the voice button must open the panel in its listening
		// state.
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		act.findViewById(R.id.img_voice).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("小睿正在聆听...", ((TextView) act.findViewById(R.id.tv_name)).getText().toString());
		// With no sentence queued, after 5 s of looper time the panel shows a no-speech message
		// and stays open; one more second hides it as INVISIBLE, not GONE.
		TestEnv.idleFor(5000);
		assertTrue(said.getText().toString().contains("没有检测到说话"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		TestEnv.idleFor(1000);
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void voiceControlGetsATokenAndSendsWhatIsHeldToSay() throws Exception {
		TestEnv.home(main);
		Activity voice = Robolectric.buildActivity(VoiceControlActivity.class).setup().get();
		View button = voice.findViewById(R.id.img_voice);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		// With no token stored yet, the press ends in the recognition error toast.
		TestEnv.waitFor("failure without a token", () -> "语音识别出错！".equals(ShadowToast.getTextOfLatestToast()));

		// An asrtoken order then reaches the gateway, and the token and its expiry in epoch
		// seconds are kept in userInfo.
		assertNotNull(TestEnv.order("asrtoken"));
		SharedPreferences user = voice.getSharedPreferences("userInfo", 0);
		TestEnv.waitFor("token kept", () -> !user.getString("tokenID", "").isEmpty());
		assertTrue(Long.parseLong(user.getString("expireTime", "0")) > System.currentTimeMillis() / 1000);
		// This sentence is queued in the other recogniser's SpeechSource, the one that
		// press-to-talk reads here.
		com.alibaba.idst.util.SpeechSource.say("关闭空调");
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		TextView result = voice.findViewById(R.id.tv_message);
		TestEnv.waitFor("result shown", () -> "识别结果：关闭空调".equals(result.getText().toString()));
		assertEquals("关闭空调", TestEnv.order("asrcontrol").getJSONArray("data").getJSONObject(0).getString("command"));
		TestEnv.waitFor("control success", () -> "控制成功".equals(ShadowToast.getTextOfLatestToast()));

		// A second VoiceControlActivity finds the kept, unexpired token, so no new asrtoken order
		// arrives within 500 ms.
		Robolectric.buildActivity(VoiceControlActivity.class).setup();
		TestEnv.idleFor(100);
		assertNull("a kept token is not asked again", gateway.nextOrder("asrtoken", 500));
	}

	@Test
	public void pushAliasDoorAlarmAndKickedOut() throws Exception {
		// Push extras on the main intent make the home screen show the push message in a dialog at
		// start.
		main.putExtra("pushtitle", "门磁报警").putExtra("pushmessage", "大门被打开").putExtra("pushtype", "door_alarm");
		MainActivity act = TestEnv.home(main);
		assertTrue(TestEnv.dialogTexts().contains("大门被打开"));
		TestEnv.waitFor("alias set", () -> "u10001".equals(act.getSharedPreferences("jpush", 0).getString("alias", null)));
		// push returns false for an alias other than the signed-in u10001 and true for it; the
		// kick then opens LoginActivity within 3 s of looper time and clears user_id.
		assertFalse(PushChannel.push(act, "u10002", "kick"));
		assertTrue(PushChannel.push(act, "u10001", "kick"));
		TestEnv.idleFor(3000);
		Intent login = shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("", act.getSharedPreferences("userInfo", 0).getString("user_id", ""));
	}

	@Test
	public void aQuickSecondPressEndsTheFirstRecordingAndEveryRecorderIsReleased() throws Exception {
		// A stored token whose expiry lies far in the future lets each press record without first
		// fetching a token.
		TestEnv.app().getSharedPreferences("userInfo", 0).edit().putString("tokenID", "t").putString("expireTime", "9999999999").commit();
		List<AudioRecord> recorders = new CopyOnWriteArrayList<AudioRecord>();
		// Each AudioRecord that asks for a source is added once, so the list counts distinct
		// recorders.
		ShadowAudioRecord.setSourceProvider(r -> {
			if (!recorders.contains(r)) recorders.add(r);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
					try {
						// Each read sleeps 300 ms and then reports size bytes, so a recording is
						// still busy when the second press comes.
						Thread.sleep(300); // a read that blocks until its frame is heard
					} catch (InterruptedException e) {
					}
					return size;
				}
			};
		});
		try {
			View button = Robolectric.buildActivity(VoiceControlActivity.class).setup().get().findViewById(R.id.img_voice);
			touch(button, MotionEvent.ACTION_DOWN);
			TestEnv.waitFor("the first recording", () -> recorders.size() == 1);
			// Release and press again at once; a second recorder must appear, and both must end
			// STATE_UNINITIALIZED, that is released.
			touch(button, MotionEvent.ACTION_UP);
			touch(button, MotionEvent.ACTION_DOWN);
			TestEnv.waitFor("the second recording", () -> recorders.size() == 2);
			touch(button, MotionEvent.ACTION_UP);
			TestEnv.waitFor("both recorders released", () -> recorders.size() == 2
					&& recorders.stream().allMatch(r -> r.getState() == AudioRecord.STATE_UNINITIALIZED));
		} finally {
			// The provider was set through a static call on ShadowAudioRecord, so it is cleared
			// here even when an assert fails.
			ShadowAudioRecord.clearSource();
		}
	}

	private static Intent install(Activity act) throws Exception {
		Intent[] found = new Intent[1];
		TestEnv.waitFor("install started", () -> {
			// Drains every activity started so far and keeps the last ACTION_VIEW, repeating until
			// one is found.
			for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null;) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) found[0] = i;
			}
			return found[0] != null;
		});
		// The install intent must name the APK MIME type, use a content URI and grant read access
		// to it.
		assertEquals("application/vnd.android.package-archive", found[0].getType());
		assertEquals("content", found[0].getData().getScheme());
		assertTrue(found[0].getFlags() + " grants no read", (found[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		return found[0];
	}

	@Test
	public void newerVersionIsDownloadedAndInstalledForcedWithoutAsking() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		// The second argument picks the mode: release 2 with "0" is asked about first, and release
		// 3 with "1" below installs without asking.
		cloud.setRelease(2, "0");
		MainActivity act = TestEnv.home(main);
		TestEnv.waitFor("asked", () -> TestEnv.dialogTexts().contains("发现新版本"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the tap lets the download start and show its progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Querying the install URI through the content resolver gives the downloaded file's size,
		// which must be above zero.
		try (Cursor apk = act.getContentResolver().query(install(act).getData(), null, null, null, null)) {
			assertTrue(apk.moveToFirst() && apk.getLong(apk.getColumnIndex(OpenableColumns.SIZE)) > 0);
		}
		assertEquals(100, ((ProgressDialog) progress).getProgress());
		assertFalse(progress.isShowing());

		cloud.setRelease(3, "1");
		// Counting the shown dialogs first lets the loop check only those the forced MainActivity
		// showed: each must be a progress dialog whose cancel button is GONE.
		int shown = ShadowDialog.getShownDialogs().size();
		MainActivity forced = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		install(forced);
		for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
			assertTrue("not asked", d instanceof ProgressDialog);
			assertEquals("no cancel", View.GONE, ((ProgressDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		}
	}

	private static void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) TestEnv.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Sets the active network to a connected or disconnected Wi-Fi and broadcasts
		// CONNECTIVITY_ACTION, and idling lets receivers react at once.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
		TestEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The gateway goes away while the network is down, comes back, and the network returns. */
	private static void dropAndReconnect() throws Exception {
		// The network goes down before the gateway stops, so the client's reconnect attempt
		// happens while offline.
		network(false);
		int tcp = gateway.getTcpPort(), udp = gateway.getUdpPort();
		gateway.stop();
		TestEnv.waitFor("link down", () -> !NettyClient.getInstance().getState());
		// Restarts on the same ports, because AppConfig still points the app at them.
		gateway = new GatewayServer(tcp, udp);
		gateway.start();
		Thread.sleep(3500); // the client's own retry (3 s) finds no network and gives up
		// No login within 100 ms after the retry window shows the retry gave up; only the
		// network's return brings a new login within 8 s.
		assertNull(gateway.nextOrder("login", 100));
		network(true);
		assertNotNull(gateway.nextOrder("login", 8000));
	}

	@Test
	public void connectivityChangeReconnectsOnlineAndInLan() throws Exception {
		TestEnv.home(main);
		dropAndReconnect();
		// The second round runs with inner set, and lastDiscovery shows that the client then found
		// the gateway by UDP.
		TestEnv.app().getSharedPreferences("userInfo", 0).edit().putBoolean("inner", true).commit();
		dropAndReconnect();
		assertNotNull("found by UDP", gateway.lastDiscovery());
	}
}
