// Stand-in for the Baidu speech demo core's MyLogger: logs, and hands each line to the app's
// handler as Message{what=0, obj="[INFO]"+text}.
package com.baidu.aip.asrwakeup3.core.util;

import android.os.Handler;
import android.util.Log;

public class MyLogger {
	private static Handler handler;

	public static void setHandler(Handler handler) {
		MyLogger.handler = handler;
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
		Handler h = handler;
		if (h != null) {
			h.sendMessage(h.obtainMessage(0, "[INFO]" + message));
		}
	}
}
