// Stand-in for the Alibaba NLS Android SDK's SpeechRecognizerCallback: each event comes as its JSON
// message ({"header":{...,"status":..},"payload":{"result":..}}) and its status code.
package com.alibaba.idst.util;

public interface SpeechRecognizerCallback {
	void onRecognizedStarted(String message, int status);

	void onRecognizedResultChanged(String message, int status);

	void onRecognizedCompleted(String message, int status);

	void onTaskFailed(String message, int status);

	void onChannelClosed(String message, int status);
}
