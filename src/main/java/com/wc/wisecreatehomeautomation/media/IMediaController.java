package com.wc.wisecreatehomeautomation.media;

import android.view.View;
import android.widget.MediaController;

/**
 * Contract for a controller overlay that drives a MediaController.MediaPlayerControl and is shown,
 * shown with a timeout, or hidden over an anchor view.
 */
public interface IMediaController {

    /**
     * Supplies the player whose state this controller reads and controls.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * Set the view that acts as the anchor for the control view.
     * 
     * @param view The view to which to anchor the controller when it is
     *            visible.
     */
    public void setAnchorView(View view);

    /**
     * @param enabled Whether the controller is enabled.
     */
    public void setEnabled(boolean enabled);

    /**
     * Show the controller on screen.
     */
    public void show();

    /**
     * Show the controller on screen but quickly hide it. It useful when we need
     * to display progress or message but immediately fade out
     */
    public void showOnce(View view);

    /**
     * Show the controller on screen for the given timeout.
     * 
     * @param timeout The timeout in milliseconds.
     */
    public void show(int timeout);

    /**
     * Remove the controller from the screen.
     */
    public void hide();

    /**
     * @return true if controller is visible, false otherwise
     */
    public boolean isShowing();

} // end of IMediaController interface
