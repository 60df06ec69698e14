package com.wc.wisecreatehomeautomation.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * ClipEditText that follows its own focus: the clear icon shows while focused and not empty.
 */
public class ClipCEditText extends ClipEditText {

	public ClipCEditText(Context context) {
		super(context);
	}

	public ClipCEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		hasFoucs = focused;
		setIcon(focused && getText().length() > 0);
	}

	/**
	 * Adds a filter that drops spaces from typed or pasted text, after the filters already set.
	 */
	public void setEditTextInputSpace(EditText editText) {
		InputFilter[] old = editText.getFilters();
		InputFilter[] filters = new InputFilter[old.length + 1];
		System.arraycopy(old, 0, filters, 0, old.length);
		filters[old.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String s = source.subSequence(start, end).toString();
				return s.indexOf(' ') < 0 ? null : s.replace(" ", "");
			}
		};
		editText.setFilters(filters);
	}
}
