// Stand-in for ijkplayer's IjkMediaPlayer, without native code: nothing is decoded or rendered.
// prepareAsync opens the source on a worker thread (a file path or file://, http(s) answering 200,
// or a TCP connect to the host of rtsp/rtmp/other URLs) and reports prepared, or error
// (MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO). While playing, a worker reads the source and reports
// buffering (BUFFERING_START/END info, then the share of a known length read, 0 for a live
// stream) and completion at its end. Position is the play clock; the length of a source is not
// known without a demuxer, so the duration is 0, as for a live stream.
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
	private static final String TAG = "IjkMediaPlayer";
	private static final String[] LIBRARIES = { "ijkffmpeg", "ijksdl", "ijkplayer" };
	private static final int TIMEOUT = 5000;
	private static final int PREPARED = 1, COMPLETED = 2, BUFFERING = 3, ERROR = 5, INFO = 6;
	private static boolean librariesLoaded;
	private static String profiledLib;
	private static long profileBegin;

	/**
	 * Events always go to the main thread here. ijkplayer posts them on the looper of the thread
	 * that created the player, and falls back to the main looper only when that thread has none.
	 */
	private final Handler events = new Handler(Looper.getMainLooper());
	private String path;
	private InputStream source;
	private long length, read, position, startedAt;
	private boolean playing, reading, released;
	private float leftVolume = 1f, rightVolume = 1f;
	private OnPreparedListener onPrepared;
	private OnCompletionListener onCompletion;
	private OnBufferingUpdateListener onBufferingUpdate;
	private OnErrorListener onError;
	private OnInfoListener onInfo;

	/** With no loader nothing is loaded: this stand-in has no native libraries. */
	public static synchronized void loadLibrariesOnce(IjkLibLoader libLoader) {
		if (!librariesLoaded) {
			if (libLoader != null) {
				for (String lib : LIBRARIES) {
					libLoader.loadLibrary(lib);
				}
			}
			librariesLoaded = true;
		}
	}

	public static synchronized void native_profileBegin(String libName) {
		profiledLib = libName;
		profileBegin = SystemClock.uptimeMillis();
	}

	public static synchronized void native_profileEnd() {
		if (profiledLib != null) {
			Log.i(TAG, "profile " + profiledLib + ": " + (SystemClock.uptimeMillis() - profileBegin) + " ms");
			profiledLib = null;
		}
	}

	public void setDisplay(SurfaceHolder holder) {
		// nothing is rendered
	}

	public void setDataSource(String path) {
		this.path = path;
	}

	public void prepareAsync() {
		final String p = path;
		new Thread("ijk-prepare") {
			@Override
			public void run() {
				try {
					InputStream in = open(p);
					synchronized (IjkMediaPlayer.this) {
						if (released) {
							in.close();
							return;
						}
						source = in;
						read = 0;
						position = 0;
					}
					post(PREPARED, 0);
				} catch (Exception e) {
					Log.w(TAG, "cannot open " + p + ": " + e);
					post(ERROR, MEDIA_ERROR_IO);
				}
			}
		}.start();
	}

	private InputStream open(String p) throws IOException {
		Uri uri = Uri.parse(p);
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme)) {
			File file = new File(scheme == null ? p : uri.getPath());
			length = file.length();
			return new FileInputStream(file);
		}
		if (scheme.startsWith("http")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(p).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			length = connection.getContentLength();
			return connection.getInputStream();
		}
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(uri.getHost(),
				uri.getPort() > 0 ? uri.getPort() : "rtmp".equals(scheme) ? 1935 : 554), TIMEOUT);
		length = -1;
		return socket.getInputStream();
	}

	public synchronized void start() {
		if (source == null || playing) {
			return;
		}
		playing = true;
		startedAt = SystemClock.uptimeMillis();
		if (!reading) {
			reading = true;
			final InputStream in = source;
			new Thread("ijk-read") {
				@Override
				public void run() {
					readSource(in);
				}
			}.start();
		}
		notifyAll();
	}

	private void readSource(InputStream in) {
		byte[] buffer = new byte[8192];
		int percent = -1;
		post(INFO, MEDIA_INFO_BUFFERING_START);
		try {
			for (int n; ; ) {
				synchronized (this) {
					while (!playing && source == in) {
						wait();
					}
					if (source != in) {
						return;
					}
				}
				if ((n = in.read(buffer)) < 0) {
					break;
				}
				int now;
				synchronized (this) {
					read += n;
					now = length > 0 ? (int) Math.min(100, read * 100 / length) : 0;
				}
				if (percent < 0) {
					post(INFO, MEDIA_INFO_BUFFERING_END);
				}
				if (now != percent) {
					post(BUFFERING, percent = now);
				}
			}
			synchronized (this) {
				if (source != in) {
					return;
				}
				pause();
			}
			post(COMPLETED, 0);
		} catch (Exception e) {
			synchronized (this) {
				if (source != in) {
					return;
				}
			}
			Log.w(TAG, "read " + path + ": " + e);
			post(ERROR, MEDIA_ERROR_IO);
		}
	}

	public synchronized void pause() {
		if (playing) {
			position += SystemClock.uptimeMillis() - startedAt;
			playing = false;
		}
	}

	private synchronized void stop() {
		pause();
		if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
				Log.w(TAG, "close " + path + ": " + e);
			}
			source = null;
		}
		reading = false;
		notifyAll();
	}

	public synchronized void release() {
		stop();
		released = true;
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	/**
	 * Only the play clock moves here: the read worker goes on from where it is in the source.
	 * ijkplayer's seekTo seeks the stream itself.
	 */
	public synchronized void seekTo(long msec) {
		position = msec;
		startedAt = SystemClock.uptimeMillis();
	}

	public synchronized long getCurrentPosition() {
		return playing ? position + SystemClock.uptimeMillis() - startedAt : position;
	}

	public long getDuration() {
		return 0;
	}

	/** There is no audio output; the volume is only kept. */
	public synchronized void setVolume(float leftVolume, float rightVolume) {
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPrepared = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletion = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdate = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onError = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		onInfo = listener;
	}

	private void post(final int event, final int arg) {
		events.post(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					dispatch(event, arg);
				}
			}
		});
	}

	private void dispatch(int event, int arg) {
		if (event == PREPARED && onPrepared != null) {
			onPrepared.onPrepared(this);
		} else if (event == BUFFERING && onBufferingUpdate != null) {
			onBufferingUpdate.onBufferingUpdate(this, arg);
		} else if (event == INFO && onInfo != null) {
			onInfo.onInfo(this, arg, 0);
		} else if (event == COMPLETED || event == ERROR && (onError == null || !onError.onError(this, MEDIA_ERROR_UNKNOWN, arg))) {
			if (onCompletion != null) {
				onCompletion.onCompletion(this);
			}
		}
	}
}
