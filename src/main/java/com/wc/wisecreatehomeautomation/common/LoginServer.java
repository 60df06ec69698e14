package com.wc.wisecreatehomeautomation.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Joins the app to the gateway: login after connecting, logout, and the LAN discovery answer. */
public class LoginServer {

	private static final String TAG = LoginServer.class.getSimpleName();

	/** 外网：连接 AppConfig 中的网关地址并登录 */
	public static void getConServer(String userCode, String passWord, String groupCode, String deviceID) {
		connect(AppConfig.gatewayHost, AppConfig.gatewayPort, userCode, passWord, groupCode, deviceID);
	}

	/** Says goodbye on the link; sendMessage type 0 closes it afterwards and stops reconnecting. */
	public static void logout(String deviceId) {
		JSONObject json = new JSONObject();
		try {
			json.put("t", "logic");
			json.put("logictype", "logout");
			json.put("deviceid", deviceId);
		} catch (JSONException e) {
			Log.e(TAG, "logout: " + e.getMessage());
			return;
		}
		NettyClient client = NettyClient.getInstance();
		client.sendMessage(0, frame(client, json), 0);
	}

	/** 内网：网关的 UDP 应答 {"ip","port","model","key"}，保存加密方式和密钥后连接 */
	public static void parseUDPdata(String received, String userCode, String passWord) {
		try {
			JSONObject json = new JSONObject(received.trim());
			Context context = MyApplication.getApplication();
			writeStr(context, "model.txt", json.getString("model"));
			writeStr(context, "key.txt", json.getString("key"));
			String groupCode = AppConfig.groupCode;
			if (TextUtils.isEmpty(groupCode)) {
				groupCode = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("group_code", "");
			}
			String deviceID = context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).getString("deviceid", "");
			connect(json.getString("ip"), Integer.parseInt(json.getString("port")), userCode, passWord, groupCode, deviceID);
		} catch (Exception e) {
			Log.e(TAG, "parseUDPdata: " + e.getMessage() + " in " + received);
		}
	}

	private static void connect(String host, int port, String userCode, String passWord, String groupCode, String deviceID) {
		final JSONObject json = new JSONObject();
		try {
			json.put("t", "logic");
			json.put("logictype", "login");
			json.put("user", userCode);
			json.put("pwd", passWord);
			json.put("group", groupCode);
			json.put("deviceid", deviceID);
		} catch (JSONException e) {
			Log.e(TAG, "login: " + e.getMessage());
			return;
		}
		final NettyClient client = NettyClient.getInstance();
		// The channel is set before channelActive calls this, so the login goes out as soon as the
		// link is up, and again after every reconnect.
		client.connectListener(new INettyClient.OnConnectSuccessListener() {
			@Override
			public void onSuccess() {
				client.sendMessage(1, frame(client, json), 0);
			}
		});
		client.connect(host, port);
	}

	private static byte[] frame(NettyClient client, JSONObject json) {
		String text = public_function.gatewayText(MyApplication.getApplication(), json.toString());
		return client.encodeFrame(text, (byte) 0x55, (byte) 0x79);
	}

	private static void writeStr(Context context, String fileName, String text) throws IOException {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
