package com.norvitia.traffic.server;

import com.sun.net.httpserver.HttpExchange;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend, which cannot be had: what a Route answers.
 *
 * <p>The .jspx calls answer the envelope the app parses with ResponsePaseUtil:
 * {"code":&lt;int&gt;,"msg":"...","obj":{...},"objlist":[...]}, code 1 = success. "code" is
 * always a JSON number; "obj" and "objlist" are left out when null. Callers that cast a value to
 * Integer get a JSON number, those that cast to String get a string: rows should hold values of
 * the type their caller expects. Other replies: any JSON value (json), a status with plain text,
 * bytes.
 */
public class Reply {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final int status;
	private final String contentType;
	private final byte[] body;

	private Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** {"code":1,"msg":"成功"} */
	public static Reply ok() {
		return envelope(1, "成功", null, null);
	}

	/** {"code":1,"msg":"成功","obj":obj} */
	public static Reply ok(Map<String, ?> obj) {
		return envelope(1, "成功", obj, null);
	}

	/** {"code":1,"msg":"成功","objlist":objlist} */
	public static Reply ok(List<?> objlist) {
		return envelope(1, "成功", null, objlist);
	}

	/** {"code":code,"msg":msg} for a refused or failed call. */
	public static Reply fail(int code, String msg) {
		return envelope(code, msg, null, null);
	}

	public static Reply envelope(int code, String msg, Map<String, ?> obj, List<?> objlist) {
		Map<String, Object> map = envelopeMap(code, msg);
		if (obj != null) {
			map.put("obj", obj);
		}
		if (objlist != null) {
			map.put("objlist", objlist);
		}
		return json(map);
	}

	/** The start of an envelope, for replies that add keys of their own; send it with json(). */
	public static Map<String, Object> envelopeMap(int code, String msg) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("code", Integer.valueOf(code));
		map.put("msg", msg);
		return map;
	}

	/** Any value as JSON text (maps, lists, strings, numbers). */
	public static Reply json(Object value) {
		try {
			return new Reply(200, "application/json;charset=UTF-8", MAPPER.writeValueAsString(value).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalArgumentException("not JSON: " + value, e);
		}
	}

	public static Reply status(int status, String text) {
		try {
			return new Reply(status, "text/plain;charset=UTF-8", text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Reply bytes(byte[] data, String contentType) {
		return new Reply(200, contentType, data);
	}

	/** A picture by its path (type from the name), or 404 when there is none. */
	public static Reply picture(String path, byte[] data) {
		if (data == null) {
			return status(404, "no picture " + path);
		}
		String lower = path.toLowerCase();
		String type = lower.endsWith(".gif") ? "image/gif" : lower.endsWith(".jpg") || lower.endsWith(".jpeg")
				? "image/jpeg" : "image/png";
		// A generated placeholder is a PNG whatever the name says.
		if (data.length > 8 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			type = "image/png";
		}
		return bytes(data, type);
	}

	/** A map from keys and values in turn: map("ID", 1, "NAME", "x"). */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	void send(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
