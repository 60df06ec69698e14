/*
 * A LinearLayout that can switch to an empty-state display by inflating the page_empty layout into
 * itself.
 */
package com.wc.wisecreatehomeautomation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.wc.wisecreatehomeautomation.R;

public class ClipLoadLinearLayout extends LinearLayout {
	private Context context;

	public ClipLoadLinearLayout(Context context) {
		super(context);
	}

	public ClipLoadLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ClipLoadLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Empty; the one-argument constructor skips it.
	 */
	private void initView() {
	}

	public void setEmptyPage() {
		// Attaches the inflated layout as children of this view; each call adds another copy.
		LayoutInflater.from(getContext()).inflate(R.layout.page_empty, this);
	}

}
