/*
 * Backs a grid of user scenes whose last tile is treated as an add tile. Unless the list already
 * holds one, the constructor appends a marker SceneryModel whose object ID is "更多&&". getView
 * draws the last position as the add tile, with no delete icon and the add background.
 * setIsShowDelete switches delete mode and redraws. In delete mode, tapping a tile's delete icon
 * removes that scene and records its scene number in a list held by MyApplication.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.SceneryModel;

import java.util.ArrayList;
import java.util.List;

// 用户场景列表适配器
public class UserScenesListAdapter extends BaseAdapter {

	private Context context;
	private List<SceneryModel> scenesList;
	private boolean isShowDelete;
	
	public UserScenesListAdapter(Context context, List<SceneryModel> scenesList)
	{
		this.context=context;
		this.scenesList=scenesList;
		Boolean hasMore=false;
		if(scenesList!=null)
		{
		// The list is scanned from the end, where the marker is appended, and the scan stops at
		// the first match; null entries are skipped.
		for(int i=scenesList.size();i>0;i--)
		{
			SceneryModel t=scenesList.get(i-1);
			
			if(t!=null)
			{		
				if(t.getObjectID()!=null && t.getObjectID().equals("更多&&"))
				{
					hasMore=true;
					break;
				}
			}
			
		}
		}
		
		if(!hasMore)
		{
			// When a list was passed in, the marker is added to that same list, so the caller sees
			// the extra entry and getCount includes it.
			List<SceneryModel> temp=(scenesList==null)? new ArrayList<SceneryModel>():scenesList;
			
			SceneryModel m=new SceneryModel();
			m.setSceneName("");
			m.setObjectID("更多&&");
			temp.add(m);
		}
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

	public void setIsShowDelete(boolean isShowDelete)
	{
		this.isShowDelete=isShowDelete;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(holder==null)
		{
			convertView=View.inflate(context,R.layout.item_scenes, null);
			holder=new ViewHolder();
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_device);
			holder.img_device=(ImageView)convertView.findViewById(R.id.img_device);
			holder.rl_item=(RelativeLayout)convertView.findViewById(R.id.rl_item);
			holder.img_delete=(ImageView)convertView.findViewById(R.id.img_delete);
			// Delete icon visibility follows the mode at the time the row is built;
			// setIsShowDelete triggers a redraw so rows pick up a new mode.
			holder.img_delete.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);
			convertView.setTag(holder);
			
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		SceneryModel data=scenesList.get(position);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int padding=public_function.dip2px(context, 20);// 列表项间距
     	// Same square tile sizing as the scenes grid: four 20dp gaps off the screen width, then
     	// split into three columns, for example (1080 - 240) / 3 = 280 px.
     	int itemWidth = (dm.widthPixels-(padding*4)) / 3 ;  
        int itemHeight = itemWidth; // 根据屏幕设置列表项宽高  设置成等宽
        
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth, itemHeight);
        convertView.setLayoutParams(param);
        
        // The add tile is found by position, not by the marker ID; its delete icon is hidden, so
        // the delete listener cannot remove the marker.
        if((position+1)==scenesList.size()) // 更多的时候 
        {
        	holder.tv_name.setText("");
			holder.img_delete.setVisibility(View.GONE);
			holder.rl_item.setBackgroundResource(R.drawable.add);
        }
        else
        {
        	holder.tv_name.setText(public_function.isEmpty(data.getSceneName(),""));
        	Drawable t=public_function.getImage(context, data.getSceneName());
        	if(t!=null)
    		{
    			holder.img_device.setImageDrawable(t);
    		}
    		else
    		{
    			holder.img_device.setImageResource(R.drawable.c_default);
    		}
    		holder.rl_item.setBackgroundResource(R.drawable.b_device);
        }
		
		
		
		ViewGroup.LayoutParams layoutParams = holder.img_device.getLayoutParams();
		layoutParams.width = itemWidth / 2;
		layoutParams.height = itemWidth / 2;
		holder.img_device.setLayoutParams(layoutParams);

		// The position is copied into a final local so the click listener can read it later;
		// removal uses this index at click time.
		final int index=position;
		holder.img_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The mode is checked again at click time because it may have changed since the
				// row was built.
				if(isShowDelete)
				{

					// The scene number is read before the entry is removed and the grid redrawn. A
					// non-empty number is then added once to the application-wide scene-number
					// list, which is created when absent and written back with setSceneno.
					String no=scenesList.get(index).getSceneNO();
					scenesList.remove(index) ;
					notifyDataSetChanged();
					
					if(!TextUtils.isEmpty(no))
					{
						List<String> sencenoList=MyApplication.getApplication().getSceneno();
						sencenoList=(sencenoList==null) ? new ArrayList<String>():sencenoList;
						
						if(!sencenoList.contains(no))
						{
							sencenoList.add(no);
						}
						MyApplication.getApplication().setSceneno(sencenoList);
					}
				}
			}
		});
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView tv_name;
		private ImageView img_device;
		private RelativeLayout rl_item;	
		private ImageView img_delete;
	}
}
