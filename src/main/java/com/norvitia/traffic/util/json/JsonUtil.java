/*
 * Converts between a Map and JSON object text with org.json. getMap walks the parsed tree
 * recursively through toMap, toList and toJava, turning nested objects into HashMap, arrays into
 * ArrayList and JSON null into Java null.
 */
package com.norvitia.traffic.util.json;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Map 与 JSON 文本互转
 */
public class JsonUtil {

	/**
	 * Map 转 JSON 对象文本，嵌套的 List / Map 转成数组 / 对象
	 */
	public static String map2json(Map<String, Object> map) {
		return new org.json.JSONObject(map).toString();
	}

	/**
	 * JSON 对象文本转 Map：对象为 HashMap，数组为 ArrayList，null 为 null
	 * @throws JSONException 文本不是 JSON 对象时
	 */
	public static Map<String, Object> getMap(String json) throws JSONException {
		// The JSONException in the throws clause is org.json's, imported above, not this package's
		// class; non-object text such as "[1]" throws.
		return toMap(new org.json.JSONObject(json));
	}

	private static Map<String, Object> toMap(org.json.JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toJava(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(org.json.JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			// Each element goes through toJava, so arrays nested inside arrays are converted at
			// every depth.
			list.add(toJava(array.get(i)));
		}
		return list;
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof org.json.JSONObject) {
			return toMap((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return toList((org.json.JSONArray) value);
		}
		// JSONObject.NULL stands in for JSON null and is compared by reference, so {"a":null}
		// gives key a with a null value.
		if (value == org.json.JSONObject.NULL) {
			return null;
		}
		// Strings, Booleans and numbers pass through unchanged, as org.json parsed them.
		return value;
	}
}
