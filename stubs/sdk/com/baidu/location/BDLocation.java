// Stand-in for the Baidu location SDK's BDLocation (location device): one fix as the platform's
// LocationManager gave it, with the address the platform's Geocoder found for it, if any.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	private double latitude;
	private double longitude;
	private String addr;
	private int locType;

	BDLocation(double latitude, double longitude, String addr, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addr = addr;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return 地址，平台找不到地址时为null
	 */
	public String getAddrStr() {
		return addr;
	}

	/**
	 * @return TypeGpsLocation 或 TypeNetWorkLocation，按给出定位的平台定位源
	 */
	public int getLocType() {
		return locType;
	}
}
