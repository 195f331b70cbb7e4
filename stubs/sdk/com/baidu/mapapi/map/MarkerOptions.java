// Stand-in for the Baidu map SDK's MarkerOptions (map renderer): icon, position, extra data and
// stacking order of a marker to add.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	BitmapDescriptor icon;
	LatLng position;
	Bundle extraInfo;
	int zIndex = 0;

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions extraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	/**
	 * @param zIndex 层级，大的画在上面
	 */
	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
