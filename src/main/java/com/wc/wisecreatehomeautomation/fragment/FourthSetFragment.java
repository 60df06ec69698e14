/*
 * Backs the settings tab shown after login. onCreateView finds the views, then loads the stored
 * account data from the "userInfo" preferences, hides admin rows by role and offline flag, and
 * starts a background avatar download. An "actionimg" broadcast can trigger the download again.
 * Clicks go through a shared one-second debounce, an offline-mode check and, for admin rows, a
 * role check before opening an activity, running the version check or confirming logout. The
 * receiver registered in initData must be unregistered in onDestroyView, so those two calls stay
 * paired for each view.
 */
package com.wc.wisecreatehomeautomation.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.wc.wisecreatehomeautomation.AboutActivity;
import com.wc.wisecreatehomeautomation.AddUserActivity;
import com.wc.wisecreatehomeautomation.BookActivity;
import com.wc.wisecreatehomeautomation.ConfigActivity;
import com.wc.wisecreatehomeautomation.DevicePowerActivity;
import com.wc.wisecreatehomeautomation.LoginActivity;
import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.ThemeActivity;
import com.wc.wisecreatehomeautomation.UserMessageActivity;
import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.CheckVersion;
import com.wc.wisecreatehomeautomation.common.LoginServer;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetParasModel;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.utils.GetImagePathUtils;
import com.wc.wisecreatehomeautomation.utils.VersionUtils;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.ClipImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FourthSetFragment extends Fragment {

	private String groupCode;
	private String code;
	private String userCode;
	private String userId;
	private String roleCode;
	/**
	 * Role code from preferences; re-read on every click so role checks see the latest stored
	 * value.
	 */
	private String userType;
	/**
	 * Offline-mode flag, read only in initData; while true, almost every row shows the offline
	 * toast instead of acting.
	 */
	private Boolean inner = false;

	private RelativeLayout rl_add01, rl_add02;
	private ClipImageView img_main;
	private TextView tv_name, tv_out;
	private RelativeLayout rl_device, rl_devicecheck, rl_skin, rl_book,
            rl_update, rl_about;
	private SharedPreferences sp = null;
	private NetRequest request;
    /**
     * Device id from the separate "deviceInfo" preferences, kept so logout can pass it to
     * LoginServer.
     */
    private String deviceid = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set, null);
		// init must run before initData, because initData sets text and visibility on the views
		// init looks up.
		init(view);
		initData();
		return view;
	}

	private void init(View view) {
		MyOnclickListener mOnClick = new MyOnclickListener();

		rl_add01 = (RelativeLayout) view.findViewById(R.id.rl_add01);
		rl_add01.setOnClickListener(mOnClick);
		rl_add02 = (RelativeLayout) view.findViewById(R.id.rl_add02);
		rl_add02.setOnClickListener(mOnClick);
		// Hidden but still given the listener; onClick has no case for this id, so a click on it
		// only updates the debounce time.
		rl_add02.setVisibility(View.INVISIBLE);

		img_main = (ClipImageView) view.findViewById(R.id.img_main);
		img_main.setOnClickListener(mOnClick);

		tv_name = (TextView) view.findViewById(R.id.tv_name);

		tv_out = (TextView) view.findViewById(R.id.tv_out);
		tv_out.setOnClickListener(mOnClick);

		rl_device = (RelativeLayout) view.findViewById(R.id.rl_device);
		rl_device.setOnClickListener(mOnClick);
		rl_devicecheck = (RelativeLayout) view
				.findViewById(R.id.rl_devicecheck);
		rl_devicecheck.setOnClickListener(mOnClick);
		rl_skin = (RelativeLayout) view.findViewById(R.id.rl_skin);
		rl_skin.setOnClickListener(mOnClick);
		rl_skin.setVisibility(View.GONE);
		rl_book = (RelativeLayout) view.findViewById(R.id.rl_book);
		rl_book.setOnClickListener(mOnClick);

		rl_update = (RelativeLayout) view.findViewById(R.id.rl_update);
		rl_update.setOnClickListener(mOnClick);
		rl_about = (RelativeLayout) view.findViewById(R.id.rl_about);
		rl_about.setOnClickListener(mOnClick);

	}

	private void initData() {
		// Every user field below defaults to the empty string when no login has been stored.
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userCode = sp.getString("user_code", "");
		userId = sp.getString("user_id", "");
		groupCode = sp.getString("group_code", "");
        code = sp.getString("verify_no", "");
		userType = sp.getString("role_code", "");
		inner = sp.getBoolean("inner", false);

		tv_name.setText("账户：" + userCode);

		deviceid = getActivity().getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).getString("deviceid", "");

		request = NetRequest.getInstance();

		// Registered on the hosting activity rather than the fragment, so it outlives nothing only
		// because onDestroyView removes it.
		IntentFilter filter = new IntentFilter("actionimg");
		getActivity().registerReceiver(stateBroadCast, filter);

		// The comparison ignores case: "admin" shows the rows, "Guest" hides them. A role such as
		// "OWNER" also shows them, but onClick still lets only ADMIN or SYSUSER through, so that
		// user gets the no-permission toast.
		if (!userType.toUpperCase().equals("USER")
				&& !userType.toUpperCase().equals("GUEST") && !inner) {
			rl_add01.setVisibility(View.VISIBLE);
			rl_device.setVisibility(View.VISIBLE);

		} else {
			rl_add01.setVisibility(View.GONE);
			rl_device.setVisibility(View.GONE);
		}

		AppConfig.isWake = true;
		// The avatar fetch is network I/O, so it runs on its own thread and hands the bitmap back
		// through runOnUiThread.
		new Thread(networkTask).start();
	}

	private BroadcastReceiver stateBroadCast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getStringExtra("img");

			// Only this exact extra value reloads the avatar; any other value is ignored.
			if (action.equals("刷新图像")) {

				new Thread(networkTask).start();

			}

		}

	};

	private class MyOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// ignore clicks that follow the previous one within a second
			if (System.currentTimeMillis() - exitTime < 1000) {
				exitTime = System.currentTimeMillis();
				return;
			} else {
				exitTime = System.currentTimeMillis();
			}

			Intent intent;
			// Refreshing the role here means a role change written to preferences after the view
			// was built is honoured without recreating the fragment.
			userType = sp.getString("role_code", "");
			switch (v.getId()) {
			case R.id.img_main:
				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT).show();
					break;
				}
				intent = new Intent(getActivity(), UserMessageActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.rl_devicecheck:
				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				intent = new Intent(getActivity(), ConfigActivity.class);
				getActivity().startActivity(intent);
				break;

			case R.id.rl_add01:
				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// Both admin rows accept only ADMIN or SYSUSER, compared without regard to case.
				if (userType.toUpperCase().equals("ADMIN")
						|| userType.toUpperCase().equals("SYSUSER")) {
					intent = new Intent(getActivity(), AddUserActivity.class);
					getActivity().startActivity(intent);
				} else {
					Toast.makeText(getActivity(), "没有权限", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.rl_device:
				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT).show();
					break;
				}
				if (userType.toUpperCase().equals("ADMIN")
						|| userType.toUpperCase().equals("SYSUSER")) {

					intent = new Intent(getActivity(),
							DevicePowerActivity.class);
					getActivity().startActivity(intent);
				} else {
					Toast.makeText(getActivity(), "没有权限", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.rl_skin:
				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT).show();
					break;
				}
				intent = new Intent(getActivity(),
						ThemeActivity.class);
				getActivity().startActivity(intent);
				break;
			case R.id.rl_book:

				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT).show();
					break;
				}
				intent = new Intent(getActivity(), BookActivity.class);
				getActivity().startActivity(intent);

				break;
			case R.id.rl_update:
				if (inner) {
					Toast.makeText(getActivity(), "离线模式不支持此功能", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				check();
				break;
			case R.id.tv_out:
				sureExit();
				break;
			case R.id.rl_about:
				intent = new Intent(getActivity(), AboutActivity.class);
				getActivity().startActivity(intent);
				break;
			}
		}
	}

	/**
	 * Builds the image URL by appending the user id to AppConfig.testImage and fetches it with
	 * GetImagePathUtils. A null bitmap or any exception leaves the current image unchanged. The
	 * view is updated on the UI thread because views may only be touched there.
	 */
	Runnable networkTask = new Runnable() {
		@Override
		public void run() {
			try {

				String url = AppConfig.testImage + userId;

				final Bitmap bt = GetImagePathUtils.getBitmap(url);
				if (bt != null) {

					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							img_main.setImageBitmap(bt);

						}
					});

				}

			} catch (Exception e) {

			}
		}
	};

	private void getImage() {

		String url = AppConfig.testImage + userId;

		// 创建okHttpClient对象
		OkHttpClient mOkHttpClient = MyApplication.getApplication()
				.initOKHttp();
		Request request = new Request.Builder().url(url).build();

		Call call = mOkHttpClient.newCall(request);

		call.enqueue(new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				BufferedInputStream bis = new BufferedInputStream(response.body()
						.byteStream());
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(""));
				int buf = 0;
				while ((buf = bis.read()) != -1) {
					bos.write(buf);
				}
				bos.flush();
				bis.close();
				bos.close();

			}

			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("MainActivity-->下载文件数据失败",
						String.valueOf(e.getMessage()));
			}

		});
	}

	private void check() {
		// A fresh random request id is sent with each version check.
		String requestid = UUID.randomUUID().toString();

		NetHttpUtils request = NetHttpUtils.getInstance();
		NetParasModel paras = new NetParasModel();
		paras.requestid = requestid;
		paras.user_id = userId;
		paras.itemvalue = VersionUtils.getVersionCode(getActivity());

		String url = "";
		// The build channel picks both the item id and the endpoint. "Y" and "H" each send their
		// own market name to /sys/yingversion. Any other channel sends the project name to
		// /sys/androidversion.
		if (AppConfig.channel.equals("Y")) {
			paras.itemid = "应用宝";
			url = AppConfig.testURL + "/sys/yingversion";
		} else if (AppConfig.channel.equals("H")) {
			paras.itemid = "华为应用市场";
			url = AppConfig.testURL + "/sys/yingversion";
		} else {
			paras.itemid = AppConfig.ProjectName;
			url = AppConfig.testURL + "/sys/androidversion";
		}

		// selectParams turns the parameter model into the encoded request body that
		// postRequestAsync posts.
		String encode = request.selectParams(paras);

		request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
			@Override
			public void requestSuccess(String result) throws Exception {
				try {
					JSONObject obj = new JSONObject(result);
					// A result of "OK" with a non-empty "datas" array means an update record
					// exists, and only its first entry is used. An empty array, or the
					// "emptyError" error code, means no newer version and shows the up-to-date
					// dialog.
					if (obj.get("result").toString().toUpperCase().equals("OK")) {
						JSONArray versionArray = obj.getJSONArray("datas");
						if (versionArray != null && versionArray.length() > 0) {
							try {
								JSONObject json = versionArray.getJSONObject(0);
								String down_url = json.getString("URL");
								if (!TextUtils.isEmpty(down_url)
										&& down_url.endsWith(".apk")) {
									// Opening this stream creates or truncates download/wc.apk on
									// external storage. If storage cannot be written, it throws,
									// and the catch below shows the permission dialog. The update
									// itself is left to CheckVersion.
									String sdpath = Environment
											.getExternalStorageDirectory()
											+ "/download";
									File apkFile = new File(sdpath, "wc.apk");
									FileOutputStream fos = new FileOutputStream(
											apkFile);
									fos.close();
								}
								// getString throws when AUTOUPDATE is absent, and that case also
								// ends in the permission dialog.
								String autoupdate = json
										.getString("AUTOUPDATE");
								CheckVersion update = new CheckVersion(
										getActivity(), down_url, autoupdate);
								update.checkUpdate();

							} catch (Exception e) {
								Permissions("读写访问权限缺失，请设置后重启APP");
							}
						} else {
							showVersion("当前已是最新版本");
						}
					} else if (obj.get("errorcode").toString().equals("netError")) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else if (obj.get("errorcode").toString()
							.equals("emptyError")) {
						showVersion("当前已是最新版本");
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void requestFailure(Request request, IOException e) {
				Log.d("SetFragment-->APP版本信息",
						String.valueOf(e.getMessage()));
			}
		});
	}

	// 系统权限
	private void Permissions(String text) {
		// Two-button dialog. Confirming opens this app's system details page so the user can grant
		// storage access. Cancelling does nothing.
		ClipDialog dialog = new ClipDialog(getActivity(), text, "是否跳转系统设置权限",
				"确定", "取消", new ClipDialog.OnDialogButtonClickListener() {

					@Override
					public void onDialogButtonClick(boolean isPositive) {
						if (isPositive) {
							Intent intent = new Intent();
							// API 9 and later use the app-details settings action with a package:
							// URI. Older versions open the InstalledAppDetails activity directly
							// with the package name as an extra.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
								intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
								Uri uri = Uri.fromParts(
										"package",
										getActivity().getPackageName(), null);
								intent.setData(uri);
							} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
								intent.setAction(Intent.ACTION_VIEW);
								intent.setClassName("com.android.settings",
										"com.android.settings.InstalledAppDetails");
								intent.putExtra("com.android.settings.ApplicationPkgName",
										getActivity().getPackageName());
							}
							// The result is requested with code 200, and nothing in this class
							// reads it.
							startActivityForResult(intent, 200);
						}
					}
				});
		dialog.show();
	}

	// 安全退出
	private void sureExit() {
		// The confirmation message includes the account name loaded in initData.
		ClipDialog dialog = new ClipDialog(getActivity(), "退出当前账号", "确定退出 "
				+ userCode + " ？", "确定", "取消", new ClipDialog.OnDialogButtonClickListener() {

			@Override
			public void onDialogButtonClick(boolean isPositive) {
				if (isPositive) {
					SharedPreferences sp = getActivity()
							.getSharedPreferences("userInfo",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					// Clears every key in "userInfo", including role and offline flag. commit
					// writes synchronously, so LoginActivity starts with no stored login.
					editor.clear();
					editor.commit();

					// Setting an empty alias unbinds this device from the user's push alias; the
					// callback only logs the result code.
					JPushInterface.setAlias(getActivity(), "",
							new TagAliasCallback() {

								@Override
								public void gotResult(int code, String alias,
										Set<String> tags) {
									Log.d("TAG", "set alias is" + code);
								}
							});

			        // Uses the device id captured in initData, not one re-read at logout time.
			        LoginServer.logout(deviceid);

					// The host activity finishes before the login screen starts, so back
					// navigation cannot return to this screen.
					getActivity().finish();
					Intent intent_login = new Intent(getActivity(),
							LoginActivity.class);
					getActivity().startActivity(intent_login);
				}
			}
		});
		dialog.show();
	}

	/**
	 * Time of the last click, shared by every clickable view. Starting at 0 lets the first click
	 * through. Each ignored click also updates it, so taps 0.6 s apart stay ignored until a full
	 * second passes without a tap.
	 */
	private long exitTime = 0;

	private void showVersion(String text) {
		// Single-button notice with an empty title and empty negative label; pressing the button
		// only closes it.
		ClipDialog dialog = new ClipDialog(getActivity(), "", text, "确定", "",
				new ClipDialog.OnDialogButtonClickListener() {

					@Override
					public void onDialogButtonClick(boolean isPositive) {

					}
				});
		dialog.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets AppConfig.isWake back to true on every resume, matching the value set in initData.
		AppConfig.isWake = true;
	}

	@Override
	public void onDestroyView() {
		// Unregisters before super.onDestroyView so the receiver registered in initData never
		// outlives this view. The next onCreateView registers it again.
		getActivity().unregisterReceiver(stateBroadCast);
		super.onDestroyView();
	}

}
