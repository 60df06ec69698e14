/*
 * Shows the members of the user's group in a list. initData reads the stored login values from the
 * "userInfo" preferences, getUserListData posts them to the group endpoint, and each returned
 * entry becomes a UserModel that is handed to UsersListAdapter. The list loads on creation and
 * again on every resume. The empty view appears when the reply is OK but has no entries, or when
 * it reports an error other than a network one. The back image closes the screen.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.adapter.UsersListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.UserModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersListActivity extends Activity{
	private Context context;
	/**
	 * Read from preferences in initData and sent as itemid, so it selects which group's members
	 * the server returns.
	 */
	private String groupCode;
	private ImageView img_back;
	private TextView title;
	private ListView lv_users;
	private LinearLayout rl_main;
	private String userCode;
	private String userId;
	private String verify_no;
	/**
	 * The stored role_code, passed to the adapter together with the list.
	 */
	private String userType;
	/**
	 * Replaced by a new list on each successful reply rather than cleared in place, so an adapter
	 * built from an earlier reply keeps its own list.
	 */
	private List<UserModel> userList;
	private RelativeLayout rl_loadfail;
	private LinearLayout rl_loading;
	private int task=0;
	private int outtime = AppConfig.outtime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status flag exists only from KitKat on, so older devices skip it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){  
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		} 
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_listview);
		AppConfig.isWake = false;
		context=this;
		initView();
		initData();
	}
	private void initView(){
		MyOnClick myClick=new  MyOnClick();
		//return
		img_back=(ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		//title
		title=(TextView) findViewById(R.id.title);
		title.setText("家庭成员管理");
		//rl_main
		rl_main=(LinearLayout) findViewById(R.id.rl_main);
		// Empty view, shown or hidden by the request callback depending on the reply.
		rl_loadfail=(RelativeLayout) findViewById(R.id.empty);
		//lv_users
		lv_users=(ListView) findViewById(R.id.lv_list);
	}
	private void initData(){
		// Missing keys default to empty strings, which are then sent as they are in the request.
		SharedPreferences sp=getSharedPreferences("userInfo",MODE_PRIVATE);
		groupCode=sp.getString("group_code", "");
		userCode=sp.getString("user_code", "");
		userId=sp.getString("user_id", "");
		verify_no=sp.getString("verify_no", "");
		userType=sp.getString("role_code", "");
		getUserListData();
	}
	
	// 云访问
	private void getUserListData(){
		// A fresh random UUID per call gives every request its own requestid.
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras=new NetParasModel();
		paras.requestid=requestid;
		paras.user_id=userId;
		paras.verify_no=verify_no;
		paras.itemid = groupCode;
		// selectParams turns the filled model into the body that is posted below.
		String encode=request.selectParams(paras);
		String url=AppConfig.testURL+"/user/getgroup";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack(){
			@Override
			public void requestSuccess(String result) throws Exception {
				try{
					JSONObject obj=new JSONObject(result);
					// The result is compared after upper-casing, so "ok" or "Ok" also count as
					// success.
					if(obj.get("result").toString().toUpperCase().equals("OK")) {
						userList=new ArrayList<UserModel>();
						JSONArray dataArray = obj.getJSONArray("datas");
						if(dataArray!=null&&dataArray.length()>0){
							for(int i=0;i<dataArray.length();i++){
								JSONObject json=dataArray.getJSONObject(i);
								UserModel u = new UserModel();
								  	// USERPHONE, not a code field, fills the model's user code.
								  	// org.json getString throws when any of these keys is missing,
								  	// which lands in the catch below and shows the network toast.
								  	u.setusercode(public_function.isEmpty(json.getString("USERPHONE"),""));
			                		u.setUserid(public_function.isEmpty(json.getString("USERID"),""));
									u.setusername(public_function.isEmpty(json.getString("USERNAME"), ""));
									u.setusertype(public_function.isEmpty(json.getString("USERTYPE"), ""));
									u.setinvaliddate(public_function.isEmpty(json.getString("INVALIDDATE"), ""));
									userList.add(u);
							}
							UsersListAdapter myAdapter=new UsersListAdapter(context,userList,userType);
							lv_users.setAdapter(myAdapter);
							// Hidden only after the new adapter is set, so a successful reload
							// clears an earlier empty state.
							rl_loadfail.setVisibility(View.GONE);
						}else{
							// An OK reply with an empty array shows the empty view but leaves any
							// adapter from an earlier load in place.
							rl_loadfail.setVisibility(View.VISIBLE);
						}
					} else {
						// A failed reply without an errorcode key makes get throw, which is also
						// caught below and shows the network toast.
						if(obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(UsersListActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						} else{
							rl_loadfail.setVisibility(View.VISIBLE);
						}
					}
				}catch (Exception e){
					Toast.makeText(UsersListActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
            }
            @Override
            public void requestFailure(Request request, IOException e) {
            	// Transport-level failure: only a toast, and the list and empty view keep their
            	// current state.
            	Toast.makeText(UsersListActivity.this, "获取数据异常", Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	// 本地访问
	private void getData(){
		final Dialog load = DialogUtils.createLoadingDialog(context);
		NetRequest request = NetRequest.getInstance();
		String table = "proc_app_getgroup";
		String whereArgs = "'"+groupCode+"'";
		String typeDesc = "查询用户清单";
		String encode=request.selectProcedure(table, whereArgs, typeDesc, userCode, verify_no);
		String data_url = NetRequest.baseURL+NetRequest.getData+encode+NetRequest.errorMessage;
		request.postRequestAsync(data_url, new NetRequest.DataCallBack() {
			@Override
            public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
            	if(result == null){
            		Toast.makeText(UsersListActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            	}else {
            		JSONObject jsonObject = new JSONObject(result);
            		if(!jsonObject.isNull("DATA")){
            			String r = jsonObject.getString("RESULT").toUpperCase();
            			if("OK".equals(r)){
                    		userList=new ArrayList<UserModel>();
                    		JSONArray dataAll = jsonObject.getJSONArray("DATA");
                    	 	JSONArray dataArray = dataAll.getJSONObject(dataAll.length()-1).getJSONArray("DATA");
                    	 	if(dataArray!=null&&dataArray.length()>0){
                    	 		for(int i=0;i<dataArray.length();i++){
                    	 			  JSONObject json=dataArray.getJSONObject(i);
                    	 			  UserModel u = new UserModel();
                    	 			  	u.setusercode(json.getString("USERCODE"));
			                		  	u.setusername(json.getString("USERNAME"));
			                		  	u.setusertype(json.getString("USERTYPE"));
			                		  	u.setinvaliddate(json.getString("INVALIDDATE"));
			                		  	userList.add(u);
                    	 		}
                    	 		UsersListAdapter myAdapter=new UsersListAdapter(context,userList,userType);
								lv_users.setAdapter(myAdapter);
								rl_loadfail.setVisibility(View.GONE);
                    	 	}else{
                    	 		rl_loadfail.setVisibility(View.VISIBLE);
                    	 	}
                    	 }
                     }
            	}
            }
            @Override
            public void requestFailure(Request request, IOException e) {
            	DialogUtils.closeDialog(load);
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the first start requests the list from both
		// initData and here, and every later resume refreshes it.
		getUserListData();
	}
	
	private class MyOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			//return
				case R.id.back:
					UsersListActivity.this.finish();
					break;
				default:
					break;
				}
		}
	}
	
}
