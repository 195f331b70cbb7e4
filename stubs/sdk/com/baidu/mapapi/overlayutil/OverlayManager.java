// Stand-in for the Baidu map SDK's OverlayManager helper (map renderer): the base of an overlay
// group on a BaiduMap, which gives its markers' options and answers their clicks.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected BaiduMap mBaiduMap;

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	/**
	 * @return 这组覆盖物的选项，没有时为null
	 */
	public abstract List<OverlayOptions> getOverlayOptions();
}
