/*
 * Fills a grid of square scene tiles, three per row, from SceneryModel entries. getView sizes each
 * tile from the screen width and shows the scene's name. It also shows an image looked up by that
 * name, falling back to a default drawable when the lookup returns null. getItem returns the model
 * and getItemId returns the position.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.wc.wisecreatehomeautomation.db.SceneryModel;

import java.util.List;

// 场景列表适配器
public class ScenesListAdapter extends BaseAdapter {

	private Context context;
	private List<SceneryModel> scenesList;
	
	public ScenesListAdapter(Context context, List<SceneryModel> scenesList)
	{
		this.context=context;
		this.scenesList=scenesList;
	}
	@Override
	public int getCount() {
		
		return scenesList == null ? 0 : scenesList.size();
	}

	@Override
	public SceneryModel getItem(int position) {
		
		return scenesList.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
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
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int padding=public_function.dip2px(context, 20);// 列表项间距
     	// Four 20dp gaps are subtracted from the screen width and the rest is split three ways;
     	// for example at 1080 px wide, if dip2px gives 60 px, each tile is (1080 - 240) / 3 = 280
     	// px.
     	int itemWidth = (dm.widthPixels-(padding*4)) / 3 ;  
        int itemHeight = itemWidth; // 根据屏幕设置列表项宽高  设置成等宽
        
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
        convertView.setLayoutParams(param);
        
		SceneryModel data=scenesList.get(position);
		
		holder.tv_name.setText(public_function.isEmpty(data.getSceneName(),""));
		Drawable t=public_function.getImage(context, public_function.isEmpty(data.getSceneName(),""));
		if(t!=null)
		{
			holder.img_device.setImageDrawable(t);
		}
		else
		{
			holder.img_device.setImageResource(R.drawable.c_default);
		}
		// The icon is sized to half the tile width on both sides, so a 280 px tile gets a 140 px
		// square image.
		ViewGroup.LayoutParams layoutParams = holder.img_device.getLayoutParams();
		layoutParams.width = itemWidth / 2;
		layoutParams.height = itemWidth / 2;
		holder.img_device.setLayoutParams(layoutParams);
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView tv_name;
		private ImageView img_device;
		private RelativeLayout rl_item;	
	}
}
