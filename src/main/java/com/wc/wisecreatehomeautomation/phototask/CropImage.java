package com.wc.wisecreatehomeautomation.phototask;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image file named by "image-path" in place, keeping the centre part of the shape
 * aspectX:aspectY, and returns RESULT_OK with the same "image-path". With "scale" a large image is
 * first scaled down so that its longer side is at most MAX_SIDE. An unreadable image gives
 * RESULT_CANCELED.
 */
public class CropImage extends Activity {
	private static final int MAX_SIDE = 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra("image-path");
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);

		BitmapFactory.Options options = new BitmapFactory.Options();
		if (intent.getBooleanExtra("scale", false)) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
		}
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path, options);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX > 0 && aspectY > 0) {
			if (width * aspectY > height * aspectX) {
				width = height * aspectX / aspectY;
			} else {
				height = width * aspectY / aspectX;
			}
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		try {
			FileOutputStream out = new FileOutputStream(path);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("image-path", path);
		setResult(RESULT_OK, result);
		finish();
	}
}
