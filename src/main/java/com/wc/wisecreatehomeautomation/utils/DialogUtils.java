/*
 * Two factory methods build full-screen dialogs with the custom MyDialogStyle theme: one plain
 * loading dialog and one whose GifView plays a wake animation. Both show the dialog at once and
 * return it, so the caller must keep the reference and later pass it to closeDialog. The static
 * isCancel and isTouch flags are shared by both factories and are read at creation time.
 */
package com.wc.wisecreatehomeautomation.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.wc.wisecreatehomeautomation.R;
import com.wc.wisecreatehomeautomation.view.GifView;

public class DialogUtils {

	/**
	 * Read on every create call, so changing either flag affects all dialogs made afterwards, not
	 * ones already shown.
	 */
	public static Boolean isCancel = true;
	public static Boolean isTouch = false;

	/**
	 * 加载网络的dialog
	 */
	public static Dialog createLoadingDialog(Context context) {

		View v = LayoutInflater.from(context).inflate(
				R.layout.clip_loaddialog, null);// 得到加载view

		// Only the inner LinearLayout becomes the dialog content; the inflated root is not used
		// further.
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_mian);
		Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);// 创建自定义样式dialog

		loadingDialog.setCancelable(isCancel);// 是否可以按“返回键”消失 true 可以 false 不可以
		loadingDialog.setCanceledOnTouchOutside(isTouch);// 点击加载框以外的区域

		/**
		 * 将加载view添加到dialog中
		 */
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// The dialog is shown before it is returned, so callers must not call show() again.
		loadingDialog.show();

		return loadingDialog;
	}

	public static Dialog createVoiceDialog(Context context) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.clip_voicedialog, null);// 得到加载view

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.ll_mian);

		// The GIF resource is set before the dialog is built, so the animation is ready when the
		// dialog first appears.
		GifView gif = (GifView) v.findViewById(R.id.img_load);

		gif.setMovieResource(R.drawable.wake_background);

		Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);

		loadingDialog.setCancelable(isCancel);
		loadingDialog.setCanceledOnTouchOutside(isTouch);

		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		loadingDialog.show();

		return loadingDialog;
	}

	/**
	 * Null-safe: does nothing for null or for a dialog already hidden, so it can be called
	 * repeatedly.
	 */
	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
