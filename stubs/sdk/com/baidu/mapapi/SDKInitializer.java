// Stand-in for the Baidu map SDK's SDKInitializer (map renderer): keeps the application context
// that the map classes load their resources with (BitmapDescriptorFactory.fromResource).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * @return initialize时给的应用Context
	 * @throws IllegalStateException 还没有调用initialize
	 */
	public static Context getContext() {
		if (sContext == null) {
			throw new IllegalStateException("SDKInitializer.initialize has not been called");
		}
		return sContext;
	}
}
