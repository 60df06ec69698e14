/*
 * Plays a device's video channels with the ijk player and lets the user rename the device. On
 * creation it reads login fields from the "userInfo" preferences and takes the device from the
 * intent. It then parses the device row's "parameter" JSON from the local database into a list of
 * channel URLs and labels up to four channel buttons. The first URL is bound to the video view
 * without starting. After that, the start, pause, sound and channel buttons drive playback through
 * the shared flags isPlaying, isPaused, isSound and isSuccess. A rename is posted to the server,
 * and only an "OK" reply updates the title, the local device table and the cached name list.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.media.AndroidMediaController;
import com.wc.wisecreatehomeautomation.media.IjkVideoView;
import com.wc.wisecreatehomeautomation.media.RecentMediaStorage;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;
import com.wc.wisecreatehomeautomation.view.ClipToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class DeviceMediaActivity extends Activity {

	private Context context;

	private static final String TAG = "DeviceMediaActivity";

	private TableLayout mHudView;
	private IjkVideoView mVideoView;

	// 播放器控制
	private AndroidMediaController mMediaController;
	// 播放时间文本框
	private TextView tv_state;
	// 播放停止
	private ImageView img_start;
	private ImageView img_stop;
	// 声音设置
	private ImageView is_sound;
	// 播放状态
	private TextView tv_load;
	private ImageView img_back;
	/**
	 * True from a start (button or changeMedia with isStart) until a pause or channel switch; only
	 * while true does tapping fl_main reveal the stop button.
	 */
	private boolean isPlaying = false;
	/**
	 * Current sound choice; changeMedia's buffering listener re-applies it to each newly loaded
	 * stream.
	 */
	private boolean isSound = false;
	// 控件
	private TextView title;
	// 媒体控制
	private ImageView img_all;
	// 右上角修改
	private ImageView img_edit;
	private RelativeLayout ll_1;

	// 播放地址
	private String mVideoPath = "";
	// 设备对象
	private DeviceModel device;
	/**
	 * Tracks whether ll_1 is hidden; img_all flips it on each click.
	 */
	private boolean isAll = false;

	/**
	 * Filled from the "userInfo" preferences in initData; roleCode falls back to the text "null"
	 * when the key is absent.
	 */
	private String roleCode, userCode, userId, groupCode, deviceCode, verify_no, deviceName;
	/**
	 * Device names of the current group, used to reject duplicate names when renaming.
	 */
	private List<String> nameList;

	/**
	 * Button n selects dataList entry n-1; each starts invisible and is shown by getPara only when
	 * that channel exists.
	 */
	private ClipToggleButton tb_para1, tb_para2, tb_para3, tb_para4;

	private FrameLayout fl_main;
	/**
	 * Channel URLs in JSON order; stays null when the device row has no channels.
	 */
	private List<String> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 设置状态栏为透明
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_media);

		AppConfig.isWake = false;
		context = this;

		// initView must run first because initData writes to title, img_edit and the channel
		// buttons that it looks up.
		initView();
		initData();
	}

	private void initView() {
		MyOnClick myClick = new MyOnClick();
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);

		title = (TextView) findViewById(R.id.title);
		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);

		ll_1 = (RelativeLayout) findViewById(R.id.ll_1);
		tv_state = (TextView) findViewById(R.id.tv_state);
		is_sound = (ImageView) findViewById(R.id.is_sound);
		is_sound.setOnClickListener(myClick);
		img_start = (ImageView) findViewById(R.id.img_start);
		img_start.setOnClickListener(myClick);

		img_stop = (ImageView) findViewById(R.id.img_stop);
		// Hidden until the user taps fl_main while playing.
		img_stop.setVisibility(View.INVISIBLE);
		img_stop.setOnClickListener(myClick);

		img_all = (ImageView) findViewById(R.id.img_all);
		img_all.setOnClickListener(myClick);

		mVideoView = (IjkVideoView) findViewById(R.id.video_view);
		mVideoView.setOnClickListener(myClick);

		mHudView = (TableLayout) findViewById(R.id.hud_view);

		// 设备的4个通道按钮
		tb_para1 = (ClipToggleButton) findViewById(R.id.tb_para1);
		tb_para1.setOnClickListener(myClick);
		tb_para1.setDrawable(getResources().getDrawable(R.drawable.b_media_02),
				getResources().getDrawable(R.drawable.b_media_01));
		tb_para1.setVisibility(View.INVISIBLE);

		tb_para2 = (ClipToggleButton) findViewById(R.id.tb_para2);
		tb_para2.setDrawable(getResources().getDrawable(R.drawable.b_media_02),
				getResources().getDrawable(R.drawable.b_media_01));
		tb_para2.setOnClickListener(myClick);
		tb_para2.setVisibility(View.INVISIBLE);

		tb_para3 = (ClipToggleButton) findViewById(R.id.tb_para3);
		tb_para3.setDrawable(getResources().getDrawable(R.drawable.b_media_02),
				getResources().getDrawable(R.drawable.b_media_01));
		tb_para3.setOnClickListener(myClick);
		tb_para3.setVisibility(View.INVISIBLE);

		tb_para4 = (ClipToggleButton) findViewById(R.id.tb_para4);
		tb_para4.setDrawable(getResources().getDrawable(R.drawable.b_media_02),
				getResources().getDrawable(R.drawable.b_media_01));
		tb_para4.setOnClickListener(myClick);
		tb_para4.setVisibility(View.INVISIBLE);

		tv_load = (TextView) findViewById(R.id.tv_load);
		// Shown only between starting playback and the first buffering update.
		tv_load.setVisibility(View.INVISIBLE);

		fl_main = (FrameLayout) findViewById(R.id.fl_main);
		fl_main.setOnClickListener(myClick);
	}

	private void initData() {
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");

		// When "inner" is set, the rename button is hidden.
		if (sp.getBoolean("inner", false)) {
			img_edit.setVisibility(View.INVISIBLE);
		}

		// 获取设备信息
		device = getIntent().getParcelableExtra("device");
		// 查询出该设备
		if (device != null) {
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);
			// getPara queries by groupCode, so the preferences must be read before this call.
			getPara();
		}
		// With at least one channel, channel 1 is preselected; otherwise mVideoPath stays empty.
		if (dataList != null && dataList.size() > 0) {
			mVideoPath = dataList.get(0);
			tb_para1.showDrawable(true);
			tb_para2.showDrawable(false);
			tb_para3.showDrawable(false);
			tb_para4.showDrawable(false);
		}

		if (!TextUtils.isEmpty(mVideoPath)) {
			new RecentMediaStorage(this).saveUrlAsync(mVideoPath);
		}

		// init player
		mMediaController = new AndroidMediaController(this, false);
		mMediaController.setVisibility(View.INVISIBLE);

		// The native libraries are loaded before changeMedia binds a path to the video view.
		IjkMediaPlayer.loadLibrariesOnce(null);
		IjkMediaPlayer.native_profileBegin("libijkplayer.so");

		// Binds the preselected path without playing, so the start button is shown.
		changeMedia(0, false);

		// 该组下所有的设备名称
		nameList = public_function.getDeviceNameList(groupCode);
	}

	// 从数据库读取设备的通道，生成播放地址列表并设置通道按钮
	private void getPara() {

		// Both codes go through sqlLiteral, so quotes inside them cannot end the literal.
		String device_sql = "select * from device where groupcode =" + sqlLiteral(groupCode)
				+ " and devicecode =" + sqlLiteral(deviceCode);
		Cursor device_cursor = DBOpenHelper.queryData(device_sql);
		try {
			JSONArray channels = null;
			// If several rows match, channels is overwritten on each pass, so the last row's channels
			// are used.
			if (device_cursor.getCount() > 0) {
				for (int i = 0; i < device_cursor.getCount(); i++) {
					device_cursor.moveToPosition(i);
					device_cursor.getString(device_cursor.getColumnIndex("devicecode"));
					String para = device_cursor.getString(device_cursor.getColumnIndex("parameter"));
					JSONObject json = new JSONObject(para);
					channels = json.getJSONArray("channel");
				}
			}
			// Example: [{"name":"A","url":"u1"},{"name":"B","url":"u2"}] gives dataList [u1, u2],
			// labels and shows tb_para1 as A and tb_para2 as B, and leaves tb_para3 and tb_para4
			// hidden. A fifth or later entry still adds its URL but gets no button.
			if (channels != null && channels.length() > 0) {
				dataList = new ArrayList<String>();
				for (int j = 0; j < channels.length(); j++) {
					JSONObject t = channels.getJSONObject(j);
					dataList.add(t.getString("url"));
					if (j == 0) {
						tb_para1.setText(t.getString("name"));
						tb_para1.setTextOff(t.getString("name"));
						tb_para1.setTextOn(t.getString("name"));
						tb_para1.setVisibility(View.VISIBLE);
					} else if (j == 1) {
						tb_para2.setText(t.getString("name"));
						tb_para2.setTextOff(t.getString("name"));
						tb_para2.setTextOn(t.getString("name"));
						tb_para2.setVisibility(View.VISIBLE);
					} else if (j == 2) {
						tb_para3.setText(t.getString("name"));
						tb_para3.setTextOff(t.getString("name"));
						tb_para3.setTextOn(t.getString("name"));
						tb_para3.setVisibility(View.VISIBLE);
					} else if (j == 3) {
						tb_para4.setText(t.getString("name"));
						tb_para4.setTextOff(t.getString("name"));
						tb_para4.setTextOn(t.getString("name"));
						tb_para4.setVisibility(View.VISIBLE);
					}
				}
			}
		} catch (JSONException e1) {
		}
		// Closed after the catch so the cursor is released even when parsing fails.
		device_cursor.close();

	}

	/**
	 * String.valueOf turns null into the text "null". sqlEscapeString wraps the value in single
	 * quotes and doubles any embedded quote, e.g. O'Neil becomes 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private class MyOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Runs for every click, before the view is identified.
			public_function.genOrderNum();
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			// After a pause, the first buffering update has already fired (isSuccess is true), so
			// nothing would hide the loading text again; isPaused skips showing it when resuming.
			case R.id.img_start:
				isPlaying = true;
				mVideoView.start();
				img_start.setVisibility(View.INVISIBLE);
				if (isPaused) {
					tv_load.setVisibility(View.INVISIBLE);
					tv_load.refreshDrawableState();
					isPaused = false;
				} else {
					tv_load.setVisibility(View.VISIBLE);
				}
				break;
			// Pausing only applies while playing; it swaps the stop button back for the start
			// button and sets isPaused so the next start skips the loading text.
			case R.id.img_stop:
				if (isPlaying && mVideoView != null) {
					mVideoView.pause();
					img_start.setVisibility(View.VISIBLE);
					isPaused = true;
					isPlaying = false;
					img_stop.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.fl_main:
				if (isPlaying) {
					img_stop.setVisibility(View.VISIBLE);
				}
				break;
			// Toggles sound on the video view; play_sound01 marks sound on and play_sound02 marks
			// it off.
			case R.id.is_sound:
				if (isSound) {
					mVideoView.setSound(false);
					is_sound.setImageDrawable(getResources().getDrawable(R.drawable.play_sound02));
					isSound = false;
				} else {
					mVideoView.setSound(true);
					is_sound.setImageDrawable(getResources().getDrawable(R.drawable.play_sound01));
					isSound = true;
				}
				break;
			case R.id.img_all:
				if (isAll) {
					ll_1.setVisibility(View.VISIBLE);
					isAll = false;
				} else {
					ll_1.setVisibility(View.GONE);
					isAll = true;
				}
				break;
			// Each channel case selects its dataList index, highlights only its own button, and
			// restarts playback through changeMedia with isStart true.
			case R.id.tb_para1:
				mVideoPath = dataList.get(0);
				tb_para1.showDrawable(true);
				tb_para2.showDrawable(false);
				tb_para3.showDrawable(false);
				tb_para4.showDrawable(false);
				changeMedia(0, true);
				break;
			case R.id.tb_para2:
				mVideoPath = dataList.get(1);
				tb_para1.showDrawable(false);
				tb_para2.showDrawable(true);
				tb_para3.showDrawable(false);
				tb_para4.showDrawable(false);
				changeMedia(1, true);
				break;
			case R.id.tb_para3:
				mVideoPath = dataList.get(2);
				tb_para1.showDrawable(false);
				tb_para2.showDrawable(false);
				tb_para3.showDrawable(true);
				tb_para4.showDrawable(false);
				changeMedia(2, true);
				break;
			case R.id.tb_para4:
				mVideoPath = dataList.get(3);
				tb_para1.showDrawable(false);
				tb_para2.showDrawable(false);
				tb_para3.showDrawable(false);
				tb_para4.showDrawable(true);
				changeMedia(3, true);
				break;
			case R.id.img_edit:
				// The dialog is prefilled with the current deviceName.
				ClipEditDialog dialog_edit = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消",
						new ClipEditDialog.OnEditDialogButtonClickListener() {

							@Override
							public void onEditDialogButtonClick(boolean isPositive, String message) {
								try {
									if (isPositive) {
										// Names that are null or only whitespace are rejected; the
										// duplicate check compares the untrimmed text exactly
										// against nameList.
										if (null == message || message.trim().equalsIgnoreCase("")) {
											Toast.makeText(DeviceMediaActivity.this, "设备名称不允许为空",
													Toast.LENGTH_SHORT).show();
										} else {
											if (nameList.contains(message)) {
												Toast.makeText(DeviceMediaActivity.this, "新增的设备名称已存在",
														Toast.LENGTH_SHORT).show();
											} else {
												saveData(message);
											}
										}
									}
								} catch (Exception e) {
									Toast.makeText(DeviceMediaActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
								}

							}
						});
				dialog_edit.hintStr = "请输入设备名称";
				dialog_edit.text = deviceName;
				dialog_edit.show();

				break;
			}
		}

	}

	/**
	 * Sends a rename request and applies it locally on success. The request id is a random UUID
	 * with its dashes removed (32 hex characters). groupCode, deviceCode and the new name travel
	 * as itemid, itemvalue and itemparas, encoded by selectParams. The loading dialog is closed in
	 * both callbacks.
	 */
	private void saveData(String newName) {
		final Dialog load = DialogUtils.createLoadingDialog(context);

		String requestid = UUID.randomUUID().toString().replaceAll("-", "");
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		paras.itemid = groupCode;
		paras.itemvalue = deviceCode;
		paras.itemparas = newName;
		String encode = request.selectParams(paras);

		String addrStr = AppConfig.testURL + "/device/changename";
		request.postRequestAsync(addrStr, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {

				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					String res = obj.get("result").toString();
					// The result is upper-cased first, so "ok" or "Ok" also count as success.
					if (res.toUpperCase().equals("OK")) {
						title.setText(newName);
						// 转义单引号，避免名称破坏 SQL 语句
						String sql = "update device set devicename='" + newName.replace("'", "''")
								+ "' where groupcode =" + sqlLiteral(groupCode) + " and devicecode="
								+ sqlLiteral(deviceCode);
						DBOpenHelper.execSql(sql);
						// Reloaded from the database after the update so later duplicate checks
						// include the new name.
						nameList = public_function.getDeviceNameList(groupCode);
						deviceName = newName;
					} else {
						// Only the errorcode "emptyError" maps to the network-error toast; a
						// missing errorcode key throws and lands in the generic failure toast.
						String errorcode = obj.get("errorcode").toString();
						if (errorcode.equals("emptyError")) {
							Toast.makeText(DeviceMediaActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DeviceMediaActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(DeviceMediaActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
			}
		});
	}

	/**
	 * False after each changeMedia until the first buffering update arrives.
	 */
	private boolean isSuccess = false;

	/**
	 * Resets the playback flags, hides the stop button, and rebinds the controller, HUD, current
	 * mVideoPath and a fresh buffering listener to the video view. When isStart is true it starts
	 * at once with the loading text shown; otherwise it waits for the start button.
	 */
	private void changeMedia(int i, Boolean isStart) {
		isPlaying = false;
		isSuccess = false;
		isPaused = false;
		img_stop.setVisibility(View.INVISIBLE);
		mVideoView.setMediaController(mMediaController);
		mVideoView.setHudView(mHudView);
		mVideoView.setVideoPath(mVideoPath);
		mVideoView.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				// Acts once per stream: it hides the loading text and applies the current sound
				// choice, then sets isSuccess so later updates do nothing.
				if (!isSuccess) {
					tv_load.setVisibility(View.INVISIBLE);

					mVideoView.setSound(isSound);
					isSuccess = true;
				}

			}
		});
		if (isStart) {
			img_start.setVisibility(View.INVISIBLE);
			tv_load.setVisibility(View.VISIBLE);
			mVideoView.start();
			isPlaying = true;
		} else {
			img_start.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback pauses when the activity leaves the foreground unless background play is
		// enabled.
		if (!mVideoView.isBackgroundPlayEnabled()) {
			mVideoView.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Without background play, the player is stopped and released; with it, the view moves to
		// background mode instead. Either way, the native profiling begun in initData is ended.
		if (!mVideoView.isBackgroundPlayEnabled()) {
			mVideoView.stopPlayback();
			mVideoView.release(true);
			mVideoView.stopBackgroundPlay();
		} else {
			mVideoView.enterBackground();
		}
		IjkMediaPlayer.native_profileEnd();
	}

	/**
	 * Set when the stop button pauses playback, so the next start hides the loading text;
	 * changeMedia resets it.
	 */
	private boolean isPaused = false;// 用于计算暂停与开始
}
