/*
 * Shows the user's own scenes in a ClipGridView. Tapping a cell either runs the scene or opens the
 * add screen, and the grid also has a delete mode. Tapping the last cell opens AddScenesActivity
 * unless the "inner" preference (offline mode) is set. Tapping any other cell replays its rows
 * from userscenedtl: a worker thread calls sendOrder for each row, which builds a "controlinfo"
 * message, encrypts it with AES if configured, frames it and sends it. A long press turns on
 * delete mode and broadcasts an "action" intent. Touching blank grid space, or receiving a "show"
 * broadcast with the hide message, turns delete mode off. initData registers the receiver and
 * onDestroyView unregisters it, so the two must stay paired.
 */
package com.wc.wisecreatehomeautomation.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.AddScenesActivity;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.adapter.UserScenesListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.SceneryDtlModel;
import com.wc.wisecreatehomeautomation.db.SceneryModel;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;
import com.wc.wisecreatehomeautomation.view.ClipGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户场景，最后一个条目为添加框，判断最后一个条目，执行相应的操作
 */
public class SceneRightFragment extends Fragment {
	private String userCode,passWord,buildCode,groupCode;
	private List<SceneryModel> scenesList;
	private UserScenesListAdapter myAdapter;
	private ClipGridView gv_scenes;
	private View view;
	private SharedPreferences sp;
	/**
	 * While true, item taps do nothing, and the only ways out are a blank-space touch or the
	 * receiver.
	 */
	private Boolean isDelete=false;//默认不可删除
	/**
	 * Loaded in initData; when true, the add cell only shows a toast and long press is ignored.
	 */
	private Boolean inner=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be present. The click handler treats the last element as the add cell, so
		// the supplied list must end with it.
		scenesList = this.getArguments().getParcelableArrayList("device");
		view = inflater.inflate(R.layout.clip_gridview, null);
		initView(view);
		initData();
		return view;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so "a'b" becomes "a''b" inside the SQL literal.
		return value == null ? null : value.replace("'", "''");
	}

	private void initView(View view) {
		gv_scenes = (ClipGridView) view.findViewById(R.id.gv_device);
		myAdapter = new UserScenesListAdapter(getActivity(), scenesList);
		gv_scenes.setAdapter(myAdapter);
		//点击需要判断是否处于删除状态
		gv_scenes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				try {
					// Taps are ignored while delete badges are showing.
					if(!isDelete){
					// With four items, position 3 is the add cell and positions 0 to 2 run scenes.
					if(position+1==scenesList.size()){
						if(inner){
							Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(getActivity(), AddScenesActivity.class);
						startActivity(intent);
					}else{
						new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
						NettyClient nettyClient=NettyClient.getInstance();
						// With no connection, the user sees only a toast; no query runs.
						if(!nettyClient.getState()){
							Toast.makeText(getActivity(), "控制失败", Toast.LENGTH_SHORT).show();
						}else{
							SceneryModel scene=scenesList.get(position);
							String scenecode=scene.getSceneNO();
							// Same lookup as the preset scenes, but against the user's
							// userscenedtl table.
							String sql_sceneDTL = "select * from userscenedtl where groupcode ='"
									+ escapeSql(groupCode) + "' and sceneno='" + escapeSql(scenecode) + "'";
							Cursor cursor_scenedtl = DBOpenHelper.queryData(sql_sceneDTL);
							final List<SceneryDtlModel> secensData = new ArrayList<SceneryDtlModel>();
							if (cursor_scenedtl != null) {
								if (cursor_scenedtl.moveToFirst()) {
									do {
										SceneryDtlModel item = new SceneryDtlModel();
										item.setsceneno(cursor_scenedtl.getString(cursor_scenedtl
												.getColumnIndex("sceneno")));
										item.setdevicecode(cursor_scenedtl.getString(cursor_scenedtl
												.getColumnIndex("devicecode")));
										item.setactioncode(cursor_scenedtl.getString(cursor_scenedtl
												.getColumnIndex("actioncode")));
										item.setactionvalue(cursor_scenedtl.getString(cursor_scenedtl
												.getColumnIndex("actionvalue")));
										item.setactionparas(cursor_scenedtl.getString(cursor_scenedtl
												.getColumnIndex("actionparas")));
										item.setInterval(cursor_scenedtl.getString(cursor_scenedtl
												.getColumnIndex("interval")));
										// Each row gets a new sequence number, which is sent as
										// "no".
										item.setseqno(public_function.genOrderNum());
										secensData.add(item);

									} while (cursor_scenedtl.moveToNext());

								}
								cursor_scenedtl.close();
							}
							// Runs off the UI thread because each action is followed by a sleep.
							new Thread() {
								@Override
								public void run() {
									super.run();
									try {
										for (int i = 0; i < secensData.size(); i++) {
											sendOrder(secensData.get(i).getactioncode(),
													secensData.get(i).getdevicecode(),
													secensData.get(i).getactionvalue(),
													secensData.get(i).getseqno(),
													secensData.get(i).getactionparas());
											// An empty interval falls back to one second; a
											// non-numeric one throws and stops the remaining
											// actions.
											Thread.sleep(Integer.parseInt(public_function.isEmpty(secensData
													.get(i).getInterval(), "1000")));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}.start();
							
						}
					}
					
					}
				} catch (Exception e) {

				}

			}
		});
		//长按进入删除状态
		gv_scenes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In offline mode, a long press never enters delete mode.
				if(inner){
					return false;
				}
				myAdapter.setIsShowDelete(true);
				myAdapter.notifyDataSetChanged();
				isDelete=true;
				List<String> sencenoList=new ArrayList<String>();
				// Each time delete mode starts, the application's shared scene-number list is
				// replaced with a new empty list.
				MyApplication.getApplication().setSceneno(sencenoList);
				Intent intent = new Intent("action");
				intent.putExtra("name", "显示保存按钮");
				// The name extra tells "action" listeners to show their save control.
				MyApplication.getApplication().sendBroadcast(intent);
				// Returning false leaves the press unconsumed, so the item click may still fire on
				// release. isDelete is already true by then, so that click is ignored.
				return false;
			}
			
		});
		//空白处执行隐藏
		gv_scenes.setOnTouchBlankPositionListener(new ClipGridView.OnTouchBlankPositionListener() {
			@Override
			public void onTouchBlank(MotionEvent event) {
				// Outside delete mode, a blank touch does nothing. Inside it, this sends the hide
				// message, clears the badges and leaves delete mode.
				if(isDelete){
					Intent intent = new Intent("action");
					intent.putExtra("name", "隐藏删除按钮");
					MyApplication.getApplication().sendBroadcast(intent);
					myAdapter.setIsShowDelete(false);
					myAdapter.notifyDataSetChanged();
					isDelete=false;
				}
				
			}
		});
		
	}

	
	
	/**
	 * Listens for "show" broadcasts; only the hide-delete message is acted on, and other name
	 * values are ignored.
	 */
	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String str=intent.getStringExtra("name");
			if(str.equals("隐藏删除按钮")){
				myAdapter.setIsShowDelete(false);
				myAdapter.notifyDataSetChanged();
				isDelete=false;
			}
		}
	};

	private void initData() {
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		groupCode = sp.getString("group_code", "");
		userCode = sp.getString("user_code", "");
		// Defaults to false, which means online behaviour, when the preference is absent.
		inner = sp.getBoolean("inner", false);
		IntentFilter filter = new IntentFilter("show");
		// Registered on every onCreateView and unregistered in onDestroyView, so each view has
		// exactly one registration.
		getActivity().registerReceiver(stateBroadCast, filter);
		AppConfig.isWake = true;
	}
	public void sendOrder(String ftype, String deviceCode, String fvalue, String no,
			String fparas) {
		NettyClient nettyClient=NettyClient.getInstance();
		String model=public_function.readStr(getActivity(), "model.txt");
		String encode = "";
		JSONObject json=new JSONObject();
			try {
				json.put("t", "controlinfo");
				json.put("user", userCode);
				json.put("no",no);
				json.put("dcode", deviceCode);
				json.put("ftype", ftype);
				json.put("fvalue", fvalue);
				json.put("fparas", fparas);
				// Only the exact text "AES" in model.txt turns on encryption, using the key read
				// from key.txt.
				if(("AES").equals(model)) {
					String password=public_function.readStr(getActivity(), "key.txt");
					encode=public_function.aesEncrypt(json.toString(),password);
				}else {
					encode=json.toString();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		byte head1=0x55;
		byte head2=0x67;
		// The same two header bytes frame every message, as in the preset-scene fragment.
		byte [] bin=nettyClient.encodeFrame(encode, head1, head2);
		nettyClient.sendMessage(1, bin, 100L);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
	@Override
	public void onResume() {
		super.onResume();
		// The shared flag is set on every resume.
		AppConfig.isWake=true;
	}

	@Override
	public void onDestroyView() {
		// Undoes the registration made in initData; a new view registers again.
		getActivity().unregisterReceiver(stateBroadCast);
		super.onDestroyView();
	}
	
}
