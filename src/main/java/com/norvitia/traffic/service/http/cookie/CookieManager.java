package com.norvitia.traffic.service.http.cookie;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 会话Cookie管理
 * ConnectionTask 把服务器 Set-Cookie 头里的 name=value 存在这里, 之后的请求再用 Cookie 头带回。
 * 只有一个后台, 所以不按域名区分, 也不处理 path、expires 等属性。退出程序时 removeAllCookie 清空。
 */
public class CookieManager {

	private static CookieManager instance = new CookieManager();

	/**
	 * 名称 -> 值, 保持服务器给出的顺序
	 */
	private Map<String, String> cookies = new LinkedHashMap<String, String>();

	private CookieManager() {
	}

	public static CookieManager getInstance() {
		return instance;
	}

	/**
	 * 保存一个 Set-Cookie 头的值, 如 "JSESSIONID=abc; Path=/"。同名的旧值被替换, 空值表示服务器删除了它。
	 */
	public synchronized void setCookie(String setCookie) {
		if (setCookie == null) {
			return;
		}
		String pair = setCookie;
		int end = pair.indexOf(';');
		if (end >= 0) {
			pair = pair.substring(0, end);
		}
		int eq = pair.indexOf('=');
		if (eq <= 0) {
			return;
		}
		String name = pair.substring(0, eq).trim();
		String value = pair.substring(eq + 1).trim();
		if (value.length() == 0) {
			cookies.remove(name);
		} else {
			cookies.put(name, value);
		}
	}

	/**
	 * 请求要带的 Cookie 头, 如 "a=1; b=2"; 没有Cookie时返回 null
	 */
	public synchronized String getCookie() {
		if (cookies.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * 清除所有Cookie, 下次请求重新开始会话
	 */
	public synchronized void removeAllCookie() {
		cookies.clear();
	}
}
