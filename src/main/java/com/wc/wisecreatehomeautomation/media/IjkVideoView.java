/*
 * Plays one media address through an IjkMediaPlayer drawn on a SurfaceView child, and acts as the
 * MediaPlayerControl for an attached controller. setVideoPath releases the old player, creates a
 * new one and starts preparing it asynchronously. The player's listeners move currentState through
 * the STATE_ constants. targetState keeps the last start or pause request, and seekWhenPrepared
 * keeps a pending seek, so onPrepared can apply both. An optional TableLayout HUD is rebuilt on
 * each change, and the static backgroundPlayer lets a player outlive its view.
 */
package com.wc.wisecreatehomeautomation.media;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view that plays one address with an IjkMediaPlayer on a SurfaceView filling the frame.
 * start/pause asked for before the player is prepared take effect once it is.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;
	/**
	 * Indexed by state + 1, so STATE_ERROR (-1) maps to "error" and STATE_COMPLETED (5) to
	 * "completed"; the order must follow the constant values.
	 */
	private static final String[] STATE_NAMES = { "error", "idle", "preparing", "prepared", "playing", "paused", "completed" };

	/**
	 * The player left playing by enterBackground, after its view went away.
	 */
	private static IjkMediaPlayer backgroundPlayer;

	private String path;
	private IjkMediaPlayer player;
	/**
	 * currentState is what the player has reached; targetState is what the caller last asked for.
	 */
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	/**
	 * Position in ms asked for before the player could seek; 0 means none pending.
	 */
	private long seekWhenPrepared;
	private int bufferPercent;
	private boolean sound = true;
	private SurfaceHolder surfaceHolder;
	private IMediaController controller;
	private TableLayout hudView;
	private IMediaPlayer.OnBufferingUpdateListener bufferListener;

	public IjkVideoView(Context context) {
		super(context);
		init();
	}

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		SurfaceView surface = new SurfaceView(getContext());
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Either the surface or the player may come first: surfaceCreated attaches an existing
		// player, and openVideo attaches an existing surface.
		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				surfaceHolder = holder;
				if (player != null) {
					player.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				surfaceHolder = holder;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Clearing the holder keeps a later openVideo from attaching a destroyed surface.
				surfaceHolder = null;
				if (player != null) {
					player.setDisplay(null);
				}
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setVideoPath(String path) {
		this.path = path;
		// A new address drops any seek saved for the previous one.
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		// Passing false keeps targetState, so a start() called before setVideoPath still plays
		// once the new player is prepared.
		release(false);
		// A null or empty path leaves no player, so the view stays IDLE.
		if (TextUtils.isEmpty(path)) {
			updateHud();
			return;
		}
		bufferPercent = 0;
		player = new IjkMediaPlayer();
		player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				currentState = STATE_PREPARED;
				mp.setVolume(sound ? 1f : 0f, sound ? 1f : 0f);
				if (controller != null) {
					controller.setEnabled(true);
				}
				// Now that the state is PREPARED, seekTo reaches the player and resets
				// seekWhenPrepared to 0.
				if (seekWhenPrepared != 0) {
					seekTo((int) seekWhenPrepared);
				}
				// Only a pending start is replayed; after a pending pause the prepared player
				// stays stopped.
				if (targetState == STATE_PLAYING) {
					start();
				}
				updateHud();
			}
		});
		player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				currentState = STATE_COMPLETED;
				targetState = STATE_COMPLETED;
				if (controller != null) {
					controller.hide();
				}
				updateHud();
			}
		});
		player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				currentState = STATE_ERROR;
				targetState = STATE_ERROR;
				if (controller != null) {
					controller.hide();
				}
				updateHud();
				// Returning true reports the error as handled.
				return true;
			}
		});
		player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				updateHud();
				return true;
			}
		});
		player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(IMediaPlayer mp, int percent) {
				bufferPercent = percent;
				if (bufferListener != null) {
					bufferListener.onBufferingUpdate(mp, percent);
				}
				updateHud();
			}
		});
		// If setting the source or preparing throws, both states become ERROR and the player
		// object remains; isInPlaybackState stays false, so the controller is attached disabled.
		try {
			player.setDataSource(path);
			if (surfaceHolder != null) {
				player.setDisplay(surfaceHolder);
			}
			player.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (Exception e) {
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
		}
		attachMediaController();
		updateHud();
	}

	public void setMediaController(IMediaController controller) {
		// The old controller is hidden before it is replaced so it doesn't stay on screen.
		if (this.controller != null) {
			this.controller.hide();
		}
		this.controller = controller;
		attachMediaController();
	}

	private void attachMediaController() {
		// Wiring needs both a player and a controller; a controller set before setVideoPath is
		// wired by openVideo's call.
		if (player != null && controller != null) {
			controller.setMediaPlayer(this);
			controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
			// Disabled until prepared; onPrepared enables it.
			controller.setEnabled(isInPlaybackState());
		}
	}

	/**
	 * The table shows the address, the player state, the time and the buffered percentage.
	 */
	public void setHudView(TableLayout hudView) {
		this.hudView = hudView;
		updateHud();
	}

	private void updateHud() {
		if (hudView == null) {
			return;
		}
		// The whole table is rebuilt on each call, not updated in place.
		hudView.removeAllViews();
		addHudRow("url", path);
		addHudRow("state", STATE_NAMES[currentState + 1]);
		if (isInPlaybackState()) {
			// Integer division: 65000 ms into 120000 ms shows "65/120s".
			addHudRow("time", getCurrentPosition() / 1000 + "/" + getDuration() / 1000 + "s");
		}
		addHudRow("buffer", bufferPercent + "%");
	}

	private void addHudRow(String name, String value) {
		TableRow row = new TableRow(getContext());
		TextView tv_name = new TextView(getContext());
		tv_name.setText(name + ": ");
		TextView tv_value = new TextView(getContext());
		tv_value.setText(value);
		row.addView(tv_name);
		row.addView(tv_value);
		hudView.addView(row);
	}

	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
		bufferListener = listener;
	}

	/**
	 * Turns the sound on (full volume) or off (muted) now and for the next player.
	 */
	public void setSound(boolean on) {
		sound = on;
		if (player != null) {
			player.setVolume(on ? 1f : 0f, on ? 1f : 0f);
		}
	}

	/**
	 * True only for PREPARED, PLAYING, PAUSED or COMPLETED with a player present.
	 */
	private boolean isInPlaybackState() {
		return player != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	@Override
	public void start() {
		// Before preparation this only records the target; onPrepared calls start again.
		if (isInPlaybackState()) {
			player.start();
			currentState = STATE_PLAYING;
			updateHud();
		}
		targetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		if (isInPlaybackState() && player.isPlaying()) {
			player.pause();
			currentState = STATE_PAUSED;
			updateHud();
		}
		// Recorded even when nothing was playing, so a later onPrepared won't start playback.
		targetState = STATE_PAUSED;
	}

	@Override
	public int getDuration() {
		return isInPlaybackState() ? (int) player.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? (int) player.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int msec) {
		// A seek to 0 before preparation is stored as 0, which onPrepared treats as no seek.
		if (isInPlaybackState()) {
			player.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// bufferPercent restarts at 0 for each player opened.
		return player != null ? bufferPercent : 0;
	}

	@Override
	public boolean canPause() {
		return isInPlaybackState();
	}

	/**
	 * A live stream has no duration, so it cannot be seeked.
	 */
	@Override
	public boolean canSeekBackward() {
		// getDuration is -1 before preparation, so seeking is refused until then too.
		return getDuration() > 0;
	}

	@Override
	public boolean canSeekForward() {
		return getDuration() > 0;
	}

	/**
	 * The player's audio is not bound to a platform audio session, so this is 0 (none).
	 */
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	public void stopPlayback() {
		release(true);
	}

	/**
	 * Releases the player; clearTargetState also forgets a pending start or pause.
	 */
	public void release(boolean clearTargetState) {
		// With no player this does nothing, and the states stay as they were.
		if (player != null) {
			// Clearing the static reference keeps stopBackgroundPlay from releasing this player a
			// second time.
			if (backgroundPlayer == player) {
				backgroundPlayer = null;
			}
			player.release();
			player = null;
			currentState = STATE_IDLE;
			// openVideo passes false, so a pending start carries over to the new player.
			if (clearTargetState) {
				targetState = STATE_IDLE;
			}
			updateHud();
		}
	}

	/**
	 * Set in the default shared preferences under "pref.enable_background_play".
	 */
	public boolean isBackgroundPlayEnabled() {
		// Defaults to false when the preference was never set.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref.enable_background_play", false);
	}

	/**
	 * Keeps the player running without a picture after the view leaves the screen.
	 */
	public void enterBackground() {
		if (player != null) {
			player.setDisplay(null);
			backgroundPlayer = player;
		}
	}

	/**
	 * Stops and frees a player that another view left playing in the background.
	 */
	public void stopBackgroundPlay() {
		if (backgroundPlayer != null) {
			backgroundPlayer.release();
			backgroundPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lifted while in playback state toggles the controller; other touches pass
		// straight to the superclass.
		if (event.getAction() == MotionEvent.ACTION_UP && isInPlaybackState() && controller != null) {
			if (controller.isShowing()) {
				controller.hide();
			} else {
				controller.show();
			}
		}
		return super.onTouchEvent(event);
	}
}
