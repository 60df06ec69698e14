package com.wc.wisecreatehomeautomation.media;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;

/**
 * The platform MediaController (play/pause, seek bar, times) as an IMediaController.
 */
public class AndroidMediaController extends MediaController implements IMediaController {

	public AndroidMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	/**
	 * Shows the controls for one second only.
	 */
	@Override
	public void showOnce(View view) {
		show(1000);
	}
}
