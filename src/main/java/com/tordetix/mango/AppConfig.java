package com.tordetix.mango;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;

/**
 * App-wide settings and views. The settings come from the manifest's meta-data.
 */
public class AppConfig {
	public static Context context;
	public static Activity activity;
	public static FrameLayout rootLayout;
	/**
	 * Set when the root layout is already the activity's content, so initEngine does not set it.
	 */
	public static boolean contentAttached;
	/**
	 * While set, touches on the game view are dropped.
	 */
	public static boolean inputLocked;
	/**
	 * The game server's base URL (ending in '/'): the ServerUrl setting, read when AppConfig is first
	 * used, which is after the host activity is known.
	 */
	public static String serverUrl = getSetting("ServerUrl");

	public static String getAppId() {
		return context.getPackageName();
	}

	/**
	 * The version name, or "" when the package cannot be read.
	 */
	public static String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(getAppId(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppKey() {
		return getSetting("AppKey");
	}

	/**
	 * Reads a meta-data string of the host activity's package; null when there is none.
	 */
	protected static String getSetting(String name) {
		try {
			Context c = DialogRegistry.activity;
			return c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (Exception e) {
			return null;
		}
	}
}
