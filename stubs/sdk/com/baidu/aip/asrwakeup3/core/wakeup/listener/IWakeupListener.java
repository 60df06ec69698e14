// Stand-in for the Baidu speech demo core's IWakeupListener: the wake-up events MyWakeup reports.
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

public interface IWakeupListener {
	void onSuccess(String word);

	void onStop();

	void onError(int errorCode, String errorMessage);
}
