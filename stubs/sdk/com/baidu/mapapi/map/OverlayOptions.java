// Stand-in for the Baidu map SDK's OverlayOptions (map renderer): what BaiduMap.addOverlay takes;
// markers (MarkerOptions) are the only overlays here.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
