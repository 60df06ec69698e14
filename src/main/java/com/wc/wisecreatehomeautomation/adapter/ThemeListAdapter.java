/*
 * Backs a list of themes, each row showing the theme's skin name. getView inflates a row that
 * holds a name, an image and a download button, but it fills in only the name. The name of the
 * theme whose default flag is "1" is tinted #51C5EB. getCount reads the list directly, so the list
 * passed in must not be null.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.ThemeModel;

import java.util.List;

// 主题列表适配器
public class ThemeListAdapter extends BaseAdapter {

	private Context context;
	private List<ThemeModel> themeList;
	
	public ThemeListAdapter(Context context, List<ThemeModel> themeList)
	{
		this.context=context;
		this.themeList=themeList;
	}
	@Override
	public int getCount() {
		
		return themeList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return themeList.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(holder==null)
		{
			convertView=View.inflate(context,R.layout.item_theme, null);
			holder=new ViewHolder();
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.img_theme=(ImageView)convertView.findViewById(R.id.img_device);
			holder.bt_down=(Button)convertView.findViewById(R.id.bt_down);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		ThemeModel data=themeList.get(position);
		holder.tv_name.setText(public_function.isEmpty(data.getskinname(),""));
		
		// Only the exact string "1" marks the default; a null flag becomes empty and leaves the
		// text colour as the layout sets it.
		if("1".equals(public_function.isEmpty(data.getisdefault(),"")))
		{
			holder.tv_name.setTextColor(Color.parseColor("#51C5EB"));
		}
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView tv_name;
		private ImageView img_theme;
		private Button bt_down;
	}
}
