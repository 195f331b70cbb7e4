/*
 * Draws one day of a vehicle's route as markers on a Baidu map. onCreate reads the point list and
 * current index from the extras. initView then builds the map and registers CarMarkOverylay as the
 * marker click listener, and showMarkers adds one marker per point with usable coordinates. Each
 * marker carries a Bundle with LATITUDE, LONGITUDE and DISPLAY_NAME for the overlay's popup. The
 * four icons are created with the activity and recycled in onDestroy after the MapView is
 * destroyed.
 */
package com.norvitia.traffic.activity.carmarker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.traffic.CarMarkOverylay;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 行车轨迹地图：在地图上标出一天里车辆经过的各个点，起点、终点和当前点用不同的图标，
 * 地图以当前点为中心。点击标记由 CarMarkOverylay 弹出经过时间和地点。
 * extras："carMarkerList" 轨迹点列表(icLicense, acrossTime, pointName, bLatitude, bLongitude)，
 * "index" 当前点的下标。
 */
public class CarMarkerMapActivity extends BaseActivity {

	private String TAG = CarMarkerMapActivity.class.getSimpleName();

	private static final float DEFAULT_ZOOM_LEVEL = 15;

	private Context mContext;
	private MapView mapView;
	private BaiduMap mBaiduMap;
	private View popView;
	private CarMarkOverylay carMarkOverylay;

	private List<Map<String, Object>> carMarkerList = new ArrayList<Map<String, Object>>();
	private int index = 0;

	/**
	 * These icons are field initializers, so they exist before onCreate runs and are shared by all
	 * the markers.
	 */
	BitmapDescriptor startIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_marker_start_icon);
	BitmapDescriptor endIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_marker_end_icon);
	BitmapDescriptor currentIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_marker_current_icon);
	BitmapDescriptor otherIcon = BitmapDescriptorFactory.fromResource(R.drawable.car_marker_other_icon);

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_marker_map);
		mContext = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) extras.getSerializable("carMarkerList");
			if (list != null) {
				carMarkerList = list;
			}
			index = extras.getInt("index", 0);
		}
		// An index outside the list is reset to 0; for example, index 5 with 3 points becomes 0.
		// With an empty list, 0 matches no point.
		if (index < 0 || index >= carMarkerList.size()) {
			index = 0;
		}

		initView();
		showMarkers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// MapView needs the activity's resume and pause passed on to it.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mapView != null) {
				mapView.onDestroy();
				mapView = null;
			}
			startIcon.recycle();
			endIcon.recycle();
			currentIcon.recycle();
			otherIcon.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		// 标题为车牌号
		String licence = "";
		if (!carMarkerList.isEmpty()) {
			// The title plate is taken from the first point only.
			licence = Util.stringProtect(carMarkerList.get(0).get("icLicense")).toUpperCase();
		}
		showTop(Util.isStringEmpty(licence) ? "行车轨迹" : licence, "");

		mapView = (MapView) findViewById(R.id.baiduMapView);
		mBaiduMap = mapView.getMap();
		popView = LayoutInflater.from(mContext).inflate(R.layout.car_marker, null);
		carMarkOverylay = new CarMarkOverylay(mContext, mBaiduMap, mapView, popView);

		mBaiduMap.setOnMarkerClickListener(carMarkOverylay);
	}

	/**
	 * 画出所有有坐标的轨迹点，并以当前点为地图中心
	 */
	private void showMarkers() {
		// 起点、终点按经过时间(yyyy-MM-dd HH:mm:ss，可按字符串比较)找
		int startIndex = 0;
		int endIndex = 0;
		// One pass tracks both the earliest and the latest acrossTime, starting from point 0 as
		// the first candidate for both. Ties keep the earlier index. For example, times 08:10,
		// 07:55 and 09:30 give start 1 and end 2. With zero or one point, both stay 0.
		for (int i = 1; i < carMarkerList.size(); i++) {
			String time = Util.stringProtect(carMarkerList.get(i).get("acrossTime"));
			if (time.compareTo(Util.stringProtect(carMarkerList.get(startIndex).get("acrossTime"))) < 0) {
				startIndex = i;
			}
			if (time.compareTo(Util.stringProtect(carMarkerList.get(endIndex).get("acrossTime"))) > 0) {
				endIndex = i;
			}
		}

		LatLng center = null;
		for (int i = 0; i < carMarkerList.size(); i++) {
			Map<String, Object> m = carMarkerList.get(i);
			String lat = Util.stringProtect(m.get("bLatitude"));
			String lng = Util.stringProtect(m.get("bLongitude"));
			// Points without coordinates, or with coordinates that do not parse, are skipped but
			// keep their place in the numbering. The start, end or current point may therefore be
			// one that is not drawn.
			if (Util.isStringEmpty(lat) || Util.isStringEmpty(lng)) {
				continue;
			}
			LatLng point;
			try {
				point = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}

			BitmapDescriptor icon = otherIcon;
			int zIndex = i;
			// The current point takes priority over start and end: if it is also the first point,
			// the current icon is used. Its zIndex equals the list size, which is above every
			// other marker, since the others use their own position.
			if (i == index) {
				icon = currentIcon;
				// 当前点画在最上面
				zIndex = carMarkerList.size();
				center = point;
			} else if (i == startIndex) {
				icon = startIcon;
			} else if (i == endIndex) {
				icon = endIcon;
			}

			// CarMarkOverylay 弹窗读取 LATITUDE、LONGITUDE、DISPLAY_NAME
			String acrossTime = Util.stringProtect(m.get("acrossTime"));
			// In "yyyy-MM-dd HH:mm:ss", characters 11 to 18 are HH:mm:ss, so only the time of day
			// goes into the popup. Shorter strings are shown whole.
			if (acrossTime.length() >= 19) {
				acrossTime = acrossTime.substring(11, 19);
			}
			Bundle b = new Bundle();
			b.putDouble("LATITUDE", point.latitude);
			b.putDouble("LONGITUDE", point.longitude);
			b.putString("DISPLAY_NAME", acrossTime + " " + Util.stringProtect(m.get("pointName")));

			MarkerOptions markerOptions = new MarkerOptions().icon(icon).position(point);
			markerOptions.extraInfo(b).zIndex(zIndex);
			mBaiduMap.addOverlay(markerOptions);

			// The center falls back to the first drawn point; drawing the current point overwrites
			// it, so the fallback stays only when the current point has no coordinates.
			if (center == null) {
				center = point;
			}
		}

		// center is null only when no point could be drawn.
		if (center == null) {
			// 没有一个点有坐标
			Toast.makeText(mContext, R.string.map_car_marker_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Zooming and centering are applied as two separate map status updates, zoom first.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(center));
	}
}
