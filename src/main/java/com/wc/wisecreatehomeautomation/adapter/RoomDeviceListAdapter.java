/*
 * Backs a room's device list, each row showing the device name and an icon chosen from its type
 * code. getView maps codes 001 to 004 to their own drawables and 005, 010 and 011 to the launcher
 * icon. Any other code leaves the image as the inflated layout sets it. Tapping a row shows a
 * short toast with the clicked view's id.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DeviceModel;

import java.util.List;

// 房间设备列表适配器
public class RoomDeviceListAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceModel> deviceList;
	
	public RoomDeviceListAdapter(Context context, List<DeviceModel> deviceList)
	{
		this.context=context;
		this.deviceList=deviceList;
	}
	@Override
	public int getCount() {
		
		// A null list reports zero rows, so the list view shows nothing instead of throwing.
		return deviceList == null ? 0 : deviceList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return null ;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(holder==null)
		{
			convertView=View.inflate(context,R.layout.item_device, null);
			holder=new ViewHolder();
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_device);
			holder.img_device=(ImageView)convertView.findViewById(R.id.img_device);
			holder.rl_item=(RelativeLayout)convertView.findViewById(R.id.rl_item);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		DeviceModel data=deviceList.get(position);
		holder.tv_name.setText(public_function.isEmpty(data.getDeviceName(),""));
		
		// Codes are compared as strings, leading zeros included, so "1" does not match "001"; a
		// null code becomes empty and matches no branch.
		if("001".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.b_diaolight_02);
		}
		else if("002".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.b_air_02);
		}
		else if("003".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.b_floorheat_02);
		}
		else if("004".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.b_fly_02);
		}
		else if("005".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.ic_launcher);
		}
		else if("010".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.ic_launcher);
		}
		else if("011".equals(public_function.isEmpty(data.getDeviceTypeCode(),"")))
		{
			holder.img_device.setImageResource(R.drawable.ic_launcher);
		}
		// The toast shows the numeric id of the row view itself, not the device's position or
		// name.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(context, String.valueOf(v.getId()), Toast.LENGTH_SHORT).show();
			}
		});
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView tv_name;
		private ImageView img_device;
		private RelativeLayout rl_item;	
	}
}
