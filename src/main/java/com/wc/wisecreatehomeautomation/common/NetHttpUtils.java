package com.wc.wisecreatehomeautomation.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls the cloud server. Bodies are JSON: requestid, user_id and verify_no at the top, every
 * other field of the model inside "datas". Answers reach the callback on the main thread.
 */
public class NetHttpUtils {

	private static final String TAG = NetHttpUtils.class.getSimpleName();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static NetHttpUtils mInstance;

	private NetHttpUtils() {
	}

	public static synchronized NetHttpUtils getInstance() {
		if (mInstance == null) {
			mInstance = new NetHttpUtils();
		}
		return mInstance;
	}

	public String selectParams(NetParasModel p) {
		return envelope(p.requestid, p.user_id, p.verify_no, "itemid", p.itemid, "itemvalue", p.itemvalue,
				"itemparas", p.itemparas, "itemkey", p.itemkey, "code", p.code);
	}

	public String sendMessageParams(NetMessageParasModel p) {
		return envelope(p.requestid, p.user_id, null, "phone", p.phone);
	}

	public String sendMessageParams(NetLoginParasModel p) {
		return envelope(p.requestid, null, null, "username", p.username, "password", p.password);
	}

	public String addUserParams(NetUserParasModel p) {
		return envelope(p.requestid, p.user_id, p.verify_no, "groupcode", p.groupcode, "usercode", p.usercode,
				"username", p.username, "userpass", p.userpass, "usertype", p.usertype, "remarks", p.remarks,
				"diedate", p.diedate, "code", p.code);
	}

	public String NetSetUserParams(NetSetUserParasModel p) {
		return envelope(p.requestid, p.user_id, p.verify_no, "usercode", p.usercode, "username", p.username,
				"remarks", p.remarks, "imagetype", p.imagetype, "image", p.image);
	}

	// null values are left out (JSONObject.put drops them)
	private static String envelope(String requestid, String userId, String verifyNo, String... datas) {
		JSONObject json = new JSONObject();
		try {
			json.put("requestid", requestid);
			json.put("user_id", userId);
			json.put("verify_no", verifyNo);
			JSONObject d = new JSONObject();
			for (int i = 0; i < datas.length; i += 2) {
				d.put(datas[i], datas[i + 1]);
			}
			json.put("datas", d);
		} catch (JSONException e) {
			Log.e(TAG, "envelope: " + e.getMessage());
		}
		return json.toString();
	}

	public void postRequestAsync(String url, String body, NetRequest.DataCallBack callBack) {
		Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
		enqueue(request, callBack);
	}

	public void getRequestAsync(String url, NetRequest.DataCallBack callBack) {
		enqueue(new Request.Builder().url(url).get().build(), callBack);
	}

	private void enqueue(final Request request, final NetRequest.DataCallBack callBack) {
		MyApplication.getApplication().initOKHttp().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				Log.d(TAG, request.url() + " failed: " + e.getMessage());
				post(new Runnable() {
					@Override
					public void run() {
						callBack.requestFailure(request, e);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) {
				final String result;
				try {
					result = response.body().string();
				} catch (IOException e) {
					onFailure(call, e);
					return;
				} finally {
					response.close();
				}
				post(new Runnable() {
					@Override
					public void run() {
						try {
							callBack.requestSuccess(result);
						} catch (Exception e) {
							Log.e(TAG, request.url() + " requestSuccess: " + e);
						}
					}
				});
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
