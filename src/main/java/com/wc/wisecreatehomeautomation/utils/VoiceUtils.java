package com.wc.wisecreatehomeautomation.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;

/**
 * Plays the short prompt sounds kept in the app's assets (mp3/tick.mp3, mp3/wake_*.mp3).
 */
public class VoiceUtils {

	/**
	 * Plays the asset at assetPath and frees the player when the sound ends or after time ms,
	 * whichever comes first. A sound that cannot be played is skipped, and none plays while
	 * the account menu's voice switch (AppConfig.voice) is off.
	 */
	public void LoadVocie(String assetPath, int time) {
		if (!"1".equals(AppConfig.voice)) {
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		final Runnable stop = new Runnable() {
			private boolean released = false;

			@Override
			public void run() {
				if (!released) {
					released = true;
					player.release();
				}
			}
		};
		try {
			AssetFileDescriptor afd = MyApplication.getApplication().getAssets().openFd(assetPath);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
			player.start();
		} catch (Exception e) {
			stop.run();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop.run();
			}
		});
		new Handler(Looper.getMainLooper()).postDelayed(stop, time);
	}
}
