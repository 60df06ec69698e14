// Stand-in for the Baidu speech demo core's MyRecognizer: no audio; while listening it hears the next
// sentence said to SpeechSource and reports it as the final result, or after NO_SPEECH_MS of
// nothing (or stop() before any speech) ends with the no-speech error. One recognizer at a time:
// a new one releases the previous.
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.baidu.aip.asrwakeup3.core.SpeechSource;
import com.baidu.aip.asrwakeup3.core.recog.listener.IRecogListener;

import java.util.Map;

public class MyRecognizer implements SpeechSource.Ear {
	public static final long NO_SPEECH_MS = 5000;
	private static MyRecognizer current;
	private final IRecogListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean listening;
	private final Runnable silence = new Runnable() {
		@Override
		public void run() {
			end(null);
		}
	};

	public MyRecognizer(Context context, IRecogListener listener) {
		if (current != null) {
			current.release();
		}
		current = this;
		this.listener = listener;
	}

	public void start(Map<String, Object> params) {
		cancel();
		listening = true;
		listener.onAsrReady();
		handler.postDelayed(silence, NO_SPEECH_MS);
		SpeechSource.listen(this, true);
	}

	@Override
	public void hear(String sentence) {
		if (listening) {
			listener.onAsrBegin();
			end(sentence);
		}
	}

	public void stop() {
		if (listening) {
			end(null);
		}
	}

	public void cancel() {
		if (listening) {
			quiet();
			listener.onAsrExit();
		}
	}

	public void release() {
		cancel();
		if (current == this) {
			current = null;
		}
	}

	private void quiet() {
		listening = false;
		handler.removeCallbacks(silence);
		SpeechSource.deaf(this);
	}

	private void end(String sentence) {
		quiet();
		if (sentence == null) {
			listener.onAsrFinishError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, "没有检测到说话");
		} else {
			listener.onAsrFinalResult(new String[] { sentence });
		}
		listener.onAsrExit();
	}
}
