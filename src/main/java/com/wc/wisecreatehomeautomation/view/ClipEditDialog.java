/*
 * An editable prompt dialog with a title, a single-line text field and one or two buttons.
 * Constructor arguments fix the title and button labels, while the public hintStr and text fields
 * must be set before the dialog is first shown, because onCreate reads them once. Clicking OK
 * passes the trimmed field text to the listener, Cancel passes an empty string, and both then
 * dismiss the dialog.
 */
package com.wc.wisecreatehomeautomation.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;

public class ClipEditDialog extends Dialog implements android.view.View.OnClickListener {

	private boolean cancelable = true;
	private OnEditDialogButtonClickListener listener;
	private String title, strOk, strCancel;
	/**
	 * Optional hint and initial text; empty or null values leave the field unchanged.
	 */
	public String hintStr, text;

	public interface OnEditDialogButtonClickListener {
		void onEditDialogButtonClick(boolean ok, String text);
	}

	public ClipEditDialog(Context context, final String title,
			final String strPositive, final String strNegative,
			OnEditDialogButtonClickListener listener) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.title = title;
		this.strOk = strPositive;
		this.strCancel = strNegative;
		this.listener = listener;
	}

	private TextView tv_title;
	private TextView tv_ok, tv_cancel;
	private EditText et_message;
	private Context context;

	private View line;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_editdialog);

		setCanceledOnTouchOutside(cancelable);
		setCancelable(cancelable);

		tv_title = (TextView) findViewById(R.id.tv_title);
		et_message = (EditText) findViewById(R.id.et_message);
		if (!TextUtils.isEmpty(hintStr)) {
			et_message.setHint(hintStr);
		}
		if (!TextUtils.isEmpty(text)) {
			et_message.setText(text);
			// Puts the cursor after the preset text so typing continues at its end.
			et_message.setSelection(et_message.getText().length());
		}
		// The 10-character limit is attached after setText, so it constrains later edits rather
		// than the preset text.
		InputFilter[] filters = { new InputFilter.LengthFilter(10) };// 这里设置允许输入的字数
		et_message.setFilters(filters);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		line = findViewById(R.id.line);
		// An empty or null title hides the title view entirely.
		if (TextUtils.isEmpty(title)) {
			tv_title.setVisibility(View.GONE);
		} else {
			tv_title.setVisibility(View.VISIBLE);
			tv_title.setText(title);
		}
		// With no cancel label the dialog becomes single-button: the cancel view and its divider
		// line are hidden and never get a click listener.
		if (TextUtils.isEmpty(strCancel)) {
			tv_cancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			tv_ok.setText(strOk);
		} else {
			tv_ok.setText(strOk);
			tv_cancel.setText(strCancel);
			tv_cancel.setOnClickListener(this);
		}
		tv_ok.setOnClickListener(this);
		// Centres the dialog window on screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;

		getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_ok) {
			String txt = et_message.getText().toString().trim();
			// The listener is called before dismiss(), so it can still read dialog state.
			listener.onEditDialogButtonClick(true, txt);
		} else if (view.getId() == R.id.tv_cancel) {
			listener.onEditDialogButtonClick(false, "");
		}
		// Runs for every click handled here, so either button closes the dialog.
		dismiss();
	}

}
