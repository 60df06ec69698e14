/*
 * Backs a list of fresh-air parameter rows, each showing a FlyParasModel's name and its value with
 * the unit appended. getView takes the model at the row's position and picks a value format by
 * item name. PM10, PM2.5 and AQI values are multiplied by 100 and rounded, VOC values are divided
 * by 10 and formatted to two decimals, and every other name shows the raw value. The list passed
 * to the constructor is stored as given, and getCount reports zero when it is null.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.FlyParasModel;

import java.util.List;

// 新风参数列表适配器
public class FlyParasListAdapter extends BaseAdapter{

  

	private Context context;
	private List<FlyParasModel> parasList;
	
	public FlyParasListAdapter(Context context, List<FlyParasModel> parasList)
	{
		this.context=context;
		this.parasList=parasList;
	}
	@Override
	public int getCount() {
		
		return parasList == null ? 0 : parasList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return parasList.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(holder==null)
		{
			convertView=View.inflate(context,R.layout.item_fly, null);
			holder=new ViewHolder();
			holder.tv_key=(TextView)convertView.findViewById(R.id.tv_paraskey);
			holder.tv_value=(TextView)convertView.findViewById(R.id.tv_parasvalue);
			holder.tv_key.setText("");
			holder.tv_value.setText("");
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		FlyParasModel data=parasList.get(position);
		
		holder.tv_key.setText(public_function.isEmpty(data.getItemname(),""));
		
		// A row with no value shows empty text rather than a bare unit.
		if(TextUtils.isEmpty(data.getItemvalue()) || "".equals(data.getItemvalue()))
		{
			holder.tv_value.setText("");
		}
		else
		{
			if(data.getItemname().equals("PM10") || data.getItemname().equals("PM2.5") || data.getItemname().equals("AQI"))
			{
				// An empty value falls back to "0" before parsing, but a non-numeric value makes
				// Float.parseFloat throw NumberFormatException; for example 0.356 becomes 35.6 and
				// rounds to 36.
				float value = Float.parseFloat(public_function.isEmpty(data.getItemvalue(),"0"));

				// 放大100倍后取整显示
				int result= Math.round(value * 100);

				holder.tv_value.setText(result+public_function.isEmpty(data.getItemunit(),""));
			}
			else if(data.getItemname().equals("VOC"))
			{
				// 缩小10倍，保留两位小数
				float value = Float.parseFloat(public_function.isEmpty(data.getItemvalue(),"0")) / 10.0F;
				String str = public_function.StringtoFloat(String.valueOf(value), 2);
				holder.tv_value.setText(str+public_function.isEmpty(data.getItemunit(),""));
			}
			else
			{
				holder.tv_value.setText(public_function.isEmpty(data.getItemvalue(),"")+public_function.isEmpty(data.getItemunit(),""));
			}
		}
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView tv_key,tv_value;
	}
}
