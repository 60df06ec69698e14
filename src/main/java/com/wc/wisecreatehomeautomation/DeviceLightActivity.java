/*
 * Shows and controls one light device passed in the Intent's "device" extra. The local tables
 * devicepower and devicestate decide which controls appear (an on/off toggle or a brightness bar)
 * and what they show. Commands go out through the shared NettyClient as JSON frames, encrypted
 * with AES when model.txt says so. Each command carries a generated order number: deviceNO records
 * which command it was, controlNO stores the result JSON the listener receives, and showState
 * drops both entries once a result settles the order. A "getDeviceState" broadcast re-reads the
 * stored state, and renaming goes through an HTTP call before the local device table is updated.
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
import android.widget.LinearLayout;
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

public class DeviceLightActivity extends Activity {

	/** 状态码  */
	private HashMap<String,JSONObject> controlNO;
	/**
	 * Order number to the command tag ("linear", "switch_on", "switch_off"); an order whose result
	 * arrives without an entry here is never passed to showState.
	 */
	private HashMap<String,String> deviceNO;

	/** 控制器  */
	private NettyClient nettyClient = NettyClient.getInstance();

	/** 图标、TextView等控件 */
	private ImageView img_back,img_edit;
	private ToggleButton tb_switch;
	private TextView title,tv_name,tv_value;
	private SeekBar sb_adjust ;
	private LinearLayout ll_seekbar;
	private DeviceModel device;
	private RelativeLayout rl_m;

	/** 值 */
	private String roleCode,deviceName,deviceCode,userCode,userId,verify_no;
	private String groupCode;
	/**
	 * Brightness on the 0–100 scale shown on the bar; setProgress converts it to the 0–255 value
	 * sent to the device.
	 */
	private int progress;
    /**
     * Device names of the current group, used by the rename dialog to reject duplicates; reloaded
     * after each successful rename.
     */
    private List<String> nameList;
    private Context context;

	protected void onCreate(Bundle savedInstanceState) {
		// 设置状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_device_light);

		// 关闭语音助手
		AppConfig.isWake = false;

		/** 初始化控件 */
		this.context = this;
		// initView must run before initData, because initData writes titles and visibility into
		// the views initView looks up.
		initView();

		/** 初始化数据与界面显示 */
		initData();

	}


	/** 初始化界面控件 */
	private void initView() {
		MyOnClick myClick = new MyOnClick();
		/** 返回键 */
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		/** title*/
		title = (TextView) findViewById(R.id.title);
		/** 名称*/
		tv_name = (TextView) findViewById(R.id.name);
		/** 编辑按钮*/
		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);
		/** 进度条*/
		sb_adjust = (SeekBar) findViewById(R.id.sb_adjust);
		// Releasing the bar is the only point where a brightness command is sent; dragging only
		// updates the stored value and the label.
		sb_adjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 设备执行
				String no = public_function.genOrderNum();
				// The tag is stored before sending so that a result arriving quickly can already
				// be matched by stateCallBack.
				deviceNO.put(no, "linear");
				sendOrder("linear", "dynamic", setProgress()+"",no);
				sb_adjust.setProgress(progress);
				tv_value.setText("当前亮度："+progress);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Also fires for programmatic setProgress calls such as the one in getDeviceState,
				// so the stored value always follows the bar.
				setValue(progress);
				tv_value.setText("当前亮度："+progress);
			}
		});
		/** 开关*/
		tb_switch = (ToggleButton) findViewById(R.id.tb_switch);
		tb_switch.setOnClickListener(myClick);
		// All controls start hidden; getDevicePower makes visible only those matching the device's
		// power type.
		tb_switch.setVisibility(View.INVISIBLE);
		/** 亮度容器*/
		ll_seekbar = (LinearLayout) findViewById(R.id.ll_seekbar);
		ll_seekbar.setVisibility(View.INVISIBLE);
		/** 当前亮度值*/
		tv_value = (TextView) findViewById(R.id.tv_value);
		tv_value.setVisibility(View.INVISIBLE);
		rl_m=(RelativeLayout)findViewById(R.id.rl_m);
		rl_m.setVisibility(View.INVISIBLE);
		
		startstate();
	}

	/* 发送指令 */
	public void sendOrder(String ftype, String fvalue, String no) {
		sendOrder(ftype, fvalue, "", no);
	}
	/* 发送指令 */
	public void sendOrder(String ftype, String fvalue, String fparas, String no) {
		// The contents of model.txt decide whether the payload is AES-encrypted with the key read
		// from key.txt or sent as plain JSON.
		String model = public_function.readStr(this, "model.txt");
		String encode = "";
		nettyClient = NettyClient.getInstance();
		// When the connection is down, nothing is sent and no listener is added; the caller's
		// deviceNO entry stays in place.
		if (!nettyClient.getState()) {
			Toast.makeText(this, "控制失败", Toast.LENGTH_SHORT).show();
		}else{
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
				}else {
					encode = json.toString();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			byte head1 = (byte) 0x55;
			byte head2 = (byte) 0x67;
			// The JSON text is wrapped in a frame that starts with the two header bytes above
			// before it is handed to sendMessage.
			byte[] bin = nettyClient.encodeFrame(encode, head1,head2);
			nettyClient.sendMessage(1, bin, 100L);
			// The listener is registered under the fixed name "SeekbarSend", which onDestroy uses
			// to remove it; only messages of type "result" are stored, keyed by their "no" field.
			nettyClient.addDataReceiveListener("SeekbarSend", new INettyClient.OnDataReceiveListener() {
				@Override
				public void onDataReceive(String mt,JSONObject json) throws Exception {
					if("result".equals(mt)){
						String no = json.getString("no");
						controlNO.put(no, json);
						stateCallBack(no);
					}
				}
			});
		}
	}

	private void stateCallBack(String no) {
		if(controlNO.containsKey(no) && deviceNO.containsKey(no)){
			// Only orders tagged as linear, switch_on or switch_off in deviceNO go on to
			// showState; results for any other tag, or for none, are left in controlNO.
			switch (deviceNO.get(no)) {
                case "linear":
                case "switch_off":
                case "switch_on":
                    break;
                default:
				return;
			}
			showState(no);
		}
	}

	/**
	 * rt "0", "1" and "2" correspond to the receive, process and execute stages named in the
	 * toasts. For stages 0 and 1, only r "n" ends the order; any other r leaves both map entries
	 * so that a later stage-2 result for the same number is still matched. Stage 2 always removes
	 * the entries and shows a toast only when r is "n".
	 */
	public void showState(String no) {
		JSONObject obj = controlNO.get(no);
		try {
			String rt = obj.getString("rt");
			String r = obj.getString("r");
			if("0".equals(rt)){
				if("n".equals(r)){
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(this, "指令接收失败", Toast.LENGTH_SHORT).show();
				}
			}else if("1".equals(rt)){
				if("n".equals(r)){
					deviceNO.remove(no);
					controlNO.remove(no);
					Toast.makeText(this, "指令处理失败", Toast.LENGTH_SHORT).show();
				}
			}else if("2".equals(rt)){
				deviceNO.remove(no);
				controlNO.remove(no);
				if("n".equals(r)){
					Toast.makeText(this, "指令执行失败", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*点击进度条时改变的值*/
	public void setValue(int num) {
		progress = num;
	}
	/*发送给设备的值*/
	public int setProgress() {
		// Example: progress 50 gives floor(50*255/100.0) = floor(127.5) = 127; 100 gives 255 and 0
		// gives 0.
		double setValue = Math.floor(progress * 255 / 100.0);
		return (int) setValue;
	}
	/* 获取设备状态后转换成手机能显示的值显示在进度条上 */
	public int getProgress(int value) {
		// Rounds to the nearest step, so it reverses setProgress: 127 gives floor(49.80+0.5) = 50,
		// and 255 gives 100.
		double getValue = Math.floor(value * 100 / 255.0 + 0.5);
		return (int) getValue;
	}

	/**  初始化数据  */
	private void initData() {
		/** 注册广播接收器 */
		IntentFilter filter = new IntentFilter("getDeviceState");
		registerReceiver(stateBroadCast, filter);
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");

		/** 取得传递过来的数据，进行控件的设置 */
		if(sp.getBoolean("inner", false)) {
			img_edit.setVisibility(View.INVISIBLE);
		}
		controlNO = new HashMap<String, JSONObject>();
		deviceNO = new HashMap<String, String>();
		// Without a device extra, deviceCode stays null, no tables are read and every control
		// stays hidden.
		device = getIntent().getParcelableExtra("device");
		if (device != null) {
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);
			tv_name.setText(deviceName);
			getDevicePower();
			getDeviceState ();
		}
        // Loaded even when no device was passed, so the rename check always has a list to test
        // against.
        nameList = public_function.getDeviceNameList(groupCode);

	}

	/** 将值转为带引号的 SQL 字符串常量 */
	private static String sqlLiteral(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any quote inside it, e.g.
		// Bob's lamp becomes 'Bob''s lamp'; a null value becomes the literal 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/** 显示开关的初始状态 */
	private void startstate() {
		tb_switch.setChecked(false);
	}

	/** 从数据库中读取设备类型 */
	private void getDevicePower() {
		try {
			String light_power = "select * from devicepower where groupcode ="
					+ sqlLiteral(groupCode) + " and devicecode =" + sqlLiteral(deviceCode);
			Cursor cursor_light = DBOpenHelper.queryData(light_power);
			while (cursor_light.moveToNext()) {
				cursor_light.getString(cursor_light
						.getColumnIndex("powertype"));
				String power = cursor_light.getString(cursor_light
						.getColumnIndex("power"));
				cursor_light.getString(cursor_light
						.getColumnIndex("powervalue"));
				// Each matching row can reveal more controls; nothing here hides them again. If
				// the query throws, the controls stay as initView left them.
				if("switch".equals(power)){ 
				tb_switch.setVisibility (View.VISIBLE);
				}else if("linear".equals(power)){
					rl_m.setVisibility(View.VISIBLE);
					ll_seekbar.setVisibility (View.VISIBLE);
					tv_value.setVisibility(View.VISIBLE);
				}
			} 
			cursor_light.close();
		} catch (Exception e) {
		}
	} 

	/** 获取设备当前的状态值 */
	private void getDeviceState() {
		// 设置进度条是否可用
		sb_adjust.setEnabled(false);
		// The bar starts disabled and is enabled only by a switch row reading "on"; rows are
		// applied in cursor order, so a later row overrides an earlier one.
		String light_state = "select * from devicestate where groupcode="
				+ sqlLiteral(groupCode) + " and devicecode =" + sqlLiteral(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		while (cursor_light.moveToNext()) {
			String stype = cursor_light.getString(cursor_light
					.getColumnIndex("statetype"));
			String svalue = cursor_light.getString(cursor_light
					.getColumnIndex("statevalue"));
			String sparas = cursor_light.getString(cursor_light
					.getColumnIndex("stateparas"));
			if ("switch".equals(stype) && "on".equals(svalue)) {
				tb_switch.setBackground(this.getResources().getDrawable(R.drawable.power_no)); 
				tb_switch.setChecked(true);
				sb_adjust.setEnabled(true);
			} else if ("switch".equals(stype) && "off".equals(svalue)) {
				tb_switch.setBackground(this.getResources().getDrawable(R.drawable.power_off)); 
				tb_switch.setChecked(false);
			} else if ("linear".equals(stype) && "dynamic".equals(svalue)
					&& public_function.isFloat(sparas)) {
				// Example: a stored sparas of "127.0" becomes 127 and then progress 50.
				progress = getProgress(Float.valueOf(sparas).intValue());
				tv_value.setText("当前亮度："+ progress);
				tv_value.setVisibility(View.VISIBLE);
				sb_adjust.setProgress(progress);
			}
		}
		cursor_light.close();
	}


	/** 响应事件 */
	private class MyOnClick implements View.OnClickListener {

		public void onClick(View v) {
			// A new order number is generated on every click, back included, but it is only stored
			// for switch commands.
			String no = public_function.genOrderNum();
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.tb_switch:
				new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
				// A ToggleButton has already flipped its state before onClick runs, so this swap
				// restores the state from before the click; an off state before the click leads to
				// the "on" command below.
				if ( tb_switch.isChecked()) {
					tb_switch.setChecked(false);
				} else {
					tb_switch.setChecked(true);
				}
				if (!tb_switch.isChecked()) {
					// 设备执行
					deviceNO.put(no, "switch_on");
					sendOrder("switch", "on", no);
					tb_switch.setChecked(true);
					// The UI is switched at once without waiting for the result; showState only
					// shows a toast on failure and doesn't revert the toggle.
					tb_switch.setBackground(DeviceLightActivity.this.getResources().getDrawable(R.drawable.power_on));
					sb_adjust.setEnabled(true);
				} else {
					// 设备执行
					deviceNO.put(no, "switch_off");
					sendOrder("switch", "off", no);
					tb_switch.setChecked(false);
					tb_switch.setBackground(DeviceLightActivity.this.getResources().getDrawable(R.drawable.power_off));
					sb_adjust.setEnabled(false);

				}
				break;
			case R.id.img_edit:
				// 编辑信息弹框
                ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定",
                        "取消", new ClipEditDialog.OnEditDialogButtonClickListener() {
                    @Override
                    public void onEditDialogButtonClick(boolean isPositive, String message) {
                        try {
                             /* 设备名称为空时提示 */
                            if (isPositive) {
                                if (message == null || message.trim().equals("")) {
                                    Toast.makeText(DeviceLightActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The comparison is exact, so a name that differs only in case
                                    // or surrounding spaces counts as new.
                                    if(nameList.contains(message)){
                                        Toast.makeText(DeviceLightActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
                                    }else {
                                        saveData(message);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(DeviceLightActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.hintStr = "请输入设备名称";
                dialog.text = deviceName;
                dialog.show();
				break;
			}
		}
	}

	/**
	 * 修改设备名称
	 * @param newName  设备名
	 */
	private void saveData(final String newName) {
        final Dialog load = DialogUtils.createLoadingDialog(DeviceLightActivity.this);

        // A fresh UUID identifies each rename request; the group, device code and new name travel
        // in the itemid, itemvalue and itemparas fields.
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
                    // The UI, local table, name list and deviceName are changed only when the
                    // server's "result" is "OK" in any letter case. A reply without that key
                    // throws and ends in the "操作失败" toast.
                    if (obj.get("result").toString().toUpperCase().equals("OK")) {
                        title.setText(newName);
                        tv_name.setText(newName);
                        // 单引号转义，防止名称破坏 SQL 语句
                        String sql = "update device set devicename=" + sqlLiteral(newName) + " where groupcode =" + sqlLiteral(groupCode) + " and devicecode=" + sqlLiteral(deviceCode);
                        DBOpenHelper.execSql(sql);
                        nameList = public_function.getDeviceNameList(groupCode);
                        deviceName = newName;
                    } else if (obj.get("errorcode").toString().equals("netError")) {
                        Toast.makeText(DeviceLightActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DeviceLightActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(DeviceLightActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                // A transport failure only closes the loading dialog; the name stays unchanged and
                // no message is shown.
                DialogUtils.closeDialog(load);
            }
        });
	}

	@Override
	protected void onDestroy() {
		deviceNO.clear();
		controlNO.clear();
		// Removing the listener by the name used in sendOrder stops results from reaching this
		// activity after it is gone; the receiver registered in initData is released here as well.
		nettyClient.removeDataReceiveListener("SeekbarSend");
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}

	/** 广播接收器 */
	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("devicecode");
			// Besides this device's own code, the value "all" also triggers a reload; any
			// exception from the reload is dropped, leaving the controls as they were.
			if (code.equals(deviceCode) || "all".equals(code)) {
				try {
					getDeviceState();
				} catch (Exception e) {
				}
			}
		}
	};

}
