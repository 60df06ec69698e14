/*
 * Shows the device types of the current group as a grid and opens a detail screen for the tapped
 * type. onCreateView inflates the layout and binds the title, grid and empty-state views. It then
 * reads the stored login values and loads device types from the local devicetype table in seqno
 * order. The loaded list backs both the grid adapter and the click handler, so grid positions map
 * straight to list entries.
 */
package com.wc.wisecreatehomeautomation.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.DeviceDtlActivity;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.adapter.DeviceListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.ArrayList;
import java.util.List;

public class SecondDeviceFragment extends Fragment {

	private ImageView img_back;
	private TextView tv_title;

	private GridView gv_devices;
	private RelativeLayout ll_empty;

	private SharedPreferences sp;

	private List<DeviceModel> deviceTypeList;

	private String userCode;
	private String passWord;
	private String groupCode;
	private String buildCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device, null);

		initView(view);
		initData();

		return view;
	}

	private void initView(View view) {
		tv_title = (TextView) view.findViewById(R.id.title);
		tv_title.setText("设备");

		img_back = (ImageView) view.findViewById(R.id.back);
		img_back.setVisibility(View.GONE);

		gv_devices = (GridView) view.findViewById(R.id.gv_devices);
		ll_empty = (RelativeLayout) view.findViewById(R.id.empty);

	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Of these stored values, group_code filters the query below; missing keys default to
		// empty strings.
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userCode = sp.getString("user_code", "");
		passWord = sp.getString("pwd", "");
		groupCode = sp.getString("group_code", "");
		buildCode = sp.getString("build_code", "");

		// Created before getDevices fills it, so the list is empty rather than null when the table
		// has no matching rows.
		deviceTypeList = new ArrayList<DeviceModel>();
		getDevices();

		// Set here and again in onResume, so the flag is true whenever this screen is created or
		// comes back to the foreground.
		AppConfig.isWake = true;
	}

	// 转义 SQL 字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside the SQL literal, e.g. A'B becomes A''B; null
		// returns null, which concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private void getDevices() {
		// When the devicetype table is absent nothing is loaded, and the grid is left visible with
		// no adapter.
		if (DBOpenHelper.tableExists("devicetype")) {
			String deviceType_sql = "select * from devicetype where groupcode ='"
					+ escapeSql(groupCode) + "' ORDER BY seqno";
			Cursor cursor = DBOpenHelper.queryData(deviceType_sql);
			// Each row becomes one DeviceModel carrying only its code and name; the model is added
			// before its setters run, which works because the list holds the same object.
			while (cursor.moveToNext()) {
				String device_type_code = cursor.getString(cursor.getColumnIndex("devicetypecode"));
				String device_type_name = cursor.getString(cursor.getColumnIndex("devicetypename"));
				String objecttype = cursor.getString(cursor.getColumnIndex("objecttype"));
				String objectid = cursor.getString(cursor.getColumnIndex("objectid"));
				
				DeviceModel deviceType = new DeviceModel();
				deviceTypeList.add(deviceType);

				deviceType.setDeviceTypeCode(device_type_code);
				deviceType.setDeviceTypeName(device_type_name);
			}
			cursor.close();

			// The list is never null here since initData creates it, so this in effect tests for
			// at least one row.
			if (deviceTypeList != null && deviceTypeList.size() > 0) {
				DeviceListAdapter deviceAdapter = new DeviceListAdapter(getActivity(), deviceTypeList, "T");
				gv_devices.setAdapter(deviceAdapter);
				gv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes deviceTypeList directly, which matches because the
						// adapter was built from this same list.
						DeviceModel device = deviceTypeList.get(position);
						Intent intent = new Intent(getActivity(), DeviceDtlActivity.class);
						intent.putExtra("code", device.getDeviceTypeCode().toString());
						intent.putExtra("name", device.getDeviceTypeName().toString());
						getActivity().startActivity(intent);

					}

				});

			} else {
				// With zero rows the grid is hidden and the empty-state layout shown instead.
				gv_devices.setVisibility(View.GONE);
				ll_empty.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Neither calls super nor writes to the bundle, so nothing from this fragment is saved for
	 * restoration.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig.isWake = true;
	}

}
