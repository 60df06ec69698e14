/*
 * A non-cancellable two-button dialog with a title and two messages, sized from the width passed
 * in. Both messages are wrapped by hand: autoSplitText inserts newlines where a line would exceed
 * the text area and counts them in hang. That count then shifts a coloured, clickable span on the
 * first message, so the span stays on the same characters after wrapping. Button clicks report to
 * the listener and dismiss the dialog; a click on the span instead sets isClick and dismisses
 * without calling the listener.
 */
package com.wc.wisecreatehomeautomation.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.common.public_function;

public class ClipPowerDialog extends Dialog implements View.OnClickListener {

	private boolean cancelable = false;
	private OnDialogPowerButtonClickListener listener;
	private int width = 0, height = 0;
	/**
	 * Running count of newlines inserted by autoSplitText, used to offset the clickable span in
	 * message1.
	 */
	private int hang = 0;
	/**
	 * Set only by a click on the span in message1; callers can check it after dismissal to tell
	 * that case apart from a button click.
	 */
	public boolean isClick = false;
	private String title, message1, message2, strOk, strCancel;

	public interface OnDialogPowerButtonClickListener {
		void onDialogPowerButtonClick(boolean ok);
	}

	public ClipPowerDialog(Context context, final String title, final String message1,
			final String message2, final String strPositive, final String strNegative,
			Integer dialogW, Integer dialogH,
			OnDialogPowerButtonClickListener onDialogPowerButtonClickListener) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.title = title;
		this.message1 = message1;
		this.message2 = message2;
		this.strOk = strPositive;
		this.strCancel = strNegative;
		// dialogW and dialogH are unboxed here, so both must be non-null.
		this.width = dialogW;
		this.height = dialogH;
		this.listener = onDialogPowerButtonClickListener;
	}

	private TextView tv_title;
	private TextView tv_ok, tv_cancel;
	private TextView tv_message1, tv_message2;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_powerdialog);

		setCanceledOnTouchOutside(cancelable);
		setCancelable(cancelable);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		tv_message1 = (TextView) findViewById(R.id.tv_message1);
		tv_message2 = (TextView) findViewById(R.id.tv_message2);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		tv_ok.setText(strOk);
		tv_ok.setOnClickListener(this);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_cancel.setText(strCancel);
		tv_cancel.setOnClickListener(this);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		// width is narrowed before autoSplitText runs, so wrapping uses the narrowed window width,
		// not the value passed in.
		width = width - public_function.dip2px(context, 40);
		params.width = width;

		getWindow().setAttributes(params);
		tv_message1.setText(message1);
		tv_message2.setText(message2);
		// Message2 is wrapped first and hang is reset afterwards, so only newlines added to
		// message1 move the span.
		tv_message2.setText(autoSplitText(tv_message2));
		hang = 0;
		tv_message1.setText(autoSplitText(tv_message1));

		tv_message1.setClickable(true);
		SpannableStringBuilder ssb = new SpannableStringBuilder(tv_message1
				.getText());

		// The span covers characters 112 to 124, plus hang; for example, if wrapping adds 2
		// newlines to message1, colour and click apply to 114 to 126.
		ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#328AF7")),
				112 + hang, 124 + hang, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		tv_message1.setMovementMethod(LinkMovementMethod.getInstance());
		TextClick spb = new TextClick();
		ssb.setSpan(spb, 112 + hang, 124 + hang, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_message1.setText(ssb);
	}

	/**
	 * Inserts newlines so that each line, measured with tv's paint, fits the text area. It also
	 * adds the number of inserted newlines to hang.
	 */
	private String autoSplitText(final TextView tv) {
		// Example: a line whose characters add up to 1.5 times the available width gets one
		// newline where the next character would overflow, raising hang by 1.
		final String rawText = tv.getText().toString(); // 原始文本
		final Paint tvPaint = tv.getPaint(); // paint，包含字体等信息
		// Available width is the current width minus dip2px of 30 and of 20, presumably the text
		// view's side margins.
		final float tvWidth = width
				- public_function.dip2px(context, 30)
				- public_function.dip2px(context, 20); // 控件可用宽度

		// 将原始文本按行拆分
		final String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");
		// Lines that already fit are copied whole; only an overflowing line is measured character
		// by character.
		final StringBuilder sbNewText = new StringBuilder();
		for (final String rawTextLine : rawTextLines) {
			if (tvPaint.measureText(rawTextLine) <= tvWidth) {
				// 如果整行宽度在控件可用宽度之内，就不处理了
				sbNewText.append(rawTextLine);
			} else {
				// 如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
				float lineWidth = 0;
				for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
					final char ch = rawTextLine.charAt(cnt);
					lineWidth += tvPaint.measureText(String.valueOf(ch));
					if (lineWidth <= tvWidth) {
						sbNewText.append(ch);
					} else {
						hang++;
						sbNewText.append("\n");
						lineWidth = 0;
						// Stepping cnt back makes the character that overflowed be measured again
						// as the first one of the new line.
						--cnt;
					}
				}
			}
			// This newline re-joins the split source lines and is not counted in hang.
			sbNewText.append("\n");
		}
		// 把结尾多余的\n去掉
		if (!rawText.endsWith("\n")) {
			// Removes the separator added after the final line so output ends with a newline only
			// when the input did.
			sbNewText.deleteCharAt(sbNewText.length() - 1);
		}
		return sbNewText.toString();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_ok) {
			listener.onDialogPowerButtonClick(true);
		} else if (view.getId() == R.id.tv_cancel) {
			listener.onDialogPowerButtonClick(false);
		}
		// Both buttons close the dialog after the listener returns.
		dismiss();
	}

	private class TextClick extends ClickableSpan {
		@Override
		public void onClick(View widget) {
			try {
				isClick = true;
				dismiss();
			} catch (Exception e) {
			}

		}
	}
}
