/*
 * Shows whether one door device is open or closed, reading its state from the local devicestate
 * table, and lets the user rename the device through the server. initdata registers a receiver for
 * the "getDeviceState" broadcast, loads the group and user from preferences and the device from
 * the intent, then draws the state. The receiver redraws the state whenever a broadcast names this
 * device or "all". A rename goes from the edit dialog through the blank and duplicate checks to
 * saveData, which on server success rewrites the local device row and reloads the name list. Every
 * value put into these SQL strings passes through sqlText, and onDestroy removes the receiver.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class DeviceDoorActivity extends Activity{
	
	private Context context;
	private ListView lv_message;//门禁记录
	private TextView title;//标题
	private ImageView img_back;//返回键
	private ImageView img_edit;//编辑
	/**
	 * Comes from the intent's "device" extra; when it is absent, deviceCode and deviceName stay
	 * null.
	 */
	private DeviceModel device;//选中设备
	private ImageView img_door;//门禁
	private TextView name;//门禁名称
	private TextView tv_state;//门禁状态
	private ImageView img_state;//状态图片
	
	private String userCode;
	private String userId;
	private String groupCode;
	private String  verify_no;
	private String deviceCode;//设备号
	private String deviceName;//设备名称
	/**
	 * Names already used in the group; a new name must not match any of them.
	 */
	private List<String> nameList;//重复的设备名称列表
	private String roleCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_device_door);
		AppConfig.isWake = false;
		context = this;
		initview();
		initdata();
	}
	
	private void initview() {
		MyOnClick myClick = new MyOnClick();
		
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		
		title = (TextView) findViewById(R.id.title);
		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);
		
		lv_message = (ListView) findViewById(R.id.lv_message);
		lv_message.setVisibility(View.INVISIBLE);
		
		img_door = (ImageView) findViewById(R.id.img_door);
		name = (TextView) findViewById(R.id.name);
		tv_state = (TextView) findViewById(R.id.tv_state);
		img_state = (ImageView) findViewById(R.id.img_state);
	}
	
	private BroadcastReceiver stateBroadCast =new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts naming this device or "all" cause the table to be read again.
			String devicecode = intent.getStringExtra("devicecode");
			if(devicecode.equals(deviceCode) || "all".equals(devicecode)){
				getDeviceState();
			}
		}
	};
	
	private void initdata() {
		// The receiver is registered before the first getDeviceState() call, so a broadcast
		// arriving during start-up also triggers a refresh. onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("getDeviceState");
		registerReceiver(stateBroadCast, filter);
		
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code","");
		userId = sp.getString("user_id","");
		groupCode = sp.getString("group_code","");
		verify_no = sp.getString("verify_no", "");
		
		// Loaded before any rename, so the first duplicate check runs against the stored names.
		nameList = public_function.getDeviceNameList(groupCode);
		
		device = getIntent().getParcelableExtra("device");
		// Without a device, the title, name and state views keep their layout defaults.
		if(device!=null){
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);
			name.setText(deviceName);
			getDeviceState();
		}
	}
	
	/**
	 * 获得设备的控制权限
	 */
	private void getDevicePower(){
		String light_power = "select * from devicepower where groupcode ="+sqlText(groupCode)+" and devicecode ="+sqlText(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_power);
		while(cursor_light.moveToNext()){
			String ptype = cursor_light.getString(cursor_light.getColumnIndex("powertype"));
			String power = cursor_light.getString(cursor_light.getColumnIndex("power"));
			String pvalue = cursor_light.getString(cursor_light.getColumnIndex("powervalue"));
		}
	}
	
	private class MyOnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.img_edit:
				// The dialog is prefilled with the current name through the text field set below.
				ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消", new ClipEditDialog.OnEditDialogButtonClickListener() {
					
					@Override
					public void onEditDialogButtonClick(boolean isPositive, String message) {
						try {
							if(isPositive){
								// A name that is empty after trimming is rejected, but the
								// untrimmed text is what is compared and saved.
								if(message == null || message.trim().equalsIgnoreCase("")){
									Toast.makeText(DeviceDoorActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
								}else{
									// The comparison is exact and case-sensitive: with "Door"
									// stored, "door" or " Door" passes this check.
									if(nameList.contains(message)){
										Toast.makeText(DeviceDoorActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
									}else{
										saveData(message);
									}
								}
							}
						} catch (Exception e) {
							Toast.makeText(DeviceDoorActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.hintStr="请输入设备名称";
				dialog.text=deviceName;
				dialog.show();
				break;
			}
		}
		
	}
	
	private void getDeviceState(){
		String light_state = "select * from devicestate where groupcode="+sqlText(groupCode)+" and devicecode ="+sqlText(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		// Each row is checked in turn and rows with other state types are skipped, so when several
		// switch rows exist the last one read decides the images and text.
		while(cursor_light.moveToNext()){
			String stype = cursor_light.getString(cursor_light.getColumnIndex("statetype"));
			String svalue = cursor_light.getString(cursor_light.getColumnIndex("statevalue"));
			String sparas = cursor_light.getString(cursor_light.getColumnIndex("stateparas"));
			String stime = cursor_light.getString(cursor_light.getColumnIndex("time"));
			if("switch".equals(stype) && "on".equals(svalue)){
				img_door.setImageResource(R.drawable.door_open);
				img_state.setImageResource(R.drawable.dooron);
				tv_state.setText("门已打开");
			}else if("switch".equals(stype) && "off".equals(svalue)){
				img_door.setImageResource(R.drawable.door_off);
				img_state.setImageResource(R.drawable.dooroff);
				tv_state.setText("门已关闭");
			}
		}
		cursor_light.close();
	}
	
	/**
	 * 生成带引号并转义的SQL字符串常量
	 */
	private static String sqlText(String value){
		// String.valueOf turns null into the text "null", which is then quoted like any other
		// value. Example: O'Neil becomes 'O''Neil', because the quote inside is doubled.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * 保存新的设备名称
	 */
	private void saveData(final String newname){
		// Closed as soon as either callback runs.
		final Dialog load = DialogUtils.createLoadingDialog(context);
		String requestid = UUID.randomUUID().toString();
		
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid=requestid;
		paras.user_id=userId;
		paras.verify_no = verify_no;
		paras.itemid = groupCode;//集团号
		// The server identifies the device by group and code and takes the new name as itemparas.
		paras.itemvalue = deviceCode;//当前设备号
		paras.itemparas = newname;//新的设备名称
		String encode = request.selectParams(paras);
		
		String url = AppConfig.testURL + "/device/changename";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			
			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					if(obj.get("result").toString().toUpperCase().equals("OK")){
						// The title is updated only after the server accepts the change.
						title.setText(newname);
						// 单引号转义，避免名称破坏SQL语句
						String sql = "update device set devicename="+sqlText(newname)+" where groupcode ="+sqlText(groupCode)+" and devicecode="+sqlText(deviceCode);
						DBOpenHelper.execSql(sql);
						// Reloaded after the update, so the next check counts the new name as
						// taken and the old one as free.
						nameList = public_function.getDeviceNameList(groupCode);
						// Keeps the edit dialog's prefill and later renames in step with the saved
						// name.
						deviceName=newname;
					}else{
						if("netError".equals(obj.get("errorcode").toString())){
							Toast.makeText(DeviceDoorActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(DeviceDoorActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(DeviceDoorActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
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
		// Pairs with the registration in initdata, which runs every time the activity is created.
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}
}
