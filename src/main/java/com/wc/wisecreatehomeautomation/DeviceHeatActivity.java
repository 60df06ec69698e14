/*
 * Shows and controls one heating device, passed in the launching intent as "device", using user
 * fields read from the "userInfo" preferences. initView must run before initData, because initData
 * writes to the views. initData fills them from two local tables: devicepower decides which
 * controls are visible, and devicestate gives the switch, current and set temperatures. Switch and
 * slider actions send JSON control frames through the shared NettyClient. Each command is tracked
 * by its order number in deviceNO, and the replies, stored in controlNO, are matched in
 * stateCallBack and showState. A "getDeviceState" broadcast reloads the state, and renaming posts
 * to the server and then updates the local device table.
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
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class DeviceHeatActivity extends Activity {
	private DeviceModel device;
	private String deviceCode;
	private String deviceName;
	private String groupCode;
	private String roleCode;
	private String userCode;
	private String userId;
	private String verify_no;

	// 控件集合
	private ImageView img_back;
	private TextView title;
	private ImageView img_edit;
	private TextView tv_wind01;
	private TextView tv_wind02;
	private TextView tv_wind03;
	private SeekBar sb_adjust;
	private ToggleButton tb_switch;
	private LinearLayout ll_seekbar;

	/**
	 * A singleton handle; sendOrder fetches the instance again before each send.
	 */
	private NettyClient nettyClient = NettyClient.getInstance();
	/**
	 * Slider position written by setValue and getDeviceState, and snapped again in
	 * onStopTrackingTouch.
	 */
	private int progress;
	private float TemperValue = 22;
	/**
	 * Number of slider steps, computed once in initView and used as the upper clamp in
	 * getProgress.
	 */
	private int TemMax = 0;
	/**
	 * Reply JSON keyed by order number, filled by the "heatSend" listener and read by showState.
	 */
	private HashMap<String, JSONObject> controlNO;
	/**
	 * Command kind ("switch_on", "switch_off" or "set-t") keyed by order number; an entry is
	 * removed once showState sees a failure or the execution-stage reply.
	 */
	private HashMap<String, String> deviceNO;

	private Context context;
	private List<String> nameList;
	// The slider starts at 0, the low limit, and setting it to 0 again reports no change.
	private float CurSeekBarTemper = AppConfig.heat_temper_low;

	private String test = "11";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Translucent status bar only on KitKat and later, where the flag exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_device_wind);
		AppConfig.isWake = false;
		context = this;
		initView();
		initData();
	}

	private void initData() {
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		IntentFilter filter = new IntentFilter("getDeviceState");
		registerReceiver(stateBroadCast, filter);
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// 获取用户组类型
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");
		boolean inner = sp.getBoolean("inner", false);
		// Inner users get the rename button hidden, so they cannot open the name dialog.
		if (inner) {
			img_edit.setVisibility(View.INVISIBLE);
		}
		controlNO = new HashMap<String, JSONObject>();
		deviceNO = new HashMap<String, String>();
		device = this.getIntent().getParcelableExtra("device");
		// Without a device extra, no table is queried, deviceCode stays null and the controls keep
		// the hidden, disabled state set by initView.
		if (device != null) {
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);

			// 获取设备的权限
			getDevicePower();
			// 获取设备当前状态
			getDeviceState();
		}
		nameList = public_function.getDeviceNameList(groupCode);
	}

	/*
	 * 设备状态的初始化
	 */
	private void startstate() {
		tb_switch.setChecked(false);
		sb_adjust.setEnabled(false);
	}

	/**
	 * 获取设备的状态
	 */
	private void getDeviceState() {
		// The slider stays disabled unless a "switch" row with value "on" is found; no switch row
		// leaves it off.
		sb_adjust.setEnabled(false);
		String light_state = "select * from devicestate where groupcode='" + sqlText(groupCode) + "' and devicecode ='"
				+ sqlText(deviceCode) + "'";
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		// Each row holds one state type; only switch, cur-t and set-t rows change the view, and
		// any other type is skipped. For the temperatures, "dynamic" means the number is in
		// stateparas.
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
			} else if ("cur-t".equals(stype) && "dynamic".equals(svalue)) {
				if (public_function.isFloat(sparas)) {
					tv_wind02.setText(public_function.StringtoFloat(sparas, 1) + "°C");
				}
			} else if ("set-t".equals(stype) && "dynamic".equals(svalue)) {
				if (public_function.isFloat(sparas)) {
					TemperValue = Float.valueOf(sparas);
					// Maps the stored temperature to a slider step; non-numeric text is filtered
					// out by isFloat first, since Float.valueOf would throw.
					progress = getProgress(sparas);
					sb_adjust.setProgress(progress);
					tv_wind03.setText("设置温度：" + public_function.StringtoFloat(sparas, 1) + "°C");
				}
			}
		}
		cursor_light.close();
	}

	/**
	 * 获取设备控制权限
	 */
	private void getDevicePower() {
		String light_power = "select * from devicepower where groupcode ='" + sqlText(groupCode) + "' and devicecode ='"
				+ sqlText(deviceCode) + "'";
		Cursor cursor_light = DBOpenHelper.queryData(light_power);
		// Each "power" value reveals one control group; rows with other values reveal nothing, so
		// a device without rows shows only the title.
		while (cursor_light.moveToNext()) {
			String type = cursor_light.getString(cursor_light.getColumnIndex("powertype"));
			String power = cursor_light.getString(cursor_light.getColumnIndex("power"));
			String value = cursor_light.getString(cursor_light.getColumnIndex("powervalue"));

			if ("cur-t".equals(power)) {
				tv_wind01.setVisibility(View.VISIBLE);
				tv_wind02.setVisibility(View.VISIBLE);
			} else if ("set-t".equals(power)) {
				tv_wind03.setVisibility(View.VISIBLE);
				ll_seekbar.setVisibility(View.VISIBLE);
			} else if ("switch".equals(power)) {
				tb_switch.setVisibility(View.VISIBLE);
			}
		}
		cursor_light.close();
	}

	/*
	 * 控件的初始化
	 */
	private void initView() {
		MyOnClick myClick = new MyOnClick();
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		title = (TextView) findViewById(R.id.title);
		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);
		tv_wind01 = (TextView) findViewById(R.id.tv_wind01);
		tv_wind01.setText("当前温度");
		tv_wind01.setVisibility(View.INVISIBLE);
		tv_wind02 = (TextView) findViewById(R.id.tv_wind02);
		tv_wind02.setText("");
		tv_wind02.setVisibility(View.INVISIBLE);
		tv_wind03 = (TextView) findViewById(R.id.tv_wind03);
		tv_wind03.setText("");
		tv_wind03.setVisibility(View.INVISIBLE);

		ImageView img_small = (ImageView) findViewById(R.id.img_small);
		img_small.setImageDrawable(getResources().getDrawable(R.drawable.kt_air_small));
		ImageView img_big = (ImageView) findViewById(R.id.img_big);
		img_big.setImageDrawable(getResources().getDrawable(R.drawable.kt_air_big));
		sb_adjust = (SeekBar) findViewById(R.id.sb_adjust);
		float temArea;
		// With a fractional span, each slider step is one span. For example, a range of 16 to 30
		// with span 0.5 gives 14 / 0.5 = 28 steps, and the int cast drops any remainder. Otherwise
		// there is one step per degree, and the listeners snap the steps to multiples of the span.
		if (AppConfig.heat_temper_span < 1) {
			temArea = (AppConfig.heat_temper_high - AppConfig.heat_temper_low) / AppConfig.heat_temper_span;
			TemMax = (int) temArea;
		} else {
			TemMax = AppConfig.heat_temper_high - AppConfig.heat_temper_low;
		}
		sb_adjust.setMax(TemMax);
		sb_adjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The order number is recorded as "set-t" before sending, so the reply carrying
				// this number can be matched in stateCallBack. The value sent is the temperature
				// last computed in onProgressChanged, or the low limit before any.
				String no = public_function.genOrderNum();
				deviceNO.put(no, "set-t");
				if (AppConfig.heat_temper_span >= 1) {
					// Snaps down to a multiple of the span; for example, span 2 and progress 7
					// give (7 / 2) * 2 = 6.
					if (progress % AppConfig.heat_temper_span != 0) {
						int span = (int) AppConfig.heat_temper_span;
						progress = (progress / span) * span;
					}
				}
				sb_adjust.setProgress(progress);
				tv_wind03.setText("设置温度：" + public_function.StringtoFloat(String.valueOf(CurSeekBarTemper), 1) + "°C");
				sendOrder("set-t", "dynamic", String.valueOf(CurSeekBarTemper), no);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The parameter shadows the progress field, so setValue is what stores the snapped
				// step for onStopTrackingTouch.
				if (AppConfig.heat_temper_span >= 1) {
					if (progress % AppConfig.heat_temper_span != 0) {
						int span = (int) AppConfig.heat_temper_span;
						progress = (progress / span) * span;
					}
					setValue(progress);
					// For example, low limit 16 and step 6 give 22 degrees.
					CurSeekBarTemper = AppConfig.heat_temper_low + progress;
				} else {
					setValue(progress);
					// For example, low limit 16, step 13 and span 0.5 give 16 + 6.5 = 22.5
					// degrees.
					CurSeekBarTemper = AppConfig.heat_temper_low + progress * AppConfig.heat_temper_span;
				}
				tv_wind03.setText("设置温度：" + public_function.StringtoFloat(String.valueOf(CurSeekBarTemper), 1) + "°C");
			}
		});
		tb_switch = (ToggleButton) findViewById(R.id.tb_switch);
		tb_switch.setOnClickListener(myClick);
		tb_switch.setVisibility(View.INVISIBLE);
		ll_seekbar = (LinearLayout) findViewById(R.id.ll_seekbar);
		ll_seekbar.setVisibility(View.INVISIBLE);
		startstate();
	}

	private class MyOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Generated for every click, but only the switch case records it in deviceNO and sends
			// it.
			String no = public_function.genOrderNum();

			switch (v.getId()) {
			case R.id.back:
				finish();
				break;

			case R.id.img_edit:
				ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消",
						new ClipEditDialog.OnEditDialogButtonClickListener() {

							@Override
							public void onEditDialogButtonClick(boolean isPositive, String message) {
								try {
									if (isPositive) {
										// Names that are null or only whitespace are rejected with
										// a toast, and no request is made.
										if (message != null && !message.trim().equalsIgnoreCase("")) {
											// Names already used in this group are rejected before
											// any request is sent. The list is loaded in initData
											// and again after a rename.
											if (nameList.contains(message)) {
												Toast.makeText(DeviceHeatActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
											} else {
												saveData(message);
											}
										} else {
											Toast.makeText(DeviceHeatActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
										}
									}
								} catch (Exception e) {
									Toast.makeText(DeviceHeatActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
				dialog.hintStr = "请输入设备名称";
				dialog.text = deviceName;
				dialog.show();
				break;

			case R.id.tb_switch:
				new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
				// A ToggleButton flips its own checked state before onClick runs. This flip
				// restores the state from before the click, so an off switch sends "on" and an on
				// switch sends "off".
				if (tb_switch.isChecked()) {
					tb_switch.setChecked(false);
				} else {
					tb_switch.setChecked(true);
				}
				if (!tb_switch.isChecked()) {
					// 开启
					deviceNO.put(no, "switch_on");
					sendOrder("switch", "on", no);
					tb_switch.setChecked(true);
					// The view changes as soon as the command is sent; a failed reply only shows a
					// toast and does not restore the old state.
					tb_switch.setBackground(getResources().getDrawable(R.drawable.power_on));
					sb_adjust.setEnabled(true);
				} else {
					// 关闭
					deviceNO.put(no, "switch_off");
					sendOrder("switch", "off", no);
					tb_switch.setChecked(false);
					tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
					sb_adjust.setEnabled(false);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 发送控制指令
	 */
	public void sendOrder(String ftype, String fvalue, String no) {
		// Switch commands carry no parameters, so fparas is sent as an empty string.
		sendOrder(ftype, fvalue, "", no);

	}

	public void sendOrder(String ftype, String fvalue, String fparas, String no) {
		// The text in model.txt selects the payload format: exactly "AES" encrypts the JSON with
		// the key read from key.txt, and anything else sends it as plain JSON text.
		String model = public_function.readStr(this, "model.txt");
		nettyClient = NettyClient.getInstance();

		// When the client reports no connection, nothing is sent and no reply listener is added,
		// so the order number stays in deviceNO unanswered.
		if (!nettyClient.getState()) {
			Toast.makeText(this, "控制失败", Toast.LENGTH_SHORT).show();
		} else {
			String encode = "";
			JSONObject json = new JSONObject();
			try {
				json.put("t", "controlinfo");
				json.put("no", no);
				json.put("user", userCode);
				json.put("dcode", deviceCode);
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
			// The payload is wrapped by encodeFrame with the two head bytes above before it is
			// sent.
			byte[] bin = nettyClient.encodeFrame(encode, head1, head2);
			nettyClient.sendMessage(1, bin, 100L);
			// The listener uses the fixed key "heatSend", which onDestroy removes; it reacts only
			// to messages of type "result" and files each one under its "no" field.
			nettyClient.addDataReceiveListener("heatSend", new INettyClient.OnDataReceiveListener() {

				@Override
				public void onDataReceive(String mt, JSONObject json) throws Exception {
					if ("result".equals(mt)) {
						String no = json.getString("no");
						controlNO.put(no, json);
						stateCallBack(no);
					}
				}
			});
		}
	}

	private void stateCallBack(String no) {
		// Acts only when both maps hold the number, so replies for numbers this screen never
		// recorded, or has already finished, are ignored. All three kinds are handled the same
		// way.
		if (controlNO.containsKey(no) && deviceNO.containsKey(no)) {
			switch (deviceNO.get(no)) {
			case "switch_on":
				showState(no);
				break;
			case "switch_off":
				showState(no);
				break;
			case "set-t":
				showState(no);
				break;
			}
		}
	}

	public void showState(String no) {
		// The value of rt gives the stage: "0" for receipt, "1" for processing and "2" for
		// execution. At stages 0 and 1, only a failure ("n") ends tracking; success keeps the
		// entry for a later reply. Stage 2 always ends tracking. A reply lacking rt or r throws,
		// is caught, and leaves both entries in place.
		JSONObject obj = controlNO.get(no);
		try {
			String rt = obj.getString("rt");
			String r = obj.getString("r");
			if ("0".equals(rt)) {
				// 接收结果
				if ("n".equals(r)) {
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(this, "指令接收失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("1".equals(rt)) {
				// 处理结果
				if ("n".equals(r)) {
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(this, "指令处理失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("2".equals(rt)) {
				// 执行结果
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
	 * 设置进度
	 */

	public void setValue(int num) {
		progress = num;
	}

	/**
	 * 将值转为 SQL 字符串字面量内容（单引号转义）
	 */
	private static String sqlText(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, for example
		// a'b becomes a''b. A null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 获取进度
	 */
	public int getProgress(String temper) {
		float num;
		// The inverse of the mapping in onProgressChanged, clamped to the range 0 to TemMax. For
		// example, with low 16 and span 0.5, "22.5" gives 13, while "10" gives -12 and is clamped
		// to 0.
		if (AppConfig.heat_temper_span < 1) {
			num = (Float.valueOf(temper) - AppConfig.heat_temper_low) / AppConfig.heat_temper_span;
		} else {
			num = Float.valueOf(temper) - AppConfig.heat_temper_low;
		}

		if (num <= 0) {
			num = 0;
		} else if (num >= TemMax) {
			num = TemMax;
		}
		return (int) num;
	}

	private void saveData(String newName) {
		// The loading dialog is closed in both the success and the failure callback.
		Dialog load = DialogUtils.createLoadingDialog(context);
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		// The group goes in itemid, the device in itemvalue and the new name in itemparas.
		paras.itemid = groupCode;
		paras.itemvalue = deviceCode;
		paras.itemparas = newName;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/device/changename";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load); // 关闭加载对话框
				try {
					JSONObject obj = new JSONObject(result);
					// The result is compared without regard to case. On success the title, the
					// local device row, the duplicate-name list and deviceName are all updated, so
					// the next rename dialog starts with the new name.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						title.setText(newName);
						// 名称中的单引号需转义
						String sql = "update device set devicename='" + newName.replace("'", "''")
								+ "' where groupcode ='" + sqlText(groupCode) + "' and devicecode='" + sqlText(deviceCode) + "'";
						DBOpenHelper.execSql(sql);
						nameList = public_function.getDeviceNameList(groupCode);
						deviceName = newName;
					} else {
						// A reply with neither a result of "OK" nor an errorcode field throws here
						// and falls through to the generic failure toast.
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(DeviceHeatActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DeviceHeatActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(DeviceHeatActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				// A transport failure only closes the dialog, with no message shown.
				DialogUtils.closeDialog(load); // 关闭加载对话框
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pending commands are dropped and the reply listener removed, so replies that arrive
		// later are not applied to this screen.
		deviceNO.clear();
		controlNO.clear();
		nettyClient.removeDataReceiveListener("heatSend");
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}

	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("devicecode");
			// A device code of "all" refreshes every device screen. Exceptions from the reload are
			// swallowed, so a failed refresh leaves the current view unchanged.
			if (code.equals(deviceCode) || "all".equals(code)) {
				try {
					getDeviceState();
				} catch (Exception e) {

				}
			}

		}
	};
}
