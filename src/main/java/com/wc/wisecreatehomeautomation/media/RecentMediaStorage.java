package com.wc.wisecreatehomeautomation.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the last played media addresses, newest first, in shared preferences.
 */
public class RecentMediaStorage {
	private static final int MAX_COUNT = 10;
	private Context context;

	public RecentMediaStorage(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Moves url to the head of the list on a background thread, keeping at most MAX_COUNT entries.
	 */
	public void saveUrlAsync(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveUrl(context, url);
			}
		}).start();
	}

	private static synchronized void saveUrl(Context context, String url) {
		SharedPreferences sp = context.getSharedPreferences("recent_media", Context.MODE_PRIVATE);
		String saved = sp.getString("urls", "");
		List<String> urls = new ArrayList<String>();
		if (!TextUtils.isEmpty(saved)) {
			urls.addAll(Arrays.asList(saved.split("\n")));
		}
		urls.remove(url);
		urls.add(0, url);
		while (urls.size() > MAX_COUNT) {
			urls.remove(urls.size() - 1);
		}
		sp.edit().putString("urls", TextUtils.join("\n", urls)).commit();
	}
}
