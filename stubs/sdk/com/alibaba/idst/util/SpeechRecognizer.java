// Stand-in for the Alibaba NLS Android SDK's SpeechRecognizer (one sentence per task, no server, no
// decoding): start() needs a token and an appkey, else the task fails (onTaskFailed, status
// 40000001 / 40020105, start() < 0); the sentence heard is the next one said to SpeechSource
// (taken at start or while audio is sent); stop() completes the task with it. With no sentence,
// audio longer than the max start silence (16 kHz 16-bit mono) completes it with an empty result.
// Inverse text normalization is not applied: the text is returned as said.
package com.alibaba.idst.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class SpeechRecognizer {
	private static final int SUCCESS = 20000000;
	private static final int BYTES_PER_MS = 32;
	private final SpeechRecognizerCallback callback;
	private String token, appkey, taskId, heard;
	private boolean intermediate, inverseTextNormalization, running;
	private int maxStartSilence;
	private long bytes;
	private Integer started;

	SpeechRecognizer(SpeechRecognizerCallback callback) {
		this.callback = callback;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void enableIntermediateResult(boolean enable) {
		intermediate = enable;
	}

	public void enableInverseTextNormalization(boolean enable) {
		inverseTextNormalization = enable;
	}

	public void setMaxStartSilence(int ms) {
		maxStartSilence = ms;
	}

	/** The task starts once; later calls return the first call's result. */
	public synchronized int start() {
		if (started != null) {
			return started;
		}
		taskId = UUID.randomUUID().toString().replace("-", "");
		if (TextUtils.isEmpty(token)) {
			started = fail(40000001, "Gateway:ACCESS_DENIED:the token is empty or invalid");
		} else if (TextUtils.isEmpty(appkey)) {
			started = fail(40020105, "Gateway:APPKEY_NOT_EXIST:the appkey is not set");
		} else {
			running = true;
			callback.onRecognizedStarted(event("RecognitionStarted", SUCCESS, null), SUCCESS);
			take();
			started = 0;
		}
		return started;
	}

	public synchronized int sendAudio(byte[] data, int length) {
		if (!running) {
			return -1;
		}
		bytes += length;
		take();
		if (heard == null && maxStartSilence > 0 && bytes >= (long) maxStartSilence * BYTES_PER_MS) {
			complete();
		}
		return length;
	}

	public synchronized int stop() {
		if (running) {
			complete();
		}
		return 0;
	}

	private void take() {
		if (heard == null && (heard = SpeechSource.next()) != null && intermediate) {
			callback.onRecognizedResultChanged(event("RecognitionResultChanged", SUCCESS, heard), SUCCESS);
		}
	}

	private void complete() {
		running = false;
		callback.onRecognizedCompleted(event("RecognitionCompleted", SUCCESS, heard == null ? "" : heard), SUCCESS);
		callback.onChannelClosed(event("ChannelClosed", SUCCESS, null), SUCCESS);
	}

	private int fail(int status, String text) {
		callback.onTaskFailed(event("TaskFailed", status, text), status);
		callback.onChannelClosed(event("ChannelClosed", status, null), status);
		return -1;
	}

	private String event(String name, int status, String result) {
		try {
			JSONObject header = new JSONObject().put("namespace", "SpeechRecognizer").put("name", name)
					.put("status", status).put("task_id", taskId)
					.put("message_id", UUID.randomUUID().toString().replace("-", ""));
			JSONObject json = new JSONObject().put("header", header);
			if (status != SUCCESS) {
				header.put("status_text", result);
			} else if (result != null) {
				json.put("payload", new JSONObject().put("result", result).put("duration", bytes / BYTES_PER_MS));
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
