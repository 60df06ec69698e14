/*
 * Curtain control screen: the start, stop and close buttons send switch on, control pause and
 * switch off commands as JSON frames over the shared Netty connection, each tagged with a fresh
 * order number. Before sending, a click records the number in deviceNO with a command tag, and
 * "result" replies land in controlNO under the same number; a reply is acted on only when both
 * maps hold it. A rename dialog posts the new name to the server and, after an OK, writes it into
 * the local device table. A "getDeviceState" broadcast makes the screen reread this device's
 * stored state rows.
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
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 窗帘类的设备的控制界面,包括起始、停止和关闭的控制功能
 * 设置命名的功能，返回主界面的功能
 * 界面名称显示设备名字
 */
public class DeviceCurtainActivity extends Activity {

	/**
	 * Shared singleton connection; sendOrder fetches it again before every send.
	 */
	private NettyClient nettyClient = NettyClient.getInstance();
	/**
	 * Time of the last accepted or dropped click, used by MyOnClick to ignore taps closer than 500
	 * ms.
	 */
	private long exitTime = 0;
	private Context context;

	private DeviceModel device;
	private String groupCode;
	private String roleCode;
	private String deviceCode;
	private String deviceName;
	private TextView title;

	private ImageView img_back;
	private ImageView img_edit;
	private ImageView img_start;
	private ImageView img_stop;
	private ImageView img_close;

	private String verify_no;
	private String userCode;
	private String userId;

	/**
	 * Device names of the current group, used to reject a duplicate name in the rename dialog.
	 */
	private List<String> nameList;

	/**
	 * Replies from the device keyed by order number, filled by the "curtainSend" listener.
	 */
	private HashMap<String, JSONObject> controlNO;
	/**
	 * Command tag keyed by order number, filled by a click before its order is sent, so the reply
	 * can be matched to the command.
	 */
	private HashMap<String, String> deviceNO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status bar flag exists only from KitKat on, so older versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_device_curtain);
		AppConfig.isWake = false;

		context = DeviceCurtainActivity.this;

		// initView must run first, because initData writes to title and img_edit.
		initView();
		initData();
	}

	/**
	 * 组件的初始化
	 */
	private void initView() {
		MyOnClick myClick = new MyOnClick();
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);

		title = (TextView) findViewById(R.id.title);

		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);

		img_start = (ImageView) findViewById(R.id.img_start);
		img_start.setOnClickListener(myClick);

		img_stop = (ImageView) findViewById(R.id.img_stop);
		img_stop.setOnClickListener(myClick);

		img_close = (ImageView) findViewById(R.id.img_close);
		img_close.setOnClickListener(myClick);

		img_start.setEnabled(true);
		img_stop.setEnabled(true);
		img_close.setEnabled(true);
	}

	/**
	 * 数据的初始化
	 */
	private void initData() {
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter filter = new IntentFilter("getDeviceState");
		registerReceiver(stateBroadCast, filter);
		
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		// roleCode falls back to the text "null", while the other fields fall back to an empty
		// string.
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");

		boolean isInnet = sp.getBoolean("inner", false);
		if (isInnet) {
			// INVISIBLE keeps the icon's layout space but removes any way to open the rename
			// dialog.
			img_edit.setVisibility(View.INVISIBLE);
		}
		
		controlNO = new HashMap<String, JSONObject>();
		deviceNO = new HashMap<String, String>();
		// Without a "device" extra, deviceCode stays null, the title keeps its layout text and no
		// state is read.
		device = getIntent().getParcelableExtra("device");
		if (device != null) {
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);

			getDeviceState();
		}

		nameList = public_function.getDeviceNameList(groupCode);

	}

	/**
	 * 启用页面中的所有按钮
	 */
	private void startState() {
		img_start.setEnabled(true);
		img_stop.setEnabled(true);
		img_close.setEnabled(true);
	}

	/**
	 * 获取页面中的状态
	 */
	private void getDeviceState() {
		// Both values go through sqlText so a quote inside them cannot end the SQL string literal.
		String light_state = "select * from devicestate where groupcode='" + sqlText(groupCode) + "' and devicecode ='"
				+ sqlText(deviceCode) + "'";
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		while (cursor_light.moveToNext()) {
			String stype = cursor_light.getString(cursor_light.getColumnIndex("statetype"));
			String svalue = cursor_light.getString(cursor_light.getColumnIndex("statevalue"));
			String paras = cursor_light.getString(cursor_light.getColumnIndex("stateparas"));

			if (("switch".equals(stype) && "on".equals(svalue)) || ("switch".equals(stype) && "off".equals(svalue))) {

			} else if ("contorl".equals(stype)) {
				if ("pause".equals(svalue)) {

				}
			}

		}
		cursor_light.close();
	}


	/**
	 * Doubles every single quote, so Kid's room becomes Kid''s room; String.valueOf turns a null
	 * into the text "null".
	 */
	private static String sqlText(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 窗帘设备控制的通用方法
	 */
	public void sendOrder(String ftype, String fvalue, String no) {

		// Sends with an empty fparas value.
		sendOrder(ftype, fvalue, "", no);
	}

	public void sendOrder(String ftype, String fvalue, String fparas, String no) {

		// model.txt is read on every send; only the value "AES" makes the JSON get encrypted with
		// the key from key.txt, otherwise it goes out as plain text.
		String model = public_function.readStr(this, "model.txt");
		nettyClient = NettyClient.getInstance();
		// With the connection down, nothing is sent and no listener is registered; the user only
		// sees a failure toast.
		if (!nettyClient.getState()) {
			Toast.makeText(DeviceCurtainActivity.this, "控制失败", Toast.LENGTH_SHORT).show();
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

			byte head1 = (byte)0x55;
			byte head2 = (byte)0x67;
			// The two header bytes are handed to encodeFrame together with the payload to build
			// the frame.
			byte[] bin = nettyClient.encodeFrame(encode,head1,head2);
			nettyClient.sendMessage(1, bin, 100);

			// The listener uses the fixed key "curtainSend", which onDestroy removes.
			nettyClient.addDataReceiveListener("curtainSend", new INettyClient.OnDataReceiveListener() {
				@Override
				public void onDataReceive(String mt, JSONObject data) throws Exception {
					// Only "result" messages are kept; their "no" field matches the order number
					// sent above.
					if ("result".equals(mt)) {
						String no = data.getString("no");
						controlNO.put(no, data);
						stateCallBack(no);
					}
				}
			});
		}

	}

	/**
	 * 状态的完成后得的回调。
	 */
	private void stateCallBack(String no) {
		// A reply whose number this screen never recorded stays in controlNO and is not handled;
		// all three curtain tags go to showState.
		if (controlNO.containsKey(no) && deviceNO.containsKey(no)) {
			switch (deviceNO.get(no)) {
			case "switch_on":
			case "switch_off":
			case "control_pause":
				showState(no);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 控制后的显示，根据不同设备的控制结果，显示不同的状态
	 * 
	 */
	public void showState(String no) {

		// For rt "0" or "1" with r "n", both entries are dropped and a failure toast shows; for
		// those rt values with any other r, the entries stay so a later reply with the same number
		// is still handled. For rt "2" the entries are always dropped, with a toast only when r is
		// "n".
		JSONObject obj = controlNO.get(no);
		try {
			String rt = obj.getString("rt");
			String r = obj.getString("r");

			if ("0".equals(rt)) {
				if ("n".equals(r)) {
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(DeviceCurtainActivity.this, "指令接收失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("1".equals(rt)) {
				if ("n".equals(r)) {
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(DeviceCurtainActivity.this, "指令处理失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("2".equals(rt)) {
				deviceNO.remove(no);
				controlNO.remove(no);
				if ("n".equals(r)) {
					Toast.makeText(DeviceCurtainActivity.this, "指令执行失败", Toast.LENGTH_SHORT).show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts groupCode, deviceCode and the new name with a random request id to the rename
	 * endpoint, showing a loading dialog until a callback arrives.
	 */
	private void saveData(final String newName) {
		final Dialog load = DialogUtils.createLoadingDialog(context);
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
			public void requestSuccess(String data) throws Exception {
				// The loading dialog is closed first in both the success and the failure callback.
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(data);

					// The result is upper-cased before the check, so "ok" counts as success too.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						title.setText(newName);
						// 转义单引号，避免名称破坏SQL语句
						String sql = "update device set devicename='" + newName.replace("'", "''") + "' where groupcode ='" + sqlText(groupCode)
								+ "' and devicecode='" + sqlText(deviceCode) + "'";
						// The local table is changed only after the server accepted the name;
						// nameList is then reloaded so a later rename is checked against the new
						// name.
						DBOpenHelper.execSql(sql);
						nameList = public_function.getDeviceNameList(groupCode);
						deviceName = newName;
					} else {
						// Any errorcode other than "netError" gives the generic toast; a reply
						// with neither an OK result nor an errorcode throws in get and lands in
						// the catch, with the same toast.
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(DeviceCurtainActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DeviceCurtainActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					Toast.makeText(DeviceCurtainActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pending orders are dropped, then the listener and receiver registered by this screen are
		// released.
		deviceNO.clear();
		controlNO.clear();
		nettyClient.removeDataReceiveListener("curtainSend");
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}

	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("devicecode");
			// Rereads state for a broadcast naming this device or "all"; errors during the reread
			// are ignored.
			if (code.equals(deviceCode) || "all".equals(code)) {
				try {
					getDeviceState();
				} catch (Exception e) {
				}
			}
		}
	};


	private class MyOnClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// 500 ms serves both as the click window and as the argument to LoadVocie.
			int len = 500;
			String no = public_function.genOrderNum();

			// A dropped click also resets exitTime, so steady fast tapping stays ignored: after a
			// handled click at 0 ms, clicks at 300 and 700 ms are both dropped, since 700 minus
			// 300 is still under 500.
			if (System.currentTimeMillis() - exitTime < len) {
				exitTime = System.currentTimeMillis();
			} else {
				exitTime = System.currentTimeMillis();
				switch (view.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.img_start: {
					new VoiceUtils().LoadVocie("mp3/tick.mp3", len);
					// The tag must be stored before sendOrder, because the reply can arrive and be
					// matched as soon as the frame is out.
					deviceNO.put(no, "switch_on");
					sendOrder("switch", "on", "", no);
				}
					break;
				case R.id.img_close: {
					new VoiceUtils().LoadVocie("mp3/tick.mp3", len);
					deviceNO.put(no, "switch_off");
					sendOrder("switch", "off", "", no);
					// All three buttons are enabled again after a close order.
					startState();
				}
					break;
				case R.id.img_stop: {
					new VoiceUtils().LoadVocie("mp3/tick.mp3", len);
					deviceNO.put(no, "control_pause");
					sendOrder("control", "pause", "", no);

				}
					break;
				case R.id.img_edit: {
					final ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消",
							new ClipEditDialog.OnEditDialogButtonClickListener() {
								@Override
								public void onEditDialogButtonClick(boolean isPositive, String message) {
									try {
										if (isPositive) {
											// An empty or all-space name is rejected before any
											// request is made.
											if (message == null || message.trim().equalsIgnoreCase("")) {
												Toast.makeText(DeviceCurtainActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
											} else {
												// The duplicate check is an exact, case-sensitive
												// match against the names loaded in initData or
												// after a rename.
												if (nameList.contains(message)) {
													Toast.makeText(DeviceCurtainActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT)
															.show();
												} else {
													saveData(message);
												}
											}
										}
									} catch (Exception e) {
										// Any exception thrown while handling the dialog result
										// shows a save failure toast.
										Toast.makeText(DeviceCurtainActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
									}
								}
							});
					dialog.hintStr = "请输入设备名称";
					// The dialog opens prefilled with the current name, which saveData updates
					// after a successful rename.
					dialog.text = deviceName;
					dialog.show();
				}
					break;
				default:
					break;
				}
			}
		}
	}

}
