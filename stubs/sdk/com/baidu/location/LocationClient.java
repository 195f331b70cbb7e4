// Stand-in for the Baidu location SDK's LocationClient (location device): fixes come from the
// platform's android.location.LocationManager (GPS and network providers), so the host supplies
// the position. start() gives the listener the last known fix and then every update, on the main
// thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private Context mContext;
	private LocationManager mLocationManager;
	private BDLocationListener mListener;
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private LocationListener mPlatformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		// Providers switched on or off change nothing here: the next fix comes through
		// onLocationChanged.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		String[] providers = providers();
		Location last = null;
		for (int i = 0; i < providers.length; i++) {
			try {
				// A scan span under 1000 ms is passed on unchanged, so the platform keeps sending
				// fixes, whereas the Baidu SDK then locates only once.
				mLocationManager.requestLocationUpdates(providers[i], mOption.scanSpan, 0, mPlatformListener,
						Looper.getMainLooper());
				if (last == null) {
					last = mLocationManager.getLastKnownLocation(providers[i]);
				}
			} catch (SecurityException e) {
				Log.e(TAG, "no location permission for " + providers[i], e);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "no provider " + providers[i], e);
			}
		}
		// Handed over after start() returns, as the platform's own updates are.
		if (last != null) {
			final Location fix = last;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(fix);
				}
			});
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacksAndMessages(null);
		mLocationManager.removeUpdates(mPlatformListener);
	}

	/**
	 * 按定位优先级排列的平台定位源
	 */
	private String[] providers() {
		if (mOption.priority == LocationClientOption.NetWorkFirst) {
			return new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		}
		return new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	}

	private void deliver(Location location) {
		if (!mStarted || mListener == null) {
			return;
		}
		int locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation;
		// Latitude and longitude are the platform's WGS84 values whatever coordinate type the
		// option names, whereas the Baidu SDK converts fixes to the requested system.
		mListener.onReceiveLocation(new BDLocation(location.getLatitude(), location.getLongitude(),
				findAddress(location), locType));
	}

	/**
	 * 用平台的Geocoder查地址，查不到时返回null
	 */
	private String findAddress(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> list = new Geocoder(mContext, Locale.CHINA).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (list == null || list.isEmpty()) {
				return null;
			}
			Address address = list.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				sb.append(address.getAddressLine(i));
			}
			return sb.length() > 0 ? sb.toString() : null;
		} catch (IOException e) {
			Log.e(TAG, "geocoder failed", e);
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
