/*
 * Wraps org.json.JSONArray to build request arrays. put converts each element with
 * JSONObject.toOrgJson, so nested wrapper objects and arrays are stored in their org.json form,
 * and it returns this for chaining.
 */
package com.norvitia.traffic.util.json;

/**
 * JSON 数组，用于拼装请求报文。内部使用 org.json.JSONArray，元素的取值同 JSONObject.put。
 */
public class JSONArray {
	private final org.json.JSONArray array;

	public JSONArray() {
		array = new org.json.JSONArray();
	}

	/**
	 * 在末尾添加元素
	 */
	public JSONArray put(Object value) {
		array.put(JSONObject.toOrgJson(value));
		return this;
	}

	/**
	 * JSON 文本
	 */
	@Override
	public String toString() {
		return array.toString();
	}

	/**
	 * Package-private so toOrgJson can unwrap nested arrays.
	 */
	org.json.JSONArray getOrgJson() {
		return array;
	}
}
