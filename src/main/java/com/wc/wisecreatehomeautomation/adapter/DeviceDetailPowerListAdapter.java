/*
 * Shows one toggle row per control set and keeps the list of checked control set codes in step
 * with the user's taps. onPower is the list reference the caller passed in and is changed in
 * place, so the caller reads the choices from it afterwards. Each bind reads that list again to
 * set the toggle's checked state and background.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.db.UserPower;

import java.util.HashMap;
import java.util.List;

public class DeviceDetailPowerListAdapter extends BaseAdapter {
	private List<UserPower> deviceList;
 	private LayoutInflater inflater;
 	private Context context;
	/**
	 * Control set codes that are checked; a toggle adds or removes its code.
	 */
	private List<String> onPower;
 
 	/**
 	 * Maps position to checked state; each bind removes and rewrites its entry from onPower, so
 	 * the map only mirrors that list.
 	 */
 	private HashMap<String, Boolean> show = new HashMap<String,Boolean>();
	
	class ViewHolder {
		private TextView tv_name;
		private ToggleButton img_in;
	}

	public DeviceDetailPowerListAdapter(Context context,
			List<UserPower> deviceList,List<String> onPower) {
		super();
		this.context = context;
		this.deviceList = deviceList;
		this.inflater = LayoutInflater.from(context);
		this.onPower=onPower;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		final UserPower device = deviceList.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_devicepowerinfo, null);
			holder = new ViewHolder();
			holder.img_in = (ToggleButton) convertView.findViewById(R.id.img_in);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_name.setText(device.getControlSet());
		// This row's control set code, captured by the click listener below.
		final String deviceCode=device.getControlSetCode().toString();
		if (show.containsKey(String.valueOf(position))) {
			show.remove(String.valueOf(position));
		}
		if (onPower.contains(deviceCode)) {
			 show.put(String.valueOf(position), true);
		 } else {
			 show.put(String.valueOf(position), false);
		 }
		 if (show.get(String.valueOf(position))) {
			 holder.img_in.setChecked(true);
			 holder.img_in.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.switch_open));
		 } else {
			 holder.img_in.setChecked(false);
			 holder.img_in.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.switch_cut));
		 }
		 holder.img_in.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// By the time the listener runs, the ToggleButton has already flipped itself,
					// so this first step puts it back to its state before the tap. The next step
					// then acts on that state.
					ToggleButton t = (ToggleButton) v;  
			        if (t.isChecked()) {  
			        	t.setChecked(false);
			        } else {  
			        	t.setChecked(true);
			        }
					// The choice is kept in onPower, which the next bind of this position reads.
					if (t.isChecked()) {
						// A row that was checked becomes unchecked, its code leaves onPower and
						// the background changes to switch_cut.
						t.setChecked(false);
						onPower.remove(deviceCode);
						t.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.switch_cut));
					} else {
						// A row that was unchecked becomes checked, its code joins onPower and the
						// background changes to switch_open.
						t.setChecked(true);
						onPower.add(deviceCode);
						t.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.switch_open));
					}
					
				}
			});
		return convertView;
	}
	

}
