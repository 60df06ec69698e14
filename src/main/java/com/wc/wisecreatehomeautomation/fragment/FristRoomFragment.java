/*
 * Shows the room list of the user's chosen villa build and keeps the connection to its gateway
 * open. onCreateView reads the stored login from the userInfo preferences. loadGroupCode picks the
 * current group from the local database tables, hiding expired guest groups and, on the local
 * network, groups without UDP settings. It then loads climate limits and builds an area, room and
 * device tree, after which connectTCP logs in by UDP broadcast or through the server. A handler
 * polls the connection state every five seconds. Picking another build in the bottom dialog logs
 * out, stores the new group and runs the same load chain again. All steps share groupCode, the sp
 * preferences and static AppConfig values.
 */
package com.wc.wisecreatehomeautomation.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.LoginActivity;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.adapter.AreaListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.INettyClient;
import com.wc.wisecreatehomeautomation.common.LoginServer;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.AreaModel;
import com.wc.wisecreatehomeautomation.db.BuildModel;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.db.GroupModel;
import com.wc.wisecreatehomeautomation.db.RoleModel;
import com.wc.wisecreatehomeautomation.db.RoomModel;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.ClipListView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间列表 fragment
 *
 */
public class FristRoomFragment extends Fragment {

	private ScrollView sl_rooms;
    private ImageView img_select_build;//选择别墅楼盘
    private TextView tv_build_name;//选择别墅楼盘  文字
    private TextView tv_location;//地区
    private TextView tv_time;//时间
    private ImageView img_weather;//天气
    private TextView tv_temp;  //展示室外温度文本

    private SharedPreferences shareDeviceId; //单点登录sharedPeference
    private TextView tv_wea01,tv_wea02,tv_wea03,tv_wea04;//天气信息
    private ImageView img_wea01,img_wea02,img_wea03,img_wea04;

	private List<RoomModel> roomList;//房间信息
	private RelativeLayout ll_empty;//没有房间信息
	private TextView tv_state;//服务状态
	private SharedPreferences sp;

	private String userId;
	/**
	 * True when the stored login chose the local network; it switches connecting to UDP broadcast,
	 * keeps only builds with local service settings, and skips the weather request and the gateway
	 * check.
	 */
	private boolean inner = false;
	private String code;
	private String userCode;
	/**
	 * Group code of the selected build; loadGroupCode may replace it with the first remaining
	 * build, and every area, room, device and config query filters on it.
	 */
	private String groupCode;
	private String userType;
	private String passWord;
	private String buildCode;
	/**
	 * Device id from the deviceInfo preferences, passed to the server login and to the logout on a
	 * build switch.
	 */
	private String deviceID="";
	private List<DeviceModel> deviceList;
	private List<RoleModel> roleList;
	/**
	 * Created in getState; its message keeps posting itself again, so onDestroy has to remove it.
	 */
	private Handler handler;
	/**
	 * Builds the user may switch between, left after the expiry and local-network filters; the
	 * selection dialog is filled from it.
	 */
	private List<BuildModel> buildList;
	/**
	 * groupcontrol rows of the current group, handed to AreaListAdapter together with the area
	 * tree.
	 */
	private List<GroupModel> groupList;
	private SharedPreferences.Editor editor;

	/**
	 * Area tree of the current group, where areas hold rooms and rooms hold devices. It is created
	 * once in initData and initDatas only appends to it, so it must be emptied before a reload, as
	 * the build switch does.
	 */
	private List<AreaModel> areaList;
	private ClipListView listArea;//区域
	/**
	 * Reused in initDatas as the area currently being filled, so it can be removed again when it
	 * ends up without rooms.
	 */
	private AreaModel areaInfo=null;//区域
	/**
	 * Area name of the current build, sent as itemid in the weather request.
	 */
	private String location="";//别墅楼盘 区域
	private boolean relogin = false;//切换别墅后须重新登录网关
	/**
	 *  创建view
	 * */
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_room, null);
		// Views come first because loadGroupCode writes the build name and location into them.
		// initData must run before loadGroupCode because it creates sp and areaList.
		initView(view);//初始化View
		initData();//获取sp初始化变量
		loadGroupCode();//加载群组码
	    // Runs after loadGroupCode so the application receives the filled area list.
	    saveRoomDatas();//保存别墅楼盘
		if(!inner){
			getWeather();//获取天气
		}
		// Starts the status polling; the first check comes after one second.
		getState();//获取服务状态
		return view;
	}
	/**
	 * 初始化view
	 * @param view
	 */
	private void initView(View view) {

		tv_build_name = (TextView)view.findViewById(R.id.tv_build_name);//别墅楼盘文本
		img_select_build = (ImageView)view.findViewById(R.id.img_select_build);//下拉三角形
		// Stays hidden unless loadGroupCode finds at least two builds.
		img_select_build.setVisibility(View.GONE);
		tv_build_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();//点击出现别墅楼盘
			}
		});
        tv_build_name.setEnabled(false);//暂定按钮使能  onCreate后续方法中在判断别墅数量

		tv_temp = (TextView)view.findViewById(R.id.tv_temp);//室外温度
		tv_location = (TextView)view.findViewById(R.id.tv_location);
		img_weather = (ImageView)view.findViewById(R.id.img_weather);
		// Today's date is formatted once when the view is built and is not refreshed later.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日");
		Date curDate	=	new Date(System.currentTimeMillis());//获取当前时间
		tv_time = (TextView)view.findViewById(R.id.tv_time);
		tv_time.setText(formatter.format(curDate));
		tv_wea01 = (TextView)view.findViewById(R.id.tv_wea01);//体感温度
		tv_wea02 = (TextView)view.findViewById(R.id.tv_wea02);//湿度
		tv_wea03 = (TextView)view.findViewById(R.id.tv_wea03);//风向
		tv_wea04 = (TextView)view.findViewById(R.id.tv_wea04);//风力

		img_wea01 = (ImageView)view.findViewById(R.id.img_wea01);
		img_wea02 = (ImageView)view.findViewById(R.id.img_wea02);
		img_wea03 = (ImageView)view.findViewById(R.id.img_wea03);
		img_wea04 = (ImageView)view.findViewById(R.id.img_wea04);
        //房间
		sl_rooms = (ScrollView)view.findViewById(R.id.sl_rooms);
		tv_location = (TextView)view.findViewById(R.id.tv_location);
		listArea = (ClipListView) view.findViewById(R.id.lv_floor);
		ll_empty = (RelativeLayout)view.findViewById(R.id.empty);
		tv_state = (TextView)view.findViewById(R.id.tv_state);//服务状态
	}

	/*** 获取userinfo sp的值 **/
	private void initData() {

		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		inner = sp.getBoolean("inner", false);

		// An empty stored voice is replaced by AppConfig's default and written back; otherwise the
		// stored value overrides AppConfig.voice.
		String voice = sp.getString("voice", "");
		if(TextUtils.isEmpty(voice)){
			SharedPreferences.Editor et = sp.edit();
			et.putString("voice", AppConfig.voice);//默认语音
			et.commit();
		}else{
			AppConfig.voice = voice;
		}
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		passWord = sp.getString("pwd","");
		groupCode = sp.getString("group_code", "");
		// Mirrors the stored group into AppConfig before loadGroupCode settles it, and again
		// whenever it changes.
		AppConfig.groupCode = groupCode;
		buildCode = sp.getString("build_code", "");
		userType = sp.getString("role_code", "");
		code = sp.getString("verify_no", "");
		areaList=new ArrayList<AreaModel>();
		/************isLoginout*****************************/
		shareDeviceId = getActivity().getSharedPreferences("deviceInfo",
				Context.MODE_PRIVATE);
		deviceID = shareDeviceId.getString("deviceid", "");

		AppConfig.isWake = true;
	}

	/***
	 * 加载别墅楼盘群组码
	 */
	@SuppressLint("SimpleDateFormat")
	public void loadGroupCode() {
		// Without both tables nothing is loaded. buildList keeps its old value, null on the first
		// call, the area tree stays empty and no connection is attempted.
		if(!DBOpenHelper.tableExists("build") || !DBOpenHelper.tableExists("localservice")){
			return;
		}

		buildList = new ArrayList<BuildModel>();
		List<String> groupList = new ArrayList<String>();
		Cursor cursor;
		// On the local network, only groups whose localservice row has a UDP port, key and IP are
		// kept, since sendUDPBroadcast needs all three. This local groupList holds codes and hides
		// the field of the same name.
		if(inner){
			cursor = DBOpenHelper.queryData("select * from localservice where udpport1 !='' and udpkey1 !='' and udpip1 !=''");
			while (cursor.moveToNext()) {
				String code = cursor.getString(cursor.getColumnIndex("groupcode"));
				if (!TextUtils.isEmpty(code)) {
					if (!groupList.contains(code))
						groupList.add(code);
				}
			}
			cursor.close();
		}
		// One editor collects the role, group and build changes; the commit at the end of the
		// method writes them.
		SharedPreferences.Editor e = sp.edit();
		roleList = new ArrayList<RoleModel>();

		List<String> groupguestList = new ArrayList<String>();
		cursor = DBOpenHelper.queryData("select * from usergroup");
		while (cursor.moveToNext()) {
			String rcode = cursor.getString(cursor.getColumnIndex("rolecode"));
			String gcode = cursor.getString(cursor.getColumnIndex("groupcode"));
			String invaliddate = cursor.getString(cursor.getColumnIndex("invaliddate"));

			//检测用户过期
			if(rcode != null && rcode.toLowerCase().equals("guest") && invaliddate != null && !invaliddate.equals("")){
				//用户类型为guest, 登记了过期时间
				try{
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

					Date curdate = dateFormat.parse(public_function.getOldDate(0).toString());
					Date diedate = dateFormat2.parse(invaliddate.toString());

					if(curdate.getTime()>diedate.getTime()){//过期
						if(!groupguestList.contains(gcode))
							groupguestList.add(gcode);
						continue;
					}
				}catch (Exception e1){
				}
			}
			//过滤完毕

			RoleModel rm = new RoleModel();
			rm.setrolecode(public_function.isEmpty(rcode, ""));
			rm.setGroupCode(public_function.isEmpty(gcode, ""));
			roleList.add(rm);
			// The role of the stored group is committed as soon as its row appears; the role loop
			// after the build scan may overwrite it if the group changes.
			if (gcode.equals(groupCode)) {
				e.putString("role_code", rcode);
				e.commit();
			}
		}
		cursor.close();

		cursor = DBOpenHelper.queryData("select * from build");
		// isCan records whether the stored group survived the filters. If it did not, the group is
		// cleared so the first remaining build is chosen below.
		boolean isCan = false;
		while (cursor.moveToNext()) {
			String groupcode = cursor.getString(cursor.getColumnIndex("groupcode"));
			String buildName = cursor.getString(cursor.getColumnIndex("build"));
			String buildcode = cursor.getString(cursor.getColumnIndex("buildcode"));
			String areaName = cursor.getString(cursor.getColumnIndex("location"));
			if (inner && !groupList.contains(groupcode))
				continue;

			if(groupguestList.contains(groupcode))
				continue;

			BuildModel build = new BuildModel(groupcode, buildName, buildcode, areaName);
			buildList.add(build);
			if (groupcode.equals(groupCode)) {
				tv_build_name.setText(buildName);
				tv_location.setText(areaName);
				location=areaName;
				isCan = true;
			}
		}
		cursor.close();

		if (!isCan) {
			groupCode = "";
			buildCode = "";
		}

		// Two or more builds enable the selector and one build disables it. With none, the
		// re-login dialog opens, but the method still continues with an empty group.
		if (buildList.size() >= 2) {
			img_select_build.setVisibility(View.VISIBLE);
            tv_build_name.setEnabled(true);//暂定按钮使能
		} else if (buildList.size() ==1) {
			img_select_build.setVisibility(View.GONE);
            tv_build_name.setEnabled(false);//暂定按钮使能
		}else {
            Exit("账号过期");
        }
		// Example: the stored group G9 was filtered out and the builds are [G1, G2]. isCan is
		// false, so groupCode becomes G1 and its build code and area name are stored.
		if ("".equals(groupCode) && !buildList.isEmpty()) {
			BuildModel b = buildList.get(0);
			tv_build_name.setText(b.getBuildName());
			tv_location.setText(public_function.isEmpty(b.getareaName(), ""));
			location= public_function.isEmpty(b.getareaName(), "");
			groupCode = b.getGroupCode();
			buildCode = b.getBuildCode();
			e.putString("group_code", groupCode);
			AppConfig.groupCode = groupCode;
			e.putString("build_code", buildCode);
		}
		// roleList can hold several rows, so the first row matching the chosen group decides the
		// stored role.
		if(roleList != null && roleList.size() >0){
			for(int j=0; j<roleList.size(); j++){
				if(groupCode.equals(roleList.get(j).getGroupCode())){
					e.putString("role_code", roleList.get(j).getrolecode());
					break;
				}
			}
		}
		e.commit();
		// Both of these read groupCode, so they run only after it is final.
		getGroupControl();//加载单元控制参数
		initDatas();//加载数据
	}

	/***获取单元里的参数*/
	private void getGroupControl() {
		groupList = new ArrayList<GroupModel>();
		// Every groupcontrol row of the current group becomes a GroupModel for the list adapter.
		String sql = "select * from groupcontrol where groupcode ='"+groupCode+"'";//单元模板里面包含的设备
		Cursor cursor = DBOpenHelper.queryData(sql);
		while (cursor.moveToNext()) {
			GroupModel room = new GroupModel();
			room.setgroupcode(cursor.getString(cursor.getColumnIndex("groupcode")));
			room.setdevicecode(cursor.getString(cursor.getColumnIndex("devicecode")));
			room.setroomcode(cursor.getString(cursor.getColumnIndex("roomcode")));
			room.setftype(cursor.getString(cursor.getColumnIndex("ftype")));
			room.setfvalue(cursor.getString(cursor.getColumnIndex("fvalue")));
			room.setfparas(cursor.getString(cursor.getColumnIndex("fparas")));
			room.setseqno(cursor.getString(cursor.getColumnIndex("seqno")));
			groupList.add(room);
		}
		/************加载空调，暖气参数*****************************/
		AppConfig.air_temper_low = 15;
		AppConfig.air_temper_high = 35;
		AppConfig.air_auto_temper = 26;
		AppConfig.air_temper_span = 1;
		AppConfig.heat_temper_low = 15;
		AppConfig.heat_temper_high = 35;
		AppConfig.heat_temper_span = 1;
		if(DBOpenHelper.tableExists("config")){
			try{
				Cursor cursor_config = DBOpenHelper.queryData("select * from config where groupcode='"+groupCode+"'");
				while (cursor_config.moveToNext()) {
					String paratype = cursor_config.getString(cursor_config.getColumnIndex("paratype"));
					String paravalue = cursor_config.getString(cursor_config.getColumnIndex("paravalue"));

					if(TextUtils.isEmpty(paratype) || TextUtils.isEmpty(paravalue))
						continue;

					// aircon_t and heating_t hold low,high; for example "16,30" sets low 16 and
					// high 30. aircon_auto holds temperature,delay, and the _i types hold a float
					// step. A malformed value leaves only that setting at its default.
					if(paratype.equals("aircon_t")){
						try {
							String[] values = paravalue.split(",");
							if(values != null && values.length ==2){
								AppConfig.air_temper_low = Integer.parseInt(values[0]);
								AppConfig.air_temper_high = Integer.parseInt(values[1]);
							}
						} catch (Exception e) {}
					}else if(paratype.equals("aircon_i")){
						try {
							AppConfig.air_temper_span = Float.parseFloat(paravalue);
						} catch (Exception e) {}
					}else if(paratype.equals("aircon_auto")){
						try {
							String[] values = paravalue.split(",");
							if(values != null && values.length ==2){
								AppConfig.air_auto_temper = Integer.parseInt(values[0]);//自动空调
								AppConfig.DelayTime = Integer.parseInt(values[1]);//延时
							}
						} catch (Exception e) {}
					}else if(paratype.equals("heating_t")){
						try {
							String[] values = paravalue.split(",");
							if(values != null && values.length ==2){
								AppConfig.heat_temper_low = Integer.parseInt(values[0]);
								AppConfig.heat_temper_high = Integer.parseInt(values[1]);
							}
						} catch (Exception e) {}
					}else if(paratype.equals("heating_i")){
						try {
							AppConfig.heat_temper_span = Float.parseFloat(paravalue);
						} catch (Exception e) {}
					}
				}
			}catch (Exception e){
			}
		}
	}

    /***
	 * 数据库文件异常
	 */
	public void dataBaseErrorDialog() {
		// Not cancelable. Confirming clears the userInfo preferences, finishes the activity and
		// opens LoginActivity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("数据库文件异常");
		builder.setMessage("请退出后重新登录!");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sp.edit().clear().commit();
						getActivity().finish();
						Intent intent_login = new Intent(getActivity(),
								LoginActivity.class);
						getActivity().startActivity(intent_login);
					}
				});
		builder.setCancelable(false).create().show();
	}

	//初始化数据，区域，房间
	private void initDatas() {
		// Each area of the group gets its rooms in seqno order, and each room gets its devices in
		// seqno order. Rooms without devices are dropped, then areas without rooms, so only areas
		// with something to control are listed.
		String area_sql = "select * from area where groupcode = '" + groupCode + "'";//区域
		Cursor cursor_area = DBOpenHelper.queryData(area_sql);
		while (cursor_area.moveToNext()) {
			String areaCode = cursor_area.getString(cursor_area.getColumnIndex("areacode"));
			String area = cursor_area.getString(cursor_area.getColumnIndex("area"));
			String photo1 = cursor_area.getString(cursor_area.getColumnIndex("photo1"));
			// The area is added before its rooms are known and is removed afterwards if none
			// remain.
			areaInfo = new AreaModel();
			areaInfo.setAreaCode(areaCode);
			areaInfo.setArea(area);
			areaInfo.setPhoto1(photo1);
			areaList.add(areaInfo);

			roomList = new ArrayList<RoomModel>();
			areaInfo.setRoom(roomList);
			String room_sql = "select * from room where areacode = '" + areaCode
					+ "' and groupcode = '" + groupCode + "' ORDER BY seqno";
			Cursor cursor_room = DBOpenHelper.queryData(room_sql);
			while (cursor_room.moveToNext()) {
				String room_name = cursor_room.getString(cursor_room.getColumnIndex("room"));
				String room_code = cursor_room.getString(cursor_room.getColumnIndex("roomcode"));
				RoomModel room = new RoomModel();
				room.setRoom(room_name);
				room.setRoomCode(room_code);
				roomList.add(room);
				deviceList = new ArrayList<DeviceModel>();
				room.setDevices(deviceList);

				String decice_sql = "select * from device where roomcode = '"
						+ room_code + "' and groupcode = '"+ groupCode +"' ORDER BY seqno ";
				Cursor cursor_device = DBOpenHelper.queryData(decice_sql);
				while (cursor_device.moveToNext()) {
					String device_code = cursor_device.getString(cursor_device.getColumnIndex("devicecode"));
                    String device_Type_code = cursor_device.getString(cursor_device.getColumnIndex("devicetypecode"));
					String device_name = cursor_device.getString(cursor_device.getColumnIndex("devicename"));

					DeviceModel device = new DeviceModel();
					device.setDeviceCode(device_code);
                    device.setDeviceTypeCode(device_Type_code);
					device.setDeviceName(device_name);
					deviceList.add(device);
				}
				cursor_device.close();
				// Rooms are removed only after their devices are counted, while the area's list is
				// still being filled.
				if (deviceList.size() == 0) {
					roomList.remove(room);
				}
			}
			cursor_room.close();
			if (roomList.size() == 0){
				areaList.remove(areaInfo);
			}
		}
		cursor_area.close();
		if (areaList != null && areaList.size() > 0) {
			listArea.setVisibility(View.VISIBLE);
			ll_empty.setVisibility(View.GONE);
			AreaListAdapter floorAdapter = new AreaListAdapter(getActivity(), areaList,groupList);
			listArea.setAdapter(floorAdapter);
			listArea.setListViewHeightBasedOnChildren(listArea);
			sl_rooms.setFocusable(true);
			sl_rooms.setFocusableInTouchMode(true);
			sl_rooms.requestFocus();
		} else {
			// With no areas, both the list and the empty view are hidden.
			listArea.setVisibility(View.GONE);
			ll_empty.setVisibility(View.GONE);
		}
		// Runs at the end of every load, including the reload after a build switch.
		connectTCP();//连接TCP
	}
    //删除设备状态信息
	private void deleteDeviceState() {
		if (!DBOpenHelper.tableExists("devicestate")) {
			Toast.makeText(getActivity(), "本地数据不存在", Toast.LENGTH_SHORT).show();
		} else {
			String sql = "delete  from devicestate";
			DBOpenHelper.execSql(sql);
		}
	}

	// 连接TCP
	private void connectTCP() {
		AppConfig.loginstate = true;
		NettyClient nettyClient = NettyClient.getInstance();
		// Connects when the channel is down or the build was switched (the logout queued before may
		// not have closed it yet): on the local network by UDP broadcast, otherwise by the server login.
		if(!nettyClient.getState() || relogin){
			// relogin is cleared once used, so later loads reconnect only when the channel is
			// down.
			relogin = false;
			if(inner){//如果是内网
				sendUDPBroadcast();
			}else{//如果是外网
				LoginServer.getConServer(userId, passWord, groupCode,deviceID);//群组码 是否已经登录其中的某个群
			}
		}
	}

	/*** 内网服务器获取ip UDP广播*/
	private void sendUDPBroadcast() {
		if(!DBOpenHelper.tableExists("localservice"))
			return;

		// Only the first localservice row of the group is read; a missing row or an empty port
		// ends the login attempt here.
		String sql_local = "select * from localservice where groupcode = '"+ groupCode +"'";
		Cursor cursor_local = DBOpenHelper.queryData(sql_local);

		if(!cursor_local.moveToFirst()) {
			cursor_local.close();
			return;
		}

		String group = cursor_local.getString(cursor_local.getColumnIndex("groupcode"));
	    String sPort = cursor_local.getString(cursor_local.getColumnIndex("udpport1"));
		String udpIp = cursor_local.getString(cursor_local.getColumnIndex("udpip1"));

		Log.d("RoomFragment-->端口号", sPort);
		if(sPort.length() == 0){
			cursor_local.close();
			return;
		}

		int port = Integer.parseInt(sPort);
		String key_aes = cursor_local.getString(cursor_local.getColumnIndex("udpkey1"));
		cursor_local.close();

		// If encryption throws, the exception is logged and nothing is sent.
		String encode = "";
		try {
			String publicKey = AppConfig.PublicKey;

			// The login payload holds the group, user id, password and AppConfig.PublicKey,
			// AES-encrypted with the row's udpkey1.
			JSONObject json = new JSONObject();
			json.put("group", group);
			json.put("user", userId);
			json.put("pwd", passWord);
			json.put("pk", publicKey);
			encode = public_function.aesEncrypt(json.toString(), key_aes);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		NettyClient client = NettyClient.getInstance();

		// The listener is registered before sending, so the reply is passed to
		// LoginServer.parseUDPdata with the same credentials.
		client.receiveData(new INettyClient.ReceiveUDPListeren() {

			@Override
			public void onReceiveData(String reinfo) {
				LoginServer.parseUDPdata(reinfo,userId, passWord);
			}
		});
		// This frame uses header bytes 0x56, 0x58, a different pair from the 0x55, 0x79 of the
		// gateway check.
		byte head1 = (byte) 0x56, head2 = (byte) 0x58;
		byte[] buf = client.encodeFrame(encode, head1, head2);
		client.sendMulticast(buf, udpIp, port);
		return;
	}

	@SuppressLint("HandlerLeak")
	private void getState(){
		// First tick after 1 s, then every 5 s. While the app is in the background the status
		// update is skipped, but the loop keeps rescheduling itself.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (MyApplication.isAppBackground()) {

				} else {
					updateState();
				}
				Message message = handler.obtainMessage(1);
				handler.sendMessageDelayed(message, 5000);
				super.handleMessage(msg);
			}
		};
		Message message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, 1000);
	}

	private void updateState(){
		// Outside the local network, a live channel alone is not enough; getGaunState asks the
		// gateway and its reply sets the text. On the local network, the channel state alone
		// decides.
		if(!inner){
			if (public_function.isNetworkConnected(getActivity())) {
				NettyClient nettyClient = NettyClient.getInstance();
				if(nettyClient.getState()){
					getGaunState();
				}else{
					tv_state.setText("(服务断开)");
				}
			} else {
				tv_state.setText("(服务断开)");
			}
		}else{
			NettyClient nettyClient = NettyClient.getInstance();
			if(nettyClient.getState()){
				tv_state.setText("");
			}else{
				tv_state.setText("(服务断开)");
			}
		}
	}

	private void getGaunState(){
		// The model.txt content selects the payload format: "AES" encrypts with the key read from
		// key.txt, and anything else sends plain JSON.
		String model = public_function.readStr(getActivity(), "model.txt");
		String encode = "";
		JSONObject json = new JSONObject();
		try{
			json.put("t", "logic");
			json.put("logictype", "checkgateway");
			if("AES".equals(model)){
				String password = public_function.readStr(getActivity(), "key.txt");
				encode = public_function.aesEncrypt(json.toString(), password);
			}else{
				encode = json.toString();
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		byte head1 = (byte) 0x55, head2 = (byte) 0x79;
		NettyClient nettyClient = NettyClient.getInstance();
		byte[] bin = nettyClient.encodeFrame(encode, head1, head2);
		nettyClient.sendMessage(1, bin, 100);
		// Registered under the key guanstate on each poll. Only logic/checkgateway replies are
		// handled: a first data entry of ONLINE clears the text, OFFLINE shows disconnected, and
		// any other value leaves the text unchanged.
		nettyClient.addDataReceiveListener("guanstate", new INettyClient.OnDataReceiveListener() {
			@Override
			public void onDataReceive(String t, JSONObject json) throws Exception {
				if("logic".equals(t) && "checkgateway".equals(json.getString("logictype"))){
					JSONArray datas = json.getJSONArray("data");
					String result = datas.getJSONObject(0).getString("result");
					if(!TextUtils.isEmpty(result)){
						if(result.toUpperCase().equals("ONLINE")){
							tv_state.setText("");
						}else if(result.toUpperCase().equals("OFFLINE")){
							tv_state.setText("(服务断开)");
						}
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending messages stops the polling loop once the fragment is destroyed.
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

    /***
	 * 获取天气
	 */
	private void getWeather() {
		// Posts the user id and the build's area name to /sys/getweather. On an OK result, the
		// icon and the temperature, humidity and wind texts are filled; any parse error leaves the
		// previous values shown.
		String requestid = UUID.randomUUID().toString();
		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.itemid = location;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/sys/getweather";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result)  throws Exception {
				try{
					JSONObject obj = new JSONObject(result);
					if(obj.get("result").toString().toUpperCase().equals("OK")){
						JSONObject rJson = obj.getJSONObject("datas");
						String wepcode = rJson.getString("WEPCODE");
						// Its value is unused, but a reply without WEPNAME throws here and skips
						// the whole update.
						rJson.getString("WEPNAME");
						InputStream is = null;
						try {
							is = getActivity().getResources().getAssets().open("images/weather/"+wepcode +".png");
						} catch (Exception e) {
							//没有对应图标时使用默认图标
							try {
								is = getActivity().getResources().getAssets().open("images/weather/999.png");
							} catch (Exception e2) {
							}
						}
						if(is != null){
							try{
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								img_weather.setImageBitmap(bitmap);
							}catch (Exception e) {
							}
						}
						tv_temp.setText(rJson.getString("TEM") + "°C");
						tv_wea01.setText(rJson.getString("TIGAN")+"°C");
						tv_wea02.setText(rJson.getString("RHU") + "%");
						tv_wea03.setText(rJson.getString("WIND"));
						tv_wea04.setText(rJson.getString("WINDS"));
					}else{
						if(obj.get("errorcode").toString().equals("netError")){//请求不到数据
						}
					}
				}catch(Exception ex){

				}
			}
			@Override
			public void requestFailure(Request request, IOException e) {
				Log.d("RoomFragment-->requestFailure", ""+e.getMessage());
			}
		});
	}

	//弹出dialog选择别墅
	@SuppressLint("InflateParams")
	public void showDialog() {

		// Fills a bottom dialog with one row per build. Each row is tagged with its BuildModel so
		// the click handler can read the build back.
		View build_dialog = View.inflate(getActivity(), R.layout.dialog_bottom,
				null);
		TextView tvCancel = (TextView) build_dialog.findViewById(R.id.tv_cancel);
		LinearLayout llBuild = (LinearLayout) build_dialog.findViewById(R.id.ll_build_select);
		final Dialog dialog = new Dialog(getActivity(),R.style.Theme_Light_Dialog);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setWindowAnimations(R.style.dialogStyle);
		dialogWindow.getDecorView().setPadding(0,0,0,0);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		dialog.setContentView(build_dialog);
		dialog.show();
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Shared by all row handlers; each commits its own changes after picking a build.
		final SharedPreferences.Editor e = sp.edit();

		if (buildList != null && buildList.size() > 0) {
			for (int i = 0; i < buildList.size(); i++) {
				final BuildModel b = buildList.get(i);
				//通过inflate得到布局中的每个Item
				View build_item = View.inflate(getActivity(), R.layout.build_info,
						null);
				TextView tvBuilItem = (TextView) build_item
						.findViewById(R.id.tv_build_item);
				tvBuilItem.setText(b.getBuildName());
				tvBuilItem.setTag(b);
				tvBuilItem.setPadding(0,20,0,20);
				tvBuilItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						BuildModel b = (BuildModel) v.getTag();
						String gCode = b.getGroupCode();
						// Choosing the build that is already current only closes the dialog.
						if (gCode.equals(groupCode))
							return;
						//注销选择之前的群组
						LoginServer.logout(deviceID);
						// Set before the reload, so the connectTCP reached through loadGroupCode
						// reconnects for the new group even if the channel still reports
						// connected.
						relogin = true;
						groupCode = b.getGroupCode();
						buildCode = b.getBuildCode();

						for(int j=0; j<roleList.size(); j++){
							if(groupCode.equals(roleList.get(j).getGroupCode())){
								e.putString("role_code", roleList.get(j).getrolecode());
								break;
							}
						}

						// The new group is stored before loadGroupCode runs; it stays selected
						// unless the filters there drop it.
						e.putString("group_code", groupCode);
						e.putString("build_code", buildCode);
						e.commit();
						AppConfig.groupCode = groupCode;
						tv_build_name.setText(public_function.isEmpty(b.getBuildName(), ""));
						tv_location.setText(public_function.isEmpty(b.getareaName(), ""));
						// Emptied because initDatas only appends to the area list.
						areaList.removeAll(areaList);
						loadGroupCode();
						saveRoomDatas();
						if(!inner){
							getWeather();//获取天气
						}
						//通知activity更新数据源
						if(getActivity() instanceof getAreaListCallback){
							((getAreaListCallback)getActivity()).onGetAreaListCallback();
						}
					}
				});
				llBuild.addView(build_item);
			}
		}

	}

	/**
	 * 提示重新登入对话框功能实现
	 */
	private void Exit(String text) {
		// Not cancelable. The positive button clears the userInfo preferences, finishes the
		// activity and opens LoginActivity.
		ClipDialog dialog = new ClipDialog(getActivity(), "请重新登录", text,
				"确定", "", new ClipDialog.OnDialogButtonClickListener() {
			@Override
			public void onDialogButtonClick(boolean isPositive) {
				if (isPositive) {
					getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
							.clear().commit();
					getActivity().finish();
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	/* 保存别墅楼盘*/
	private void saveRoomDatas() {
		// Hands the current area tree to the application object so other screens can read it.
		MyApplication.getApplication().setBuild(areaList);//保存别墅楼盘
	}
	/* 回调函数，通知activity更新数据源*/
	public interface getAreaListCallback{
		public void onGetAreaListCallback();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again on every resume, as initData does on creation.
		AppConfig.isWake = true;
	}
}
