/*
 * Reads and writes string, int and boolean settings in one private preferences file. Each setter
 * calls commit, so the value is written before the setter returns and a following getter sees it.
 * All methods are static and take a Context only to reach the file.
 */
package com.norvitia.traffic.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 程序设置（SharedPreferences），全部设置存放在同一个文件中
 */
public class SharePreferencesSettings {
	/** 设置文件名 */
	private static final String PREFS_NAME = "smartTraffic_settings";

	public SharePreferencesSettings() {
	}

	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 取字符串设置，不存在时返回 null
	 */
	public static String getStringValue(Context context, String key) {
		// The null default lets callers tell a missing key from a stored empty string.
		return getPreferences(context).getString(key, null);
	}

	public static void setStringValue(Context context, String key, String value) {
		// commit writes synchronously; its boolean success result is ignored here, as in the other
		// setters.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static int getIntValue(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void setIntValue(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static boolean getBooleanValue(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void setBooleanValue(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}
}
