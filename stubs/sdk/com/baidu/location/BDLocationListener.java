// Stand-in for the Baidu location SDK's BDLocationListener (location device).
package com.baidu.location;

public interface BDLocationListener {
	/**
	 * 每次得到定位时回调，在主线程
	 */
	public void onReceiveLocation(BDLocation location);

	/**
	 * POI查询结果；这里的定位设备不查POI，不会回调
	 */
	public void onReceivePoi(BDLocation poiLocation);
}
