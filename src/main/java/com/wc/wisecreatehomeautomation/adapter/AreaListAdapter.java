/*
 * Binds each area to a card row in a list: a background picture sized to the screen width, the
 * area name, up to five room labels and an optional master-control icon. getView inflates a row
 * only when no view is recycled, and keeps its views and the default card size in a ViewHolder.
 * Every bind then resets the picture, the icon and the room labels from the AreaModel. The group
 * list passed to the constructor decides which areas show the master icon, and its matching
 * entries are the orders sent when the icon is tapped. Tapping the card or a room label starts
 * RoomsActivity with the area code, the area name and a room code.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.RoomsActivity;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.AreaModel;
import com.wc.wisecreatehomeautomation.db.GroupModel;
import com.wc.wisecreatehomeautomation.db.RoomModel;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;

import java.util.List;

public class AreaListAdapter extends BaseAdapter {

	private List<AreaModel> areaList;
	/**
	 * Group entries for all areas; an entry belongs to an area when its room code equals the area
	 * code. When this is null or empty, no row ever shows the master icon.
	 */
	private List<GroupModel> groupList;
	private SharedPreferences sp ;
	private String groupCode,buildCode,passWord;
	private String userCode;
	class ViewHolder {
		private TextView tv_areaname;
		private ImageView img_master;
		private LinearLayout rl_rooms;
		private TextView tv_room01;
		private View line_01;
		private FrameLayout fl_main;
		/**
		 * Card size computed at inflation, kept so a row without a photo can be put back to it
		 * after a photo load has resized the card.
		 */
		private ViewGroup.LayoutParams fl_size;
	}

	private Context context;

	public AreaListAdapter(Context context, List<AreaModel> areaList,List<GroupModel> groupList) {
		super();
		this.context = context;
		this.areaList = areaList;
		this.groupList=groupList;
	}

	@Override
	public int getCount() {
		return areaList.size();
	}

	@Override
	public Object getItem(int position) {
		return areaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		//获取屏幕的宽度
		final AreaModel data = areaList.get(position);
		DisplayMetrics dm = new DisplayMetrics();         
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);    
		int screenWidth = dm.widthPixels;        
		if(convertView==null){
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.item_area, null);

			holder = new ViewHolder();
			holder.tv_areaname = (TextView) convertView
					.findViewById(R.id.tv_areaname);
			holder.tv_areaname.setText("");
			holder.img_master = (ImageView) convertView
					.findViewById(R.id.img_master);
			holder.img_master.setVisibility(View.INVISIBLE);
			holder.rl_rooms = (LinearLayout) convertView
					.findViewById(R.id.rl_rooms);
			holder.tv_room01 = (TextView) convertView
					.findViewById(R.id.tv_room01);
			holder.tv_room01.setVisibility(View.GONE);
			holder.fl_main = (FrameLayout)convertView.findViewById(R.id.fl_main);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The default card drawable is decoded here only for its dimensions, which give the
			// card's aspect ratio.
			BitmapFactory.decodeResource(context.getResources(), R.drawable.a_area,options);
			int height = options.outHeight;  //获取图片高度
            int width = options.outWidth;    //获取图片宽度  
            ViewGroup.LayoutParams layoutparams = holder.fl_main.getLayoutParams();
            // Card width is the screen width less public_function.dip2px(context, 30); the photo
            // callback below uses the same width.
            layoutparams.width=screenWidth - public_function.dip2px(context, 30);//设置当前控件布局的宽度
            // Height keeps the drawable's ratio with 50 px added to its height: a 990 px card and
            // a 600x300 drawable give 990*(300+50)/600 = 577 after integer division.
            layoutparams.height = (layoutparams.width)*(height+50)/width;//设置当前控件布局的高度
            holder.fl_main.setLayoutParams(layoutparams);
			holder.fl_size = layoutparams;
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)  convertView.getTag();
		}
		
		
		holder.tv_areaname.setText(data.getArea());
		if (!TextUtils.isEmpty(data.getPhoto1())) {
			// Rows with no photo take the size computed at inflation.
			Glide.with(context).load(data.getPhoto1()).into( new ViewTarget<View, GlideDrawable>(holder.fl_main){
		           @Override
		           public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
		        	   view.setBackground(resource.getCurrent());
		        	   int w = resource.getIntrinsicWidth();   
		               int h= resource.getIntrinsicHeight();  //获取图片大小
		               int s= screenWidth - public_function.dip2px(context, 30);//控件宽度
		               // The card height is scaled by the factor that maps the photo width to the
		               // card width: a 1200x600 photo on a 990 px card gives n = 0.825 and a
		               // height of 495.
		               float n=(float) s/w;
		               float ff=h*n;
		        	   // These new params replace the size set at inflation, which is why the
		        	   // no-photo branch puts fl_size back.
		        	   android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(s,(int)ff);
		        	   view.setLayoutParams(layoutParams);
		           }
		    });
		} else {
			// A recycled row drops the earlier area's pending load, picture and size.
			Glide.clear(holder.fl_main);
			holder.fl_main.setBackgroundResource(R.drawable.a_area);
			holder.fl_main.setLayoutParams(holder.fl_size);
		}
		//**************************总控功能*************************************************
				final String areacode=data.getAreaCode();
				final String areaname=data.getArea();
				// The user code is read again from the userInfo preferences on each bind; the
				// master icon's click handler reads this field at the moment of the tap.
				sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				userCode = sp.getString("user_code", "");
				Boolean isCan=false;
				// When groupList is null or empty this block is skipped, and the icon stays
				// INVISIBLE as set at inflation.
				if (groupList!=null&&groupList.size()>0) {
					for (int i = 0; i < groupList.size(); i++) {
						String room=groupList.get(i).getroomcode();
						// The first match is enough to decide visibility; the click handler below
						// walks the whole list again.
						if (areacode.equals(room)) {
							isCan=true;
							break;
						}
					}
					if (isCan) {
						holder.img_master.setVisibility(View.VISIBLE);
						holder.img_master.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								new VoiceUtils().LoadVocie("mp3/tick.mp3",500);
								// One order number from public_function.genOrderNum is shared by
								// every order sent for this tap. One order is sent for each group
								// entry whose room code equals the area code, in list order.
								String no = public_function.genOrderNum();
								for (int i = 0; i < groupList.size(); i++) {
										String room=groupList.get(i).getroomcode();
									if (areacode.equals(room)) {
										public_function.sendOrder(userCode,groupList.get(i).getftype(), 
												groupList.get(i).getdevicecode(), 
												groupList.get(i).getfvalue(), no, 
												groupList.get(i).getfparas());
									}
								}
							}
						});
					}else {
						holder.img_master.setVisibility(View.INVISIBLE);
					}
				}
		
		List<RoomModel> roomList = data.getRoom();

		// A single LayoutParams instance, centred with a 12 dp top margin from getDimension, is
		// shared by every room label added below.
		LinearLayout.LayoutParams btnPara = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btnPara.gravity = Gravity.CENTER;
		btnPara.topMargin = (int) getDimension(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		// Room labels are rebuilt on every bind, so a recycled row must first drop the labels of
		// the area it showed before.
		holder.rl_rooms.removeAllViews();
		if (roomList != null) {
			for (int i = 0; i < roomList.size(); i++) {
				TextView tvRoom = new TextView(context);
				int tvRoomSize = (int) context.getResources().getDimension(
						R.dimen.font_small);
				// The font_small dimension in pixels is passed through public_function.px2dip
				// before it goes to setTextSize.
				tvRoom.setTextSize(public_function.px2dip(context, tvRoomSize));
				tvRoom.setTextColor(context.getResources().getColor(
						R.color.font_gery));

				// The last room gets no trailing bar, so rooms A, B and C show as " A |", " B |"
				// and " C ".
				if (roomList.size() - 1 == i) {
					tvRoom.setText(" " + roomList.get(i).getRoom() + " ");
				} else {
					tvRoom.setText(" " + roomList.get(i).getRoom() + " |");
				}
				tvRoom.setId(i);
				tvRoom.setSingleLine();
				tvRoom.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				// The room code is kept in the view's tag, and the click listener reads it from
				// there.
				tvRoom.setTag(roomList.get(i).getRoomCode());
				tvRoom.setPadding(0, 10, 0, 10);
				tvRoom.setFocusable(false);

				tvRoom.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent=new Intent(context,RoomsActivity.class);
						intent.putExtra("areacode", areacode);
						intent.putExtra("areaname", areaname);
						intent.putExtra("roomcode", v.getTag().toString());
						context.startActivity(intent);
					}
				});
				// At most five labels are added: the fifth shows ... and the loop stops, so seven
				// rooms show four names and then .... That ... label still carries the fifth
				// room's code as its tag.
				if(i==4){
					tvRoom.setText("...");
					holder.rl_rooms.addView(tvRoom, btnPara);
					break;
				}else {
					holder.rl_rooms.addView(tvRoom, btnPara);
				}
				
			}

		}
		// Tapping the card outside the labels opens RoomsActivity with an empty room code.
		holder.fl_main.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,RoomsActivity.class);
				intent.putExtra("areacode", areacode);
				intent.putExtra("areaname", areaname);
				intent.putExtra("roomcode", "");
				context.startActivity(intent);
			}
		});

		return convertView;
	}
	/**
	 * Converts val in the given TypedValue unit to pixels using the context's display metrics;
	 * here it is used for the 12 dp label margin.
	 */
	public float getDimension(int unit, float val){
		return TypedValue.applyDimension(unit, val, context.getResources().getDisplayMetrics());
	}
}
