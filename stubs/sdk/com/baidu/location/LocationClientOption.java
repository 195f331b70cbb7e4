// Stand-in for the Baidu location SDK's LocationClientOption (location device). LocationClient
// uses the scan span and the provider priority; the other settings belong to the Baidu service
// (GPS switch, coordinate system, POI, cache) and are only kept: the platform's fixes are taken as
// they come, from both the GPS and the network provider.
package com.baidu.location;

public class LocationClientOption {
	// 网络定位优先；其他值为GPS优先
	public static final int NetWorkFirst = 2;

	boolean openGps = false;
	String coorType;
	String serviceName;
	boolean poiExtraInfo = false;
	String addrType;
	int scanSpan = 0;
	int priority = 1;
	int poiNumber = 0;
	boolean disableCache = false;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	/**
	 * @param scanSpan 两次定位的最短间隔（毫秒）
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}
}
