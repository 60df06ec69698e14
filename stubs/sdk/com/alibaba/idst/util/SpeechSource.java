// Stand-in for what the user says into the Alibaba NLS recognizer (no audio is decoded): a run says
// whole sentences here, in order; a started recognition task hears the next one.
package com.alibaba.idst.util;

import java.util.LinkedList;

public final class SpeechSource {
	private static final LinkedList<String> said = new LinkedList<String>();

	public static synchronized void say(String sentence) {
		said.add(sentence);
	}

	public static synchronized void clear() {
		said.clear();
	}

	static synchronized String next() {
		return said.poll();
	}
}
