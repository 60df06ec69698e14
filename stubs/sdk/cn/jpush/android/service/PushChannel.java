// Stand-in for the JPush server's push of a custom message to an alias, as the client delivers it:
// the broadcast cn.jpush.android.intent.MESSAGE_RECEIVED (category = the app's package, extra
// cn.jpush.android.MESSAGE) to this app, only when this device is bound to that alias.
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

public class PushChannel {
	public static boolean push(Context context, String alias, String message) {
		String bound = context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE)
				.getString("alias", null);
		if (alias == null || !alias.equals(bound)) {
			return false;
		}
		Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
		intent.addCategory(context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("cn.jpush.android.MESSAGE", message);
		context.sendBroadcast(intent);
		return true;
	}
}
