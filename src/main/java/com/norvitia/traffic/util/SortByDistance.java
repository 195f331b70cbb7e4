/*
 * Orders point rows by their distance from a given location, nearest first. Each row's distance is
 * computed once into an identity map before sorting, so the comparator only looks values up. Rows
 * with missing or non-numeric coordinates get Float.MAX_VALUE and end up last.
 */
package com.norvitia.traffic.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按到指定点的距离由近到远排序点源列表
 */
public class SortByDistance {

	/**
	 * 排序。每行按 "LATITUDE"、"LONGITUDE" 取坐标，没有有效坐标的行排在最后。
	 * 返回新的列表，传入的列表顺序不变。
	 * @param list 点源列表
	 * @param point {纬度, 经度}
	 * @return 排序后的新列表
	 */
	public List<Map<String, Object>> SortByDistance(ArrayList<Map<String, Object>> list, double[] point) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if (list == null) {
			return result;
		}
		// Copying first means the sort leaves the caller's list untouched; without a usable point,
		// the copy comes back in input order.
		result.addAll(list);
		if (point == null || point.length < 2) {
			return result;
		}
		// IdentityHashMap keys rows by reference, so rows with equal contents stay separate
		// entries and lookups don't hash whole rows.
		final Map<Map<String, Object>, Float> distances = new IdentityHashMap<Map<String, Object>, Float>();
		for (Map<String, Object> row : result) {
			distances.put(row, Float.valueOf(getDistance(row, point[0], point[1])));
		}
		// Collections.sort is stable, so rows at equal distance, including all rows without
		// coordinates, keep their input order.
		Collections.sort(result, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return distances.get(lhs).compareTo(distances.get(rhs));
			}
		});
		return result;
	}

	/**
	 * 行到点的距离（米），没有有效坐标时为 Float.MAX_VALUE
	 */
	private float getDistance(Map<String, Object> row, double latitude, double longitude) {
		try {
			// A missing key makes get return null and toString throw NullPointerException, and
			// non-numeric text throws NumberFormatException; both land in the catch below.
			double lat = Double.parseDouble(row.get("LATITUDE").toString());
			double lng = Double.parseDouble(row.get("LONGITUDE").toString());
			float[] results = new float[1];
			// Location.distanceBetween stores the distance in meters in results[0].
			Location.distanceBetween(latitude, longitude, lat, lng, results);
			return results[0];
		} catch (Exception e) {
			return Float.MAX_VALUE;
		}
	}
}
