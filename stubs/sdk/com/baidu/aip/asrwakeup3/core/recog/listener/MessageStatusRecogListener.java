// Stand-in for the Baidu speech demo core's MessageStatusRecogListener: turns recognition events
// into handler messages (1001 status text, 1003 error text, 1005 the sentence, 2 idle).
package com.baidu.aip.asrwakeup3.core.recog.listener;

import android.os.Handler;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;

public class MessageStatusRecogListener implements IRecogListener, IStatus {
	private final Handler handler;

	public MessageStatusRecogListener(Handler handler) {
		this.handler = handler;
	}

	public void onAsrReady() {
		send(WHAT_MESSAGE_STATUS, "请说话");
	}

	public void onAsrBegin() {
		send(WHAT_MESSAGE_STATUS, "正在识别...");
	}

	public void onAsrFinalResult(String[] results) {
		send(WHAT_MESSAGE_RESULT, results[0]);
	}

	public void onAsrFinishError(int errorCode, String errorMessage) {
		send(WHAT_MESSAGE_ERROR, errorMessage + "（错误码" + errorCode + "）");
	}

	public void onAsrExit() {
		send(STATUS_NONE, "识别结束");
	}

	private void send(int what, String text) {
		handler.sendMessage(handler.obtainMessage(what, text));
	}
}
