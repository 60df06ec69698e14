/*
 * Fills a grid of square device cells, each with an icon chosen by type code and a text label. The
 * type string given to the constructor picks the label: T shows the device type name, D shows the
 * device name, and any other value sets no text. Cell and icon sizes are computed from the screen
 * width on every bind.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceModel> deviceList;
	/**
	 * Label mode: T for the type name, D for the device name.
	 */
	private String type;

	public DeviceListAdapter(Context context, List<DeviceModel> deviceList,
			String type) {
		super();
		this.context = context;
		this.deviceList = deviceList;
		this.type = type;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return deviceList == null ? 0 : deviceList.size();
	}

	@Override
	public DeviceModel getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (vh == null) {
			convertView = View.inflate(context, R.layout.item_device, null);
			vh = new ViewHolder();
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_device);
			vh.img_device = (ImageView) convertView
					.findViewById(R.id.img_device);
			vh.rl_item = (RelativeLayout) convertView
					.findViewById(R.id.rl_item);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screenWidth = dm.widthPixels;
		// Three cells per row with four gaps of public_function.dip2px(context, 20): on a 1080 px
		// screen where that call gives 60, (1080 - 240) / 3 = 280 px. The int cast covers the
		// subtraction, so the division by 3 is integer division.
		int width = (int) (screenWidth - public_function.dip2px(context, 20) * 4) / 3;
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(width, width); // 方形
		convertView.setLayoutParams(param);

		DeviceModel data = deviceList.get(position);

		// equals is called on type, so the constructor must be given a non-null type.
		if (type.equals("T")) {
			vh.tv_name.setText(public_function.isEmpty(
					data.getDeviceTypeName(), ""));
		} else if (type.equals("D")) {
			vh.tv_name.setText(public_function
					.isEmpty(data.getDeviceName(), ""));
		}
		// The type code to drawable mapping is the same as in CheckDeviceAdapter; an unmatched
		// code sets no icon.
		if ("lighting".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device
					.setImageResource(R.drawable.b_diaolight_02);
		} else if ("aircon".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_air_02);
		} else if ("switch".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_switch);
		} else if ("heating".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device
					.setImageResource(R.drawable.b_floorheat_02);
		} else if ("freshair".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_fly_02);
		} else if ("curtain".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_curtain);
		} else if ("alarm".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_alarm);
		} else if ("airsensor".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_fly);
		} else if ("vedioplay".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.b_media_02);
		} else if ("door".equals(public_function.isEmpty(
				data.getDeviceTypeCode(), ""))) {
			vh.img_device.setImageResource(R.drawable.c_gohome);
		}
		// The icon is half the cell size in both directions, for example 140 px in a 280 px cell.
		ViewGroup.LayoutParams layoutParams = vh.img_device.getLayoutParams();
		layoutParams.width = width / 2;
		layoutParams.height = width / 2;
		vh.img_device.setLayoutParams(layoutParams);
		return convertView;
	}

	private class ViewHolder {
		private ImageView img_device;
		private TextView tv_name;
		private RelativeLayout rl_item;
	}

}
