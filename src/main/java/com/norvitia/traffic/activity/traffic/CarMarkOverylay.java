/*
 * Shows a popup view on the map when a marker is clicked. onMarkerClick passes the marker to
 * displayView, which reads "DISPLAY_NAME" from the marker's extra bundle into the popup's
 * tv_crossTime text, attaches the popup to the MapView and makes it visible. Tapping that text
 * hides the popup again. The constructor supplies the popup view and MapView, and every click
 * reuses them.
 */
package com.norvitia.traffic.activity.traffic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.norvitia.traffic.R;

import java.util.List;

/**
 * 实现点速度覆盖物点击弹出窗
 */
public class CarMarkOverylay extends OverlayManager {
	private String TAG = CarMarkOverylay.class.getSimpleName(); 
	private Context mContext = null;
	private MapView mapView = null;
	private View popView = null;
	private BaiduMap mBaiduMap = null;
	private Drawable marker = null;
	
	/**
	 * Looked up from popView on each display and null until the first marker click, so setListener
	 * does nothing before then.
	 */
	private TextView tvAcrosstimeTextView = null;

	public CarMarkOverylay(Context mContext , BaiduMap mBaiduMap, MapView mapView,
			View popView) {
		super(mBaiduMap);
		this.mBaiduMap = mBaiduMap;
		this.mContext = mContext;
		this.popView = popView;
		this.mapView = mapView;
	}
	private void setListener(){

		if(tvAcrosstimeTextView != null){
			tvAcrosstimeTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popView.getVisibility()==View.VISIBLE){
						popView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	private void displayView(Marker marker) {
		// The marker must carry an extra bundle with LATITUDE, LONGITUDE and DISPLAY_NAME entries.
		Bundle bundle = marker.getExtraInfo();
		LatLng location = new LatLng(bundle.getDouble("LATITUDE"), bundle.getDouble("LONGITUDE"));
		tvAcrosstimeTextView = (TextView) popView.findViewById(R.id.tv_crossTime);
		tvAcrosstimeTextView.setText(bundle.getString("DISPLAY_NAME"));
		// A view may have only one parent, so the popup is detached before it is added again. A
		// second marker click therefore moves the same popup instead of throwing
		// IllegalStateException.
		if (popView.getParent() == mapView) {
			mapView.removeView(popView);
		}
		mapView.addView(popView, new MapViewLayoutParams.Builder()
		.align(16, 4).width(-2).height(-2)
		.build());
		popView.setVisibility(View.VISIBLE);
		setListener();
	}
	
	@Override
	public List<OverlayOptions> getOverlayOptions() {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		this.displayView(marker);
		return false;
	}
}
