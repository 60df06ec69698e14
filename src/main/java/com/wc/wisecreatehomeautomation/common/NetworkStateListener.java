/*
 * Starts a login when a connectivity broadcast reports a connected active network. It reads the
 * saved credentials, group code and inner-network flag from "userInfo" and the device id from
 * "deviceInfo". While the app is in the foreground, it either sends an encrypted UDP multicast
 * login frame through NettyClient or calls LoginServer.getConServer. Replies to the multicast go
 * to LoginServer.parseUDPdata. Losing the network only shows a toast, and only in the foreground.
 */
package com.wc.wisecreatehomeautomation.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.db.DBOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateListener extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Other actions delivered to this receiver are ignored.
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if(networkInfo != null && networkInfo.isConnected()){
				SharedPreferences sp = context.getSharedPreferences("userInfo", context.MODE_PRIVATE);
				// Missing keys read as empty strings or false, so with nothing saved the
				// LoginServer path is taken with empty credentials.
				String userCode = sp.getString("user_id", "");
				String passWord = sp.getString("pwd", "");
				String groupCode = sp.getString("group_code", "");
				boolean isInnerNet = sp.getBoolean("inner", false);
				SharedPreferences deviceInfo = context
						.getSharedPreferences("deviceInfo", context.MODE_PRIVATE);
				String deviceID = deviceInfo.getString("deviceid", "");
				if(!MyApplication.isAppBackground()){
					if(isInnerNet){
						sendUDPBroadcast(userCode, passWord, groupCode);
					} else{
						LoginServer.getConServer(userCode, passWord, groupCode, deviceID);
					}
				}
			} else {
				if(!MyApplication.isAppBackground()){
					Toast.makeText(context, "网络连接不可用", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void sendUDPBroadcast(final String userCode, final String passWord, String groupCode){
		Cursor cursor_local;
		if(DBOpenHelper.tableExists("localservice")){//判断本地表是否存在
			// 单引号转义，避免拼接SQL出错
			String sql_local = "select * from localservice where groupcode = '" + groupCode.replace("'", "''") + "'";
			cursor_local = DBOpenHelper.queryData(sql_local);
		}else {
			// Without the table there is no port or key to use, so nothing is sent.
			return;
		}

		String group;
		String sPort;
		// Only the first matching row is used; when there is no row, the cursor is closed and
		// nothing is sent.
		if (cursor_local.moveToFirst()) {
			group = cursor_local.getString(cursor_local
					.getColumnIndex("groupcode"));
			//端口号
			sPort = cursor_local.getString(cursor_local.getColumnIndex("udpport1"));
			Log.d("RoomFragment-->端口号", sPort);
			if (sPort.length() == 0) {
				cursor_local.close();
				return;
			}
			// The stored text is read as a decimal port, so for example "8000" becomes port 8000.
			int port = Integer.parseInt(sPort);
			String key_aes = cursor_local.getString(cursor_local
					.getColumnIndex("udpkey1"));
			// Every needed column has already been read, so the cursor is closed before the JSON
			// and encryption work.
			cursor_local.close();
			// 加密
			String encode = "";
			try {
				JSONObject json = new JSONObject();
				json.put("group", group);
				json.put("user", userCode);
				json.put("pwd", passWord);
				json.put("pk", AppConfig.PublicKey);
				encode = public_function.aesEncrypt(json.toString(), key_aes);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// 发送数据
			NettyClient client = NettyClient.getInstance();
			client.receiveData(new INettyClient.ReceiveUDPListeren() {
				// 回调
				@Override
				public void onReceiveData(String receive) {
					LoginServer.parseUDPdata(receive, userCode, passWord);
				}
			});
			byte head1 = 0x56;
			byte head2 = 0x58;
			byte[] buf = client.encodeFrame(encode, head1, head2);
			client.sendMulticast(buf, AppConfig.udpGroup, port);
		} else {
			cursor_local.close();
		}
	}
}
