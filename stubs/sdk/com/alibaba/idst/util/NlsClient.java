// Stand-in for the Alibaba NLS Android SDK's NlsClient: makes one-sentence recognition requests.
package com.alibaba.idst.util;

public class NlsClient {
	public SpeechRecognizer createRecognizerRequest(SpeechRecognizerCallback callback) {
		return new SpeechRecognizer(callback);
	}
}
