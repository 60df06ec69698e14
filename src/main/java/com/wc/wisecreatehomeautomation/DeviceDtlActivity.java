/*
 * Shows a grid of the devices of one type in the current group and opens the matching detail
 * screen for a tapped device. The type code and screen title come from the launching intent's
 * "code" and "name" extras, and the group code comes from the "userInfo" preferences. getDevices
 * reads matching rows from the local device table, binds them to the grid and attaches a click
 * handler that chooses the next screen by type code. On first start it runs twice, once from
 * onCreate and once from onResume; each later resume rebuilds the grid, so a renamed device shows
 * its new name on return.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.adapter.DeviceListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.ArrayList;
import java.util.List;

public class DeviceDtlActivity extends Activity {
	private GridView gv_devices;
	private List<DeviceModel> deviceList;
	
	private Context context;
	private ImageView img_back;
	private TextView tv_title;
	private SharedPreferences sp;
	private String groupCode, buildCode, userCode, passWord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 透明状态栏 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This flag exists only from API 19 (KitKat), so older versions skip it. It is set
			// before setContentView so the layout is drawn under the translucent status bar.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		
		MyApplication.getApplication().addActivity(this);
		
		setContentView(R.layout.fragment_device);
		AppConfig.isWake = false;
		context = this;
		// initView has to run before initData, because getDevices writes to tv_title and
		// gv_devices; in the other order they would still be null.
		initView();
		initData();
	}
	
	/**
	 * 初始化view
	 */
	private void initView() {
		tv_title = (TextView) findViewById(R.id.title);
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gv_devices = (GridView) findViewById(R.id.gv_devices);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Missing keys come back as empty strings, so with no saved group the query matches
		// groupcode = ''.
		sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		userCode = sp.getString("user_code", "");
		passWord = sp.getString("pwd", "");
		groupCode = sp.getString("group_code", "");
		buildCode = sp.getString("build_code", "");
		
		getDevices();
	}
	
	/**
	 * 获取设备列表
	 */
	private void getDevices() {
		Intent intent = getIntent();
		// Null when the extra is absent; escapeSql then turns it into the text null, so the query
		// compares against 'null'.
		String deviceType = intent.getStringExtra("code");
		
		tv_title.setText(intent.getStringExtra("name"));
		
		// Rows are sorted by type and then seqno, so the grid follows each device's seqno. Quotes
		// in a value are doubled first: a group code O'K becomes O''K inside the literal.
		String device_sql = "select * from device where devicetypecode ='" + escapeSql(deviceType) + "' and groupcode ='" + escapeSql(groupCode) + "' ORDER BY devicetypecode,seqno";
		
		Cursor device_cursor = DBOpenHelper.queryData(device_sql);
		
		// A fresh list on every call means a rerun from onResume replaces the grid contents
		// instead of appending to them.
		deviceList = new ArrayList<DeviceModel>();
		
		while (device_cursor.moveToNext()) {
			String device_name = device_cursor.getString(device_cursor.getColumnIndex("devicename"));
			String device_code = device_cursor.getString(device_cursor.getColumnIndex("devicecode"));
			DeviceModel device = new DeviceModel();
			device.setDeviceName(device_name);
			device.setDeviceCode(device_code);
			// The type code comes from the intent, not from the row; the where clause makes them
			// equal anyway.
			device.setDeviceTypeCode(deviceType);
			deviceList.add(device);
		}
		// With no type code the adapter and click handler are never attached, so the grid stays
		// empty.
		if (deviceType != null) {
			// The listener captures this list, so a click position indexes the same list the
			// adapter was built from. Each call replaces both together.
			final List<DeviceModel> datas = deviceList;

			DeviceListAdapter deviceAdapter = new DeviceListAdapter(DeviceDtlActivity.this, deviceList, "D");
			gv_devices.setAdapter(deviceAdapter);
			gv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DeviceModel device = datas.get(position);
					// Each branch compares the device's type code to a fixed key and starts the
					// matching screen, passing the whole DeviceModel under "device". For example
					// "aircon" opens DeviceAirActivity. A code that matches no key does nothing.
					if ("lighting".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 照明
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceLightActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("switch".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 开关
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceSwitchActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("aircon".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 空调
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceAirActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("heating".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 地暖
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceHeatActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("freshair".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 新风
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceWindActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("curtain".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 窗帘
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceCurtainActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("alarm".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 报警
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceAlarmActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("airsensor".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 环境感应
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceFlyActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("vedioplay".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 影音
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceMediaActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					} else if ("door".equals(public_function.isEmpty(device.getDeviceTypeCode(), ""))) {// 门锁
						Intent intent = new Intent(DeviceDtlActivity.this, DeviceDoorActivity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					}

				}
			});
		}
		
	}
	
	/**
	 * Doubles each single quote so the value stays inside a quoted SQL literal; a null argument
	 * becomes the four-letter text null.
	 */
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Any exception from the reload is swallowed, so a failed query leaves the grid as it was.
		try {
			getDevices();
		} catch (Exception ex) {
		
		}
	}
}
