package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 报警记录列表适配器: 每行一条 "时间 产生报警!/报警解除!"
 */
public class AlarmListAdapter extends BaseAdapter {
	private Context context;
	private List<String> alarmList;

	public AlarmListAdapter(Context context, List<String> alarmList) {
		this.context = context;
		this.alarmList = alarmList;
	}

	@Override
	public int getCount() {
		return alarmList.size();
	}

	@Override
	public Object getItem(int position) {
		return alarmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(alarmList.get(position));
		return convertView;
	}
}
