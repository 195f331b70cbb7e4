/*
 * Reads the active network from ConnectivityManager and reports its type, whether it is WiFi,
 * whether it is a slow mobile network, and a type name. Most methods query fresh on each call.
 * isLowSpeedNetwork instead uses the networkInfo snapshot from initNetworkInfo, loading it on
 * first use or when refresh is true, so its answer can trail a network change until refreshed.
 */
package com.norvitia.traffic.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 网络状态工具类
 */
public class NetWorkUtil {
	private static final String TAG = "NetWorkUtil";

	/** 没有可用网络 */
	public static final int TYPE_NONE = -1;

	/** initNetworkInfo 记录的当前网络 */
	private static NetworkInfo networkInfo = null;

	/** getNetworkType 记录的当前网络类型 */
	private static int networkType = TYPE_NONE;

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null, and callers then see this as no network.
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 读取并记录当前网络信息
	 */
	public static void initNetworkInfo(Context context) {
		networkInfo = getActiveNetworkInfo(context);
		Log.d(TAG, "---initNetworkInfo " + (networkInfo == null ? "none" : networkInfo.getTypeName()));
	}

	/**
	 * 当前网络类型：ConnectivityManager.TYPE_WIFI、TYPE_MOBILE 等，没有网络时为 TYPE_NONE
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// An active network that isn't connected counts as none.
		if (info != null && info.isConnected()) {
			networkType = info.getType();
		} else {
			networkType = TYPE_NONE;
		}
		return networkType;
	}

	/**
	 * 是否连接了 WiFi
	 */
	public static boolean isWiFiConntected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 是否为低速网络（2G），使用 initNetworkInfo 记录的网络信息
	 */
	public static boolean isLowSpeedNetwork(Context context) {
		return isLowSpeedNetwork(context, false);
	}

	/**
	 * 是否为低速网络（2G）
	 * @param refresh true 时先重新读取当前网络信息
	 */
	public static boolean isLowSpeedNetwork(Context context, boolean refresh) {
		// A null networkInfo means either never loaded or no network at the last load, so while
		// there is no network every call reloads.
		if (refresh || networkInfo == null) {
			initNetworkInfo(context);
		}
		NetworkInfo info = networkInfo;
		// WiFi and other non-mobile types never count as low speed.
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// Only these 2G subtypes count as slow; 3G and 4G subtypes such as UMTS or LTE reach
		// default and return false.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	/**
	 * 当前网络类型名称（统计用）：WIFI、移动网络子类型名（如 EDGE、UMTS、LTE）或 NONE
	 */
	public static String getNetworkTypeName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Mobile networks report a subtype name such as "LTE" instead of the generic type
			// name.
			return info.getSubtypeName();
		}
		return info.getTypeName();
	}
}
