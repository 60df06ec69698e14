/*
 * Draws the inherited image through a circular clip whose diameter is the shorter view side,
 * rebuilding the circle on every draw so it follows size changes.
 */
package com.wc.wisecreatehomeautomation.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is drawn clipped to the largest circle centred in the view.
 */
@SuppressLint("AppCompatCustomView")
public class ClipImageView extends ImageView {
	/**
	 * Reused across draws so no path is allocated per frame; it is reset before each use.
	 */
	private Path clip = new Path();

	public ClipImageView(Context context) {
		super(context);
	}

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		// For a 200x100 view the circle is centred at (100, 50) with radius 50.
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// save and restore keep the clip from reaching whatever the canvas draws after this view.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
