/*
 * Handles a broadcast that forces logout. It shows two toasts at once, then after 3000 ms closes
 * the shared Netty connection, clears the "userInfo" preferences and starts LoginActivity as a
 * fresh task. The delay gives the user time to read the messages before the screen changes.
 */
package com.wc.wisecreatehomeautomation.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.LoginActivity;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NettyClient;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast toast = Toast.makeText(MyApplication.getApplication(), "即将自动退出登录",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		Toast toast2 = Toast.makeText(MyApplication.getApplication(), "您的账户在其他的设备上登录，请重新登录",
				Toast.LENGTH_SHORT);

		toast2.show();
		// The Handler binds to the looper of the thread running onReceive, so the delayed Runnable
		// runs on that same thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 关闭Netty连接
				NettyClient nettyClient = NettyClient.getInstance();
				nettyClient.closeNetty();

				// commit() writes synchronously, so the stored user data is gone before
				// LoginActivity starts and reads it.
				MyApplication.getApplication()
						.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
						.clear().commit();
				Intent intent = new Intent(MyApplication.getApplication(),
						LoginActivity.class);
				// NEW_TASK is needed because the start comes from the application context;
				// CLEAR_TASK drops the existing activity stack so no logged-in screen stays
				// reachable via Back.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				MyApplication.getApplication().startActivity(intent);

			}

		}, 3000);

	}

}
