/*
 * Shows a list of devices for one user, lets the operator turn each device's permission on or off,
 * and posts the chosen set to the server. onCreate starts a one-second polling handler that keeps
 * the loading view up until the reply from getDevicePower raises task, then reveals the scroll
 * view; when outtime runs out first, it shows the failure view instead. initData must create
 * onPower before setAdapter hands it to the adapter, because getDevicePower later fills that same
 * list and only notifies the adapter. commit reads the row toggles and builds the JSON body by
 * hand; on success, Exit shows a dialog that closes the screen.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.adapter.DeviceDetailPowerListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.db.UserPower;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.ClipListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备详情权限变更
 */
@SuppressWarnings("unused")
public class DeviceDetailPowerActivity extends Activity {
	
	private Context context;
	
	private String userId;//用户号
	/**
	 * Read from the "user_code" preference; commit sends it as user_id and refuses to run while it
	 * is empty.
	 */
	private String userCode;//UserCode号
	/**
	 * The user whose permissions are being edited, taken from the intent's "userId" extra and sent
	 * as itemvalue in both requests.
	 */
	private String curUserId;//当前用户号
	/**
	 * Filled from the intent extra named "userCode", not from preferences; commit refuses to run
	 * while it is empty.
	 */
	private String amountCode;//产权号
	private String groupCode;//集团号
	private String deviceTypeCode;//设备类别号
	private String  verify_no;
	
	private TextView tv_commit;
	private List<UserPower> devicesList;
	/**
	 * Control-set codes the server reports as already granted; the adapter holds this same list
	 * object.
	 */
	private List<String> onPower;//当前模块设备权限
	private ClipListView lv_device;//设备列表
	private DeviceDetailPowerListAdapter adapter;
	private TextView title;
	private ImageView back;//返回键
	private ToggleButton tbSelectAll;//全选按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_powerinfo);
		AppConfig.isWake = false;
		context = this;
		// loading() is queued before initData() starts the request, so the first poll runs one
		// second later however fast the reply arrives.
		initView();
		loading();
		initData();
	}

	private void initView() {
		
		MyOnClick myClick=new MyOnClick();
		
		title = (TextView) findViewById(R.id.title);
		title.setText("设备清单");
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(myClick);
		
		sl = (ScrollView) findViewById(R.id.sl);
		// Stays hidden until the handler sees task reach 1.
		sl.setVisibility(View.INVISIBLE);
		
		rl_main = (RelativeLayout) findViewById(R.id.rl_main);
		rl_loading = (LinearLayout) findViewById(R.id.loading);//加载界面
		rl_loadfail = (RelativeLayout) findViewById(R.id.empty);//加载失败界面
		
		tbSelectAll = (ToggleButton)findViewById(R.id.tb_check_all);
		tv_commit = (TextView) findViewById(R.id.tv_commit);
		tv_commit.setOnClickListener(myClick);
		lv_device = (ClipListView) findViewById(R.id.lv_list);
		tbSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				 ToggleButton t =(ToggleButton) view;
				 // A ToggleButton flips its own checked state before onClick runs, so this block
				 // undoes that flip and the branch below tests the state from before the tap.
				 // Example: unchecked, tap makes it checked, this restores unchecked, and the else
				 // branch then checks it and every row.
				 if(t.isChecked()==true)
					{
							t.setChecked(false);
					}
					else
					{
							t.setChecked(true);
					}
				
				if(t.isChecked()==true){
					t.setChecked(false);
					t.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.switch_cut));
					// Only the row views currently attached to lv_device are changed; nothing here
					// touches the adapter's data.
					for (int i = 0; i < lv_device.getChildCount(); i++) {
					View viewAction=lv_device.getChildAt(i);
					
					ToggleButton powerSwitch = (ToggleButton) viewAction.findViewById(R.id.img_in);
					powerSwitch.setChecked(false);
					powerSwitch.setBackground(getResources().getDrawable(R.drawable.switch_cut));
					}
				}else{
					t.setChecked(true);
					t.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.switch_open));
					for (int i = 0; i < lv_device.getChildCount(); i++) {
					View viewAction=lv_device.getChildAt(i);
					ToggleButton powerSwitch = (ToggleButton) viewAction.findViewById(R.id.img_in);
					powerSwitch.setChecked(true);
					powerSwitch.setBackground(getResources().getDrawable(R.drawable.switch_open));
					}
				}
			}
		});
	}
	
	private class MyOnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// exitTime is updated even for dropped taps, so taps less than 500 ms apart keep being
			// ignored until there is a 500 ms pause. Example: taps at T, T+300 and T+600 run only
			// the first, because each later gap measures 300 ms.
			if (System.currentTimeMillis() - exitTime < 500) {
				exitTime = System.currentTimeMillis();
				return;
			} else {
				exitTime = System.currentTimeMillis();

				switch (v.getId()) {
				case R.id.tv_commit:
					// Both codes go into the setpower body, so the request is not sent without
					// them.
					if(TextUtils.isEmpty(amountCode)||TextUtils.isEmpty(userCode)){
						Toast.makeText(DeviceDetailPowerActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
					}else{
						commit();
					}
					break;
				case R.id.back:
					finish();
					break;

				default:
					break;
				}
			}
		}
		
	}
	
	private void initData() {
		
			Intent intent = getIntent();
			// Intent keys differ from field names: "userCode" fills amountCode and "userId" fills
			// curUserId.
			amountCode = intent.getStringExtra("userCode");
			curUserId = intent.getStringExtra("userId");
			deviceTypeCode = intent.getStringExtra("controlTypeCode");
			
			SharedPreferences sp =getSharedPreferences("userInfo", MODE_PRIVATE);
			userCode = sp.getString("user_code", "");
			userId = sp.getString("user_id", "");
			groupCode = sp.getString("group_code", "");
			verify_no =  sp.getString("verify_no", "");
			
			// Must exist before setAdapter passes it to the adapter and before getDevicePower adds
			// to it.
			onPower = new ArrayList<String>();
			setAdapter();
			getDevicePower();
	}
	
	/**
	 * 当前设备的权限
	 */
	private void getDevicePower(){
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid =requestid;
		paras.user_id = userId;

		// The server takes the group, the edited user and the device type as generic item fields.
		paras.itemid=  groupCode;//集团号
		paras.itemvalue = curUserId;//用户号
		paras.itemparas = deviceTypeCode;//当前用户模块号
		String encode = request.selectParams(paras);
		
		String url = AppConfig.testURL + "/device/getpower";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack()
		{

			@Override
			public void  requestSuccess(String result) throws Exception {
				try {
					JSONObject obj = new JSONObject(result);
					// The result is compared case-insensitively, so "ok" also counts as success.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						
						JSONArray dataArray = obj.getJSONArray("datas");
						if(dataArray!=null && dataArray.length()>0){
							for(int i=0;i<dataArray.length();i++){
								JSONObject json = dataArray.getJSONObject(i);
								onPower.add(json.getString("CONTROL_SET_CODE"));
							}
						}
						adapter.notifyDataSetChanged();
						// task becomes 1 here or in the else branch, which lets the handler reveal
						// the list; an exception thrown before either increment leaves task at 0,
						// so the handler later shows the failure view.
						task++;

					} else {
						task++;
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(DeviceDetailPowerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} catch (Exception e) {
					Toast.makeText(DeviceDetailPowerActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}	
			}

			@Override
			public void requestFailure(Request request,IOException e) {
				
			}
			
		});
	}
	
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opens the power settings for the tapped row, passing amountCode under the same
			// "userCode" key this screen reads.
			Intent intent = new Intent(context, PowerSetActivity.class);
			intent.putExtra("deviceName", devicesList.get(position).getControlSet());
			intent.putExtra("userCode", amountCode);
			intent.putExtra("deviceCode", devicesList.get(position).getControlSetCode());
			startActivity(intent);
		}
		
	}
	
	private void setAdapter(){
		// The rows come from the intent's "userPowerList" extra; item clicks and commit index into
		// this list by position.
		devicesList = getIntent().getParcelableArrayListExtra("userPowerList");
		lv_device.setOnItemClickListener(new MyOnItemClickListener());
		adapter = new DeviceDetailPowerListAdapter(context, devicesList, onPower);
		lv_device.setAdapter(adapter);
		// Called after setAdapter because the height helper works from the rows the adapter
		// supplies.
		lv_device.setListViewHeightBasedOnChildren(lv_device);
	}
	
	/**
	 * 确定按钮
	 */
	private void commit(){
		// Closed in both the success and failure callbacks.
		final Dialog load = DialogUtils.createLoadingDialog(context);
		JSONArray deviceList = new JSONArray();
		// Child view i is paired with devicesList entry i; only rows whose img_in toggle is
		// checked are sent, so an all-off selection sends an empty itemkey array.
		for (int i = 0; i < lv_device.getChildCount(); i++) {
			View vi=lv_device.getChildAt(i);
			ToggleButton powerSwitch = (ToggleButton) vi.findViewById(R.id.img_in);
			if(powerSwitch.isChecked()){
				JSONObject device = new JSONObject();
				try {
					device.put("device_code", devicesList.get(i).getControlSetCode());//设备号
					deviceList.put(device);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		String requestid =UUID.randomUUID().toString();
		
		NetHttpUtils request = NetHttpUtils.getInstance();
		String encode="";
		JSONObject json1 = new JSONObject();
		JSONObject json2 = new JSONObject();
		// The body nests the item fields under "datas"; user_id here is userCode, whereas
		// getDevicePower sends userId through NetParasModel.
		try {
			json1.put("requestid", requestid);
			json1.put("verify_no", verify_no);
			json1.put("user_id", userCode);

			json2.put("itemid",  groupCode);//集团号
			json2.put("itemvalue", curUserId);//被修改权限的用户
			json2.put("itemparas",deviceTypeCode);//当前用户模块号
			json2.put("itemkey",  deviceList);//选中的设备号
			json1.put("datas", json2);
			encode=json1.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = AppConfig.testURL + "/device/setpower";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack()
		{

			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						// Leaves only after the user confirms the success dialog.
						Exit();
					} else {
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(DeviceDetailPowerActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
							return;
						}else
						Toast.makeText(DeviceDetailPowerActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(DeviceDetailPowerActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}	
			}

			@Override
			public void requestFailure(Request request,IOException e) {
				DialogUtils.closeDialog(load);
			}
			
		});
	}

	/**
	 * 退出
	 */
	private void Exit(){
		// The dialog has a single button label, and only a positive press finishes the activity.
		ClipDialog dialog = new ClipDialog(context, "操作成功", "即将退出界面", "确定", "", new ClipDialog.OnDialogButtonClickListener() {
			
			@Override
			public void onDialogButtonClick(boolean isPositive) {
				if(isPositive){
					finish();
				}
			}
		});
		dialog.show();
	}
	/*************************************************************************************
	 *	动画部分
	 *************************************************************************************/
	private ScrollView sl;
	private RelativeLayout rl_loadfail;
	private RelativeLayout rl_main;
	private LinearLayout rl_loading;
	
	/**
	 * Set to 1 by the getpower reply; the handler shows the list only at exactly that value.
	 */
	private int task = 0;
	/**
	 * Counts down once per handler tick, so its starting value gives the number of one-second
	 * polls before giving up.
	 */
	private int outtime = AppConfig.outtime;
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			outtime--;
			// Example: starting at 3, the ticks at 1 s and 2 s leave 2 and 1 and keep polling, and
			// the tick at 3 s reaches 0 and shows the failure view if task is still 0.
			if (outtime > 0) {
				if (task == 1) {
					rl_loading.setVisibility(View.INVISIBLE);
					sl.setVisibility(View.VISIBLE);
				} else{
					rl_loading.setVisibility(View.VISIBLE);
					Message message = handler.obtainMessage(1);
					// Re-posting only in this branch stops the polling once the list is shown or
					// the timeout is hit.
					handler.sendMessageDelayed(message, 1000);
				}
			} else {
				rl_loading.setVisibility(View.INVISIBLE);
				rl_loadfail.setVisibility(View.VISIBLE);
			}

			break;

		}
		super.handleMessage(msg);
	}
	};
	private void loading(){
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 1000);
	}

	/**
	 * Time of the last tap seen by MyOnClick; starting at 0 lets the first tap through.
	 */
	private long exitTime = 0;
}
