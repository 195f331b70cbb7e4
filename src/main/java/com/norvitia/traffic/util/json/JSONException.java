/*
 * Checked exception the json wrapper classes throw in place of org.json's, carrying its message.
 */
package com.norvitia.traffic.util.json;

/**
 * JSON 文本生成或解析出错时抛出
 */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
