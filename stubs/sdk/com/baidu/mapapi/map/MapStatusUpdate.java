// Stand-in for the Baidu map SDK's MapStatusUpdate (map renderer): a change of the zoom level or
// of the centre point, made by MapStatusUpdateFactory and applied by BaiduMap.setMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	// Float.NaN: 级别不变
	final float zoom;
	// null: 中心点不变
	final LatLng target;

	MapStatusUpdate(float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}
}
