// Stand-in for the Baidu map SDK's MapStatus (map renderer): the zoom level and the centre point
// of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public final float zoom;
	public final LatLng target;

	MapStatus(float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}
}
