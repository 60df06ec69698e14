/*
 * Lists devices with an icon for each type code, the device name and a check-result mark, and
 * shows a type heading above only one row of each type. The state map passed in is keyed by device
 * code and holds the check result; a device missing from it shows no mark. typeShow and show
 * persist across calls to getView and record which type codes already have a heading and which
 * positions carry one. A position decides once and keeps that choice on later binds.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckDeviceAdapter extends BaseAdapter {
	private List<DeviceModel> deviceList;
	private Context context;
	/**
	 * Maps device code to check result; only the value online counts as passed, and any other
	 * value shows the error mark.
	 */
	private HashMap<String, String> stateList;
	/**
	 * Type codes that already have a heading row.
	 */
	private List<String> typeShow = new ArrayList<String>();
	/**
	 * Maps a position, as a string, to whether that row shows its type heading; the entry is set
	 * the first time the position is bound and is never changed.
	 */
	private HashMap<String, Boolean> show = new HashMap<String,Boolean>();

	class ViewHolder {
		private ImageView img_device;
		private TextView tv_devicetype;
		private TextView tv_device;
		private ImageView img_devicestate;
	}

	public CheckDeviceAdapter(Context context, List<DeviceModel> deviceList,
			HashMap<String, String> stateList) {
		super();
		this.context = context;
		this.deviceList = deviceList;
		this.stateList = stateList;
	}

	@Override
	public int getCount() {
		return deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		DeviceModel data = deviceList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_checkdevice, null);
			holder = new ViewHolder();
			holder.img_device = (ImageView) convertView
					.findViewById(R.id.img_device);
			holder.tv_devicetype = (TextView) convertView
					.findViewById(R.id.tv_devicetype);
			holder.tv_device = (TextView) convertView
					.findViewById(R.id.tv_device);
			holder.img_devicestate = (ImageView) convertView
					.findViewById(R.id.img_devicestate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_devicetype.setText(data.getDeviceTypeName());
		holder.tv_device.setText(data.getDeviceName());
		// The type code is matched against fixed strings; a code that matches none of them sets no
		// icon.
		if ("lighting".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device
					.setImageResource(R.drawable.b_diaolight_02);
		} else if ("aircon".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_air_02);
		} else if ("switch".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_switch);
		} else if ("heating".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device
					.setImageResource(R.drawable.b_floorheat_02);
		} else if ("freshair".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_fly_02);
		} else if ("curtain".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_curtain);
		} else if ("alarm".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_alarm);
		} else if ("airsensor".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_fly);
		} else if ("vedioplay".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.b_media_02);
		} else if ("door".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			holder.img_device.setImageResource(R.drawable.c_gohome);
		}

		//在线状态
		if (stateList.containsKey(data.getDeviceCode())) {
			String state = stateList.get(data.getDeviceCode());
			if ("online".equals(state)) {
				holder.img_devicestate.setImageResource(R.drawable.gou);
			} else {
				holder.img_devicestate.setImageResource(R.drawable.error);
			}
		} else {
			// Not checked yet: no mark, also on a recycled row.
			holder.img_devicestate.setImageDrawable(null);
		}
		
		 String deviceTypeCode = data.getDeviceTypeCode();
		 // The heading goes to whichever position of a type is bound first. If rows 0 and 1 are
		 // both lighting and row 0 is bound first, row 0 gets true and row 1 gets false, and later
		 // binds keep these values.
		 if (typeShow.contains(deviceTypeCode)) {
			 if (!show.containsKey(String.valueOf(position))) {
				 show.put(String.valueOf(position), false);
			 }
		 } else {
			 typeShow.add(deviceTypeCode);
			 if (!show.containsKey(String.valueOf(position))) {
				 show.put(String.valueOf(position), true);
			 }
		 }
		 // Both branches above put this position into the map if it is missing, so unboxing the
		 // Boolean here always finds a key.
		 if (show.get(String.valueOf(position))) {
			 holder.tv_devicetype.setText(data.getDeviceTypeName());
			 holder.tv_devicetype.setVisibility(View.VISIBLE);
		 } else {
			 holder.tv_devicetype.setVisibility(View.GONE);
		 }
		return convertView;
	}
}
