// Stand-in for the Baidu speech demo core's MyWakeup: no audio and no model; the "kws-file" param
// ("assets:///name" or a file path) is read as UTF-8 text, one wake word a line, and a sentence said
// to SpeechSource that contains a wake word wakes it. One wake-up engine at a time.
package com.baidu.aip.asrwakeup3.core.wakeup;

import android.content.Context;
import android.speech.SpeechRecognizer;

import com.baidu.aip.asrwakeup3.core.SpeechSource;
import com.baidu.aip.asrwakeup3.core.util.MyLogger;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.IWakeupListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyWakeup implements SpeechSource.Ear {
	private static final String TAG = "MyWakeup";
	private static final String ASSETS = "assets:///";
	private static MyWakeup current;
	private final Context context;
	private IWakeupListener listener;
	private final List<String> words = new ArrayList<String>();

	public MyWakeup(Context context, IWakeupListener listener) {
		if (current != null) {
			current.release();
		}
		current = this;
		this.context = context;
		this.listener = listener;
	}

	public void setEventListener(IWakeupListener listener) {
		this.listener = listener;
	}

	public void start(Map<String, Object> params) {
		String file = String.valueOf(params.get("kws-file"));
		String error = null;
		words.clear();
		try {
			InputStream in = file.startsWith(ASSETS) ? context.getAssets().open(file.substring(ASSETS.length()))
					: new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.trim().length() > 0) {
					words.add(line.trim());
				}
			}
			reader.close();
			if (words.isEmpty()) {
				error = "唤醒词文件没有唤醒词：" + file;
			}
		} catch (IOException e) {
			error = "唤醒词文件无法读取：" + file;
		}
		if (error != null) {
			listener.onError(SpeechRecognizer.ERROR_CLIENT, error);
			return;
		}
		MyLogger.info(TAG, "唤醒词：" + words);
		SpeechSource.listen(this, false);
	}

	@Override
	public void hear(String sentence) {
		for (String word : words) {
			if (sentence.contains(word)) {
				listener.onSuccess(word);
				return;
			}
		}
	}

	public void stop() {
		SpeechSource.deaf(this);
		listener.onStop();
	}

	public void release() {
		stop();
		if (current == this) {
			current = null;
		}
	}
}
