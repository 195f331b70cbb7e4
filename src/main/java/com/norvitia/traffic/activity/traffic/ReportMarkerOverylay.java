/*
 * Binds to a BaiduMap as an overlay manager that supplies no overlay options (null) and returns
 * false on every marker click.
 */
package com.norvitia.traffic.activity.traffic;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.overlayutil.OverlayManager;

import java.util.List;

public class ReportMarkerOverylay extends OverlayManager {

	public ReportMarkerOverylay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		return null;
	}

}
