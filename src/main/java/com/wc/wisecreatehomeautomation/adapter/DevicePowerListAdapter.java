/*
 * Lists user permission entries, each row showing a user name and a control type description, with
 * the name hidden for entries that have no user code. getSectionForPosition and
 * getPositionForSection let a caller use the user name as a section key and jump to the first row
 * with a given name.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.db.UserPower;

import java.util.List;

public class DevicePowerListAdapter extends BaseAdapter {
	private List<UserPower> userPowers;
	private Context context;
	
	class ViewHolder {
		private TextView tv_name,tv_devicename;
		private ImageView img_in;
	}
	
	public DevicePowerListAdapter(Context context,List<UserPower> userPowers) {
		super();
		this.context = context;
		this.userPowers = userPowers;
	}

	@Override
	public int getCount() {
		return userPowers.size();
	}

	@Override
	public Object getItem(int position) {
		return userPowers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder  holder = null;
		final UserPower  userPower = userPowers.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_devicepower, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_devicename = (TextView) convertView.findViewById(R.id.tv_devicename);
			holder.img_in = (ImageView) convertView.findViewById(R.id.img_in);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tv_name.setText(userPower.getUserName());
		holder.tv_devicename.setText(userPower.getControlTypeDesc());
		// An empty or null user code hides the name, so the row shows only the description.
		if (TextUtils.isEmpty(userPower.getUserCode())) {
			holder.tv_name.setVisibility(View.GONE);
		} else {
			holder.tv_name.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	
	/**
	 * A row's section key is its user name.
	 */
	public String getSectionForPosition(int position) {
		return userPowers.get(position).getUserName();
	}
	
	/**
	 * Scans from the top and returns the first row whose user name equals section, or -1 if none
	 * matches: names A, A, B give 2 for B and 0 for A.
	 */
	public int getPositionForSection(String section) {
		for (int i = 0; i < userPowers.size(); i++) {
			String c = getSectionForPosition(i);

			if (c.equals(section)) {
				return i;
			}
		}
		return -1;
	}

}
