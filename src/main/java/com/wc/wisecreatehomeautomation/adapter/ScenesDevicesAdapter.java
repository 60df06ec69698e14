package com.wc.wisecreatehomeautomation.adapter;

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

import java.util.List;

/**
 * 新增场景左侧设备列表适配器: 设备图标和名称, 点击由列表的 OnItemClickListener 处理
 */
public class ScenesDevicesAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceModel> deviceList;

	class ViewHolder {
		private ImageView img_device;
		private TextView tv_device;
	}

	public ScenesDevicesAdapter(Context context, List<DeviceModel> deviceList) {
		this.context = context;
		this.deviceList = deviceList;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_checkdevice, parent, false);
			holder = new ViewHolder();
			holder.img_device = (ImageView) convertView.findViewById(R.id.img_device);
			holder.tv_device = (TextView) convertView.findViewById(R.id.tv_device);
			// 场景设备列表不显示类型标题和在线状态
			convertView.findViewById(R.id.tv_devicetype).setVisibility(View.GONE);
			convertView.findViewById(R.id.img_devicestate).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DeviceModel data = deviceList.get(position);
		holder.tv_device.setText(public_function.isEmpty(data.getDeviceName(), ""));
		String type = public_function.isEmpty(data.getDeviceTypeCode(), "");
		if ("lighting".equals(type)) {
			holder.img_device.setImageResource(R.drawable.b_diaolight_02);
		} else if ("aircon".equals(type)) {
			holder.img_device.setImageResource(R.drawable.b_air_02);
		} else if ("switch".equals(type)) {
			holder.img_device.setImageResource(R.drawable.b_switch);
		} else if ("heating".equals(type)) {
			holder.img_device.setImageResource(R.drawable.b_floorheat_02);
		} else if ("freshair".equals(type)) {
			holder.img_device.setImageResource(R.drawable.b_fly_02);
		} else if ("curtain".equals(type)) {
			holder.img_device.setImageResource(R.drawable.b_curtain);
		} else if ("door".equals(type)) {
			holder.img_device.setImageResource(R.drawable.c_gohome);
		} else {
			holder.img_device.setImageResource(R.drawable.ic_launcher);
		}
		return convertView;
	}
}
