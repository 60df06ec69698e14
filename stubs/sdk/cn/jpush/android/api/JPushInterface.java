// Stand-in for the JPush Android client's JPushInterface: no push server; the alias this device is
// bound to is kept in the SharedPreferences "jpush" (key "alias", absent when cleared).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.Charset;

public class JPushInterface {
	private static final String TAG = "JPush";
	/** Letters, digits, _, Chinese characters and @!#$&*+=.| are allowed in an alias. */
	private static final String ALIAS_CHARS = "[\\w\\u4e00-\\u9fa5@!#$&*+=.|]*";
	private static boolean debug;

	public static void setDebugMode(boolean enable) {
		debug = enable;
	}

	public static void init(Context context) {
		prefs(context).edit().putBoolean("init", true).commit();
		if (debug) {
			Log.d(TAG, "init " + context.getPackageName());
		}
	}

	/** An empty alias clears the binding. The callback runs on the main thread. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		final int code;
		if (alias == null) {
			code = 6001;
		} else if (!alias.matches(ALIAS_CHARS)) {
			code = 6003;
		} else if (alias.getBytes(Charset.forName("UTF-8")).length > 40) {
			code = 6004;
		} else {
			code = 0;
			SharedPreferences.Editor editor = prefs(context).edit();
			if (alias.isEmpty()) {
				editor.remove("alias");
			} else {
				editor.putString("alias", alias);
			}
			editor.commit();
		}
		if (debug) {
			Log.d(TAG, "setAlias \"" + alias + "\": " + code);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(code, alias, null);
			}
		});
	}

	static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}
}
