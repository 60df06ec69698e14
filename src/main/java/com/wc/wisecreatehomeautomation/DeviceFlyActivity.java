/*
 * Lists the measured parameters of one device and lets the user rename it. getDevicePower builds
 * one row model per parameter key from the local devicepower table, taking labels and units from
 * built-in maps. getDeviceState then fills values from the devicestate table into the same model
 * objects through parasHash, so the adapter shows them without rebuilding. A "getDeviceState"
 * broadcast naming this device or "all" repeats the state read. The receiver is registered in
 * initData and unregistered in onDestroy. Renaming checks the name locally, posts it to the server
 * and, on an OK reply, updates the title, the local table and the cached name list.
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
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.adapter.FlyParasListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.db.FlyParasModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

public class DeviceFlyActivity extends Activity {
	private Context context;
	private ImageView img_back,img_edit;
	private ListView lv_paras;
	private TextView title, tv_para1, tv_para2, tv_para3, tv_para4, tv_para5, tv_para6, tv_para7, tv_para8, tv_para9, tv_para10;
	private NettyClient nettyClient = NettyClient.getInstance();
	private DeviceModel device;
	private HashMap<String, JSONObject> controlNO;
	private HashMap<String, String> deviceNO;
	/**
	 * Maps a parameter key to the same object stored in parasList. A value written through this
	 * map is therefore what the list adapter displays.
	 */
	private HashMap<String, FlyParasModel> parasHash;
	private HashMap<String, String> indexDesc, indexUnit, indexName;
	private List<FlyParasModel> parasList;
	private String roleCode, deviceName, userCode, groupCode, deviceCode, verify_no, userId;
	private FlyParasListAdapter fly;
	/**
	 * Names of the devices in the current group, used to reject a duplicate name when renaming.
	 */
	private List<String> nameList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 透明状态栏 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		
		MyApplication.getApplication().addActivity(this);
		
		setContentView(R.layout.activity_device_fly);
		AppConfig.isWake = false;
		context = this;
		initView();
		initData();
	}
	
	/**
	 * 初始化view
	 */
	private void initView() {
		MyOnClick myClick = new MyOnClick();
		
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		
		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);
		
		title = (TextView) findViewById(R.id.title);
		lv_paras = (ListView) findViewById(R.id.lv_paras);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// 动态注册广播
		IntentFilter filter = new IntentFilter("getDeviceState");
		// Must stay paired with unregisterReceiver in onDestroy; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		registerReceiver(stateBroadCast, filter);
		SharedPreferences sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");
		// In inner mode the edit icon is hidden with INVISIBLE, which keeps its space in the
		// layout, so renaming cannot start.
		boolean inner = sp.getBoolean("inner", false);
		
		// 内网模式不能编辑设备名称
		if (inner) {
			img_edit.setVisibility(View.INVISIBLE);
		}
		controlNO = new HashMap<String, JSONObject>();
		deviceNO = new HashMap<String, String>();
		parasHash = new HashMap<String, FlyParasModel>();
		parasList = new ArrayList<FlyParasModel>();
		indexName = new HashMap<String, String>();
		indexDesc = new HashMap<String, String>();
		// Display labels by parameter key. For a key missing here, getDevicePower passes the
		// upper-cased key as the fallback label.
		indexDesc.put("pm25", "PM2.5");
		indexDesc.put("pm10", "PM10");
		indexDesc.put("voc", "VOC");
		indexDesc.put("t", "温度");
		indexDesc.put("h", "湿度");
		indexDesc.put("co2", "二氧化碳");
		indexDesc.put("hcho", "甲醛");
		
		indexUnit = new HashMap<String, String>();
		// Units by key. co2 and hcho have labels but no unit entry here.
		indexUnit.put("pm25", " μg/m3");
		indexUnit.put("pm10", " μg/m3");
		indexUnit.put("voc", " mg/m3");
		indexUnit.put("t", " °C");
		indexUnit.put("h", " %");
		
		Intent intent = getIntent();
		// Without a "device" extra, no parameters are listed and the title keeps its layout text.
		this.device = intent.getParcelableExtra("device");
		if (this.device != null) {
			this.deviceCode = device.getDeviceCode();
			this.deviceName = device.getDeviceName();
			
			title.setText(this.deviceName);
			// Parameters must load before state, because getDeviceState only fills models already
			// in parasHash. The adapter is created only when at least one parameter exists, so a
			// device with none leaves fly null.
			getDevicePower();
			
			if (parasList != null && parasList.size() > 0) {
				fly = new FlyParasListAdapter(context, parasList);
				lv_paras.setAdapter(fly);
				getDeviceState();
				fly.notifyDataSetChanged();
			}
		}
		
		// Loaded whether or not a device came in, because the rename dialog checks against it.
		nameList = public_function.getDeviceNameList(groupCode);
	}
	
	/**
	 * 查询设备控制口令列表
	 */
	private void getDevicePower() {
		
		// Returns one row per configured control entry of this device in the group; the power
		// column holds the parameter key.
		String light_power = "select * from devicepower where groupcode ='" + escapeSql(groupCode) + "' and devicecode ='" + escapeSql(deviceCode) + "'";
		Cursor cursor_light = DBOpenHelper.queryData(light_power);
		
		FlyParasModel model = null;
		String power = "";
		
		if (cursor_light.getCount() > 0) {
			for (int i = 0; i < cursor_light.getCount(); i++) {
				cursor_light.moveToPosition(i);
				
				String ptype = cursor_light.getString(cursor_light.getColumnIndex("powertype")).toUpperCase();
				power = cursor_light.getString(cursor_light.getColumnIndex("power"));
				String pvalue = cursor_light.getString(cursor_light.getColumnIndex("powervalue"));
				
				// Rows with an empty key are skipped and add nothing to the list.
				if (!TextUtils.isEmpty(power) && !"".equals(power)) {
					model = new FlyParasModel();
					model.setItemkey(power);
					// For example, key pm25 becomes label PM2.5 with unit " μg/m3", and key t gets
					// the temperature label with " °C".
					model.setItemname(public_function.isEmpty(indexDesc.get(power), power.toUpperCase()));
					model.setItemunit(public_function.isEmpty(indexUnit.get(power), ""));
					// When a key repeats, the map keeps the first model while the list gets every
					// row. The key then shows twice, and only the first row ever receives state
					// values.
					if (!parasHash.containsKey(power)) parasHash.put(power, model);
					
					parasList.add(model);
				}
			}
		}
		cursor_light.close();
	}
	
	/**
	 * 获取设备状态
	 */
	private void getDeviceState() {
		// Each state row names a parameter in statetype and carries its reading in stateparas.
		String light_state = "select * from devicestate where groupcode='" + escapeSql(groupCode) + "' and devicecode ='" + escapeSql(deviceCode) + "'";
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		
		FlyParasModel model = null;
		while (cursor_light.moveToNext()) {
			String stype = cursor_light.getString(cursor_light.getColumnIndex("statetype"));
			String svalue = cursor_light.getString(cursor_light.getColumnIndex("statevalue"));
			String sparas = cursor_light.getString(cursor_light.getColumnIndex("stateparas"));
			// With no parameters there is nothing to update, so every row is skipped.
			if (parasHash == null || parasHash.size() <= 0) continue;
			model = parasHash.get(stype);
			
			// The value comes from stateparas, not statevalue. An empty reading or an unknown key
			// leaves the shown value unchanged.
			if (!TextUtils.isEmpty(sparas) && !"".equals(sparas) && model != null) {
				model.setItemvalue(sparas);
			}
		}
		cursor_light.close();
	}
	
	// 广播
	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("devicecode");
			// "all" refreshes every open screen of this kind. Errors from the state read are
			// swallowed, and the redraw is skipped when no adapter was built.
			if (code.equals(deviceCode) || "all".equals(code)) {
				try {
					getDeviceState();
				} catch (Exception ex) {
				}
				
				if (fly != null) {
					fly.notifyDataSetChanged();
				}
			}
		}
	};
	
	// 保存新名称
	private void saveData(final String newName) {
		// The loading dialog is closed in both the success and failure callbacks.
		final Dialog load = DialogUtils.createLoadingDialog(context);
		
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		// The server gets the group code, the device code and the new name in these generic
		// fields.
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
					// Any capitalisation of "ok" counts as success. Updating deviceName and
					// nameList here makes the next dialog prefill with the new name and treat it
					// as taken.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						title.setText(newName);
						
						// 单引号转义，防止名称破坏SQL语句
						String sql = "update device set devicename='" + newName.replace("'", "''") + "' where groupcode ='" + escapeSql(groupCode) + "' and devicecode='" + escapeSql(deviceCode) + "'";
						DBOpenHelper.execSql(sql);
						nameList = public_function.getDeviceNameList(groupCode);
						
						deviceName = newName;

					} else {
						// A reply without "result" or "errorcode" throws JSONException, which the
						// catch below reports as a failed operation.
						String errCode = obj.get("errorcode").toString();
						if (errCode.equals("netError")) {
							Toast.makeText(DeviceFlyActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(DeviceFlyActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					Toast.makeText(DeviceFlyActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void requestFailure(Request request, IOException e) {
				// A transport failure only closes the loading dialog; no message is shown.
				DialogUtils.closeDialog(load);
			}
		});
	}
	
	private class MyOnClick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				
				case R.id.img_edit:
					ClipEditDialog dialog = new ClipEditDialog(context,"请输入新的设备名称","确定","取消",new ClipEditDialog.OnEditDialogButtonClickListener(){
						@Override
						public void onEditDialogButtonClick(boolean isPositive, String message) {
							try {
								if (isPositive) {
									// Trimming rejects names made only of spaces, but the trimmed
									// text is not what gets saved.
									if (message == null || message.trim().equalsIgnoreCase("")) {
										Toast.makeText(DeviceFlyActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
										return;
									}
									
									// An exact, case-sensitive match against the group's names, so
									// "Hall" and "hall" count as different.
									if(nameList.contains(message)){
										Toast.makeText(DeviceFlyActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
										return;
									}
									
									saveData(message);
								}
							} catch (Exception e) {
								Toast.makeText(DeviceFlyActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialog.hintStr = "请输入设备名称";
					// Prefills the dialog with the current name.
					dialog.text = deviceName;
					dialog.show();
					
					break;

				default:

					break;
			}
		}
	}
	
	/**
	 * Doubles each single quote so a value cannot end the SQL literal early; null becomes the text
	 * null.
	 */
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	@Override
	protected void onDestroy() {
		// Empties the lookup maps, then unregisters the receiver so it no longer gets broadcasts
		// after this screen is destroyed.
		controlNO.clear();
		deviceNO.clear();
		indexDesc.clear();
		indexName.clear();
		indexUnit.clear();
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}
	
}
