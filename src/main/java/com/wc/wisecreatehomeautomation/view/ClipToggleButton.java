/*
 * A ToggleButton that shows one of two stored drawables above its text. setDrawable must be called
 * before showDrawable, because showDrawable reads the stored drawable for the chosen state and
 * does not check it for null.
 */
package com.wc.wisecreatehomeautomation.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class ClipToggleButton extends ToggleButton {

	public ClipToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	public ClipToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Empty; the constructors call it.
	 */
	private void init() {

	}

	private Drawable onDraw, offDraw;

	public void setDrawable(Drawable on, Drawable off) {
		onDraw = on;
		offDraw = off;
	}

	/**
	 * Only changes the top drawable; the button's checked state is left as it is.
	 */
	public void showDrawable(Boolean on) {
		if (on) {
			Drawable t = onDraw;
			// Bounds are square, with both sides taken from the minimum height, so a drawable that
			// is not square is scaled to fit.
			Rect r = new Rect(0, 0, t.getMinimumHeight(), t.getMinimumHeight());
			t.setBounds(r);
			setCompoundDrawables(null, t, null, null);
		} else {
			Drawable t = offDraw;
			Rect r = new Rect(0, 0, t.getMinimumHeight(), t.getMinimumHeight());
			t.setBounds(r);
			setCompoundDrawables(null, t, null, null);
		}
	}

}
