// Stand-in for the microphone of the Baidu wake-up and recognition engines (no audio is decoded):
// a run says whole sentences here, in order; each is heard, on the main thread, by the recognizer
// if one is listening, otherwise by the wake-up engine; while neither listens, sentences wait.
package com.baidu.aip.asrwakeup3.core;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public final class SpeechSource {
	public interface Ear {
		void hear(String sentence);
	}

	private static final LinkedList<String> said = new LinkedList<String>();
	private static Ear wakeup, recognizer;
	private static Handler main;
	private static final Runnable HEAR = new Runnable() {
		@Override
		public void run() {
			Ear ear;
			String sentence;
			synchronized (SpeechSource.class) {
				ear = recognizer != null ? recognizer : wakeup;
				if (ear == null || said.isEmpty()) {
					return;
				}
				sentence = said.poll();
			}
			ear.hear(sentence);
			pump();
		}
	};

	public static synchronized void say(String sentence) {
		said.add(sentence);
		pump();
	}

	public static synchronized void clear() {
		said.clear();
	}

	public static synchronized void listen(Ear ear, boolean recognizing) {
		if (recognizing) {
			recognizer = ear;
		} else {
			wakeup = ear;
		}
		pump();
	}

	public static synchronized void deaf(Ear ear) {
		if (recognizer == ear) {
			recognizer = null;
		}
		if (wakeup == ear) {
			wakeup = null;
		}
	}

	/** One sentence per turn of the main loop, so what a sentence sets off runs before the next is heard. */
	private static synchronized void pump() {
		if (said.isEmpty() || (wakeup == null && recognizer == null)) {
			return;
		}
		if (main == null || main.getLooper() != Looper.getMainLooper()) {
			main = new Handler(Looper.getMainLooper());
		}
		if (!main.hasMessages(0)) {
			main.post(HEAR);
		}
	}
}
