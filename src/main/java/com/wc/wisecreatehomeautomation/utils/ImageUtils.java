package com.wc.wisecreatehomeautomation.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows network images in image views.
 */
public class ImageUtils {
	private Handler handler;

	public ImageUtils(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Downloads the image at url on a worker thread and sets it on the main thread. If the
	 * download fails or gives no image, the view keeps its current image.
	 */
	public void display(final ImageView view, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bt = GetImagePathUtils.getBitmap(url);
					if (bt != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								view.setImageBitmap(bt);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
