/*
 * Performs startup initialization into the global Variable fields. initServerUrl fills the four
 * server addresses from a raw resource and must run before the first request. init records screen
 * size and device id and stores the current version code under "dbversion". The shared timer is
 * created once, when the class loads.
 */
package com.norvitia.traffic.logic;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;

/**
 * 程序启动时的全局初始化
 */
public class MainManager {
	private static final String TAG = "MainManager";

	/** 全局定时器：请求超时、延时任务都排在这里 */
	public static Timer timer;

	static {
		// The timer runs as a daemon thread, so pending tasks do not keep the process alive.
		timer = new Timer("MainManager", true);
	}

	/**
	 * 读取服务器地址设置（res/raw/serverurl，每行 KEY=VALUE），在发出第一个请求之前调用
	 */
	public static void initServerUrl(Context context) {
		InputStream in = context.getResources().openRawResource(R.raw.serverurl);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf('=');
				// Lines without '=' or starting with '=' are skipped, as are unknown keys.
				if (index <= 0) {
					continue;
				}
				String key = line.substring(0, index);
				String value = line.substring(index + 1);
				if ("SERVER_SOFT_URL".equals(key)) {
					Variable.SERVER_SOFT_URL = value;
				} else if ("SERVER_IMAGE_URL".equals(key)) {
					Variable.SERVER_IMAGE_URL = value;
				} else if ("SERVER_VIDEO_URL".equals(key)) {
					Variable.SERVER_VIDEO_URL = value;
				} else if ("SERVER_MESSAGE_URL".equals(key)) {
					Variable.SERVER_MESSAGE_URL = value;
				}
			}
			Log.i(TAG, "---initServerUrl " + Variable.SERVER_SOFT_URL);
		} catch (IOException e) {
			Log.e(TAG, "---initServerUrl error---");
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader also closes the wrapped stream. The raw stream is closed
				// directly only if the reader was never created.
				if (reader != null) {
					reader.close();
				} else {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化屏幕尺寸、设备标识，并记录当前数据版本号。
	 * 在启动页的工作线程中调用，不能创建 Handler。
	 */
	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Variable.Size.SCREEN_WIDTH = dm.widthPixels;
		Variable.Size.SCREEN_HEIGHT = dm.heightPixels;

		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty ANDROID_ID leaves DEVICE_ID at its previous value.
		if (!Util.isStringEmpty(deviceId)) {
			Variable.DEVICE_ID = deviceId;
		}

		// 启动页在本次初始化之前读取 "dbversion"：首次启动或升级后版本号不同，不预加载 banner 和广告；
		// 之后启动时版本号相同，才使用预加载
		SharePreferencesSettings.setIntValue(context, "dbversion", ApplicationUtil.getVersionCode(context));
		Log.i(TAG, "---init " + Variable.Size.SCREEN_WIDTH + "x" + Variable.Size.SCREEN_HEIGHT);
	}
}
