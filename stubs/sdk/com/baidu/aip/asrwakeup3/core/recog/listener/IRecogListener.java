// Stand-in for the Baidu speech demo core's IRecogListener: the recognition events MyRecognizer reports.
package com.baidu.aip.asrwakeup3.core.recog.listener;

public interface IRecogListener {
	void onAsrReady();

	void onAsrBegin();

	void onAsrFinalResult(String[] results);

	void onAsrFinishError(int errorCode, String errorMessage);

	void onAsrExit();
}
