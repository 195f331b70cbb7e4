package com.norvitia.traffic.server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the home area
 * (banners, ads, notices, headlines and their pages, update and its download).
 * Seed data: stubs/server/data/home.json (Store.area("home")). Rows of banners, ads, notices and
 * versions carry the APP code they belong to ("2" for this app), which the app sends as "app".
 * Paths in the seed (URL, DOWNURL) are made absolute on this server's address.
 */
public class HomeApi implements Api {

	@Override
	public void register(final BackendServer server) {
		final Store store = server.getStore();

		// BannerRequest.getBanner, body {app, platform}: HomeManager reads objlist rows' ID, PIC
		// (a path under SERVER_IMAGE_URL), URL and TITLE (toString on each), in SORT order.
		server.route("getbanner.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> list = rowsOfApp(store.table("home", "banners"), call.get("app", "2"));
				sortBy(list, "SORT", false);
				for (Map<String, Object> item : list) {
					item.put("URL", absolute(server, (String) item.get("URL")));
				}
				return Reply.ok(list);
			}
		});

		// AdRequest.getAdData, body {app, platform}: AdvertisingManager reads msg (must be there),
		// objlist rows' PIC (path with a file name and extension), PLACE (a string, "1" welcome,
		// "4" search page), URL and TITLE.
		server.route("getad.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> list = rowsOfApp(store.table("home", "ads"), call.get("app", "2"));
				for (Map<String, Object> item : list) {
					item.put("URL", absolute(server, (String) item.get("URL")));
				}
				return Reply.ok(list);
			}
		});

		// QueryNoticeRequest.query, body {app, platform}: MainActivityGroup shows the first row
		// (ID an Integer, TITLE, CONTENT) once, so the newest notice comes first.
		server.route("queryNotice.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> list = rowsOfApp(store.table("home", "notices"), call.get("app", "2"));
				sortBy(list, "ID", true);
				return Reply.ok(list);
			}
		});

		// UpdateRequest.checkUpdate, body {version, platform, app}: obj (a map; empty when the
		// sent version is the newest) with VERSION and CVERSION as Integers, VERSIONDES, DES and
		// DOWNURL (absolute, downloaded by Installer).
		server.route("versionUpdate.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				int version = call.getInt("version", 0);
				String platform = call.get("platform", "1");
				Map<String, Object> newest = null;
				for (Map<String, Object> row : rowsOfApp(store.table("home", "versions"), call.get("app", "2"))) {
					if (platform.equals(String.valueOf(row.get("PLATFORM"))) && (newest == null
							|| intOf(row.get("VERSION")) > intOf(newest.get("VERSION")))) {
						newest = row;
					}
				}
				Map<String, Object> obj = new LinkedHashMap<String, Object>();
				if (newest != null && intOf(newest.get("VERSION")) > version) {
					obj.put("VERSION", Integer.valueOf(intOf(newest.get("VERSION"))));
					obj.put("CVERSION", Integer.valueOf(intOf(newest.get("CVERSION"))));
					obj.put("VERSIONDES", newest.get("VERSIONDES"));
					obj.put("DES", newest.get("DES"));
					obj.put("DOWNURL", absolute(server, (String) newest.get("DOWNURL")));
				}
				return Reply.ok(obj);
			}
		});

		// Installer's download of a DOWNURL: the package of that version (a stand-in file whose
		// size lets the progress show).
		server.route("smartTraffic.apk", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) throws UnsupportedEncodingException {
				for (Map<String, Object> row : store.table("home", "versions")) {
					if (call.path.equals(row.get("DOWNURL"))) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] line = ("smartTraffic " + row.get("VERSIONDES") + " (" + row.get("VERSION") + ")\n")
								.getBytes("UTF-8");
						while (out.size() < 64 * 1024) {
							out.write(line, 0, line.length);
						}
						return Reply.bytes(out.toByteArray(), "application/vnd.android.package-archive");
					}
				}
				return Reply.status(404, "no package " + call.path);
			}
		});

		// HeadLinesRequest.getHeadLines, body {}: HomeManager shows objlist rows' TITLE and opens
		// their URL.
		server.route("getHeadlinesToday.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : store.table("home", "headlines")) {
					Map<String, Object> item = new LinkedHashMap<String, Object>(row);
					item.put("URL", absolute(server, (String) row.get("URL")));
					list.add(item);
				}
				return Reply.ok(list);
			}
		});

		// The page a headline, banner or ad opens in WebViewActivity: news.jspx?id=N. The app may
		// append "?username=...&t=..." to a URL that already has a query, so only the leading
		// digits of id count.
		server.route("news.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) throws UnsupportedEncodingException {
				String id = call.get("id", "").replaceAll("^(\\d*).*$", "$1");
				for (Map<String, Object> row : store.table("home", "news")) {
					if (id.equals(String.valueOf(row.get("ID")))) {
						String html = "<html><head><meta charset=\"UTF-8\"><title>" + row.get("TITLE")
								+ "</title></head><body><h3>" + row.get("TITLE") + "</h3><p>" + row.get("CONTENT")
								+ "</p></body></html>";
						return Reply.bytes(html.getBytes("UTF-8"), "text/html;charset=UTF-8");
					}
				}
				return Reply.status(404, "no news " + id);
			}
		});

		// StoreRequest.getPeripheryRoadInfoByHome {username, password, lat, lng, rangnum
		// (degrees)}: the home list, the camera points (the video area's "points", TYPE "1") and the
		// road events (the car area's "roadEvents") around the position, nearest first, in the rows
		// VideoAdapter and VideoOnItemClickListener read.
		server.route("getPeripheryRoadInfoByHome.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				final double lat = call.getDouble("lat", 0);
				final double lng = call.getDouble("lng", 0);
				double range = call.getDouble("rangnum", 0.01);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : roadRows(store)) {
					if (Math.abs(number(row, "LATITUDE") - lat) <= range && Math.abs(number(row, "LONGITUDE") - lng) <= range) {
						row.put("DISTANCE", Double.valueOf(Math.hypot(number(row, "LATITUDE") - lat, number(row, "LONGITUDE") - lng)));
						list.add(row);
					}
				}
				sortBy(list, "DISTANCE", false);
				return Reply.ok(list);
			}
		});

		// StoreRequest.queryPointByHot {}: the ten most visited camera points ("换一批" on the
		// home list).
		server.route("queryPointByHot.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : roadRows(store)) {
					if ("1".equals(row.get("TYPE"))) {
						list.add(row);
					}
				}
				sortBy(list, "visitCount", true);
				return Reply.ok(list.size() > 10 ? list.subList(0, 10) : list);
			}
		});

		// UpdateRequest.sendpoi {userid, deviceid, latitude, longitude, address, iuid}: the app's
		// position when it moves; kept per device.
		server.route("saveposition.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> positions = store.table("home", "positions");
				String device = call.get("deviceid", "");
				for (int i = positions.size() - 1; i >= 0; i--) {
					if (device.equals(positions.get(i).get("deviceid"))) {
						positions.remove(i);
					}
				}
				positions.add(Reply.map("deviceid", device, "userid", call.get("userid", ""), "iuid", call.get("iuid", ""),
						"latitude", call.get("latitude", ""), "longitude", call.get("longitude", ""),
						"address", call.get("address", "")));
				return Reply.ok();
			}
		});
	}

	/**
	 * The home list's rows: each camera point as VideoAdapter reads it (ROADNAME, CONGLEVEL,
	 * POINT_NO and POINTNO, counts as numbers), then each road event as it is kept.
	 */
	static List<Map<String, Object>> roadRows(Store store) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> point : store.table("video", "points")) {
			rows.add(roadRow(point));
		}
		for (Map<String, Object> event : store.table("car", "roadEvents")) {
			rows.add(new LinkedHashMap<String, Object>(event));
		}
		return rows;
	}

	/** A camera point as VideoAdapter reads it (the nearby list of CarApi too). */
	static Map<String, Object> roadRow(Map<String, Object> point) {
		Map<String, Object> row = Reply.map("TYPE", "1", "ROADNAME", point.get("DISPLAY_NAME"), "POINT_NO",
				point.get("POINT_NO"), "POINTNO", point.get("POINT_NO"), "PIC", point.get("PIC"), "CONGLEVEL",
				point.get("CONG_LEVEL"));
		for (String key : new String[] { "DIRECTION", "LONGITUDE", "LATITUDE", "SPEED", "INSTANTSPEED",
				"LASTINSTANTSPEED", "TRAVELSPEED", "LASTTRAVELSPEED", "VEHICLESATURATION", "RATEOFVEHGROWTH",
				"VEHICLEVOLUME", "visitCount", "commentCount" }) {
			row.put(key, point.get(key));
		}
		return row;
	}

	static double number(Map<String, Object> row, String key) {
		try {
			return Double.parseDouble(String.valueOf(row.get(key)).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Copies of the rows whose APP is the given app code. */
	static List<Map<String, Object>> rowsOfApp(List<Map<String, Object>> rows, String app) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			if (app.equals(String.valueOf(row.get("APP")))) {
				list.add(new LinkedHashMap<String, Object>(row));
			}
		}
		return list;
	}

	/** A path of this server as an absolute address; empty and absolute ones stay. */
	static String absolute(BackendServer server, String url) {
		return url != null && url.startsWith("/") ? server.getSoftUrl() + url : url;
	}

	static int intOf(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
	}

	/** Sorts by a number or text column, ascending or newest (largest) first. */
	static void sortBy(List<Map<String, Object>> rows, final String key, final boolean descending) {
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				Object x = a.get(key);
				Object y = b.get(key);
				int result = x instanceof Number && y instanceof Number
						? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
						: String.valueOf(x).compareTo(String.valueOf(y));
				return descending ? -result : result;
			}
		});
	}
}
