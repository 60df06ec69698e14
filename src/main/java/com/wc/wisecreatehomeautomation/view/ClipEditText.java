package com.wc.wisecreatehomeautomation.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its right end. Tapping the icon empties the text. The owner keeps
 * hasFoucs in step with the focus, and typing shows the icon only while it is set.
 */
@SuppressLint("AppCompatCustomView")
public class ClipEditText extends EditText {
	public boolean hasFoucs = false;
	private Drawable clear;

	public ClipEditText(Context context) {
		super(context);
		init();
	}

	public ClipEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		int size = (int) getTextSize();
		clear.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setIcon(hasFoucs && s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		setIcon(false);
	}

	/**
	 * Shows or hides the clear icon, keeping the other compound drawables.
	 */
	public void setIcon(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? clear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clear.getBounds().width()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}
}
