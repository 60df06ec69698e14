/*
 * Shows a grid of preset scenes and, when the user taps one, replays that scene's stored actions
 * to the devices over the shared NettyClient connection. The scenes come from the "device"
 * argument list. On each tap, the scene's action rows are read from the local scenedtl table,
 * filtered by the group code that initData loads from the "userInfo" preferences. A worker thread
 * then passes each row to sendOrder, pausing between rows for the row's own interval. sendOrder
 * builds a "controlinfo" JSON message, encrypts it with AES when model.txt says so, frames it and
 * hands it to the client.
 */
package com.wc.wisecreatehomeautomation.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.adapter.ScenesListAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.NettyClient;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.SceneryDtlModel;
import com.wc.wisecreatehomeautomation.db.SceneryModel;
import com.wc.wisecreatehomeautomation.utils.VoiceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneLeftFragment extends Fragment {
	/**
	 * groupCode filters the scene rows and userCode goes into every message; both are filled in
	 * initData.
	 */
	private String userCode,passWord,buildCode,groupCode;
	private List<SceneryModel> scenesList;
	private ScenesListAdapter myAdapter;
	private GridView gv_scenes;
	private View view;
	private SharedPreferences sp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must be created with arguments, or this call throws; a list that is missing
		// or empty leads to the empty page.
		scenesList = this.getArguments().getParcelableArrayList("device");
		if (scenesList != null && scenesList.size() > 0) {
			view = inflater.inflate(R.layout.gridview_device, null);
			initView(view);

		} else {
			view = inflater.inflate(R.layout.page_empty, null);
		}
		// Runs for both layouts. It comes after initView, but that is fine because the click
		// handler reads groupCode only when a tap happens.
		initData();
		return view;
	}

	private void initData() {
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		groupCode = sp.getString("group_code", "");
		userCode = sp.getString("user_code", "");
		AppConfig.isWake = true;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so a value stays inside its SQL literal: "O'Neil" becomes
		// "O''Neil". Null stays null, and string concatenation then inserts the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private void initView(View view) {
		gv_scenes = (GridView) view.findViewById(R.id.gv_device);
		myAdapter = new ScenesListAdapter(getActivity(), scenesList);
		gv_scenes.setAdapter(myAdapter);
		gv_scenes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The click sound plays on every tap, before the connection check, so it is heard
				// even when nothing is sent.
				new VoiceUtils().LoadVocie("mp3/tick.mp3", 500);
				NettyClient nettyClient=NettyClient.getInstance();
				// With no connection, the user sees only a toast; no query runs and nothing is
				// sent.
				if(!nettyClient.getState()){
					 Toast.makeText(getActivity(), "控制失败", Toast.LENGTH_SHORT).show();
				}else{
				try {
					SceneryModel scene=scenesList.get(position);
					String scenecode=scene.getSceneNO();
					// For groupCode "G1" and scene "S2", this builds: select * from scenedtl where
					// groupcode ='G1' and sceneno='S2'.
					String sql_sceneDTL = "select * from scenedtl where groupcode ='"
							+ escapeSql(groupCode) + "' and sceneno='" + escapeSql(scenecode) + "'";
					Cursor cursor_scenedtl = DBOpenHelper.queryData(sql_sceneDTL);
					final List<SceneryDtlModel> secensData = new ArrayList<SceneryDtlModel>();
					// A null cursor leaves secensData empty, so the thread below sends nothing.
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
								// Each row gets a fresh number from genOrderNum when it is read;
								// sendOrder puts it into the message's "no" field.
								item.setseqno(public_function.genOrderNum());
								secensData.add(item);

							} while (cursor_scenedtl.moveToNext());

						}
						cursor_scenedtl.close();
					}
					// Sending runs off the UI thread because of the sleeps between actions.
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
									// An empty interval falls back to "1000", a one-second pause;
									// "500" pauses half a second. The pause also follows the last
									// action. A non-numeric interval throws, which ends the loop
									// and skips the remaining actions.
									Thread.sleep(Integer.parseInt(public_function.isEmpty(secensData
											.get(i).getInterval(), "1000")));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}.start();
					
				} catch (Exception e) {

				}
			}
			}
		});
	}
	
	/**
	 * Called from the worker thread once per action. It reads model.txt and, in AES mode, key.txt
	 * through the fragment's activity on every call.
	 */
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
				// Only the exact text "AES" turns encryption on; any other content sends the JSON
				// as plain text.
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
		// The two header bytes are passed to encodeFrame for every message.
		byte [] bin=nettyClient.encodeFrame(encode, head1, head2);
		nettyClient.sendMessage(1, bin, 100L);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}
	@Override
	public void onResume() {
		super.onResume();
		// The flag is set again on every resume, as it is in initData.
		AppConfig.isWake=true;
}
}
