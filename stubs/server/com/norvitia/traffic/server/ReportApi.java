package com.norvitia.traffic.server;

import static com.norvitia.traffic.server.Store.day;
import static com.norvitia.traffic.server.Store.now;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the report area
 * (reports of both kinds with pictures, comments and likes, road traffic, camera points for the
 * map and the camera list, the driving guide's nearby traffic, pushed messages and their count).
 * Seed data: stubs/server/data/report.json (Store.area("report")).
 *
 * <p>Tables: "reports" (the report screens' trafficreport.jspx rows: type "1" crowd with tlevel
 * 11/12/13, "2" accident, "3" construction, "4" sign, "5" violation, "6" bind-car review, "7"
 * black tail; plus ID, reportTime, hook, visit), "hooks" (who liked which report),
 * "trafficReports" (the map's reports: reportType "100" jam … "104" sad, "105" official),
 * "comments" (commentFocus = report id or camera point, commentType "101" report / "100"
 * camera), "roadSegments" (the traffic sketch's lines, in pixels of its 1030x779 picture),
 * "roadEvents" (jams "1", accidents "2", works "3" the guide speaks), "messageCategories" and
 * "messages" (pushed messages by user).
 *
 * <p>Camera points are the video area's "points" (VideoApi), read here for the map, the camera
 * list and the nearby traffic. The comments of camera points (commentType "100") are kept here too.
 *
 * <p>Times: seed rows of today keep daysAgo and time; the full "yyyy-MM-dd HH:mm:ss" is made
 * from today's date when a row is first read.
 *
 * <p>Pictures: /uploadImg keeps the file under /trafficreports/name and its large variant
 * name_l.ext, read back as S/norvitia_app/trafficreports/… and I/trafficreports/….
 */
public class ReportApi implements Api {

	private static final String AREA = "report";

	/** Half-width in degrees of the square the driving guide's nearby traffic is taken from. */
	private static final double NEAR_RANGE = 0.02;

	/** A map report with this many comments or more shows as hot. */
	private static final int HOT_COMMENTS = 3;

	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.getStore();

		// ReportRequest.ReportTrafic (ReportManager and BlackTailActivity): one report of the report
		// screens, all values strings. The picture, if any, is uploaded separately by name.
		server.route("trafficreport.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String type = call.get("type", "");
				if (!type.matches("[1-7]")) {
					return Reply.fail(0, "上报类型错误");
				}
				if ("1".equals(type) && !call.get("tlevel", "").matches("1[123]")) {
					return Reply.fail(0, "请选择拥堵程度");
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				String[] keys = { "type", "tlevel", "longitude", "latitude", "roadname", "reportuser", "username",
						"pointno", "remark", "picurl", "shootingtime", "iccard", "carnum", "framenumber", "color",
						"iuid" };
				for (String key : keys) {
					row.put(key, call.get(key, ""));
				}
				row.put("ID", Integer.valueOf(store.nextId()));
				row.put("reportTime", now());
				row.put("hook", Integer.valueOf(0));
				row.put("visit", Integer.valueOf(0));
				store.table(AREA, "reports").add(row);
				return Reply.envelope(1, "上报成功", null, null);
			}
		});

		// HookAndTreadRequest.hookAndTread {reportid, username, actiontype}: "1" likes a report
		// (once a user), "3" records a visit.
		server.route("hookAndTread.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String reportid = call.get("reportid", "");
				String username = call.get("username", "");
				String actiontype = call.get("actiontype", "");
				Map<String, Object> report = null;
				for (Map<String, Object> row : store.table(AREA, "reports")) {
					if (reportid.equals(String.valueOf(row.get("ID")))) {
						report = row;
					}
				}
				if (report == null) {
					return Reply.fail(0, "该上报不存在");
				}
				if ("3".equals(actiontype)) {
					report.put("visit", Integer.valueOf(((Number) report.get("visit")).intValue() + 1));
					return Reply.ok();
				}
				if (!"1".equals(actiontype)) {
					return Reply.fail(0, "操作类型错误");
				}
				if (username.length() == 0) {
					return Reply.fail(0, "请先登录");
				}
				for (Map<String, Object> hook : store.table(AREA, "hooks")) {
					if (reportid.equals(hook.get("reportid")) && username.equals(hook.get("username"))) {
						return Reply.fail(2, "您已经赞过了");
					}
				}
				store.table(AREA, "hooks").add(Reply.map("reportid", reportid, "username", username, "actiontype", "1"));
				int hook = ((Number) report.get("hook")).intValue() + 1;
				report.put("hook", Integer.valueOf(hook));
				return Reply.ok(Reply.map("hook", String.valueOf(hook)));
			}
		});

		// UploadImgService: multipart, one file in field "upload". The reply's code is a string,
		// "000000" on success.
		server.route("uploadImg", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				BackendServer.Part part = call.files.get("upload");
				if (part == null || part.data.length == 0 || part.fileName.length() == 0) {
					return Reply.json(Reply.map("code", "000001", "msg", "没有收到图片"));
				}
				String name = part.fileName.substring(part.fileName.lastIndexOf('/') + 1);
				store.putPicture("/trafficreports/" + name, part.data);
				int dot = name.lastIndexOf('.');
				if (dot > 0) {
					store.putPicture("/trafficreports/" + name.substring(0, dot) + "_l" + name.substring(dot), part.data);
				}
				return Reply.json(Reply.map("code", "000000", "msg", "上传成功"));
			}
		});

		// TrafficRequest.insertTrafficReportInfo: a report posted from the traffic map. reportType
		// is a number 100..104 (105 is only published here); obj.reportId names the new report.
		server.route("insertTrafficReportInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				int reportType = call.getInt("reportType", 0);
				if (reportType < 100 || reportType > 104) {
					return Reply.fail(0, "上报类型错误");
				}
				double lng = call.getDouble("bLongitude", 0);
				double lat = call.getDouble("bLatitude", 0);
				if (lng == 0 || lat == 0) {
					return Reply.fail(0, "没有获取到上报位置");
				}
				String content = call.get("reportContent", "").trim();
				if (content.length() == 0) {
					return Reply.fail(0, "上报内容不能为空");
				}
				String reportId = String.valueOf(store.nextId());
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("reportId", reportId);
				row.put("reportType", String.valueOf(reportType));
				row.put("nickName", call.get("nickName", ""));
				row.put("userName", call.get("userName", ""));
				row.put("iuId", call.get("iuId", ""));
				row.put("picUrl", call.get("picUrl", ""));
				row.put("roadName", call.get("roadName", ""));
				row.put("bLongitude", call.get("bLongitude"));
				row.put("bLatitude", call.get("bLatitude"));
				row.put("reportContent", content);
				row.put("reportTime", call.get("reportTime", now()));
				store.table(AREA, "trafficReports").add(row);
				return Reply.envelope(1, "发布成功", Reply.map("reportId", reportId), null);
			}
		});

		// TrafficRequest.queryTrafficReportInfo {iuId, reportType, reportStartTime, reportEndTime}:
		// TrafficDataService asks for today's reports of everyone; empty values do not filter.
		server.route("queryTrafficReportInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String iuId = call.get("iuId", "");
				String reportType = call.get("reportType", "");
				String start = call.get("reportStartTime", "");
				String end = call.get("reportEndTime", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : dated("trafficReports", "reportTime")) {
					String time = String.valueOf(row.get("reportTime"));
					if ((iuId.length() > 0 && !iuId.equals(row.get("iuId")))
							|| (reportType.length() > 0 && !reportType.equals(row.get("reportType")))
							|| (start.length() > 0 && time.compareTo(start) < 0)
							|| (end.length() > 0 && time.compareTo(end) > 0)) {
						continue;
					}
					Map<String, Object> item = new LinkedHashMap<String, Object>(row);
					int comments = comments(String.valueOf(row.get("reportId")), "101").size();
					item.put("isHot", comments >= HOT_COMMENTS ? "1" : "0");
					list.add(item);
				}
				return Reply.ok(list);
			}
		});

		// TrafficRequest.queryUserCommentInfoByTopN {commentFocus (may be absent), commentType,
		// searchSize}: the newest comments, for the map's banner.
		server.route("queryUserCommentInfoByTopN.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> list = comments(call.get("commentFocus", ""), call.get("commentType", ""));
				int size = call.getInt("searchSize", 20);
				return Reply.ok(list.size() > size ? list.subList(0, size) : list);
			}
		});

		// StoreRequest.pageQueryUserCommentInfo {commentFocus, commentType, pageIndex, pageSize}:
		// a report's (type "101") or a camera point's ("100") comments, newest first, by page.
		server.route("pageQueryUserCommentInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String focus = call.get("commentFocus", "");
				if (focus.length() == 0) {
					return Reply.fail(0, "缺少评论对象");
				}
				List<Map<String, Object>> list = comments(focus, call.get("commentType", ""));
				int pageSize = Math.max(1, call.getInt("pageSize", 10));
				int from = Math.max(0, (call.getInt("pageIndex", 1) - 1) * pageSize);
				int to = Math.min(list.size(), from + pageSize);
				return Reply.ok(from < to ? list.subList(from, to) : new ArrayList<Map<String, Object>>());
			}
		});

		// StoreRequest.insertUserCommentInfo {iuId, nickName, commentFocus, commnetContent (sic),
		// commentType}
		server.route("insertUserCommentInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String content = call.get("commnetContent", "").trim();
				if (content.length() == 0) {
					return Reply.fail(0, "评论内容不能为空");
				}
				if (call.get("commentFocus", "").length() == 0) {
					return Reply.fail(0, "缺少评论对象");
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("commentId", Integer.valueOf(store.nextId()));
				row.put("commentFocus", call.get("commentFocus"));
				row.put("commentType", call.get("commentType", ""));
				row.put("iuId", call.get("iuId", ""));
				row.put("nickName", call.get("nickName", ""));
				row.put("commnetContent", content);
				row.put("createTime", now());
				store.table(AREA, "comments").add(row);
				return Reply.envelope(1, "吐槽成功", null, null);
			}
		});

		// TrafficRequest.getTraffic {"roadid": ""}: the traffic sketch's road segments (all of them
		// for an empty roadid). Coordinates are strings, the app casts them to String.
		server.route("trafficInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String roadid = call.get("roadid", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : store.table(AREA, "roadSegments")) {
					if (roadid.length() == 0 || roadid.equals(row.get("ROADID"))) {
						list.add(row);
					}
				}
				return Reply.ok(list);
			}
		});

		// ArcGisRequest.getMonitor {"point":"","maptype":"baidu"}: the camera points of the map
		// (or the one named by point). Every value is a string.
		server.route("monitorInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String point = call.get("point", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : cameras()) {
					if (point.length() == 0 || point.equals(row.get("POINT_NO"))) {
						// The map and the local cache read the picture as "pic".
						Map<String, Object> item = new LinkedHashMap<String, Object>(row);
						item.put("pic", row.get("PIC"));
						list.add(item);
					}
				}
				return Reply.ok(list);
			}
		});

		// StoreRequest.queryPointBelongAreaInfo {}: the districts with their number of camera
		// points, in the order they first appear.
		server.route("queryPointBelongAreaInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Integer> sizes = new LinkedHashMap<String, Integer>();
				for (Map<String, Object> row : cameras()) {
					String area = String.valueOf(row.get("AREA"));
					Integer size = sizes.get(area);
					sizes.put(area, Integer.valueOf(size == null ? 1 : size.intValue() + 1));
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map.Entry<String, Integer> entry : sizes.entrySet()) {
					list.add(Reply.map("pointArea", entry.getKey(), "pointSize", entry.getValue()));
				}
				return Reply.ok(list);
			}
		});

		// StoreRequest.queryPointListInfoByAreaRoad {pointArea}: the camera points of a district.
		server.route("queryPointListInfoByAreaRoad.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String area = call.get("pointArea", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : cameras()) {
					if (area.equals(row.get("AREA"))) {
						list.add(row);
					}
				}
				if (list.isEmpty()) {
					return Reply.fail(0, "该区域暂无视频点");
				}
				return Reply.ok(list);
			}
		});

		// ArcGisRequest.getNearInfo {x: longitude, y: latitude} (DrivingGuideService): the traffic
		// around a position for TrafficInfoUtil.parseVoiceText: camera points with their jam level
		// (TYPE "0"), road events, and today's map reports of jams, accidents and works (TYPE "1",
		// "2", "3"). CONG_LEVEL is set on every row.
		server.route("nearInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				double lng = call.getDouble("x", 0);
				double lat = call.getDouble("y", 0);
				if (lng == 0 || lat == 0) {
					return Reply.fail(0, "位置无效");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : cameras()) {
					if (near(row.get("LONGITUDE"), row.get("LATITUDE"), lng, lat)) {
						list.add(Reply.map("TYPE", "0", "CONG_LEVEL", row.get("CONG_LEVEL"), "POINT_NO", row.get("POINT_NO"),
								"DISPLAY_NAME", row.get("DISPLAY_NAME"), "DIRECTION", row.get("DIRECTION"),
								"LONGITUDE", row.get("LONGITUDE"), "LATITUDE", row.get("LATITUDE")));
					}
				}
				for (Map<String, Object> row : store.table(AREA, "roadEvents")) {
					if (near(row.get("LONGITUDE"), row.get("LATITUDE"), lng, lat)) {
						list.add(row);
					}
				}
				String today = day(0);
				for (Map<String, Object> row : dated("trafficReports", "reportTime")) {
					int type = Integer.parseInt(String.valueOf(row.get("reportType"))) - 99;
					if (type >= 1 && type <= 3 && String.valueOf(row.get("reportTime")).startsWith(today)
							&& near(row.get("bLongitude"), row.get("bLatitude"), lng, lat)) {
						list.add(Reply.map("TYPE", String.valueOf(type), "CONG_LEVEL", "A", "DISPLAY_NAME", row.get("roadName"),
								"DIRECTION", "", "LONGITUDE", row.get("bLongitude"), "LATITUDE", row.get("bLatitude")));
					}
				}
				return Reply.ok(list);
			}
		});

		// MessageRequest.getPushMessageCount {iuid, platform}: the message box's categories, each
		// with the number of the user's messages of its TYPE (COUNT).
		server.route("getPushMessageCount.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String iuid = call.get("iuid", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> category : store.table(AREA, "messageCategories")) {
					int count = 0;
					for (Map<String, Object> message : store.table(AREA, "messages")) {
						if (iuid.length() > 0 && iuid.equals(message.get("iuid")) && category.get("TYPE").equals(message.get("TYPE"))) {
							count++;
						}
					}
					Map<String, Object> item = new LinkedHashMap<String, Object>(category);
					item.put("COUNT", String.valueOf(count));
					list.add(item);
				}
				return Reply.ok(list);
			}
		});

		// MessageRequest.queryPushMessage {username}: the user's personal messages (TYPE "0"),
		// newest first.
		server.route("queryPushMessage.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String username = call.get("username", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> message : store.table(AREA, "messages")) {
					if (username.length() > 0 && username.equals(message.get("username")) && "0".equals(message.get("TYPE"))) {
						list.add(message);
					}
				}
				sortNewestFirst(list, "PUSHSTARTTIME");
				return Reply.ok(list);
			}
		});

		// LoginRequest.querynewdata, GET ?token=: the number of personal messages (TYPE "0") kept
		// for the user the token names, as {"sta":1, "data":{"num":N}} (0 for a token of nobody).
		server.route("querynewdata.html", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String token = call.get("token", "");
				Object iuid = null;
				for (Map<String, Object> session : store.table("account", "sessions")) {
					if (token.equals(session.get("token"))) {
						iuid = session.get("IUID");
					}
				}
				int count = 0;
				for (Map<String, Object> message : store.table(AREA, "messages")) {
					if (iuid != null && iuid.equals(message.get("iuid")) && "0".equals(message.get("TYPE"))) {
						count++;
					}
				}
				return Reply.json(Reply.map("sta", 1, "data", Reply.map("num", count)));
			}
		});
	}

	/**
	 * The camera points the map and the camera list show: the video area's.
	 */
	private List<Map<String, Object>> cameras() {
		return store.table("video", "points");
	}

	/** A focus's comments (all of them for an empty focus or type), newest first. */
	private List<Map<String, Object>> comments(String focus, String type) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : dated("comments", "createTime")) {
			if ((focus.length() == 0 || focus.equals(String.valueOf(row.get("commentFocus"))))
					&& (type.length() == 0 || type.equals(String.valueOf(row.get("commentType"))))) {
				list.add(row);
			}
		}
		sortNewestFirst(list, "createTime");
		return list;
	}

	/**
	 * A table whose seed rows keep daysAgo and time: those get the full time under timeKey (once).
	 */
	private List<Map<String, Object>> dated(String table, String timeKey) {
		List<Map<String, Object>> rows = store.table(AREA, table);
		for (Map<String, Object> row : rows) {
			if (row.get(timeKey) == null && row.get("time") != null) {
				int daysAgo = row.get("daysAgo") == null ? 0 : ((Number) row.get("daysAgo")).intValue();
				row.put(timeKey, day(daysAgo) + " " + row.get("time"));
			}
		}
		return rows;
	}

	private static void sortNewestFirst(List<Map<String, Object>> list, final String timeKey) {
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return String.valueOf(b.get(timeKey)).compareTo(String.valueOf(a.get(timeKey)));
			}
		});
	}

	private static boolean near(Object longitude, Object latitude, double lng, double lat) {
		try {
			return Math.abs(Double.parseDouble(String.valueOf(longitude)) - lng) <= NEAR_RANGE
					&& Math.abs(Double.parseDouble(String.valueOf(latitude)) - lat) <= NEAR_RANGE;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
