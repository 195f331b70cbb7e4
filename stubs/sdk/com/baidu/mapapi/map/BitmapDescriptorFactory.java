// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (map renderer): marker pictures decoded
// from the app's drawables with the context given to SDKInitializer.
package com.baidu.mapapi.map;

import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(BitmapFactory.decodeResource(SDKInitializer.getContext().getResources(), resId));
	}
}
