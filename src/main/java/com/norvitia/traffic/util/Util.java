/*
 * Small helpers: an empty-string test, a null-safe toString, current time in a given pattern,
 * request maps turned into JSON text with Jackson, and an http/https URL check. isUrlLegal builds
 * on isStringEmpty.
 */
package com.norvitia.traffic.util;

import android.util.Log;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 通用工具类
 */
public class Util {
	private static final String TAG = "Util";

	/**
	 * 判断字符串是否为空：null、""、全空白或 "null" 都算空
	 */
	public static boolean isStringEmpty(String str) {
		if (str == null) {
			return true;
		}
		String s = str.trim();
		// The text "null" also counts as empty, including " null " after trimming.
		return s.length() == 0 || "null".equals(s);
	}

	/**
	 * 对象转字符串，null 返回 ""
	 */
	public static String stringProtect(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.toString();
	}

	/**
	 * 按指定格式取当前时间，如 "mmss"、"yyyyMMddHHmmss"
	 */
	public static String getDate(String pattern) {
		// Uses the device's default locale and time zone; "yyyyMMddHHmmss" gives a 14-digit
		// string.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(new Date());
	}

	/**
	 * 把请求参数转成 JSON 对象文本，空 map 为 "{}"
	 */
	public static String setRequest(Map<String, Object> map) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.writeValueAsString(map);
		} catch (Exception e) {
			Log.e(TAG, "---setRequest error---");
			e.printStackTrace();
		}
		// If serialization fails, the request body falls back to an empty object instead of null.
		return "{}";
	}

	/**
	 * 判断 URL 是否合法（http/https 网址）
	 */
	public static boolean isUrlLegal(String url) {
		if (isStringEmpty(url)) {
			return false;
		}
		String u = url.trim();
		// The scheme is checked separately because Patterns.WEB_URL also matches bare host names
		// that have no scheme.
		if (!u.startsWith("http://") && !u.startsWith("https://")) {
			return false;
		}
		return Patterns.WEB_URL.matcher(u).matches();
	}
}
