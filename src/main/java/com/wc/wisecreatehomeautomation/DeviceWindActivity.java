/*
 * Shows and controls a fan-type device: a power toggle plus a three-step speed slider, and a
 * rename action. On start it reads the device passed in the intent, then checks local devicepower
 * rows to decide which controls to show and devicestate rows to set them; a "getDeviceState"
 * broadcast repeats the state read. User actions go through sendOrder, which builds a JSON control
 * message, encrypts it when configured, frames it and sends it over the shared NettyClient. Each
 * order number is recorded in deviceNO, and results arriving through the data listener are stored
 * in controlNO and matched by number in stateCallBack and showState. Renaming posts to the server
 * and, on success, updates the local device table and the cached name list.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWindActivity extends Activity {

	private RelativeLayout rl_s;
	private TextView tv_wind01, tv_wind02, tv_wind03;
	private SeekBar sb_adjust;
	private ImageView img_back, img_edit;
	private NettyClient nettyClient = NettyClient.getInstance();
	/**
	 * Kept equal to the slider position by onProgressChanged and getDeviceState; 0, 1 and 2 map to
	 * the "low", "middle" and "high" values that are sent and stored.
	 */
	private int windLevel = 0; // 0-低速 1-中速 2-高速
	private String userCode, deviceCode, groupCode, userId, verify_no, roleCode;
	/**
	 * Result messages keyed by order number, filled by the data listener in sendOrder and cleared
	 * in showState.
	 */
	private HashMap<String, JSONObject> controlNO;
	/**
	 * Maps each order number to the action it was sent for; stateCallBack only acts on results
	 * whose number is held here.
	 */
	private HashMap<String, String> deviceNO;
	private ToggleButton tb_switch;
	private long exitTime = 0;
	private DeviceModel device;
	private String deviceName;

	private TextView title;
	private Context context;
	// 已有设备名称集合
	private List<String> nameList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status bar flag is only set on KitKat and later, and is set before
		// super.onCreate and the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_device_wind);
		AppConfig.isWake = false;
		context = this;
		// initView must run first, because initData and the database reads it triggers write to
		// the views found there.
		initView();
		initData();
	}

	private void initData() {
		// Unregistered in onDestroy; any "getDeviceState" broadcast makes this screen reread the
		// stored state.
		IntentFilter filter = new IntentFilter("getDeviceState");
		registerReceiver(stateBroadCast, filter);

		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");
		boolean isInner = sp.getBoolean("inner", false);
		if (isInner) {
			img_edit.setVisibility(View.INVISIBLE);
		}
		controlNO = new HashMap<String, JSONObject>();
		deviceNO = new HashMap<String, String>();
		// 获取intent携带的数据
		device = this.getIntent().getParcelableExtra("device");
		// Without a device extra, no power or state rows are read, so the controls stay hidden and
		// off.
		if (device != null) {
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);
			// 根据设备编号获取不同的权限
			getDevicePower();
			getDeviceState();
		}
		// Loaded even without a device; the rename dialog uses it to reject names already taken in
		// the group.
		nameList = public_function.getDeviceNameList(groupCode);

	}

	/**
	 * The screen starts powered off with the slider locked, until getDeviceState finds an "on"
	 * row.
	 */
	private void startstate() {
		tb_switch.setChecked(false);
		sb_adjust.setEnabled(false);
	}

	/**
	 * Quotes the value and doubles inner single quotes, so O'Neil becomes 'O''Neil'; a null
	 * becomes the quoted text 'null' because String.valueOf turns it into "null".
	 */
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Reveals only the controls this device has rights for: a "wind-level" row shows the speed
	 * labels and slider container, and a "switch" row shows the toggle; any other power value
	 * leaves them hidden.
	 */
	private void getDevicePower() {
		String light_power = "select * from devicepower where groupcode =" + sqlString(groupCode) + " and devicecode ="
				+ sqlString(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_power);
		while (cursor_light.moveToNext()) {
			String type = cursor_light.getString(cursor_light.getColumnIndex("powertype"));
			String power = cursor_light.getString(cursor_light.getColumnIndex("power"));
			String value = cursor_light.getString(cursor_light.getColumnIndex("powervalue"));
			if ("wind-level".equals(power)) {
				tv_wind01.setVisibility(View.VISIBLE);
				tv_wind02.setVisibility(View.VISIBLE);
				tv_wind03.setVisibility(View.VISIBLE);
				rl_s.setVisibility(View.VISIBLE);
			} else if ("switch".equals(power)) {
				tb_switch.setVisibility(View.VISIBLE);
			}
		}
		cursor_light.close();
	}

	/**
	 * The slider is locked first, so it stays locked unless a "switch" row says "on". A wind-level
	 * value other than low, middle or high keeps the previous windLevel, which is still written
	 * back to the slider.
	 */
	private void getDeviceState() {
		sb_adjust.setEnabled(false);
		String light_state = "select * from devicestate where groupcode=" + sqlString(groupCode) + " and devicecode ="
				+ sqlString(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		while (cursor_light.moveToNext()) {
			String stype = cursor_light.getString(cursor_light.getColumnIndex("statetype"));
			String svalue = cursor_light.getString(cursor_light.getColumnIndex("statevalue"));
			String sparas = cursor_light.getString(cursor_light.getColumnIndex("stateparas"));
			if ("switch".equals(stype) && "on".equals(svalue)) {
				tb_switch.setBackground(getResources().getDrawable(R.drawable.power_no));
				tb_switch.setChecked(true);
				sb_adjust.setEnabled(true);
			} else if ("switch".equals(stype) && "off".equals(svalue)) {
				tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
				tb_switch.setChecked(false);
				sb_adjust.setEnabled(false);
			} else if ("wind-level".equals(stype)) {
				if ("low".equals(svalue)) {
					windLevel = 0;
					tv_wind02.setText("低速");
				} else if ("middle".equals(svalue)) {
					windLevel = 1;
					tv_wind02.setText("中速");
				} else if ("high".equals(svalue)) {
					windLevel = 2;
					tv_wind02.setText("高速");
				}
				// setProgress also fires onProgressChanged with fromUser false, which sets
				// windLevel and the label again to the same value.
				sb_adjust.setProgress(windLevel);
			}
		}
		cursor_light.close();
	}

	private void initView() {
		MyOnClick myClick = new MyOnClick();
		// 顶部图标
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);

		title = (TextView) findViewById(R.id.title);

		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);

		tv_wind01 = (TextView) findViewById(R.id.tv_wind01);
		tv_wind01.setText("当前风速");
		tv_wind01.setVisibility(View.INVISIBLE);
		tv_wind02 = (TextView) findViewById(R.id.tv_wind02);
		tv_wind02.setText("");
		tv_wind02.setVisibility(View.INVISIBLE);
		tv_wind03 = (TextView) findViewById(R.id.tv_wind03);
		tv_wind03.setText("");
		tv_wind03.setVisibility(View.INVISIBLE);

		sb_adjust = (SeekBar) findViewById(R.id.sb_adjust);
		// A max of 2 gives exactly three positions, 0 to 2.
		sb_adjust.setMax(2);
		sb_adjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				String no = public_function.genOrderNum();
				if (windLevel == 0) {
					sendOrder("wind-level", "low", no);
					tv_wind02.setText("低速");
				} else if (windLevel == 1) {
					sendOrder("wind-level", "middle", no);
					tv_wind02.setText("中速");
				} else if (windLevel == 2) {
					sendOrder("wind-level", "high", no);
					tv_wind02.setText("高速");
				}
				// Recording the number lets stateCallBack route the matching result to showState.
				deviceNO.put(no, "wind-level");
				sb_adjust.setProgress(windLevel);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Follows every change, including setProgress calls from getDeviceState, so
				// windLevel always matches the slider.
				windLevel = progress;
				if (windLevel == 0) {
					tv_wind02.setText("低速");
				} else if (windLevel == 1) {
					tv_wind02.setText("中速");
				} else if (windLevel == 2) {
					tv_wind02.setText("高速");
				}
			}
		});

		tb_switch = (ToggleButton) findViewById(R.id.tb_switch);
		tb_switch.setOnClickListener(myClick);
		tb_switch.setVisibility(View.INVISIBLE);
		rl_s = (RelativeLayout) findViewById(R.id.rl_s);
		rl_s.setVisibility(View.INVISIBLE);
		startstate();
	}

	/**
	 * Overload for orders without parameters; it sends an empty fparas.
	 */
	public void sendOrder(String ftype, String fvalue, String no) {
		this.sendOrder(ftype, fvalue, "", no);
	}

	/**
	 * When the client reports no connection, it only shows a failure toast: no frame is sent and
	 * no listener is added. Otherwise it builds the control JSON, encrypts it with the key from
	 * key.txt when model.txt reads "AES", frames it with the two header bytes and sends it.
	 */
	public void sendOrder(String ftype, String fvalue, String fparas, String no) {

		byte[] bin;
		String model = public_function.readStr(this, "model.txt");
		nettyClient = NettyClient.getInstance();
		if (!nettyClient.getState()) {
			Toast.makeText(this, "控制失败", Toast.LENGTH_SHORT).show();
		} else {
			// 生成控制指令的Json数据
			String encode = "";
			JSONObject json = new JSONObject();
			try {
				json.put("t", "controlinfo");
				json.put("no", no);
				json.put("user", this.userCode);
				json.put("dcode", this.deviceCode);
				json.put("ftype", ftype);
				json.put("fvalue", fvalue);
				json.put("fparas", fparas);
				if ("AES".equals(model)) {
					String password = public_function.readStr(this, "key.txt");
					encode = public_function.aesEncrypt(json.toString(), password);
				} else {
					encode = json.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			byte head1 = 0x55;
			byte head2 = 0x67;
			bin = nettyClient.encodeFrame(encode, head1, head2);
			nettyClient.sendMessage(1, bin, 100);
			// Registered under the fixed key "windSend", which onDestroy removes. Only "result"
			// messages are forwarded, and each one is stored in controlNO before stateCallBack
			// checks both maps.
			nettyClient.addDataReceiveListener("windSend", new INettyClient.OnDataReceiveListener() {

				@Override
				public void onDataReceive(String tStr, JSONObject info) throws Exception {
					if ("result".equals(tStr)) {
						String no = info.getString("no");
						controlNO.put(no, info);
						stateCallBack(no);
					}
				}
			});
		}
	}

	/**
	 * Each of the four action kinds this screen records leads to showState; the switch has no
	 * default branch.
	 */
	private void stateCallBack(String no) {
		if (controlNO.containsKey(no) && deviceNO.containsKey(no)) {
			// Only numbers registered in deviceNO are handled; another sender's result, or one
			// already removed, is passed over.
			switch (deviceNO.get(no)) {
			case "switch_on":
			case "switch_off":
			case "wind-level":
			case "set-t":
				showState(no);
				break;
			}
		}
	}

	/**
	 * When rt is "0" or "1", the entries are dropped with a toast only if r is "n"; otherwise both
	 * entries stay, so a later result with the same number is still handled. When rt is "2", both
	 * entries are always dropped, and the toast appears only if r is "n". A missing "rt" or "r"
	 * throws a JSONException, which is caught and printed, and the entries are kept.
	 */
	public void showState(String no) {
		JSONObject obj = this.controlNO.get(no);
		try {
			String rt = obj.getString("rt");
			String r = obj.getString("r");
			if ("0".equals(rt)) {
				if ("n".equals(r)) {
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(this, "指令接收失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("1".equals(rt)) {
				if ("n".equals(r)) {
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(this, "指令处理失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("2".equals(rt)) {
				deviceNO.remove(no);
				controlNO.remove(no);
				if ("n".equals(r)) {
					Toast.makeText(this, "指令执行失败", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 修改设备名称
	 */
	private void saveData(final String newName) {

		// The loading dialog is closed in both the success callback and the failure callback.
		Dialog load = DialogUtils.createLoadingDialog(context);

		// Each rename request gets a fresh random id.
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();

		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		paras.itemid = groupCode;
		paras.itemvalue = deviceCode;
		paras.itemparas = newName;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/device/changename";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					// The result is compared after upper-casing, so "ok" or "Ok" also count as
					// success.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						title.setText(newName);
						// 单引号转义，避免名称破坏SQL语句
						String sql = "update device set devicename=" + sqlString(newName)
								+ " where groupcode =" + sqlString(groupCode) + " and devicecode=" + sqlString(deviceCode);
						DBOpenHelper.execSql(sql);
						// Refreshed after the update, so the next rename is checked against the
						// new name.
						nameList = public_function.getDeviceNameList(groupCode);
						deviceName = newName;
					} else {
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(DeviceWindActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DeviceWindActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(DeviceWindActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
			}
		});
	}

	private class MyOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A number is generated on every click, including back and edit, but it is only stored
			// for the switch.
			String no = public_function.genOrderNum();
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			// 开关
			case R.id.tb_switch:
				new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
				// ToggleButton flips its checked state before onClick runs, so this flip restores
				// the state from before the click. For example, off before the click becomes
				// checked, is reset to unchecked, and the next branch sends "on".
				if (tb_switch.isChecked()) {
					tb_switch.setChecked(false);
				} else {
					tb_switch.setChecked(true);
				}
				if (!tb_switch.isChecked()) {
					// 需要先给指令编号标识
					deviceNO.put(no, "switch_on");
					sendOrder("switch", "on", no);
					// The toggle, background and slider switch to the new state right away,
					// without waiting for the device result.
					tb_switch.setChecked(true);
					tb_switch.setBackground(getResources().getDrawable(R.drawable.power_on));
					sb_adjust.setEnabled(true);
				} else {
					deviceNO.put(no, "switch_off");
					sendOrder("switch", "off", no);
					tb_switch.setChecked(false);
					tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
					sb_adjust.setEnabled(false);
				}
				break;
			case R.id.img_edit:
				ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消",
						new ClipEditDialog.OnEditDialogButtonClickListener() {

							@Override
							public void onEditDialogButtonClick(boolean isPositive, String message) {
								try {
									if (isPositive) {
										// Names made only of whitespace are rejected as empty.
										if (message == null || message.trim().equalsIgnoreCase("")) {
											Toast.makeText(DeviceWindActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT)
													.show();
										} else {
											// The name is matched exactly against the group's
											// names, so a case-only difference is accepted.
											if (nameList.contains(message)) {
												Toast.makeText(DeviceWindActivity.this, "新增的设备名称已存在",
														Toast.LENGTH_SHORT).show();
											} else {
												// 保存数据
												saveData(message);
											}
										}
									}
								} catch (Exception e) {
									Toast.makeText(DeviceWindActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
				// The input is prefilled with the current device name.
				dialog.hintStr = "请输入设备名称";
				dialog.text = deviceName;
				dialog.show();
				break;
			}
		}
	}

	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("devicecode");
			// "all" refreshes this screen whatever device it shows. Exceptions during the reread
			// are ignored.
			if (code.equals(deviceCode) || "all".equals(code)) {
				try {
					getDeviceState();
				} catch (Exception e) {
				}
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Undoes the listener and receiver registrations made in sendOrder and initData.
		nettyClient.removeDataReceiveListener("windSend");
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}
}
