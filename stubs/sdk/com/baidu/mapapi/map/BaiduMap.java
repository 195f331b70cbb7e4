// Stand-in for the Baidu map SDK's BaiduMap (map renderer): the state of the map shown by a
// MapView (zoom level and range, centre, traffic flag, markers) and its listeners. No map is
// drawn: markers show as small views in the MapView, placed by their position.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static interface OnMapStatusChangeListener {
		public void onMapStatusChangeStart(MapStatus status);

		public void onMapStatusChange(MapStatus status);

		public void onMapStatusChangeFinish(MapStatus status);
	}

	public static interface OnMarkerClickListener {
		/**
		 * @return 是否已处理这次点击
		 */
		public boolean onMarkerClick(Marker marker);
	}

	private MapView mMapView;
	private MapStatus mStatus = new MapStatus(12, new LatLng(0, 0));
	private float mMaxZoom = 19;
	private float mMinZoom = 3;
	private boolean mTrafficEnabled = false;
	// 已加上的标注，可由其他线程加入
	private final List<Marker> mMarkers = new ArrayList<Marker>();

	private OnMapStatusChangeListener mStatusListener;
	private OnMarkerClickListener mMarkerClickListener;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	BaiduMap(MapView mapView) {
		mMapView = mapView;
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public float getMaxZoomLevel() {
		return mMaxZoom;
	}

	public float getMinZoomLevel() {
		return mMinZoom;
	}

	/**
	 * A range given the other way round is taken as the range between the two levels. The current
	 * level is brought into the range.
	 */
	public void setMaxAndMinZoomLevel(float max, float min) {
		mMaxZoom = Math.max(max, min);
		mMinZoom = Math.min(max, min);
		mStatus = new MapStatus(limitZoom(mStatus.zoom), mStatus.target);
		mMapView.showStatus();
	}

	public void setTrafficEnabled(boolean enabled) {
		mTrafficEnabled = enabled;
		mMapView.showStatus();
	}

	boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	/**
	 * The change is made at once (no animation); the status listener then hears its start, the
	 * change and its end, in that order.
	 */
	public void setMapStatus(MapStatusUpdate update) {
		float zoom = Float.isNaN(update.zoom) ? mStatus.zoom : limitZoom(update.zoom);
		LatLng target = update.target != null ? update.target : mStatus.target;
		MapStatus start = mStatus;
		mStatus = new MapStatus(zoom, target);
		mMapView.showStatus();
		if (mStatusListener != null) {
			mStatusListener.onMapStatusChangeStart(start);
			mStatusListener.onMapStatusChange(mStatus);
			mStatusListener.onMapStatusChangeFinish(mStatus);
		}
	}

	private float limitZoom(float zoom) {
		return Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/**
	 * Removes every marker. Views added to the MapView itself stay.
	 */
	public void clear() {
		synchronized (mMarkers) {
			mMarkers.clear();
		}
		mMapView.removeMarkers();
	}

	/**
	 * May be called from any thread: the marker's view is added on the main thread, unless clear()
	 * came first. A marker without a position or an icon is not added.
	 */
	public void addOverlay(OverlayOptions options) {
		MarkerOptions markerOptions = (MarkerOptions) options;
		if (markerOptions.position == null || markerOptions.icon == null) {
			Log.w("BaiduMap", "marker without position or icon is not added");
			return;
		}
		final Marker marker = new Marker(markerOptions);
		synchronized (mMarkers) {
			mMarkers.add(marker);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mMarkers) {
					if (!mMarkers.contains(marker)) {
						return;
					}
				}
				mMapView.addMarker(marker);
			}
		});
	}

	void onMarkerClick(Marker marker) {
		if (mMarkerClickListener != null) {
			mMarkerClickListener.onMarkerClick(marker);
		}
	}
}
