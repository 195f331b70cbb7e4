// Stand-in for the Baidu map SDK's MapView (map renderer): a FrameLayout holding a BaiduMap. No
// tiles are drawn; its children are a plain map area (0), zoom buttons (1) and a line showing the
// level and the traffic flag (2), as the SDK's own view has its controls at 1 and 2. Markers are
// small ImageViews placed by their position (Web Mercator, 256 pixels per world at level 0), and
// tapping one reaches the map's marker-click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private BaiduMap mMap;
	private View mGround;
	private TextView mStatusText;
	private List<ImageView> mMarkerViews = new ArrayList<ImageView>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new BaiduMap(this);

		mGround = new View(context);
		mGround.setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xDF));
		addView(mGround, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout zoomButtons = new LinearLayout(context);
		zoomButtons.setOrientation(LinearLayout.VERTICAL);
		zoomButtons.addView(zoomButton(context, "+", 1));
		zoomButtons.addView(zoomButton(context, "-", -1));
		addView(zoomButtons, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.BOTTOM));

		mStatusText = new TextView(context);
		mStatusText.setTextColor(Color.DKGRAY);
		addView(mStatusText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.BOTTOM));
		showStatus();
	}

	private Button zoomButton(Context context, String text, final int step) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mMap.getMapStatus().zoom + step));
			}
		});
		return button;
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// Nothing is drawn continuously, so there is nothing to pause or resume.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.clear();
	}

	/**
	 * 级别、中心或路况改变后更新文字并重新摆放标注
	 */
	void showStatus() {
		MapStatus status = mMap.getMapStatus();
		mStatusText.setText("级别 " + Math.round(status.zoom) + (mMap.isTrafficEnabled() ? "  实时路况" : ""));
		requestLayout();
	}

	void addMarker(final Marker marker) {
		ImageView view = new ImageView(getContext());
		if (marker.icon.bitmap != null) {
			view.setImageBitmap(marker.icon.bitmap);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMap.onMarkerClick(marker);
			}
		});
		view.setTag(marker);
		// Above the map area and the markers of a lower or equal zIndex.
		int index = indexOfChild(mGround) + 1;
		for (int i = 0; i < mMarkerViews.size(); i++) {
			ImageView other = mMarkerViews.get(i);
			if (((Marker) other.getTag()).zIndex <= marker.zIndex) {
				index = Math.max(index, indexOfChild(other) + 1);
			}
		}
		mMarkerViews.add(view);
		addView(view, index, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void removeMarkers() {
		for (int i = 0; i < mMarkerViews.size(); i++) {
			removeView(mMarkerViews.get(i));
		}
		mMarkerViews.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		MapStatus status = mMap.getMapStatus();
		double worldSize = 256 * Math.pow(2, status.zoom);
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < mMarkerViews.size(); i++) {
			ImageView view = mMarkerViews.get(i);
			Marker marker = (Marker) view.getTag();
			// The marker's point is the middle of its lower edge.
			int x = (int) Math.round(width / 2.0
					+ (marker.position.longitude - status.target.longitude) / 360 * worldSize);
			int y = (int) Math.round(height / 2.0
					+ (mercator(status.target.latitude) - mercator(marker.position.latitude)) / (2 * Math.PI) * worldSize);
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			view.layout(x - w / 2, y - h, x - w / 2 + w, y);
		}
	}

	private static double mercator(double latitude) {
		double rad = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + rad / 2));
	}
}
