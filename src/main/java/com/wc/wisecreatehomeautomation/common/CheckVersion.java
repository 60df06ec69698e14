package com.wc.wisecreatehomeautomation.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Update to a newer version: asks first (AUTOUPDATE "1" forces the update without asking and
 * without a cancel button), downloads downUrl to download/wc.apk on external storage with its
 * progress shown, then starts the installer.
 */
public class CheckVersion {

	private static final String TAG = CheckVersion.class.getSimpleName();
	private final Context context;
	private final String downUrl;
	private final boolean force;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ProgressDialog progressDialog;
	private Call call;

	public CheckVersion(Context context, String downUrl, String autoUpdate) {
		this.context = context;
		this.downUrl = downUrl;
		this.force = "1".equals(autoUpdate);
	}

	public void checkUpdate() {
		if (force) {
			download();
			return;
		}
		new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("是否下载并安装新版本？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void download() {
		final File file = new File(Environment.getExternalStorageDirectory() + "/download", "wc.apk");
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("正在下载");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		if (!force) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					call.cancel();
				}
			});
		}
		progressDialog.show();
		call = MyApplication.getApplication().initOKHttp().newCall(new Request.Builder().url(downUrl).build());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call c, IOException e) {
				Log.d(TAG, "download failed: " + e.getMessage());
				finish(null, c.isCanceled() ? null : "下载失败");
			}

			@Override
			public void onResponse(Call c, Response response) {
				try {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					long total = response.body().contentLength();
					file.getParentFile().mkdirs();
					try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buf = new byte[8192];
						long done = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							if (total > 0) {
								final int percent = (int) (done * 100 / total);
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.setProgress(percent);
									}
								});
							}
						}
					}
					finish(file, null);
				} catch (IOException e) {
					onFailure(c, e);
				} finally {
					response.close();
				}
			}
		});
	}

	// on the main thread: closes the progress, then installs file or shows the message
	private void finish(final File file, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				if (file != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.startActivity(intent);
				} else if (message != null) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
