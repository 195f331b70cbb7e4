package com.norvitia.traffic.util.json;

/**
 * JSON 对象，用于拼装请求报文。内部使用 org.json.JSONObject。
 * put 的值可以是 String、数字、Boolean、null（输出为 JSON null）、本包的 JSONObject / JSONArray，
 * 以及 Map、Collection（转成对应的 JSON 对象和数组）。
 */
public class JSONObject {
	private final org.json.JSONObject json;

	public JSONObject() {
		json = new org.json.JSONObject();
	}

	/**
	 * 解析 JSON 对象文本
	 */
	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * 设置字段，已有同名字段时替换
	 * @throws JSONException key 为 null 或数值不是有限数时
	 */
	public JSONObject put(String key, Object value) throws JSONException {
		try {
			json.put(key, toOrgJson(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * 取字段的字符串值
	 * @throws JSONException 字段不存在时
	 */
	public String getString(String key) throws JSONException {
		try {
			return json.getString(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * JSON 文本
	 */
	@Override
	public String toString() {
		return json.toString();
	}

	org.json.JSONObject getOrgJson() {
		return json;
	}

	/**
	 * 把值转成 org.json 能输出的形式
	 */
	static Object toOrgJson(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).getOrgJson();
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).getOrgJson();
		}
		return org.json.JSONObject.wrap(value);
	}
}
