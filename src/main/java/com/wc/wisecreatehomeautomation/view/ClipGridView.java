/*
 * Lets a screen react to taps on empty grid space. onTouchEvent checks where a released touch
 * lands and calls the registered listener when it lands on no item.
 */
package com.wc.wisecreatehomeautomation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that reports a tap released over blank space, where no item lies.
 */
public class ClipGridView extends GridView {
	private OnTouchBlankPositionListener blankListener;

	public interface OnTouchBlankPositionListener {
		void onTouchBlank(MotionEvent event);
	}

	public ClipGridView(Context context) {
		super(context);
	}

	public ClipGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchBlankPositionListener(OnTouchBlankPositionListener listener) {
		blankListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Requires a listener, an enabled grid and a lift of the last pointer (masked action);
		// INVALID_POSITION from pointToPosition means no item lies under the point.
		if (blankListener != null && isEnabled() && event.getActionMasked() == MotionEvent.ACTION_UP
				&& pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
			blankListener.onTouchBlank(event);
		}
		// The grid's normal touch handling still runs after the listener.
		return super.onTouchEvent(event);
	}
}
