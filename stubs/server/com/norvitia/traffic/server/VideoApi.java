package com.norvitia.traffic.server;

import static com.norvitia.traffic.server.Store.now;
import static com.norvitia.traffic.server.Store.text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the video area
 * (camera points, comments, visits, viewers, the video link).
 * Seed data: stubs/server/data/video.json (Store.area("video")).
 *
 * <p>Tables: "points", the camera points every area reads (POINT_NO a 4-digit string,
 * DISPLAY_NAME, POINT_NAME, POINT_ENAME the A–Z sort key, ROAD_NAME, AREA the district, KEYS,
 * DIRECTION, LONGITUDE, LATITUDE, PIC the snapshot path under the image host ("" when the camera
 * has none; the _l/_ll variants are the same path with that suffix), SEGMENT_ID, POINTLEVEL,
 * ISPOINT, TYPE "1", CONG_LEVEL A jam / B slow / C clear, the speeds and figures as text
 * (ratios with at most 3 decimals), UPDATETIME, and visitCount/commentCount as numbers, kept up to
 * date here); "cameras", the stream of each point (ADDR, PORT, USER and PASS, empty for the
 * stream server's defaults, DEV, CHA); "visits"; and "viewers", the number of videos playing.
 *
 * <p>Answered elsewhere: favourites of camera points by AccountApi, which finds the points here;
 * comments (pageQueryUserCommentInfo, insertUserCommentInfo) by ReportApi, which keeps them in
 * the report area's "comments" (commentType "100" for a camera point). A point's commentCount is
 * counted from there whenever a call here reads the point.
 */
public class VideoApi implements Api {

	private static final String AREA = "video";

	/** The stream server's own account and port, which a PEM:// address leaves out. */
	private static final String DEFAULT_USER = "admin", DEFAULT_PASS = "12345";
	private static final int DEFAULT_PORT = 6888;

	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.getStore();

		// StoreRequest.pointdetail {point, maptype}: "" every camera point with a picture key, A–Z
		// by POINT_ENAME (the pick list); "A" the jammed and slow points, worst first (the
		// traffic push list).
		server.route("monitorTrafficInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String mode = call.get("point", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if (mode.length() == 0) {
					for (Map<String, Object> point : points()) {
						list.add(listRow(point));
					}
					Collections.sort(list, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> a, Map<String, Object> b) {
							return text(a, "POINT_ENAME").compareTo(text(b, "POINT_ENAME"));
						}
					});
				} else if ("A".equals(mode)) {
					for (Map<String, Object> point : points()) {
						String level = text(point, "CONG_LEVEL");
						if ("A".equals(level) || "B".equals(level)) {
							list.add(listRow(point));
						}
					}
					Collections.sort(list, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> a, Map<String, Object> b) {
							int cmp = text(a, "CONG_LEVEL").compareTo(text(b, "CONG_LEVEL"));
							return cmp != 0 ? cmp : text(a, "POINT_NO").compareTo(text(b, "POINT_NO"));
						}
					});
				} else {
					return Reply.fail(-1, "不支持的查询");
				}
				return Reply.ok(list);
			}
		});

		// StoreRequest.peripheryRoadInfoByPointNo {pointNo}: one point with its figures and counts
		// (the detail screen opened from the map or a camera list).
		server.route("peripheryRoadInfoByPointNo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> point = findPoint(call.get("pointNo", ""));
				if (point == null) {
					return Reply.fail(-1, "监控点不存在");
				}
				Map<String, Object> obj = Reply.map("POINTNO", point.get("POINT_NO"), "ROADNAME", point.get("DISPLAY_NAME"),
						"PIC", point.get("PIC"), "TYPE", point.get("TYPE"), "CONGLEVEL", point.get("CONG_LEVEL"));
				for (String key : new String[] { "LONGITUDE", "LATITUDE", "DIRECTION", "SPEED", "INSTANTSPEED",
						"LASTINSTANTSPEED", "TRAVELSPEED", "LASTTRAVELSPEED", "VEHICLESATURATION", "RATEOFVEHGROWTH",
						"VEHICLEVOLUME", "visitCount", "commentCount" }) {
					obj.put(key, point.get(key));
				}
				return Reply.ok(obj);
			}
		});

		// StoreRequest.insertUserVisitPointRecord {iuId, nickName, visitFocus, visitType}: a visit
		// to a point's page, by a member or a guest (empty iuId); the point's visitCount goes up.
		server.route("insertUserVisitPointRecord.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> point = findPoint(call.get("visitFocus", ""));
				if (point == null) {
					return Reply.fail(-1, "监控点不存在");
				}
				store.table(AREA, "visits").add(Reply.map("visitFocus", point.get("POINT_NO"),
						"visitType", call.get("visitType", "100"), "iuId", call.get("iuId", ""),
						"nickName", call.get("nickName", ""),
						"visitTime", now()));
				point.put("visitCount", Integer.valueOf(count(point, "visitCount") + 1));
				return Reply.ok();
			}
		});

		// TrafficRequest.vUserCount {userid}: a video starts ("regeit") or stops ("loginout").
		server.route("regeitVuser.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				return Reply.ok(Reply.map("viewers", Integer.valueOf(addViewers(1))));
			}
		});
		server.route("loginoutVuser.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				return Reply.ok(Reply.map("viewers", Integer.valueOf(addViewers(-1))));
			}
		});

		// TrafficRequest.getTrafficVideo, GET on the video host
		// /index.php?r=httpApi/getpemlink&id=<point number padded to 8>&type=FKey:
		// {"output":{"url":"PEM://..."}}, the camera's stream in the form PEMUrl decodes. A camera
		// with an account of its own gets the URL-safe Base64 form, which keeps the account out of
		// plain sight.
		server.route("index.php", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) throws UnsupportedEncodingException {
				if (!"httpApi/getpemlink".equals(call.get("r")) || !"FKey".equals(call.get("type"))) {
					return Reply.status(404, "unknown call " + call.get("r"));
				}
				Map<String, Object> point = findPoint(call.get("id", ""));
				Map<String, Object> camera = point == null ? null : findCamera(text(point, "POINT_NO"));
				if (camera == null) {
					return Reply.json(Reply.map("output", Reply.map("url", ""), "error", "no such camera"));
				}
				return Reply.json(Reply.map("output", Reply.map("url", pemUrl(camera))));
			}
		});
	}

	/** The camera points, each with its commentCount counted from the report area's comments. */
	private List<Map<String, Object>> points() {
		List<Map<String, Object>> points = store.table(AREA, "points");
		for (Map<String, Object> point : points) {
			point.put("commentCount", Integer.valueOf(commentCount(store, point)));
		}
		return points;
	}

	/** How many of the report area's comments are on this camera point (commentType "100"). */
	static int commentCount(Store store, Map<String, Object> point) {
		int comments = 0;
		for (Map<String, Object> comment : store.table("report", "comments")) {
			if ("100".equals(String.valueOf(comment.get("commentType")))
					&& text(point, "POINT_NO").equals(String.valueOf(comment.get("commentFocus")))) {
				comments++;
			}
		}
		return comments;
	}

	/** A point by its number, given as stored ("6293") or padded with zeros to 8 ("00006293"). */
	private Map<String, Object> findPoint(String number) {
		for (Map<String, Object> point : points()) {
			String no = text(point, "POINT_NO");
			if (no.length() > 0 && (no.equals(number) || pad8(no).equals(number))) {
				return point;
			}
		}
		return null;
	}

	private static String pad8(String no) {
		StringBuilder sb = new StringBuilder(no);
		while (sb.length() < 8) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	private Map<String, Object> findCamera(String pointNo) {
		for (Map<String, Object> camera : store.table(AREA, "cameras")) {
			if (pointNo.equals(camera.get("POINT_NO"))) {
				return camera;
			}
		}
		return null;
	}

	/**
	 * A point as the lists show it (pick list, traffic push, favourites picker): the picture under
	 * both "PIC" and "pic", since the list screens read either.
	 */
	private static Map<String, Object> listRow(Map<String, Object> point) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "POINT_NO", "DISPLAY_NAME", "POINT_NAME", "POINT_ENAME", "ROAD_NAME",
				"SEGMENT_ID", "KEYS", "POINTLEVEL", "ISPOINT", "DIRECTION", "LONGITUDE", "LATITUDE", "PIC", "TYPE",
				"CONG_LEVEL", "SPEED", "UPDATETIME", "visitCount", "commentCount" }) {
			row.put(key, point.get(key));
		}
		row.put("pic", point.get("PIC"));
		row.put("INSTANT_SPEED", point.get("INSTANTSPEED"));
		return row;
	}

	/** PEM://[user@pass:]addr[:port]/dev?v=channel, or PEM://&lt;URL-safe Base64 of the rest&gt;. */
	private static String pemUrl(Map<String, Object> camera) throws UnsupportedEncodingException {
		String user = text(camera, "USER");
		String pass = text(camera, "PASS");
		int port = ((Number) camera.get("PORT")).intValue();
		StringBuilder body = new StringBuilder();
		boolean hasAccount = user.length() > 0 && !(DEFAULT_USER.equals(user) && DEFAULT_PASS.equals(pass));
		if (hasAccount) {
			body.append(user).append('@').append(pass).append(':');
		}
		body.append(text(camera, "ADDR"));
		if (port != DEFAULT_PORT) {
			body.append(':').append(port);
		}
		body.append('/').append(text(camera, "DEV")).append("?v=").append(URLEncoder.encode(text(camera, "CHA"), "UTF-8"));
		if (!hasAccount) {
			return "PEM://" + body;
		}
		return "PEM://" + Base64.getUrlEncoder().withoutPadding().encodeToString(body.toString().getBytes("UTF-8"));
	}

	private int addViewers(int delta) {
		Map<String, Object> data = store.area(AREA);
		Object value = data.get("viewers");
		int viewers = Math.max((value instanceof Number ? ((Number) value).intValue() : 0) + delta, 0);
		data.put("viewers", Integer.valueOf(viewers));
		return viewers;
	}

	private static int count(Map<String, Object> row, String key) {
		Object value = row.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
