package com.wc.wisecreatehomeautomation.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version of the installed app, from the package manager.
 */
public class VersionUtils {

	/**
	 * The app's versionCode as text, e.g. "3".
	 */
	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
