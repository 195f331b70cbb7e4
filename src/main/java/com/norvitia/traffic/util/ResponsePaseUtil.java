/*
 * Parses a server reply that is a JSON object into a Map, using one Jackson ObjectMapper held by
 * the singleton. Null text or any parse failure returns null, so callers must handle null.
 */
package com.norvitia.traffic.util;

import android.util.Log;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 服务器响应解析：{"code":..,"msg":..,"obj":{..},"objlist":[..]} 解析为 Map
 */
public class ResponsePaseUtil {
	private static final String TAG = "ResponsePaseUtil";

	private static ResponsePaseUtil instance = null;

	/**
	 * An ObjectMapper can be reused across reads, so one instance serves every reply.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	private ResponsePaseUtil() {
	}

	public static synchronized ResponsePaseUtil getInstance() {
		if (instance == null) {
			instance = new ResponsePaseUtil();
		}
		return instance;
	}

	/**
	 * 解析响应文本。整数为 Integer，小数为 Double，数组为 ArrayList，对象为 Map；
	 * 文本为 null 或无法解析时返回 null
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> parseResponse(String json) {
		if (json == null) {
			return null;
		}
		try {
			// The top level must be an object; array text throws, is logged, and gives null.
			return mapper.readValue(json, Map.class);
		} catch (Exception e) {
			Log.e(TAG, "---parseResponse error---" + e.getMessage());
		}
		return null;
	}
}
