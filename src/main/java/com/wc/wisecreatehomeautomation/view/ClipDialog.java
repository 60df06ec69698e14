/*
 * Builds the dialog in onCreate from the clip_dialog layout, using the strings given to the
 * constructor, and centres its window. Both buttons share this class as their click listener, and
 * onClick tells them apart by view id.
 */
package com.wc.wisecreatehomeautomation.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;

/**
 * Message dialog with a title and one or two buttons. An empty negative text gives a one-button
 * dialog. The listener is told which button was tapped, then the dialog dismisses itself.
 */
public class ClipDialog extends Dialog implements View.OnClickListener {

	/**
	 * Must not be null: onClick calls it without a check.
	 */
	private OnDialogButtonClickListener listener;
	private String title, message, strOk, strCancel;

	public interface OnDialogButtonClickListener {
		void onDialogButtonClick(boolean isPositive);
	}

	public ClipDialog(Context context, final String title, final String message,
			final String strPositive, final String strNegative,
			OnDialogButtonClickListener listener) {
		super(context, R.style.MyDialog);
		this.title = title;
		this.message = message;
		this.strOk = strPositive;
		this.strCancel = strNegative;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_dialog);

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView tv_message = (TextView) findViewById(R.id.tv_message);
		TextView tv_ok = (TextView) findViewById(R.id.tv_ok);
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		// A null or empty title hides the title view instead of leaving a blank row.
		if (TextUtils.isEmpty(title)) {
			tv_title.setVisibility(View.GONE);
		} else {
			tv_title.setText(title);
		}
		tv_message.setText(message);
		tv_ok.setText(strOk);
		tv_ok.setOnClickListener(this);
		if (TextUtils.isEmpty(strCancel)) {
			tv_cancel.setVisibility(View.GONE);
			// The view with id line is hidden along with the cancel button.
			findViewById(R.id.line).setVisibility(View.GONE);
		} else {
			tv_cancel.setText(strCancel);
			tv_cancel.setOnClickListener(this);
		}
		// Centre gravity is set on the window's attributes and written back, since changing the
		// copy alone has no effect.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View view) {
		// OK reports true and cancel reports false; these are the only two views given this
		// listener.
		if (view.getId() == R.id.tv_ok) {
			listener.onDialogButtonClick(true);
		} else if (view.getId() == R.id.tv_cancel) {
			listener.onDialogButtonClick(false);
		}
		// Runs after the listener returns, so the dialog closes after either button.
		dismiss();
	}
}
