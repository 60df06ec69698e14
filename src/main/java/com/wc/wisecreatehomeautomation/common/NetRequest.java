package com.wc.wisecreatehomeautomation.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Request;

/**
 * Older query style: the query object travels URL-encoded in the address,
 * baseURL + getData + encode + errorMessage, and the call is a POST with an empty body.
 */
public class NetRequest {

	public static String baseURL = AppConfig.testURL + "/";
	public static String getData = "getdata?getObject=";
	public static String errorMessage = "&errorMessage=true";
	private static NetRequest mInstance;

	/** Answer of a call, delivered on the main thread. */
	public interface DataCallBack {
		void requestSuccess(String result) throws Exception;

		void requestFailure(Request request, IOException e);
	}

	private NetRequest() {
	}

	public static synchronized NetRequest getInstance() {
		if (mInstance == null) {
			mInstance = new NetRequest();
		}
		return mInstance;
	}

	/** A stored procedure call: table(whereArgs). */
	public String selectProcedure(String table, String whereArgs, String typeDesc, String userCode, String verifyNo) {
		return query(table + "(" + whereArgs + ")", null, typeDesc, userCode, verifyNo);
	}

	/** A select from table with a where clause. */
	public String selectParams(String table, String whereArgs, String typeDesc, String userCode, String verifyNo) {
		return query(table, whereArgs, typeDesc, userCode, verifyNo);
	}

	private String query(String object, String where, String typeDesc, String userCode, String verifyNo) {
		JSONObject json = new JSONObject();
		try {
			json.put("DBOBJECT", object);
			json.put("WHERE", where);
			json.put("TYPEDESC", typeDesc);
			json.put("USER_ID", userCode);
			json.put("VERIFY_NO", verifyNo);
			return URLEncoder.encode(json.toString(), "UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e("NetRequest", "query: " + e.getMessage());
			return "";
		}
	}

	public void postRequestAsync(String url, DataCallBack callBack) {
		NetHttpUtils.getInstance().postRequestAsync(url, "", callBack);
	}
}
