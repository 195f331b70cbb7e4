// Stand-in for the Baidu map SDK's Marker (map renderer): a marker on the map, as added from its
// MarkerOptions.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	final BitmapDescriptor icon;
	final LatLng position;
	final Bundle extraInfo;
	final int zIndex;

	Marker(MarkerOptions options) {
		icon = options.icon;
		position = options.position;
		extraInfo = options.extraInfo;
		zIndex = options.zIndex;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}
}
