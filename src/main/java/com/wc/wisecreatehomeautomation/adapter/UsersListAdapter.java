/*
 * Backs a list of users, each row showing name, user code, a role label, an icon and an edit
 * button. getView sets the role label from the user type (SYSUSER, ADMIN, USER or GUEST, compared
 * after upper-casing) and shows an expiry date only for guests. The icon loads through ImageUtils
 * from AppConfig.testImage followed by the user ID. The edit button opens ChangeRoleActivity with
 * the user's code, role, ID and date as extras. It is hidden when the constructor's role is USER
 * or GUEST, or when the listed user is an ADMIN.
 */
package com.wc.wisecreatehomeautomation.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.ChangeRoleActivity;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.UserModel;
import com.wc.wisecreatehomeautomation.utils.ImageUtils;
import com.wc.wisecreatehomeautomation.view.ClipImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// 用户列表适配器
public class UsersListAdapter extends BaseAdapter {

	private Context context;
	private List<UserModel> userList;
	/**
	 * Role given to the constructor; getView upper-cases it, so it must not be null.
	 */
	public String userType="";
	
	public UsersListAdapter(Context context, List<UserModel> userList, String roleType)
	{
		this.context=context;
		this.userList=userList;
		this.userType=roleType;
	}
	@Override
	public int getCount() {
		
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return userList.get(position) ;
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
			convertView=View.inflate(context,R.layout.item_user, null);
			holder=new ViewHolder();
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.img_icon=(ClipImageView)convertView.findViewById(R.id.img_icon);
			holder.tv_message=(TextView)convertView.findViewById(R.id.tv_message);
			holder.img_edit=(ImageView)convertView.findViewById(R.id.img_edit);
			holder.tv_date=(TextView)convertView.findViewById(R.id.tv_date);
			// The date stays hidden unless the GUEST branch below shows it.
			holder.tv_date.setVisibility(View.INVISIBLE);
			holder.tv_type=(TextView)convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		final UserModel data=userList.get(position);
		
		if(userType.toUpperCase().equals("USER") || userType.toUpperCase().equals("GUEST"))
		{
			holder.img_edit.setVisibility(View.INVISIBLE);
		}

		if(public_function.isEmpty(data.getusertype(),"").toUpperCase().equals("ADMIN"))
		{
			holder.img_edit.setVisibility(View.INVISIBLE);
		}
		
		
		holder.tv_name.setText(public_function.isEmpty(data.getusername(),""));
		holder.tv_message.setText(public_function.isEmpty(data.getusercode(),""));
		
		// A type outside the four known values leaves the label as the layout sets it.
		if("SYSUSER".equals(public_function.isEmpty(data.getusertype(),"").toUpperCase()))
		{
			holder.tv_type.setText("系统管理员");
		}
		else if("ADMIN".equals(public_function.isEmpty(data.getusertype(),"").toUpperCase()))
		{
			holder.tv_type.setText("管理员");
		}
		
		if("USER".equals(public_function.isEmpty(data.getusertype(),"").toUpperCase()))
		{
			holder.tv_type.setText("普通用户");
		}
		
		if("GUEST".equals(public_function.isEmpty(data.getusertype(),"").toUpperCase()))
		{
			holder.tv_type.setText("访客");
			holder.tv_date.setVisibility(View.VISIBLE);

			if(data.getinvaliddate()!=null)
			{
				String last_date =public_function.isEmpty(data.getinvaliddate(),"");
			
				// Parsing and re-formatting with the same pattern rewrites strings such as
				// single-digit months into two-digit form; if parsing fails, the raw string is
				// shown unchanged after the label.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");   
				Date c_date = null;
				try {
					c_date = sdf.parse(last_date);

					SimpleDateFormat sdf_0 = new SimpleDateFormat("yyyy-MM-dd");   				
					last_date=sdf_0.format(c_date);
				 
				} catch (ParseException e) {
					
					e.printStackTrace();
				}
								
				holder.tv_date.setText("有效期："+last_date);
				holder.tv_date.setVisibility(View.VISIBLE);
			}
		}
		
		// A new ImageUtils is built on each getView call with the application context; any
		// exception while displaying the icon is caught and ignored so the row still renders.
		ImageUtils imageUtils=new ImageUtils(MyApplication.getApplication());
		
		String path=AppConfig.testImage+data.getUserid();
		
		try
		{
			imageUtils.display(holder.img_icon,path);
		}
		catch(Exception ex)
		{
			
		}
		
		// The listener captures the final data reference, so each button opens the role editor for
		// the user bound to that row.
		holder.img_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent=new Intent(context,ChangeRoleActivity.class);
				intent.putExtra("code", data.getusercode());
				intent.putExtra("role", data.getusertype());
				intent.putExtra("userid", data.getUserid());
				intent.putExtra("date", data.getinvaliddate());
				
				context.startActivity(intent);
			}
		});
		
		
		return convertView;
	}
	
	private class ViewHolder
	{
		private ClipImageView img_icon;
		private TextView tv_name,tv_message,tv_date,tv_type;
		private ImageView img_edit;
	}	
}
