package com.wc.wisecreatehomeautomation.common;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.wc.wisecreatehomeautomation.db.AreaModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyApplication extends Application {

	private static MyApplication instance;
	// activities between onStart and onStop; none means the app is in the background
	private static int startedCount = 0;
	private final List<Activity> activities = new ArrayList<Activity>();
	private List<AreaModel> build;
	private List<String> sceneno;
	private OkHttpClient okHttpClient;

	public static MyApplication getApplication() {
		return instance;
	}

	public static boolean isAppBackground() {
		return startedCount <= 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		startedCount = 0;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedCount++;
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedCount--;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}
		});
		// 网络变化时重新连接网关
		registerReceiver(new NetworkStateListener(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** Finishes every activity that is still open. */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public synchronized OkHttpClient initOKHttp() {
		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS).build();
		}
		return okHttpClient;
	}

	public List<AreaModel> getBuild() {
		return build;
	}

	public void setBuild(List<AreaModel> build) {
		this.build = build;
	}

	public List<String> getSceneno() {
		return sceneno;
	}

	public void setSceneno(List<String> sceneno) {
		this.sceneno = sceneno;
	}
}
