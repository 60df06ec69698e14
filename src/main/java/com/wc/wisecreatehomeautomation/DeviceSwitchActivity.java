/*
 * Shows one switch device taken from the intent extra, sets its on/off display from the local
 * devicepower and devicestate tables, sends on/off commands over the shared Netty connection, and
 * renames the device through an HTTP call. Startup runs initView and then initData, and initData
 * registers the state broadcast receiver that onDestroy unregisters. Each command gets an order
 * number, which is recorded in deviceNO. The server's result replies are stored in controlNO under
 * the same number, and showState drops both entries once a reply ends the command. Renaming checks
 * the new name against the group's name list, posts it, and then updates the database and the
 * labels.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开关界面
 *
 */
public class DeviceSwitchActivity extends Activity {
	private ImageView img_back,img_edit;//返回键、更改设备名称
	private ToggleButton tb_switch;//开关按钮
	private TextView title,tv_name,tv_value;
	private LinearLayout ll_seekbar;
	private ImageView img_light;
	private DeviceModel device;
	private String groupCode,deviceCode,deviceName,userId,verify_no;
	private List<String> nameList;
	private Context context;
	private NettyClient nettyClient = NettyClient.getInstance();
	private Boolean switchActionPower = false,switchStatePower = false;
    private int progress;
    /**
     * Maps each pending order number to the kind of command sent with it, such as switch_on or
     * switch_off; stateCallBack only reacts to numbers found here.
     */
    private HashMap<String,String> deviceNO;
    /**
     * Holds the latest result reply JSON for each order number until showState removes it.
     */
    private HashMap<String, JSONObject> controlNO;
    private String roleCode,userCode; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 透明状态栏
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
			// Set before super.onCreate and setContentView, so the window gets a translucent
			// status bar on API 19 and above.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		super.onCreate(savedInstanceState);
		MyApplication.getApplication().addActivity(this);//将Activity添加到application单例中
		setContentView(R.layout.activity_device_light);
		AppConfig.isWake=false;
		context = this;
		initView();//初始化
		// Relies on the views looked up in initView: it writes to title, tv_name, img_edit and
		// tb_switch.
		initData();//初始数据
	} 

	private void initView() {//初始化
		MyOnClick myClick = new MyOnClick();
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		title=(TextView) findViewById(R.id.title);
		tv_name = (TextView) findViewById(R.id.name);
		img_edit = (ImageView) findViewById(R.id.img_edit);
		img_edit.setOnClickListener(myClick);
		tb_switch = (ToggleButton) findViewById(R.id.tb_switch);
		tb_switch.setOnClickListener(myClick);
		// The switch stays hidden until getDevicePower finds a switch permission row for this
		// device, so a device without one shows no control.
		tb_switch.setVisibility(View.INVISIBLE);//开关不可见
		ll_seekbar =(LinearLayout) findViewById(R.id.ll_seekbar);
		ll_seekbar.setVisibility(View.INVISIBLE);//不可操作按钮
		tv_value =(TextView) findViewById(R.id.tv_value);
		tv_value.setVisibility(View.INVISIBLE);
		img_light = (ImageView) findViewById(R.id.img_light);
		img_light.setImageResource(R.drawable.switchicon);//开关图标
		
		startstate();
	}
	
	/** 
	 * 客户端发送数据
	 * */
	public  void sendOrder(String ftype,String fvalue,String no){
	    // Sends with an empty fparas string.
	    sendOrder(ftype, fvalue, "", no);
	}
	/**
	 * 客户端发送数据+控制命令
	 * */
	public  void sendOrder(String ftype,String fvalue,String fparas, String no){
		// model.txt chooses the payload form: the exact string AES sends the JSON encrypted with
		// the key read from key.txt, and any other content sends plain JSON.
		String model = public_function.readStr(this,"model.txt");
	      nettyClient = NettyClient.getInstance();
	  	// When the connection reports not connected, the command is dropped with a toast and no
	  	// reply listener is added.
	  	if (!nettyClient.getState()) {
			Toast.makeText(this, "控制失败", Toast.LENGTH_SHORT).show();
			return;
	  	}
		String encode = "";
		JSONObject json = new JSONObject();
		try {
			json.put("t", "controlinfo");
			json.put("no",no);
			json.put("user",userCode);
			json.put("dcode",deviceCode);
			json.put("ftype",ftype);
			json.put("fvalue",fvalue);
			json.put("fparas", fparas);
			if ("AES".equals(model)) {
				String password = public_function.readStr(this, "key.txt");
				encode = public_function.aesEncrypt(json.toString(),password );
			} else {
				encode = json.toString();
			}
		} catch (JSONException e) {
			// On failure encode stays empty and execution continues, so the frame below is built
			// from an empty string.
			e.printStackTrace();
		}
		
		byte h01 = 0x55;//header(消息头标记)
		byte h02 = 0x67;//消息头定长标记
		byte[] bin = nettyClient.encodeFrame(encode, h01, h02);
		nettyClient.sendMessage(1, bin,100);
		
		// Added after every send under the same key, SeekbarSend. Replies are matched to commands
		// by their no field, not by which send added the listener.
		nettyClient.addDataReceiveListener("SeekbarSend", new INettyClient.OnDataReceiveListener() {
			@Override
			public void onDataReceive(String mt, JSONObject json) throws Exception {
				if ("result".equals(mt)) {
					String no = json.getString("no");
					// The reply is stored first; stateCallBack then decides whether it belongs to
					// a tracked command.
					controlNO.put(no, json);
					stateCallBack(no);
				}
			}
		});
		
	}
	
	private void stateCallBack(String no) {
		// Needs both a recorded command and a reply for the number. Only the kinds switch_on,
		// switch_off and linear reach showState; any other kind returns with nothing changed.
		if (controlNO.containsKey(no) && deviceNO.containsKey(no)) {
			switch (deviceNO.get(no)) {
			case "switch_on": 
				break;
			case "switch_off": 
				break;
			case "linear": 
				break;
			default:
				return;
			}
			showState(no);
		}
	}

    public void showState(String no){
    	JSONObject obj = controlNO.get(no);
    	try{
        	// rt is the stage that answered and r is the outcome, where n marks failure. If either
        	// key is missing, getString throws and the entries stay in place.
        	String rt = obj.getString("rt");
        	String r = obj.getString("r"); 
        	// Stages 0 and 1 end tracking only on failure; a success keeps the entries waiting for
        	// a later stage. Example: a reply with rt 1 and r y keeps the order tracked, and a
        	// later reply with rt 2 and r y removes it without a toast.
        	if("0".equals(rt)){//服务器收到控制数据
        		if("n".equals(r)){
        			deviceNO.remove(no);
        			controlNO.remove(no);
        			Toast.makeText(this, "指令接收失败", Toast.LENGTH_SHORT).show();
        		}
        	}else if("1".equals(rt)){//网关处理指令
        		if("n".equals(r)){
        			deviceNO.remove(no);
        			controlNO.remove(no);
        			Toast.makeText(this, "指令处理失败", Toast.LENGTH_SHORT).show();
        		}
        	}else if("2".equals(rt)){//设备执行指令
        		// Stage 2 is final: the entries are removed whatever r is, with a toast only when
        		// r is n.
        		deviceNO.remove(no);
    			controlNO.remove(no);
        		if("n".equals(r)){
        			Toast.makeText(this, "指令执行失败", Toast.LENGTH_SHORT).show();
        		}
        	}
    	}catch(JSONException e){
    		e.printStackTrace();
    	}
    }
    
    public void setValue(int num){
    	// Percent value, read by setProgress.
    	progress = num;
    }
    
    public  int setProgress( ){
	     // Maps a percent onto the 0 to 255 scale, rounding down: 50 gives floor(127.5) = 127, and
	     // 100 gives 255.
	     double setValue =  Math.floor(progress*255/100.0);
		 return (int) setValue;
	}
	
	public  int getProgress(int value){
	     // Reverse mapping with rounding to the nearest value: 127 gives floor(49.8 + 0.5) = 50,
	     // so 50 percent survives the round trip, and 255 gives 100.
	     double getValue =  Math.floor(value*100/255.0 + 0.5);
			return (int) getValue;
	}

	private void initData() {// 初始数据
		IntentFilter stateFilter = new IntentFilter("getDeviceState");
		// Registered before the device check, so the unregister in onDestroy always has a matching
		// registration.
		registerReceiver(stateBroadCast, stateFilter);
		
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		roleCode = sp.getString("role_code", "null");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
		verify_no = sp.getString("verify_no", "");
		Boolean inner = sp.getBoolean("inner", false);
		// Accounts flagged inner cannot rename, so the edit icon is hidden.
		if(inner==true){
			img_edit.setVisibility(View.INVISIBLE);
		}
		controlNO = new HashMap<String,JSONObject>();
		deviceNO = new HashMap<String,String>();
		device = getIntent().getParcelableExtra("device");
		// Without a device extra, the labels stay unset and no database state is loaded, but the
		// name list below is still loaded.
		if (device != null) {
			deviceCode = device.getDeviceCode();
			deviceName = device.getDeviceName();
			title.setText(deviceName);
			tv_name.setText(deviceName);
			getDevicePower();//获取可操作
			getDeviceState();
		}
		nameList = public_function.getDeviceNameList(groupCode);
	}
	

	private void startstate(){
		tb_switch.setChecked(false);//开关是否点击
	}

	private static String sqlLiteral(String value) {
		// Wraps the value in single quotes and doubles any quotes inside it for inline SQL.
		// String.valueOf turns null into the text null, so a missing code is matched against the
		// literal 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	private void getDevicePower(){//将本地的可操作设备赋值
		String light_power="select * from devicepower where groupcode ="
				+ sqlLiteral(groupCode)
				+ " and devicecode ="
				+ sqlLiteral(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_power);
		while (cursor_light.moveToNext()) {
			String powerType = cursor_light.getString(cursor_light
					.getColumnIndex("powertype"));
			String power = cursor_light.getString(cursor_light
					.getColumnIndex("power"));
			String powerValue = cursor_light.getString(cursor_light
					.getColumnIndex("powervalue"));
			// Only the power column decides anything here: any row equal to switch makes the
			// toggle visible, and nothing later hides it again.
			if("switch".equals(power)){
				tb_switch.setVisibility(View.VISIBLE);
			}
		}
		cursor_light.close();
	}
	
	private void getDeviceState(){//将本地的设备状态赋值
		String light_state="select * from devicestate where groupcode="
				+ sqlLiteral(groupCode)
				+ " and devicecode ="
				+ sqlLiteral(deviceCode);
		Cursor cursor_light = DBOpenHelper.queryData(light_state);
		while (cursor_light.moveToNext()) {
			String stateType = cursor_light.getString(cursor_light
					.getColumnIndex("statetype"));
			String stateValue = cursor_light.getString(cursor_light
					.getColumnIndex("statevalue"));
			String stateParas = cursor_light.getString(cursor_light
					.getColumnIndex("stateparas"));
			
			// Rows with other types or values are ignored; if several switch rows exist, the last
			// one read decides.
			if("switch".equals(stateType)&&"on".equals(stateValue)){
				tb_switch.setBackground(getResources().getDrawable(R.drawable.power_no));
				tb_switch.setChecked(true);
			}else if("switch".equals(stateType)&&"off".equals(stateValue)){
				tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
				tb_switch.setChecked(false);
			}
		}
		cursor_light.close();
	}

	// 保存数据
	private void saveData(String newName) {
		final Dialog load = DialogUtils.createLoadingDialog(context);
		// 上传服务器名字
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		// itemid carries the group code, itemvalue the device code and itemparas the new name.
		paras.itemid = groupCode;
		paras.itemvalue = deviceCode;
		paras.itemparas = newName;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL+"/device/changename";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {

			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					// result is compared to OK ignoring case. A missing key throws, and the catch
					// below then shows the generic failure toast.
					if(obj.get("result").toString().toUpperCase().equals("OK")){
						// 更新设备数据
						title.setText(newName);
						tv_name.setText(newName);
						// The local table is updated only after the server accepts the name, so
						// the labels and the database change together.
						String sql = "update device set devicename="+sqlLiteral(newName)+" where groupcode ="+sqlLiteral(groupCode)+" and devicecode="+sqlLiteral(deviceCode);
						DBOpenHelper.execSql(sql);
						nameList = public_function.getDeviceNameList(groupCode);
						// 设置该设备的名字
						deviceName = newName;
					}else if(obj.get("errorcode").toString().equals("netError")) {
						Toast.makeText(DeviceSwitchActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(DeviceSwitchActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e) {
					Toast.makeText(DeviceSwitchActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				// A transport failure only closes the loading dialog: no message is shown and
				// nothing local changes.
				DialogUtils.closeDialog(load);
			}
		});
	};

	private class MyOnClick implements View.OnClickListener { //点击事件
		@Override
		public void onClick(View v) {
			// An order number is generated on every click, but only the switch branch uses it.
			String no = public_function.genOrderNum();
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.tb_switch: //开关按钮
				new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
				// The ToggleButton has already flipped its own checked state before this listener
				// runs, so flipping it back restores the state shown before the tap.
				if(tb_switch.isChecked()){
					tb_switch.setChecked(false);
				}else{
					tb_switch.setChecked(true);
				}
				// Unchecked here means the device was off, so the on command goes out. The button
				// is set right away, without waiting for the reply. Example: a tap while off
				// records switch_on and leaves the toggle checked.
				if(!tb_switch.isChecked()){
					deviceNO.put(no,"switch_on");//开
					sendOrder("switch","on", no);//打开开关,发送数据
					tb_switch.setChecked(true);
					tb_switch.setBackground(getResources().getDrawable(R.drawable.power_on));
				}else{
					deviceNO.put(no, "switch_off");//关
					sendOrder("switch","off", no);
					tb_switch.setChecked(false);
					tb_switch.setBackground(getResources().getDrawable(R.drawable.power_off));
				}
				break;
			case R.id.img_edit:
				ClipEditDialog dialog = new ClipEditDialog(context, "请输入新的设备名称", "确定", "取消", new ClipEditDialog.OnEditDialogButtonClickListener() {
					
					@Override
					public void onEditDialogButtonClick(boolean isPositive,
							String message) {
						try {
							if(isPositive) {
								// Blank or whitespace-only names are rejected; the duplicate check
								// below uses the untrimmed text.
								if(message == null || message.trim().equalsIgnoreCase("")) {
									Toast.makeText(DeviceSwitchActivity.this, "设备名称不允许为空", Toast.LENGTH_SHORT).show();
								}else{
									if(nameList.contains(message)){
										Toast.makeText(DeviceSwitchActivity.this, "新增的设备名称已存在", Toast.LENGTH_SHORT).show();
									}else{
										// 调用保存数据的方法
										saveData(message);
									}
								}
							}
						}catch(Exception e) {
							Toast.makeText(DeviceSwitchActivity.this, "保存数据失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				dialog.hintStr = "请输入设备名称";
				dialog.text = deviceName;
				dialog.show();
				
				break;
			}
		}
	}

	/**
	 * 设备状态变化广播接收者
	 */
	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("devicecode");
			// A broadcast for this device, or for all devices, reloads the state from the local
			// table; errors in the reload are swallowed.
			if (code.equals(deviceCode) || "all".equals(code)) {
				try {
					getDeviceState();
				} catch (Exception e) {
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Clears tracking and removes the SeekbarSend listener so later replies stop reaching this
		// activity; the unregister matches the registration in initData.
		deviceNO.clear();
	    controlNO.clear();
	    nettyClient.removeDataReceiveListener("SeekbarSend");
		unregisterReceiver(stateBroadCast);
		super.onDestroy();
	}
}
