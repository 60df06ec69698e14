/*
 * Shows each member of the current group with one list row per device control type, and opens a
 * detail screen for the tapped row. onCreate binds the views and reads the stored login values,
 * then getUsers posts to /user/getgroup. When that returns OK it fills userList and chains to
 * getDevices, which posts to /device/getdevice and groups the device records by CONTROL_TYPE_CODE
 * into itemDevice and deviceTypeList. setAdapter then pairs every user with every type into
 * typeList and deviceUser, both keyed by row position, so a click can find its user code and that
 * type's device list.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.adapter.DevicePowerListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.UserModel;
import com.wc.wisecreatehomeautomation.db.UserPower;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.utils.Pinyin4jUtils;
import com.wc.wisecreatehomeautomation.view.GifView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicePowerActivity extends Activity{

	private ListView lv_device_power;
	private ImageView img_back;
	private TextView title;
	private GifView gif_load;
	private LinearLayout rl_main;
	private RelativeLayout rl_loadfail;
	private Context context;
	private String url,userCode,passWord,groupCode,buildCode,verify_no,userid;
	private NetRequest request;
	private ArrayList<UserModel> userList;
	private List<UserPower> typeList = new ArrayList<UserPower>();
	private HashMap<String, String> deviceTypeList;
	private HashMap<String, ArrayList<UserPower>> itemDevice;
	private ArrayList<UserPower> userPowerList;
	private UserPower userPower;
	private HashMap<String, String> deviceUser;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status flag exists only from KitKat on, and it is set on the window
		// before super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		}  ;
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this); 
		setContentView(R.layout.activity_listview);
		AppConfig.isWake = false;
		context = this;
		// initView must run first because the network callbacks started by initData use
		// rl_loadfail and lv_device_power.
		initView();
		initData();
	}

	
	private void initView() {
		MyOnClick myClick = new MyOnClick();
		
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);//返回
		
		title = (TextView) findViewById(R.id.title);
		title.setText("设备授权");
		
		rl_main = (LinearLayout) findViewById(R.id.rl_main);
		rl_loadfail = (RelativeLayout) findViewById(R.id.empty);
		lv_device_power = (ListView) findViewById(R.id.lv_list);
		
	}

	private void initData() {
		// Missing keys come back as empty strings and are sent to the server unchanged.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userCode = sp.getString("user_code", "");//手机号码
		passWord = sp.getString("pwd", "");//登陆密码
		groupCode = sp.getString("group_code", "");//分组ID
		buildCode  = sp.getString("build_code", "");//建筑物CODE
		verify_no = sp.getString("verify_no", "");
		userid = sp.getString("user_id", "");
		// The collections are created before getUsers because the response callbacks add to them
		// instead of replacing them.
		userPowerList = new ArrayList<UserPower>();
		userList = new ArrayList<UserModel>();
		deviceTypeList = new HashMap<String, String>();
		itemDevice = new HashMap<String, ArrayList<UserPower>>();
		deviceUser = new HashMap<String, String>();
		getUsers();
	}
	 /**
	  * Posts the stored user id and the group code as itemid, and turns each record in "datas"
	  * into a UserModel in userList.
	  */
	 private void getUsers() {	
			// 生成 requestId
			String requestid = UUID.randomUUID().toString();
			NetHttpUtils request = NetHttpUtils.getInstance();
			NetParasModel paras = new NetParasModel();
			paras.requestid = requestid;
			paras.user_id = userid;
			paras.itemid = groupCode;
			String encode = request.selectParams(paras);

			String url = AppConfig.testURL + "/user/getgroup";
			request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
						@Override
						public void requestSuccess(String result) throws Exception {
							try {
								JSONObject obj = new JSONObject(result);
								if ( obj.get("result").toString().toUpperCase().equals("OK")) {
									// The list is replaced rather than cleared, so a repeated
									// response never duplicates users.
									userList = new ArrayList<UserModel>();
									JSONArray dataArray = obj.getJSONArray("datas");
									if (dataArray != null && dataArray.length() > 0) {
										for (int i = 0; i < dataArray.length(); i++) {
											JSONObject json = dataArray.getJSONObject(i);
											UserModel u = new UserModel();
											u.setusercode(json.getString("USERPHONE"));
											u.setUserid(json.getString("USERID"));
											// A name that is empty or a single space falls back to
											// the phone number, so every user gets a visible name.
											if (TextUtils.isEmpty(json.getString("USERNAME")) ||" ".equals(json.get("USERNAME"))) {
												 u.setusername(json.getString("USERPHONE"));
											} else {
												u.setusername(json.getString("USERNAME"));
											}
											userList.add(u);
										}
									}     
									// Devices are requested only from here, after userList is
									// built, so setAdapter always sees the finished user list.
									getDevices();
								} else {
									// A non-OK result with errorcode "netError" only shows a
									// toast, and any other code shows the empty view.
									if(obj.get("errorcode").toString().equals("netError")){
										Toast.makeText(DevicePowerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
									}else{
										rl_loadfail.setVisibility(View.VISIBLE);					
									}
								}
							}catch (Exception e) {
								// Malformed JSON or a missing key such as "USERID" ends here with
								// the same toast as a network error.
								Toast.makeText(DevicePowerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void requestFailure(Request request, IOException e) {

						}
					});
	 }

	/**
	 * Sends the same user id and group code to the device endpoint while a loading dialog is
	 * shown.
	 */
	private void getDevices() {
		final Dialog load = DialogUtils.createLoadingDialog(context);
		// 生成 requestId
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.user_id = userid;
		paras.requestid = requestid;
		paras.itemid = groupCode;
		String encode = request.selectParams(paras);

		String url = AppConfig.testURL + "/device/getdevice";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
					@Override
					public void requestSuccess(String result) throws Exception {
						// Both callbacks close the dialog first, so it never outlives the request.
						DialogUtils.closeDialog(load);
	                    try
	                    {
	            			JSONObject obj = new JSONObject(result);
	    					if ( obj.get("result").toString().toUpperCase().equals("OK")) {
	    						JSONArray dataArray = obj.getJSONArray("datas");
	    						 if (dataArray != null && dataArray.length() > 0) {
											for (int i = 0; i < dataArray.length(); i++) {
												JSONObject objRecode = dataArray.getJSONObject(i);
												String controlTypeDesc = objRecode.getString("CONTROL_TYPE_DESC");
												String controlTypeCode = objRecode.getString("CONTROL_TYPE_CODE");
												String controlSetCode =objRecode.getString("CONTROL_SET_CODE");
												String controlSet = objRecode.getString("CONTROL_SET");
												String objectType = objRecode.getString("OBJECT_TYPE");
												// The value is not stored, but getString throws if
												// OBJECT_ID is absent, which sends the whole
												// response to the catch toast.
												objRecode.getString("OBJECT_ID");
												// Records with the same code share one list, and
												// only the first record of a code sets its
												// description in deviceTypeList. For example, codes
												// A, B, A give itemDevice {A:[r1,r3], B:[r2]}.
												if (itemDevice.containsKey(controlTypeCode)) {
													ArrayList<UserPower> list = itemDevice.get(controlTypeCode);
													UserPower userPower = new UserPower();
													userPower.setControlTypeDesc(controlTypeDesc);
													userPower.setControlTypeCode(controlTypeCode);
													userPower.setControlSetCode(controlSetCode);
													userPower.setControlSet(controlSet);
													userPower.setObjectTpye(objectType);
													list.add(userPower);
													// The list has already been changed in place, so
													// removing the key and putting it back stores the
													// same reference.
													itemDevice.remove(controlTypeCode);
													itemDevice.put(controlTypeCode, list);
												}else{
													ArrayList<UserPower> list = new ArrayList<UserPower>();
													UserPower userPower = new UserPower();
													userPower.setControlTypeDesc(controlTypeDesc);
													userPower.setControlTypeCode(controlTypeCode);
													userPower.setControlSetCode(controlSetCode);
													userPower.setControlSet(controlSet);
													userPower.setObjectTpye(objectType);
													list.add(userPower);
													itemDevice.put(controlTypeCode, list);
													deviceTypeList.put(controlTypeCode, controlTypeDesc);
												}
											}
									 }else{
											// An empty "datas" shows the empty view, and
											// setAdapter still runs below. If deviceTypeList is
											// empty it builds no rows.
											rl_loadfail.setVisibility(View.VISIBLE);
									 }
	    						 setAdapter();
								
	    					}else{
	    						// The empty view is shown for every non-OK result, and a
	    						// "netError" code also shows a toast.
	    						rl_loadfail.setVisibility(View.VISIBLE);
	    						if(obj.get("errorcode").toString().equals("netError")){
	    							Toast.makeText(DevicePowerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
								}
	    					}
	                    }
	                    catch(Exception e)
	                    {
	                        Toast.makeText(DevicePowerActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
	                    }
					}

					@Override
					public void requestFailure(Request request, IOException e) {
						DialogUtils.closeDialog(load);	
					}
				});
	 }
	 
	       /**
	        * Builds the cross product of users and device types. Users keep the order of userList.
	        * Types follow HashMap iteration order, which is unspecified but the same for every
	        * user within one call. For example, 2 users and 3 types give rows 0 to 5.
	        */
	       protected void setAdapter() {
			   int index=0;
			   for (int i = 0; i < userList.size();i++) {
				  int k=0 ;
			      for (Map.Entry<String, String> entry : deviceTypeList.entrySet()){
				        UserPower u = new UserPower();
				        String code = userList.get(i).getusercode();
				        String name = userList.get(i).getusername();
				        // Only the first row of each user carries the code and name, so rows 0 and
				        // 3 in that example are named and the others are blank.
				        if(k==0){
				        	u.setUserCode(code);
					        u.setUserName(public_function.isEmpty(name,code));
				        }else{
				        	u.setUserCode("");
					        u.setUserName("");
				        }
				        u.setControlTypeCode(entry.getKey());
				        u.setControlTypeDesc(entry.getValue());
				        // Every row keeps the user id, including the blank-named rows, so the
				        // click handler can pass it on from any row.
				        u.setUserId(userList.get(i).getUserid());
				        typeList.add(u);
				        // index only grows within the loop, so each row position maps to its
				        // user's code. For example, rows 0 to 2 map to the first user and rows 3
				        // to 5 to the second.
				        if(!deviceUser.containsKey(String.valueOf(index))){
				        	deviceUser.put(String.valueOf(index), code);
				        }
				        k++;
				        index++;
				   }
			   }
		DevicePowerListAdapter adapter = new DevicePowerListAdapter(DevicePowerActivity.this,typeList);
		lv_device_power.setAdapter(adapter);
		lv_device_power.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions line up because typeList and deviceUser were filled together in the
				// same loop.
				UserPower userPower = typeList.get(position);
				String userCode = deviceUser.get(String.valueOf(position));
				String controlTypeCode = userPower.getControlTypeCode();
				// All users of a type receive the same list from itemDevice, and UserPower must be
				// Parcelable for putParcelableArrayListExtra.
				userPowerList = itemDevice.get(controlTypeCode);
				Intent intent = new Intent(DevicePowerActivity.this, DeviceDetailPowerActivity.class);
				intent.putExtra("userCode", userCode);
				intent.putExtra("userId", userPower.getUserId());
				intent.putExtra("controlTypeCode", controlTypeCode);
				intent.putParcelableArrayListExtra("userPowerList", userPowerList);
				startActivity(intent);   
			}
		});
	
       }
       
/**
 * Sorts userPowerList in place by user name. A left name made only of ASCII letters and digits is
 * compared raw. Otherwise both names are first converted by Pinyin4jUtils.converToFirstSpell. The
 * branch is picked from the left operand alone.
 */
public void sortOfList(){
        
        Comparator<UserPower> comparator = new Comparator<UserPower>(){  
            public int compare(UserPower lhs, UserPower rhs) {
                if(lhs.getUserName().matches("[0-9A-Za-z]+")){
                    return lhs.getUserName().compareTo(rhs.getUserName());
                }else {
                    String a = Pinyin4jUtils.converToFirstSpell(lhs.getUserName());
                    String b = Pinyin4jUtils.converToFirstSpell(rhs.getUserName());
                    return a.compareTo(b);
                }
            }  
        };  
        Collections.sort(userPowerList, comparator);	
    }

/**
 * Removes in place every entry that has a later entry with the same user name and control type
 * code, keeping the last one. For example, [a, b, a'] finds a and a' equal at i=0, removes index 0
 * and steps i back, so the loop re-checks the shifted list [b, a'].
 */
public void deleteSameData(List<UserPower> userPowers) {
    for (int i = 0; i < userPowers.size(); i++) {
    	for (int j = i + 1; j < userPowers.size(); j++) {
            if (userPowers.get(i).getUserName().equals(userPowers.get(j).getUserName())&&userPowers.get(i).getControlTypeCode().equals(userPowers.get(j).getControlTypeCode())) {
            	userPowers.remove(i);
                // Without this step, the element shifted into index i would be skipped by the next
                // i++.
                i--;
                break;
            }
        }
    }
}

/**
 * ----------------------界面点击事件--------------------
 */	
	private class MyOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the back view is handled, and finishing the activity returns to the previous
			// screen.
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			}
		}
	}
}
