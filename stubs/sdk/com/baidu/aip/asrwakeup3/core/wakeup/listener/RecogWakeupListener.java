// Stand-in for the Baidu speech demo core's RecogWakeupListener: a wake word is sent to the app's
// handler as Message{what=7001, obj="唤醒成功，唤醒词：<word>"}; stop and errors go to MyLogger.
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

import android.os.Handler;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.util.MyLogger;

public class RecogWakeupListener implements IWakeupListener, IStatus {
	private static final String TAG = "RecogWakeupListener";
	private final Handler handler;

	public RecogWakeupListener(Handler handler) {
		this.handler = handler;
	}

	public void onSuccess(String word) {
		handler.sendMessage(handler.obtainMessage(STATUS_WAKEUP_SUCCESS, "唤醒成功，唤醒词：" + word));
	}

	public void onStop() {
		MyLogger.info(TAG, "唤醒已停止");
	}

	public void onError(int errorCode, String errorMessage) {
		MyLogger.info(TAG, "唤醒错误：" + errorMessage + "（错误码" + errorCode + "）");
	}
}
