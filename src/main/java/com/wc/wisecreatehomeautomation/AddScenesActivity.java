/*
 * Lets the user build a custom scene by picking devices from the group's local device table and
 * setting an action for each picked device, then saves it to the server and the local database.
 * Devices tapped in the left list are appended to a right-hand list driven by ScenesItemApater,
 * and the adapter keeps a per-row state map. On save, a name is asked for and checked against
 * existing scene names, and newSave turns the adapter's state into scene detail rows. commitS then
 * posts the scene as JSON, and only a server OK leads insertData to write the rows locally and
 * broadcast a refresh. The fields scenes and scenesdtlList are set by newSave and read later in
 * the asynchronous callback, so a scene is finished only after that callback runs.
 */
package com.wc.wisecreatehomeautomation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.adapter.ScenesDevicesAdapter;
import com.wc.wisecreatehomeautomation.adapter.ScenesItemApater;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.DeviceModel;
import com.wc.wisecreatehomeautomation.db.NewSceneModel;
import com.wc.wisecreatehomeautomation.db.SceneryDtlModel;
import com.wc.wisecreatehomeautomation.db.SceneryModel;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.ClipEditDialog;
import com.wc.wisecreatehomeautomation.view.ClipTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新增自定义场景界面
 */
public class AddScenesActivity extends Activity {
	private Context context;
	// 声明ListView变量
	private ListView lv_devices, lv_powers;
	private ImageView img_back;
	private TextView ok, title;
	/**
	 * Device codes that have an "action" power row of "linear" in the devicepower table, filled by
	 * getDevicePower and read when a device is tapped.
	 */
	private List<String> lightList;
	/**
	 * Device codes that have an "action" power row of "set-t", filled by getDevicePower; the tap
	 * handler uses them only for devices of type "heating".
	 */
	private List<String> floorList;

	/**
	 * Session values read from the "userInfo" preferences; each is "" when its key is missing.
	 */
	private String userCode, buildCode, userId, verify_no, groupCode;
	private SharedPreferences sp;
	/**
	 * Source list of the left-hand device ListView; its positions are used directly as indexes in
	 * the item click handler.
	 */
	private List<DeviceModel> devicesList;
	/**
	 * nameList holds the existing scene names used to reject a duplicate name, and devicesItemList
	 * holds the devices picked for the right-hand list, in the order they were tapped.
	 */
	private List<String> nameList;private List<DeviceModel> devicesItemList;
	/**
	 * Header of the scene being saved; newSave replaces it on each save and commitS and insertData
	 * read it.
	 */
	private SceneryModel scenes;
	/**
	 * Detail rows of the scene being saved, rebuilt by newSave on each save and read by both
	 * commitS and insertData.
	 */
	private List<SceneryDtlModel> scenesdtlList;
	/**
	 * Per-row state keyed by the row index as a string, given to itemAdapter when it is built; the
	 * click handler adds an entry for each new row.
	 */
	private HashMap<String, NewSceneModel> devicestateList;
	private ScenesItemApater itemAdapter;
	/**
	 * Time in milliseconds of the last click seen by MyOnClick, used to ignore repeated taps.
	 */
	private long exitTime = 0;
	/**
	 * Codes of the devices already added, appended together with devicesItemList so that a code's
	 * index equals its row in lv_powers.
	 */
	private List<String> codeList;

	protected void onCreate(Bundle savedInstanceState) {
			// The translucent status bar flag exists from API 19, so it is only added on those
			// versions, and it is added before the content view is set.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// 透明状态栏
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		super.onCreate(savedInstanceState);
		// 将该activity添加到list集合
		MyApplication.getApplication().addActivity(this);
		setContentView(R.layout.activity_addscenes);
		AppConfig.isWake = false;
		context = AddScenesActivity.this;
		// initView must run first because the click handler set up in initData uses codeList,
		// devicesItemList, devicestateList and itemAdapter, which initView creates.
		initView();
		initData();
	}

	private void initView() {
		// One listener instance handles both the back button and the save button, so they share
		// the same click debounce.
		MyOnClick myClick = new MyOnClick();
		img_back = (ImageView) findViewById(R.id.back);
		img_back.setOnClickListener(myClick);
		title = (TextView) findViewById(R.id.title);
		title.setText("新增自定义场景");
		ok = (TextView) findViewById(R.id.ok);
		ok.setText("保存");
		ok.setVisibility(View.VISIBLE);
		ok.setOnClickListener(myClick);
		// The collections are created before the adapter because the adapter is given these same
		// references; later additions show up after notifyDataSetChanged.
		devicesItemList=new ArrayList<DeviceModel>();
		codeList=new ArrayList<String>();
		devicestateList=new HashMap<String, NewSceneModel>();
		lv_devices = (ListView) findViewById(R.id.lv_devices);
		lv_powers = (ListView) findViewById(R.id.lv_powers);
		itemAdapter=new ScenesItemApater(context, devicesItemList,devicestateList);
		lv_powers.setAdapter(itemAdapter);
	}

	private void initData() {
		// Every value falls back to "" when absent, so a missing group code makes the queries
		// below match rows whose groupcode is empty.
		sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		groupCode = sp.getString("group_code", "");
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		verify_no = sp.getString("verify_no", "");
		buildCode = sp.getString("build_code", "");
		devicesList = new ArrayList<DeviceModel>();
		// getDevicePower must finish before getDevices installs the tap handler, since that
		// handler reads lightList and floorList.
		getScenes();
		getDevicePower();
		getDevices();
	}
	/**
	 * 获取场景名称
	 */
	private void getScenes() {
		// The list is recreated on each call, so names from an earlier load are not kept.
		nameList = new ArrayList<String>();

		// Both queries run only when the "scene" table exists; otherwise nameList stays empty and
		// any name passes the duplicate check.
		if (DBOpenHelper.tableExists("scene")) {
			// sqlValue doubles each single quote so the value stays inside the SQL literal, for
			// example O'Neil becomes O''Neil.
			String sql_scene = "select * from scene where groupcode ='"
					+ sqlValue(groupCode) + "'";
			Cursor cursor_scene = DBOpenHelper.queryData(sql_scene);
			// Names from the preset scene table and the user scene table are merged, and each name
			// is stored once even if it appears in both.
			while (cursor_scene.moveToNext()) {
				String sceneName = cursor_scene.getString(cursor_scene
						.getColumnIndex("scenename"));
				if (!nameList.contains(sceneName)) {
					nameList.add(sceneName);
				}
			}
			cursor_scene.close();
			sql_scene = "select * from userscene where groupcode ='" + sqlValue(groupCode)
					+ "'";
			cursor_scene = DBOpenHelper.queryData(sql_scene);
			while (cursor_scene.moveToNext()) {
				String sceneName = cursor_scene.getString(cursor_scene
						.getColumnIndex("scenename"));
				if (!nameList.contains(sceneName)) {
					nameList.add(sceneName);
				}
			}
			cursor_scene.close();
		}

	}

	/**
	 * 获取设备
	 */
	private void getDevices() {

		// Ordering by device type code keeps devices of the same type next to each other in the
		// left list.
		String sql_device = "select * from device where groupcode ='"
				+ sqlValue(groupCode) + "'  order by devicetypecode ASC";
		Cursor cursor_device = DBOpenHelper.queryData(sql_device);
		while (cursor_device.moveToNext()) {
			String deviceTypeCode = cursor_device.getString(cursor_device
					.getColumnIndex("devicetypecode"));
			String deviceCode = cursor_device.getString(cursor_device
					.getColumnIndex("devicecode"));
			String deviceName = cursor_device.getString(cursor_device
					.getColumnIndex("devicename"));
			// 去除报警设备、空气质量传感器、视频播放
			if ("airsensor".equals(deviceTypeCode)
					|| "alarm".equals(deviceTypeCode)
					|| "vedioplay".equals(deviceTypeCode)) {
				continue;
			}
			DeviceModel diagnoseDevice = new DeviceModel();
			diagnoseDevice.setDeviceTypeCode(deviceTypeCode);
			diagnoseDevice.setDeviceCode(deviceCode);
			diagnoseDevice.setDeviceName(deviceName);
			// 将诊断设备添加到devicesList
			devicesList.add(diagnoseDevice);

		}
		cursor_device.close();

		ScenesDevicesAdapter adapter = new ScenesDevicesAdapter(context,
				devicesList);
		lv_devices.setAdapter(adapter);
		// Tapping a device either adds it as a new row on the right or scrolls to the row it
		// already has.
		lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes devicesList directly because the adapter is built on that
				// list with no header rows.
				DeviceModel data = devicesList.get(position);
				// The power is written onto the shared DeviceModel before it is added, so the
				// right-hand adapter sees it. A code in lightList gets "linear"; a code in
				// floorList gets "set-t" only when its type is "heating"; any other device keeps
				// its current power. For example, a code found in floorList with type "aircon" is
				// left unchanged.
				if(lightList.contains(data.getDeviceCode())){
					data.setPower("linear");
				}else if(floorList.contains(data.getDeviceCode()) ){
					if("heating".equals(data.getDeviceTypeCode())){
						data.setPower("set-t");
					}
				}
				// Each device is added at most once; a repeated tap scrolls to its index in
				// codeList, which matches its row because both lists grow together.
				if (codeList.contains(data.getDeviceCode())) {
					// 已添加的设备：滚动到它在右侧列表中的位置
					lv_powers.smoothScrollToPosition(codeList.indexOf(data.getDeviceCode()));
				} else {
					NewSceneModel item=new NewSceneModel();
					// The key is the list size before the add, which is the index the new row is
					// about to take; for example, with two devices already added the third gets
					// key "2". An entry that already exists under that key is kept.
					if(!devicestateList.containsKey(String.valueOf(devicesItemList.size()))){
						devicestateList.put(String.valueOf(devicesItemList.size()), item);
					}
					// The device is added before notifyDataSetChanged so the refresh includes the
					// new row, and codeList is appended in the same step to keep indexes aligned.
					devicesItemList.add(data);
					itemAdapter.notifyDataSetChanged();
					codeList.add(data.getDeviceCode());
				}
			}
		});

	}

	/**
	 * Builds lightList and floorList from the group's devicepower rows; both lists are recreated
	 * on each call.
	 */
	private void getDevicePower() {
		lightList=new ArrayList<String>();
		floorList=new ArrayList<String>();
		String light_power = "select * from devicepower where groupcode ='"
				+ sqlValue(groupCode) +"'";
		Cursor cursor_light = DBOpenHelper.queryData(light_power);
		while (cursor_light.moveToNext()) {
			String powerType = cursor_light.getString(cursor_light
					.getColumnIndex("powertype"));
			String power = cursor_light.getString(cursor_light
					.getColumnIndex("power"));
			String powervale = cursor_light.getString(cursor_light
					.getColumnIndex("powervalue"));
			// Only rows whose power type is "action" count. A "linear" row goes to lightList and
			// skips the set-t test, a "set-t" row goes to floorList, and a code already present is
			// not added again.
			if("action".equals(powerType)){
				if("linear".equals(power)){
					if(!lightList.contains(cursor_light .getString(cursor_light.getColumnIndex("devicecode")))){
						lightList.add(cursor_light .getString(cursor_light.getColumnIndex("devicecode")));
					}
					continue;
				}
				if("set-t".equals(power)){
					if(!floorList.contains(cursor_light .getString(cursor_light.getColumnIndex("devicecode")))){
						floorList.add(cursor_light .getString(cursor_light.getColumnIndex("devicecode")));
					}
				}
			}
			
		}
		cursor_light.close();
	}

	/**
	 * 弹出窗口后保存数据
	 */
	private void newSave(String name) {
		// 生成随机数
		String code = UUID.randomUUID().toString();
		scenes = new SceneryModel();
		scenes.setSceneName(name);
		scenes.setSceneNO(code);
		scenes.setgroupCode(groupCode);
		this.scenesdtlList = new ArrayList<SceneryDtlModel>();
		// 根据弹出窗口的状态保存数据
		HashMap<String, NewSceneModel> curData = itemAdapter.getDeviceState();
		if (curData != null && curData.size() > 0) {
			// num numbers the rows 0, 1, 2 and so on across the whole scene, not per device, and
			// it only advances when a row is added; the order follows the map's iteration order.
			int num = 0;
			for (String key : curData.keySet()) {
				NewSceneModel state = curData.get(key);
				// TextUtils.isEmpty is true for both null and "", so an unset field adds no row.
				// Each filled field adds one row: for example, openvalue "on" and lightvalue "128"
				// give a switch row with value "on" and seq 0, then a linear row with params
				// "128", value "dynamic" and seq 1.
				if (!TextUtils.isEmpty(state.openvalue)&&!state.openvalue.equals("")) {
					
					SceneryDtlModel item = new SceneryDtlModel();
					item.setsceneno(code);
					item.setgroupcode(groupCode);
					item.setdevicecode(state.devicecode);
					item.setactioncode("switch");
					item.setactionparas("");
					item.setactionvalue(state.openvalue);
					item.setseqno(String.valueOf(num));
					scenesdtlList.add(item);
					num++;
				}
				// Brightness and temperature put the user's number in the action params and the
				// fixed word "dynamic" in the action value, while switch, mode, wind level and
				// curtain put the choice in the value and leave the params empty.
				if (!TextUtils.isEmpty(state.lightvalue)&&!state.lightvalue.equals("")) {
					SceneryDtlModel item = new SceneryDtlModel();
					item.setsceneno(code);
					item.setgroupcode(groupCode);
					item.setdevicecode(state.devicecode);
					item.setactioncode("linear");
					item.setactionparas(state.lightvalue);
					item.setactionvalue("dynamic");
					item.setseqno(String.valueOf(num));
					scenesdtlList.add(item);
					num++;
				}
				if (!TextUtils.isEmpty(state.tempervalue)&&!state.tempervalue.equals("")) {
					SceneryDtlModel item = new SceneryDtlModel();
					item.setsceneno(code);
					item.setgroupcode(groupCode);
					item.setdevicecode(state.devicecode);
					item.setactioncode("set-t");
					item.setactionparas(state.tempervalue);
					item.setactionvalue("dynamic");
					item.setseqno(String.valueOf(num));
					scenesdtlList.add(item);
					num++;
				}
				if (!TextUtils.isEmpty(state.modelvalue)&&!state.modelvalue.equals("")) {
					SceneryDtlModel item = new SceneryDtlModel();
					item.setsceneno(code);
					item.setgroupcode(groupCode);
					item.setdevicecode(state.devicecode);
					item.setactioncode("mode");
					item.setactionparas("");
					item.setactionvalue(state.modelvalue);
					item.setseqno(String.valueOf(num));
					scenesdtlList.add(item);
					num++;
				}
				if (!TextUtils.isEmpty(state.windvalue)&&!state.windvalue.equals("")) {
					SceneryDtlModel item = new SceneryDtlModel();
					item.setsceneno(code);
					item.setgroupcode(groupCode);
					item.setdevicecode(state.devicecode);
					item.setactioncode("wind-level");
					item.setactionparas("");
					item.setactionvalue(state.windvalue);
					item.setseqno(String.valueOf(num));
					scenesdtlList.add(item);
					num++;
				}
				if (!TextUtils.isEmpty(state.curtainvalue)&&!state.curtainvalue.equals("")) {
					SceneryDtlModel item = new SceneryDtlModel();
					item.setsceneno(code);
					item.setgroupcode(groupCode);
					item.setdevicecode(state.devicecode);
					item.setactioncode("control");
					item.setactionparas("");
					item.setactionvalue(state.curtainvalue);
					item.setseqno(String.valueOf(num));
					scenesdtlList.add(item);
					num++;
				}
				
				
			}
		}
		// Nothing is sent when no state field was filled; the user only gets a toast and the
		// screen stays open.
		if (scenesdtlList == null || scenesdtlList.size() == 0) {
			Toast.makeText(this, "无待保存的场景数据", Toast.LENGTH_SHORT).show();
		} else {
			commitS();
		}
	}
	private void savaData(String name){
		// 生成随机数
		String code = UUID.randomUUID().toString();
		scenes = new SceneryModel();
		scenes.setSceneName(name);
		scenes.setSceneNO(code);
		scenes.setgroupCode(groupCode);
		this.scenesdtlList = new ArrayList<SceneryDtlModel>();
		int num = 0;
		for (int i = 0; i < lv_powers.getChildCount(); i++) {
			View viewAction = lv_powers.getChildAt(i);
			DeviceModel data=devicesItemList.get(i);
			Toast.makeText(this, "子项:"+String.valueOf(i), Toast.LENGTH_SHORT).show();
			int type=getType(data);
			if (type==SWITCHTYPE) {
				//开关
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				SceneryDtlModel s = new SceneryDtlModel();
				s.setsceneno(code);
				s.setgroupcode(groupCode);
				s.setactioncode("switch");
				s.setactionparas("");
				s.setdevicecode(data.getDeviceCode());
				s.setseqno(String.valueOf(num));
				
				//开关
				if (tv_open.isCheck) {
					s.setactionvalue("on");
					scenesdtlList.add(s);
					num++;
				} else if (tv_close.isCheck) {
					s.setactionvalue("off");
					scenesdtlList.add(s);
					num++;
				}
			}else if (type==FRESHAIR) {
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				SceneryDtlModel s = new SceneryDtlModel();
				s.setsceneno(code);
				s.setgroupcode(groupCode);
				s.setdevicecode(data.getDeviceCode());
				s.setactioncode("switch");
				s.setactionparas("");
				s.setseqno(String.valueOf(num));
				if (tv_open.isCheck) {
					s.setactionvalue("on");
					scenesdtlList.add(s);
					num++;
				} else if (tv_close.isCheck) {
					s.setactionvalue("off");
					scenesdtlList.add(s);
					num++;
				}
				ClipTextView tv_wind01 = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind01);
				ClipTextView tv_wind02 = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind02);
				ClipTextView tv_wind03 = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind03);
				SceneryDtlModel s1 = new SceneryDtlModel();
				s1.setsceneno(code);
				s1.setgroupcode(groupCode);
				s1.setdevicecode(data.getDeviceCode());
				s1.setseqno(String.valueOf(num));
				s1.setactionparas("");
				s1.setactioncode("wind-level");
				if (tv_wind01.isCheck) {
					s1.setactionvalue("low");
					scenesdtlList.add(s1);
					num++;
				} else if (tv_wind02.isCheck) {
					s1.setactionvalue("middle");
					scenesdtlList.add(s1);
					num++;
				} else if (tv_wind03.isCheck) {
					s1.setactionvalue("high");
					scenesdtlList.add(s1);
					num++;
				}
			}
			else if (type==HEATING) {
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				SceneryDtlModel s = new SceneryDtlModel();
				s.setsceneno(code);
				s.setgroupcode(groupCode);
				s.setdevicecode(data.getDeviceCode());
				s.setactioncode("switch");
				s.setactionparas("");
				s.setseqno(String.valueOf(num));
				if (tv_open.isCheck) {
					s.setactionvalue("on");
					scenesdtlList.add(s);
					num++;
				} else if (tv_close.isCheck) {
					s.setactionvalue("off");
					scenesdtlList.add(s);
					num++;
				}

				ClipTextView tv_temper = (ClipTextView) viewAction
						.findViewById(R.id.tv_temper);
				if(tv_temper.isCheck){
					SceneryDtlModel s1 = new SceneryDtlModel();
					s1.setsceneno(code);
					s1.setgroupcode(groupCode);
					s1.setdevicecode(data.getDeviceCode());
					s1.setseqno(String.valueOf(num));
					s1.setactioncode("set-t");
					s1.setactionvalue("dynamic");
					s1.setactionparas(tv_temper.getText().toString());
					scenesdtlList.add(s1);
					num++;
				}
			}else if (type==LINEARLIGHT) {
				//开关
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				SceneryDtlModel s = new SceneryDtlModel();
				s.setsceneno(code);
				s.setgroupcode(groupCode);
				s.setdevicecode(data.getDeviceCode());
				s.setactioncode("switch");
				s.setactionparas("");
				s.setseqno(String.valueOf(num));
				//开关
				if (tv_open.isCheck) {
					s.setactionvalue("on");
					scenesdtlList.add(s);
					num++;
				} else if (tv_close.isCheck) {
					s.setactionvalue("off");
					scenesdtlList.add(s);
					num++;
				}
				// 亮度百分比换算为0-255
				ClipTextView tv_temper = (ClipTextView) viewAction
						.findViewById(R.id.tv_temper);
				if(tv_temper.isCheck){
					SceneryDtlModel s1 = new SceneryDtlModel();
					s1.setsceneno(code);
					s1.setgroupcode(groupCode);
					s1.setdevicecode(data.getDeviceCode());
					s1.setseqno(String.valueOf(num));
					s1.setactioncode("linear");
					s1.setactionvalue("dynamic");
					int progress=Integer.parseInt(tv_temper.getText().toString());
					double setValue = Math.floor(progress * 255 / 100.0);
					s1.setactionparas(String.valueOf((int)setValue));
					scenesdtlList.add(s1);
					num++;
				}
			} else if (type==CURTAIN) {
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				ClipTextView tv_stop = (ClipTextView) viewAction
						.findViewById(R.id.tv_stop);
				SceneryDtlModel s1 = new SceneryDtlModel();
				s1.setsceneno(code);
				s1.setgroupcode(groupCode);
				s1.setdevicecode(data.getDeviceCode());
				s1.setseqno(String.valueOf(num));
				s1.setactionparas("");
				
				if (tv_open.isCheck) {
					s1.setactioncode("switch");
					s1.setactionvalue("on");
					scenesdtlList.add(s1);
					num++;
				} else if (tv_close.isCheck) {
					s1.setactioncode("switch");
					s1.setactionvalue("off");
					scenesdtlList.add(s1);
					num++;
				} else if (tv_stop.isCheck) {
					s1.setactioncode("control");
					s1.setactionvalue("pause");
					scenesdtlList.add(s1);
					num++;
				}
			} else if (type==AIRCOND) {
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				SceneryDtlModel s = new SceneryDtlModel();
				s.setsceneno(code);
				s.setgroupcode(groupCode);
				s.setactioncode("switch");
				s.setactionparas("");
				s.setdevicecode(data.getDeviceCode());
				s.setseqno(String.valueOf(num));
				
				if (tv_open.isCheck) {
					s.setactionvalue("on");
					scenesdtlList.add(s);
					num++;
				} else if (tv_close.isCheck) {
					s.setactionvalue("off");
					scenesdtlList.add(s);
					num++;
				}

				ClipTextView tv_temper = (ClipTextView) viewAction
						.findViewById(R.id.tv_temper);
				if(tv_temper.isCheck){
					SceneryDtlModel s1 = new SceneryDtlModel();
					s1.setsceneno(code);
					s1.setgroupcode(groupCode);
					s1.setdevicecode(data.getDeviceCode());
					s1.setactioncode("set-t");
					s1.setactionvalue("dynamic");
					s1.setseqno(String.valueOf(num));
					s1.setactionparas(tv_temper.getText().toString());
					scenesdtlList.add(s1);
					num++;
				}

				ClipTextView tv_auto = (ClipTextView) viewAction
						.findViewById(R.id.tv_auto);
				ClipTextView tv_cool = (ClipTextView) viewAction
						.findViewById(R.id.tv_cool);
				ClipTextView tv_heat = (ClipTextView) viewAction
						.findViewById(R.id.tv_heat);
				ClipTextView tv_dry = (ClipTextView) viewAction
						.findViewById(R.id.tv_dry);
				ClipTextView tv_wind = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind);
				SceneryDtlModel s2 = new SceneryDtlModel();
				s2.setsceneno(code);
				s2.setgroupcode(groupCode);
				s2.setdevicecode(data.getDeviceCode());
				s2.setactionparas("");
				s2.setactioncode("mode");
				s2.setseqno(String.valueOf(num));
				if (tv_auto.isCheck) {
					s2.setactionvalue("auto");
					scenesdtlList.add(s2);
					num++;
				} else if (tv_cool.isCheck) {
					s2.setactionvalue("cool");
					scenesdtlList.add(s2);
					num++;
				} else if (tv_heat.isCheck) {
					s2.setactionvalue("heat");
					scenesdtlList.add(s2);
					num++;
				} else if (tv_dry.isCheck) {
					s2.setactionvalue("dry");
					scenesdtlList.add(s2);
					num++;
				} else if (tv_wind.isCheck) {
					s2.setactionvalue("wind");
					scenesdtlList.add(s2);
					num++;
				}

				ClipTextView tv_wind01 = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind01);
				ClipTextView tv_wind02 = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind02);
				ClipTextView tv_wind03 = (ClipTextView) viewAction
						.findViewById(R.id.tv_wind03);
				SceneryDtlModel s3 = new SceneryDtlModel();
				s3.setsceneno(code);
				s3.setgroupcode(groupCode);
				s3.setdevicecode(data.getDeviceCode());
				s3.setactioncode("wind-level");
				s3.setactionparas("");
				s3.setseqno(String.valueOf(num));
				if (tv_wind01.isCheck) {
					s3.setactionvalue("low");
					scenesdtlList.add(s3);
					num++;
				} else if (tv_wind02.isCheck) {
					s3.setactionvalue("middle");
					scenesdtlList.add(s3);
					num++;
				} else if (tv_wind03.isCheck) {
					s3.setactionvalue("hight");
					scenesdtlList.add(s3);
					num++;
				}
			} else if (type==FLOORHEATING) {
				ClipTextView tv_open = (ClipTextView) viewAction
						.findViewById(R.id.tv_open);
				ClipTextView tv_close = (ClipTextView) viewAction
						.findViewById(R.id.tv_close);
				SceneryDtlModel s = new SceneryDtlModel();
				s.setsceneno(code);
				s.setgroupcode(groupCode);
				s.setactioncode("switch");
				s.setactionparas("");
				s.setdevicecode(data.getDeviceCode());
				s.setseqno(String.valueOf(num));
				if (tv_open.isCheck) {
					s.setactionvalue("on");
					scenesdtlList.add(s);
					num++;
				} else if (tv_close.isCheck) {
					s.setactionvalue("off");
					scenesdtlList.add(s);
					num++;
				}
			}
			
			
		}
		if (scenesdtlList == null || scenesdtlList.size() == 0) {
			Toast.makeText(this, "无待保存的场景数据", Toast.LENGTH_SHORT).show();
		} else {
			commitS();
		}
	
	}

	/**
	 * 提交场景数据
	 */
	private void commitS() {
		// The loading dialog is closed in both callbacks, so it stays up until the request
		// succeeds or fails.
		final Dialog load = DialogUtils.createLoadingDialog(context);
		String encode = "";
		// A new request id is made on each submission, separate from the scene number.
		String requestid = UUID.randomUUID().toString();
		JSONObject bodyJson = new JSONObject();
		try {
			bodyJson.put("requestid", requestid);
			bodyJson.put("verify_no", verify_no);
			bodyJson.put("user_id", userId);
			JSONObject sceneJson = new JSONObject();
			sceneJson.put("group_code", scenes.getgroupCode());
			sceneJson.put("scene_no", scenes.getSceneNO());
			sceneJson.put("scene_name", scenes.getSceneName());
			// The scene is filed as a user scene under the user code, with the build code sent as
			// the room code and a fixed sequence of "0".
			sceneJson.put("scene_group", userCode);
			sceneJson.put("scene_type", "user");
			sceneJson.put("seq_no", "0");
			sceneJson.put("room_code", buildCode);
			JSONArray jsonArray = new JSONArray();
			// Each detail row becomes one step object, in the same order as scenesdtlList, so the
			// steps keep their seq numbers from newSave.
			for (int i = 0; i < scenesdtlList.size(); i++) {
				SceneryDtlModel bean = scenesdtlList.get(i);
				JSONObject stepJson = new JSONObject();
				stepJson.put("scene_no", bean.getsceneno());
				stepJson.put("seq_no", bean.getseqno());
				stepJson.put("control_set_code", bean.getdevicecode());
				stepJson.put("action_code", bean.getactioncode());
				stepJson.put("action_value", bean.getactionvalue());
				stepJson.put("action_paras",
						public_function.isEmpty(bean.getactionparas(), ""));
				jsonArray.put(stepJson);
			}
			// The steps are sent under the key "lings", nested inside "datas" next to the scene
			// fields.
			sceneJson.put("lings", jsonArray);
			bodyJson.put("datas", sceneJson);
			encode = bodyJson.toString();
		} catch (Exception e) {
		}
		NetHttpUtils request = NetHttpUtils.getInstance();
		// The scene is posted as a JSON string to the "/scene/add" path under AppConfig.testURL.
		String url = AppConfig.testURL + "/scene/add";
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				try {
					JSONObject obj = new JSONObject(result);
					// The result is compared in upper case, so "ok" also counts. Only an OK answer
					// leads to insertData, so the local tables get the scene only after the server
					// accepts it.
					if (obj.get("result").toString().toUpperCase()
							.equals("OK")) {
						insertData();
					} else {
						// An errorcode of "netError" shows the network message and stops; any
						// other error code shows the generic failure message.
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(AddScenesActivity.this, "网络异常",
									Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(AddScenesActivity.this, "添加场景数据失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(AddScenesActivity.this, "添加场景数据失败",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// A transport failure only closes the loading dialog and shows no message, leaving the
			// screen as it was.
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
			}
		});

	}

	/**
	 * 提交场景
	 */
	private void updateVersion() {
		final Dialog load = DialogUtils.createLoadingDialog(context);
		NetRequest request = NetRequest.getInstance();
		String table = "proc_set_gatewayversion";
		String whereArgs = "'" + sqlValue(userCode) + "','power'";
		String typeDesc = "变更通知";
		String encode = request.selectProcedure(table, whereArgs, typeDesc,
				userCode, verify_no);
		String data_url = NetRequest.baseURL + NetRequest.getData + encode
				+ NetRequest.errorMessage;
		request.postRequestAsync(data_url, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				DialogUtils.closeDialog(load);
				if (result == null) {
					Toast.makeText(AddScenesActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject obj = new JSONObject(result);
				if (obj.isNull("DATA")) {
					return;
				}
				String r = obj.getString("RESULT").toUpperCase();
				if (!"OK".equals(r)) {
					return;
				}
				JSONArray t = obj.getJSONArray("DATA");
				JSONArray tt = t.getJSONObject(t.length() - 1).getJSONArray(
						"DATA");
				int row = Integer.parseInt(public_function.isEmpty(
						tt.getJSONObject(0).getString("ROWCOUNT"), "0"));
				if (row > 0) {
					insertData();
				} else {
					Toast.makeText(AddScenesActivity.this, "操作失败",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				DialogUtils.closeDialog(load);
			}
		});
	}

	/**
	 * Writes the scene header to userscene and one userscenedtl row per detail, all sent as a
	 * single list to DBOpenHelper.execSqlList.
	 */
	private void insertData() {
		List<String> sqlList = new ArrayList<String>();
		// 场景名称由用户输入，单引号需转义
		String sql = "insert into userscene" + "(groupcode,sceneno,scenename,seqno) "
				+ "values('" + sqlValue(scenes.getgroupCode()) + "','" + sqlValue(scenes.getSceneNO())
				+ "','" + scenes.getSceneName().replace("'", "''") + "','0')";
		sqlList.add(sql);
		for (int i = 0; i < scenesdtlList.size(); i++) {
			SceneryDtlModel data = scenesdtlList.get(i);
			// Each detail row keeps the seq number from newSave and a fixed interval of '200';
			// every value goes through sqlValue so a quote cannot end the literal early.
			sql = "insert into userscenedtl(groupcode,sceneno,devicecode,seqno,actioncode,actionvalue,actionparas,interval) values('"
					+ sqlValue(data.getgroupcode())
					+ "','"
					+ sqlValue(data.getsceneno())
					+ "','"
					+ sqlValue(data.getdevicecode())
					+ "','"
					+ sqlValue(data.getseqno())
					+ "','"
					+ sqlValue(data.getactioncode())
					+ "','"
					+ sqlValue(data.getactionvalue())
					+ "','"
					+ sqlValue(public_function.isEmpty(data.getactionparas(), ""))
					+ "','200')";
			sqlList.add(sql);
		}
		// On success a broadcast with action "action" and a name extra goes out through the
		// application so that listeners can refresh; in both cases a result dialog is shown.
		boolean b = DBOpenHelper.execSqlList(sqlList);
		if (b) {
			Intent intent = new Intent("action");
			intent.putExtra("name", "刷新自定义场景界面");
			MyApplication.getApplication().sendBroadcast(intent);
			show("操作成功");
		} else {
			show("操作失败");
		}

	}

	/**
	 * Doubles every single quote, so "a'b" becomes "a''b"; null stays null, which string
	 * concatenation then writes as the text null.
	 */
	private static String sqlValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Shows the result with a single confirm button; confirming closes this screen, so after a
	 * save the user returns to the previous screen.
	 */
	private void show(String text) {
		ClipDialog dialog = new ClipDialog(context, "", text, "确定", "",
				new ClipDialog.OnDialogButtonClickListener() {
					@Override
					public void onDialogButtonClick(boolean isPositive) {
						if (isPositive) {
							finish();
						}
					}
				});
		dialog.show();
	}
	final int FRESHAIR=1;
	final int HEATING=4;
	final int LINEARLIGHT=5;
	final int AIRCOND=2;
	final int CURTAIN=3;
	final int SWITCHTYPE=0;
	final int FLOORHEATING=6;
	//获取设备类型
	private int getType(DeviceModel data){
		//设备类型  0开关  1新风  2空调 3窗帘 4地暖调温  5调光 6地暖开关
		int type=SWITCHTYPE;
		if ("lighting".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			if(!TextUtils.isEmpty(data.getPower())){
				if ("linear".equals(data.getPower())) {
					type=LINEARLIGHT;
				}
			}else{
				type=SWITCHTYPE;
			}
		}else if ("switch".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			type=SWITCHTYPE;
		}else if ("aircon".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			type=AIRCOND;
		} else if ("heating".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			
			if(!TextUtils.isEmpty(data.getPower())){
				if ("set-t".equals(data.getPower())) {
					type=HEATING;
				}
			}else{
				type=FLOORHEATING;
			}
			
		} else if ("freshair".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			type=FRESHAIR;
		} else if ("curtain".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			type=CURTAIN;
		} else if ("alarm".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			type=SWITCHTYPE;
		
		} else if ("airsensor".equals(public_function.isEmpty(data.getDeviceTypeCode(), ""))) {
			type=SWITCHTYPE;
		}
		return type;
	}
	// 点击事件
	private class MyOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			{
				// 1秒内的重复点击忽略
				if (System.currentTimeMillis() - exitTime < 1000) {
					exitTime = System.currentTimeMillis();
					return;
				}
				exitTime = System.currentTimeMillis();
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.ok:
					// Saving starts by asking for a scene name; newSave runs only after a valid
					// name is confirmed.
					final ClipEditDialog dialog = new ClipEditDialog(
							AddScenesActivity.this, "请输入场景名称", "确定", "取消",
							new ClipEditDialog.OnEditDialogButtonClickListener() {
								@Override
								public void onEditDialogButtonClick(
										boolean isPositive, String message) {
									try {
										if (isPositive) {
											// A null name or one made only of whitespace is
											// rejected.
											if (message == null
													|| message
															.trim()
															.equalsIgnoreCase(
																	"")) {
												Toast.makeText(
														AddScenesActivity.this,
														"场景名称不允许为空",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// The duplicate check is an exact, case-sensitive
												// match on the untrimmed text, so " Home" and "Home"
												// count as different names.
												if (nameList
														.contains(message)) {
													Toast.makeText(
															AddScenesActivity.this,
															"新增的场景名称已存在",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													newSave(message);
												}
											}
										}
									} catch (Exception e) {
										Toast.makeText(AddScenesActivity.this,
												"保存数据失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
					dialog.show();
					break;
				}
			}
		}
	}

}
