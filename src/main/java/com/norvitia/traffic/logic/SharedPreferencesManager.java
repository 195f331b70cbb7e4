/*
 * Process-wide wrapper around one private SharedPreferences file for app state.
 */
package com.norvitia.traffic.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 程序状态记录（SharedPreferences）
 */
public class SharedPreferencesManager {
	/** 状态文件名 */
	private static final String PREFS_NAME = "smartTraffic_state";

	private static SharedPreferencesManager instance = null;

	private SharedPreferences preferences;

	private SharedPreferencesManager(Context context) {
		// The application context is used, so the singleton does not hold on to whichever activity
		// created it.
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesManager getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesManager(context);
		}
		return instance;
	}

	public void putBoolean(String key, boolean value) {
		// commit writes synchronously on the calling thread.
		preferences.edit().putBoolean(key, value).commit();
	}
}
