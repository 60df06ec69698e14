/*
 * Hosts a two-page scene screen: a ViewPager whose page 0 lists the group's rows from the local
 * scene table and whose page 1 lists its rows from the userscene table. onCreateView binds the
 * views, reads the stored login values, loads both lists and registers a broadcast receiver, then
 * builds the two page fragments with the lists as their arguments. The receiver and the save
 * dialog reload the lists and rebuild the pages, switching to page 1. Tab highlighting follows
 * selectIndex, which the page listener toggles on each page change. The save dialog deletes the
 * scene numbers held by the application both on the server and locally.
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
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.adapter.MyScenesAdapter;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.db.DBOpenHelper;
import com.wc.wisecreatehomeautomation.db.SceneryModel;
import com.wc.wisecreatehomeautomation.view.ClipDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONObject;

public class ThridSceneFragment extends Fragment {

	private View line_left, line_right;

	private RelativeLayout rl_left, rl_right;
	private TextView tv_left, tv_right;
	private LinearLayout ll_scenes;

	private ImageView img_back;
	private TextView tv_title;
	/**
	 * Save button; the broadcast receiver shows or hides it, and the save dialog hides it again
	 * when it closes.
	 */
	private TextView ok;

	private SharedPreferences sp;

	private String userCode;
	private String passWord;
	private String groupCode;
	private String buildCode;

	/**
	 * Rows from the scene table, shown on page 0; scenesRightList holds userscene rows for page 1,
	 * and getScenes rebuilds both on each call.
	 */
	private ArrayList<SceneryModel> scenesLeftList;
	private ArrayList<SceneryModel> scenesRightList;

	private String userId;
	private String verify_no;

	private MyScenesAdapter adapter;
	private Boolean inner = false;

	private ViewPager vp_scenes;

	private ListView listArea;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scene, null);
		initView(view);
		initData();
		// Must run after initData so the scene lists are loaded before they are placed into the
		// page fragments' arguments.
		setScenes();

		return view;
	}

	private void initView(View view) {
		MyOnClick myClick = new MyOnClick();

		img_back = (ImageView) view.findViewById(R.id.back);
		img_back.setVisibility(View.INVISIBLE);

		ok = (TextView) view.findViewById(R.id.ok);
		ok.setOnClickListener(myClick);

		tv_title = (TextView) view.findViewById(R.id.title);
		tv_title.setText("场景");

		rl_left = (RelativeLayout) view.findViewById(R.id.rl_left);
		rl_left.setOnClickListener(myClick);

		tv_left = (TextView) view.findViewById(R.id.tv_left);

		line_left = view.findViewById(R.id.line_left);

		rl_right = (RelativeLayout) view.findViewById(R.id.rl_right);
		rl_right.setOnClickListener(myClick);

		tv_right = (TextView) view.findViewById(R.id.tv_right);

		line_right = view.findViewById(R.id.line_right);

		vp_scenes = (ViewPager) view.findViewById(R.id.vp_scenes);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		sp = getActivity().getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		passWord = sp.getString("pwd", "");
		groupCode = sp.getString("group_code", "");
		buildCode = sp.getString("build_code", "");
		verify_no = sp.getString("verify_no", "");
		inner = sp.getBoolean("inner", false);

		getScenes();
		IntentFilter filter = new IntentFilter("action");
		// Registered on each view creation and unregistered in onDestroyView, so the receiver
		// lives only while the view exists; it matches only the action string "action".
		getActivity().registerReceiver(stateBroadCast, filter);

		AppConfig.isWake = true;

	}

	public static final String KEY_PAGE_INDEX = "pageIndex";

	public static final String KEY_POSITION = "position";

	/**
	 * Stores the page index under KEY_PAGE_INDEX in the arguments bundle; e.g. newInstance(2)
	 * yields arguments {pageIndex=2}.
	 */
	public static Fragment newInstance(int position) {
		Bundle budle = new Bundle();
		budle.putInt(KEY_PAGE_INDEX, position);
		ThridSceneFragment fragment = new ThridSceneFragment();
		fragment.setArguments(budle);
		return fragment;
	}

	/**
	 * Page fragments in pager order: index 0 is the scene-table page, index 1 the userscene page.
	 */
	private ArrayList<Fragment> mTabs;
	SceneLeftFragment tab1 = null;
	SceneRightFragment tab2 = null;

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the support Fragment's private mChildFragmentManager by reflection after
		// detaching, so the next getChildFragmentManager call does not reuse the old instance. If
		// the field is missing or access is refused, the error is rethrown unchecked and the
		// detach fails.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Letter of the tab currently highlighted. Pagelistener flips it on every page change, so code
	 * that jumps to a page first sets it to the opposite of the target tab.
	 */
	private String selectIndex = "L";

	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String name = intent.getStringExtra("name");
			// Reloads both lists, rebuilds the pages and moves to page 1; the trailing assignment
			// leaves selectIndex at "R" whatever the page listener set during the jump.
			if (name.equals("刷新自定义场景界面")) {
				getScenes();
				reloadScenes();
				vp_scenes.setCurrentItem(1);
				selectIndex = "R";

			} else if (name.equals("显示保存按钮")) {
				ok.setVisibility(View.VISIBLE);// 显示保存按钮
			} else if (name.equals("隐藏删除按钮")) {
				// Hides the save button and rebuilds the pages from fresh database reads.
				ok.setVisibility(View.GONE);// 隐藏删除按钮
				getScenes();
				reloadScenes();
			}

		}

	};

	// 转义 SQL 字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside the SQL literal, e.g. it's becomes it''s;
		// null returns null, which concatenates as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	private void getScenes() {
		// If the scene table is absent neither query runs, and both lists keep their previous
		// values, which are null before the first load.
		if (DBOpenHelper.tableExists("scene")) {
			String sql_scene = "select * from scene where groupcode ='"
					+ escapeSql(groupCode) + "'";
			Cursor cursor_scene = DBOpenHelper.queryData(sql_scene);

			scenesLeftList = new ArrayList<SceneryModel>();

			while (cursor_scene.moveToNext()) {
				String sceneNO = cursor_scene.getString(cursor_scene
						.getColumnIndex("sceneno"));
				String sceneName = cursor_scene.getString(cursor_scene
						.getColumnIndex("scenename"));
				String objectType = cursor_scene.getString(cursor_scene
						.getColumnIndex("objecttype"));
				String objectID = cursor_scene.getString(cursor_scene
						.getColumnIndex("objectid"));
				SceneryModel scene = new SceneryModel();
				scene.setSceneName(sceneName);
				scene.setObjectType(objectType);
				scene.setSceneNO(sceneNO);
				scene.setObjectID(objectID);
				scenesLeftList.add(scene);
			}
			cursor_scene.close();

			String sql_userScene = "select * from userscene where groupcode ='"
					+ escapeSql(groupCode) + "'";
			// Queried only when the scene table exists, because this block sits inside that check.
			Cursor cursor_scene2 = DBOpenHelper.queryData(sql_userScene);

			scenesRightList = new ArrayList<SceneryModel>();

			while (cursor_scene2.moveToNext()) {
				String sceneNO = cursor_scene2.getString(cursor_scene2
						.getColumnIndex("sceneno"));
				String sceneName = cursor_scene2.getString(cursor_scene2
						.getColumnIndex("scenename"));
				String objectType = cursor_scene2.getString(cursor_scene2
						.getColumnIndex("objecttype"));
				String objectID = cursor_scene2.getString(cursor_scene2
						.getColumnIndex("objectid"));
				SceneryModel scene = new SceneryModel();
				scene.setSceneName(sceneName);
				scene.setObjectType(objectType);
				scene.setSceneNO(sceneNO);
				scene.setObjectID(objectID);
				scenesRightList.add(scene);
			}
			cursor_scene2.close();

		}

	}

	/**
	 * Page 0 is selected and selectIndex set to "L" before the listener is attached, so this first
	 * selection does not toggle it.
	 */
	private void setScenes() {

		mTabs = new ArrayList<Fragment>();

		tab1 = new SceneLeftFragment();
		Bundle args1 = new Bundle();
		args1.putParcelableArrayList("device", scenesLeftList);
		tab1.setArguments(args1);

		mTabs.add(tab1);

		tab2 = new SceneRightFragment();
		Bundle args2 = new Bundle();
		args2.putParcelableArrayList("device", scenesRightList);
		tab2.setArguments(args2);
		mTabs.add(tab2);

		adapter = new MyScenesAdapter(getChildFragmentManager(), mTabs);
		vp_scenes.setAdapter(adapter);

		vp_scenes.setCurrentItem(0);
		selectIndex = "L";
		vp_scenes.setOnPageChangeListener(new Pagelistener());

	}

	/**
	 * Builds new page fragments from the current lists and hands them to bindValue instead of
	 * creating a new adapter, then shows page 1.
	 */
	private void reloadScenes() {

		mTabs = new ArrayList<Fragment>();

		Fragment tab1 = new SceneLeftFragment();
		Bundle args1 = new Bundle();
		args1.putParcelableArrayList("device", scenesLeftList);
		tab1.setArguments(args1);

		mTabs.add(tab1);

		Fragment tab2 = new SceneRightFragment();
		Bundle args2 = new Bundle();
		args2.putParcelableArrayList("device", scenesRightList);
		tab2.setArguments(args2);
		mTabs.add(tab2);

		bindValue(mTabs);
		vp_scenes.setCurrentItem(1);
		selectIndex = "R";
	}

	private void bindValue(List<Fragment> fragments) {
		// Creates the adapter only if setScenes has not done so; otherwise it swaps the fragment
		// list, and notifyDataSetChanged tells the pager to refresh its pages.
		if (adapter == null) {
			adapter = new MyScenesAdapter(getChildFragmentManager(), fragments);
			vp_scenes.setAdapter(adapter);
		} else {
			adapter.setFragments(fragments);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 删除场景
	 */
	private void deleteScene(String code) {
		// A fresh random request id on each call, sent with the stored user id and verify number;
		// the group code goes in itemid and the scene number in itemvalue.
		String requestid = UUID.randomUUID().toString();

		NetHttpUtils request = NetHttpUtils.getInstance();

		NetParasModel paras = new NetParasModel();

		paras.requestid = requestid;
		paras.user_id = userId;
		paras.verify_no = verify_no;
		paras.itemid = groupCode;
		paras.itemvalue = code;
		String encode = request.selectParams(paras);
		String url = AppConfig.testURL + "/scene/delete";

		// The POST is asynchronous, so deleteScene returns before the server answers, and the
		// caller's local deletion does not wait for it.
		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					JSONObject obj = new JSONObject(result);
					// Any result other than OK, compared case-insensitively, shows a toast chosen
					// by errorcode, and a successful delete shows nothing. A body that is not JSON
					// or lacks these keys lands in the catch and shows the generic failure toast.
					if (!obj.get("result").toString().toUpperCase()
							.equals("OK")) {
						if (obj.get("errorcode").toString().equals("netError")) {
							Toast.makeText(getActivity(), "网络异常",
									Toast.LENGTH_SHORT).show();
						} else if (obj.get("errorcode").toString()
								.equals("repeatError")) {
							Toast.makeText(getActivity(), "重复请求",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), "操作失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT)
							.show();
				}

			}

			@Override
			public void requestFailure(Request request, IOException e) {
				// Uses the application context rather than the fragment's activity for this toast.
				Toast.makeText(MyApplication.getApplication(), "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class MyOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ok:
				ClipDialog dialog = new ClipDialog(getActivity(), "", "是否保存", "确定",
						"取消",
						new ClipDialog.OnDialogButtonClickListener() {
							@Override
							public void onDialogButtonClick(boolean isPositive) {

								// Starts empty, so on cancel the local delete loop below runs zero
								// times and the application's selection is replaced with this
								// empty list.
								List<String> sencenoList = new ArrayList<String>();

								if (isPositive) {

									// On confirm, takes the scene numbers collected in the
									// application and deletes each on the server; e.g. two numbers
									// issue two separate requests.
									sencenoList = MyApplication.getApplication()
											.getSceneno();
									if (sencenoList != null) {
										for (int i = 0; i < sencenoList.size(); i++) {
											deleteScene(sencenoList.get(i));
										}

									}

								}
								// Runs once the server requests have been sent, without waiting
								// for replies, and deletes the matching userscene rows locally
								// whatever the server answers.
								if (sencenoList != null) {
									for (int i = 0; i < sencenoList.size(); i++) {
										String sql = "delete from userscene where groupcode='"
												+ escapeSql(groupCode)
												+ "' and sceneno='"
												+ escapeSql(sencenoList.get(i)) + "'";
										DBOpenHelper.execSql(sql);
									}
								}

								// On confirm this writes back the same list; on cancel it clears
								// the selection.
								MyApplication.getApplication().setSceneno(
										sencenoList);
								ok.setVisibility(View.INVISIBLE);
								// Sent with action "show", which the receiver registered in
								// initData does not match because it filters on "action"; the
								// pages are reloaded directly below instead.
								Intent intent = new Intent("show");
								intent.putExtra("name", "隐藏删除按钮");
								MyApplication.getApplication()
										.sendBroadcast(intent);
								getScenes();
								reloadScenes();

							}
						});
				dialog.show();

				break;
			case R.id.rl_left:// 左边场景
				// Preset to the opposite tab so that the toggle in onPageSelected lands on "L" and
				// highlights the left tab.
				selectIndex = "R";
				vp_scenes.setCurrentItem(0);
				break;
			case R.id.rl_right:// 右边场景
				// Mirrors the left case: the preset "L" flips to "R" in the listener, highlighting
				// the right tab.
				selectIndex = "L";
				vp_scenes.setCurrentItem(1);
				break;
			}
		}

	}

	private class Pagelistener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {

			// The position argument is not consulted; which tab gets highlighted depends only on
			// the current selectIndex, which is then flipped.
			if ("R".equals(selectIndex)) {
				selectIndex = "L";
				tv_left.setTextColor(getActivity().getResources().getColor(
						R.color.blue));
				line_left.setVisibility(View.VISIBLE);
				tv_right.setTextColor(getActivity().getResources().getColor(
						R.color.font_gery));
				line_right.setVisibility(View.INVISIBLE);
			} else {
				selectIndex = "R";
				tv_left.setTextColor(getActivity().getResources().getColor(
						R.color.font_gery));
				line_left.setVisibility(View.INVISIBLE);
				tv_right.setTextColor(getActivity().getResources().getColor(
						R.color.blue));
				line_right.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * Neither calls super nor writes to the bundle, so nothing from this fragment is saved for
	 * restoration.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig.isWake = true;
	}

	@Override
	public void onDestroyView() {
		// Balances the registration made in initData during onCreateView; unregistering a receiver
		// that is not registered throws.
		getActivity().unregisterReceiver(stateBroadCast);
		super.onDestroyView();
	}

}
