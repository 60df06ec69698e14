/*
 * A TextView with a two-state text colour: red when checked and font_gery otherwise, with the flag
 * isCheck kept in step by setCheck.
 */
package com.wc.wisecreatehomeautomation.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;

@SuppressLint("AppCompatCustomView")
public class ClipTextView extends TextView {
	public boolean isCheck = false;

	public ClipTextView(Context context) {
		super(context);
		init();

	}

	public ClipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Field initialisers run before the constructor body, so isCheck is always false here and
		// new views start with font_gery.
		if (isCheck) {
			setTextColor(getResources().getColor(R.color.red));
		} else {
			setTextColor(getResources().getColor(R.color.font_gery));
		}
	}

	/**
	 * Each call sets colour and flag together; passing null throws on unboxing.
	 */
	public void setCheck(Boolean checked) {
		if (checked) {
			setTextColor(getResources().getColor(R.color.red));
			isCheck = true;
		} else {
			setTextColor(getResources().getColor(R.color.font_gery));
			isCheck = false;
		}
	}

}
