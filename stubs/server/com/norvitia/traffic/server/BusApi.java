package com.norvitia.traffic.server;

import static com.norvitia.traffic.server.Store.text;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the bus area
 * (bus lines, shuttles, travel).
 * Seed data: stubs/server/data/bus.json (Store.area("bus")):
 * <ul>
 * <li>busLines: one row per line and direction, its stations in order (BUS_LINE_MNAME,
 * BUS_LINE_SNAME, witetime = seconds of the stretch that ends at the station, linelength = its
 * metres; both 0 at the first station).</li>
 * <li>buses: VEH_PLATE, buslinenum, direction, START (epoch second of a departure). A bus runs its
 * line over and over: one round is the line's time plus LAYOVER seconds at the last station.</li>
 * <li>shuttles (ID, NAME, CARNUM, CREATEUSER, CREATEUSERNAME, LOCATION {BEGIN_TIME "yyyyMMddHHmmss",
 * DISPLAY_NAME} or null) and shuttleFavorites (FAVORITESID, ID of the shuttle, USERNAME).</li>
 * <li>roads: ROADNAME, PIC, and a traffic profile by time of day for weekdays and weekends
 * (TIME "HH:mm", INSTANTSPEED, VEHICLESATURATION, VEHICLEVOLUME per ten minutes). A date's rows
 * are the profile of its kind of day, varied by a factor drawn from the date.</li>
 * <li>roadEvents (ROADNAME, TYPE, TYPEZW, STARTDATE, ENDDATE "yyyy-MM-dd", PIC) and commutes (IUID,
 * HOME, COMPANY, ROADS from home to company).</li>
 * </ul>
 * Users (for the shuttle calls) are the account area's, camera points (for the voice search)
 * the video area's "points".
 */
public class BusApi implements Api {

	/** Seconds a bus waits at the last station before it runs the line again. */
	static final int LAYOVER = 120;

	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.getStore();

		// BusLineRequest.search {key}: lines whose number holds the key, each direction a row
		// {buslinenum, direction, start, end}; none gives code 0 and msg (BusLineActivity's dialog).
		server.route("searchBusLines.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String key = call.get("key", "").trim();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if (key.length() > 0) {
					for (Map<String, Object> line : store.table("bus", "busLines")) {
						String num = String.valueOf(line.get("buslinenum"));
						if (num.toLowerCase().contains(key.toLowerCase())) {
							List<Map<String, Object>> stations = stations(line);
							list.add(Reply.map("buslinenum", num, "direction", String.valueOf(line.get("direction")),
									"start", stations.get(0).get("BUS_LINE_MNAME"),
									"end", stations.get(stations.size() - 1).get("BUS_LINE_MNAME")));
						}
					}
				}
				if (list.isEmpty()) {
					return Reply.fail(0, "没有找到" + key + "路公交线路");
				}
				return Reply.ok(list);
			}
		});

		// BusLineRequest.lineDetail {buslinenum, direction}: the stations in order, typed as
		// LineDetailActivity casts them.
		server.route("busLinesInfoList.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> line = line(call.get("buslinenum"), call.get("direction"));
				if (line == null) {
					return Reply.fail(0, "没有该线路的站点信息");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				List<Map<String, Object>> stations = stations(line);
				for (int i = 0; i < stations.size(); i++) {
					Map<String, Object> station = new LinkedHashMap<String, Object>(stations.get(i));
					station.put("BUS_LINE_NUM", String.valueOf(line.get("buslinenum")));
					station.put("BUS_LINE_DIRECTION", Integer.valueOf(String.valueOf(line.get("direction"))));
					station.put("BUS_LINE_SORT", Integer.valueOf(i + 1));
					list.add(station);
				}
				return Reply.ok(list);
			}
		});

		// BusLineRequest.stationDetail {buslinenum, direction, startlinesort, endlinesort}: where
		// the line's buses are now, those that have not passed station endlinesort (1-based):
		// {VEH_PLATE, sort = the station last reached (1-based), TIMEDTM = seconds since it,
		// TIMEDT = time of the position}.
		server.route("busLinesCount.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> line = line(call.get("buslinenum"), call.get("direction"));
				if (line == null) {
					return Reply.fail(0, "没有该线路");
				}
				int last = Math.max(call.getInt("startlinesort", 0), call.getInt("endlinesort", 0));
				long now = System.currentTimeMillis();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> bus : store.table("bus", "buses")) {
					if (!String.valueOf(line.get("buslinenum")).equals(String.valueOf(bus.get("buslinenum")))
							|| !String.valueOf(line.get("direction")).equals(String.valueOf(bus.get("direction")))) {
						continue;
					}
					Map<String, Object> position = position(stations(line), number(bus.get("START")).longValue(), now);
					if (((Integer) position.get("sort")).intValue() <= last) {
						position.put("VEH_PLATE", bus.get("VEH_PLATE"));
						list.add(position);
					}
				}
				return Reply.ok(list);
			}
		});

		// RegularBusRequest.queryShuttle {key, createuser}: shuttles whose name or plate holds the
		// key (all for ""), of that creator when one is given.
		server.route("queryShuttle.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String key = call.get("key", "").trim().toUpperCase();
				String creator = call.get("createuser", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> shuttle : store.table("bus", "shuttles")) {
					boolean found = String.valueOf(shuttle.get("NAME")).toUpperCase().contains(key)
							|| String.valueOf(shuttle.get("CARNUM")).toUpperCase().contains(key);
					if (found && (creator.length() == 0 || creator.equals(shuttle.get("CREATEUSERNAME")))) {
						list.add(shuttleRow(shuttle));
					}
				}
				return Reply.ok(list);
			}
		});

		// RegularBusRequest.queryFavorites {username, password}: the user's favourite shuttles, each
		// with its FAVORITESID.
		server.route("queryFavorites.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String username = call.get("username", "");
				if (!isUser(username, call.get("password", ""))) {
					return Reply.fail(0, "用户名或密码错误");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> favorite : store.table("bus", "shuttleFavorites")) {
					Map<String, Object> shuttle = shuttle(String.valueOf(favorite.get("ID")));
					if (username.equals(favorite.get("USERNAME")) && shuttle != null) {
						Map<String, Object> row = shuttleRow(shuttle);
						row.put("FAVORITESID", favorite.get("FAVORITESID"));
						list.add(row);
					}
				}
				return Reply.ok(list);
			}
		});

		// RegularBusRequest.createFavorites {id, username, password}
		server.route("createFavorites.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String username = call.get("username", "");
				if (!isUser(username, call.get("password", ""))) {
					return Reply.fail(0, "请先登录");
				}
				Map<String, Object> shuttle = shuttle(call.get("id", ""));
				if (shuttle == null) {
					return Reply.fail(0, "该班车不存在");
				}
				List<Map<String, Object>> favorites = store.table("bus", "shuttleFavorites");
				for (Map<String, Object> favorite : favorites) {
					if (username.equals(favorite.get("USERNAME"))
							&& String.valueOf(shuttle.get("ID")).equals(String.valueOf(favorite.get("ID")))) {
						return Reply.fail(0, "已收藏过该班车");
					}
				}
				favorites.add(Reply.map("FAVORITESID", Integer.valueOf(store.nextId()), "ID", shuttle.get("ID"),
						"USERNAME", username));
				return Reply.ok();
			}
		});

		// RegularBusRequest.deleteFavorites {favoritesid, username, password}: only the user's own.
		server.route("deleteFavorites.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String username = call.get("username", "");
				if (!isUser(username, call.get("password", ""))) {
					return Reply.fail(0, "请先登录");
				}
				List<Map<String, Object>> favorites = store.table("bus", "shuttleFavorites");
				for (int i = 0; i < favorites.size(); i++) {
					Map<String, Object> favorite = favorites.get(i);
					if (String.valueOf(favorite.get("FAVORITESID")).equals(call.get("favoritesid"))
							&& username.equals(favorite.get("USERNAME"))) {
						favorites.remove(i);
						return Reply.ok();
					}
				}
				return Reply.fail(0, "没有该收藏");
			}
		});

		// RegularBusRequest.addRegularBus {shuttlename, shuttleNumber, username, password}
		server.route("createShuttle.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String username = call.get("username", "");
				Map<String, Object> user = user(username, call.get("password", ""));
				if (user == null) {
					return Reply.fail(0, "请先登录");
				}
				String refused = checkShuttle(call, null);
				if (refused != null) {
					return Reply.fail(0, refused);
				}
				String nickname = text(user, "nickname");
				store.table("bus", "shuttles").add(Reply.map("ID", Integer.valueOf(store.nextId()),
						"NAME", call.get("shuttlename").trim(), "CARNUM", call.get("shuttleNumber").trim(),
						"CREATEUSER", nickname.length() > 0 ? nickname : username, "CREATEUSERNAME", username,
						"LOCATION", null));
				return Reply.ok();
			}
		});

		// RegularBusRequest.editRegularBus {id, shuttlename, shuttleNumber, username, password}:
		// only its creator may change a shuttle.
		server.route("editShuttle.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String username = call.get("username", "");
				if (!isUser(username, call.get("password", ""))) {
					return Reply.fail(0, "请先登录");
				}
				Map<String, Object> shuttle = shuttle(call.get("id", ""));
				if (shuttle == null) {
					return Reply.fail(0, "该班车不存在");
				}
				if (!username.equals(shuttle.get("CREATEUSERNAME"))) {
					return Reply.fail(0, "只能修改自己创建的班车");
				}
				String refused = checkShuttle(call, shuttle);
				if (refused != null) {
					return Reply.fail(0, refused);
				}
				shuttle.put("NAME", call.get("shuttlename").trim());
				shuttle.put("CARNUM", call.get("shuttleNumber").trim());
				return Reply.ok();
			}
		});

		// SearchRequest.search {key}, the phrase of a voice search: the camera points (the video
		// area's "points") on what it names, as they are kept plus INSTANT_SPEED (VideoPointPreviewActivity
		// reads PIC, CONG_LEVEL, POINT_NO, DISPLAY_NAME, DIRECTION, TYPE, INSTANT_SPEED).
		server.route("monitorInfobyTxt.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String key = call.get("key", "").trim();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if (key.length() > 0) {
					for (Map<String, Object> point : store.table("video", "points")) {
						if (isNamed(point, key)) {
							Map<String, Object> row = new LinkedHashMap<String, Object>(point);
							row.put("INSTANT_SPEED", point.get("INSTANTSPEED"));
							list.add(row);
						}
					}
				}
				return Reply.ok(list);
			}
		});

		// TravelRequest.timeMachineSearch {key, platform, tripDate "yyyyMMdd"}: the road's rows of
		// that day, with the day before's speed and the growth of volume over it.
		server.route("timeMachineSearch.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> road = road(call.get("key", "").trim());
				if (road == null) {
					return Reply.fail(0, "没有该道路的路况记录");
				}
				Date date = parseDate(call.get("tripDate", ""), "yyyyMMdd");
				if (date == null) {
					return Reply.fail(0, "日期不正确");
				}
				return Reply.ok(dayRows(road, date));
			}
		});

		// TravelRequest.peripheryPathWayRoadInfo {iuid, roadType}: the user's commute, "1" home to
		// company, "2" back: each road's traffic now (TYPE "1") and the events on it today.
		server.route("peripheryPathWayRoadInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String iuid = call.get("iuid", "");
				if (iuid.length() == 0) {
					return Reply.fail(0, "请先登录");
				}
				Map<String, Object> commute = null;
				for (Map<String, Object> row : store.table("bus", "commutes")) {
					if (iuid.equals(String.valueOf(row.get("IUID")))) {
						commute = row;
					}
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if (commute == null) {
					return Reply.ok(list);
				}
				boolean back = "2".equals(call.get("roadType"));
				List<String> roads = new ArrayList<String>();
				for (Object name : (List<?>) commute.get("ROADS")) {
					roads.add(back ? 0 : roads.size(), String.valueOf(name));
				}
				Date now = new Date();
				String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
				String time = new SimpleDateFormat("HH:mm").format(now);
				for (String name : roads) {
					Map<String, Object> road = road(name);
					if (road == null) {
						continue;
					}
					Map<String, Object> item = null;
					for (Map<String, Object> row : dayRows(road, now)) {
						if (item == null || ((String) row.get("TSTAMP")).substring(11, 16).compareTo(time) <= 0) {
							item = row;
						}
					}
					double saturation = ((Double) item.get("VEHICLESATURATION")).doubleValue();
					item.remove("TSTAMP");
					item.put("TYPE", "1");
					item.put("ROADNAME", name);
					item.put("CONGLEVEL", saturation >= 0.85 ? "A" : saturation >= 0.65 ? "B" : "C");
					item.put("PIC", road.get("PIC"));
					list.add(item);
					for (Map<String, Object> event : store.table("bus", "roadEvents")) {
						if (name.equals(event.get("ROADNAME")) && today.compareTo(String.valueOf(event.get("STARTDATE"))) >= 0
								&& today.compareTo(String.valueOf(event.get("ENDDATE"))) <= 0) {
							list.add(new LinkedHashMap<String, Object>(event));
						}
					}
				}
				Map<String, Object> obj = Reply.map("STARTPOINTNAME", back ? commute.get("COMPANY") : commute.get("HOME"),
						"ENDPOINTNAME", back ? commute.get("HOME") : commute.get("COMPANY"));
				return Reply.envelope(1, "成功", obj, list);
			}
		});
	}

	/**
	 * Whether a camera point is on what the text names: its names hold the text, or the text holds
	 * its road or one of its KEYS (a spoken phrase may say more than the road).
	 */
	private static boolean isNamed(Map<String, Object> point, String text) {
		for (String field : new String[] { "DISPLAY_NAME", "POINT_NAME", "ROAD_NAME" }) {
			Object name = point.get(field);
			if (name != null && String.valueOf(name).contains(text)) {
				return true;
			}
		}
		List<String> names = new ArrayList<String>();
		names.add(String.valueOf(point.get("ROAD_NAME")));
		for (String key : String.valueOf(point.get("KEYS")).split(",")) {
			names.add(key.trim());
		}
		for (String name : names) {
			if (name.length() > 1 && !"null".equals(name) && text.contains(name)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> line(String buslinenum, String direction) {
		for (Map<String, Object> line : store.table("bus", "busLines")) {
			if (String.valueOf(line.get("buslinenum")).equals(buslinenum)
					&& String.valueOf(line.get("direction")).equals(direction)) {
				return line;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> stations(Map<String, Object> line) {
		return (List<Map<String, Object>>) line.get("stations");
	}

	private static Number number(Object value) {
		return value instanceof Number ? (Number) value : Double.valueOf(String.valueOf(value));
	}

	/**
	 * Where a bus that set out at epoch second start is at time now (millis): {sort, TIMEDTM,
	 * TIMEDT}. It runs the stretches in turn and waits LAYOVER seconds at the last station.
	 */
	static Map<String, Object> position(List<Map<String, Object>> stations, long start, long now) {
		int total = 0;
		for (Map<String, Object> station : stations) {
			total += number(station.get("witetime")).intValue();
		}
		long seconds = now / 1000;
		int inRound = (int) (((seconds - start) % (total + LAYOVER) + total + LAYOVER) % (total + LAYOVER));
		int sort = 1;
		int passed = 0;
		for (int i = 1; i < stations.size(); i++) {
			int stretch = number(stations.get(i).get("witetime")).intValue();
			if (passed + stretch > inRound) {
				break;
			}
			passed += stretch;
			sort = i + 1;
		}
		return Reply.map("sort", Integer.valueOf(sort), "TIMEDTM", Integer.valueOf(inRound - passed),
				"TIMEDT", new SimpleDateFormat("HH:mm:ss").format(new Date(seconds * 1000)));
	}

	private Map<String, Object> shuttle(String id) {
		for (Map<String, Object> shuttle : store.table("bus", "shuttles")) {
			if (String.valueOf(shuttle.get("ID")).equals(id)) {
				return shuttle;
			}
		}
		return null;
	}

	/**
	 * A shuttle as RegularBusAdapter reads it: LOCATION as JSON text ("" when unknown), COUNT the
	 * number of users who keep it as a favourite.
	 */
	private Map<String, Object> shuttleRow(Map<String, Object> shuttle) {
		Map<String, Object> row = new LinkedHashMap<String, Object>(shuttle);
		Object location = shuttle.get("LOCATION");
		String text = "";
		if (location instanceof Map) {
			try {
				text = new org.codehaus.jackson.map.ObjectMapper().writeValueAsString(location);
			} catch (java.io.IOException e) {
				text = "";
			}
		}
		row.put("LOCATION", text);
		int count = 0;
		for (Map<String, Object> favorite : store.table("bus", "shuttleFavorites")) {
			if (String.valueOf(shuttle.get("ID")).equals(String.valueOf(favorite.get("ID")))) {
				count++;
			}
		}
		row.put("COUNT", String.valueOf(count));
		return row;
	}

	/** Why a shuttle's name or plate is refused, or null; the plate must be no other shuttle's. */
	private String checkShuttle(BackendServer.Call call, Map<String, Object> self) {
		String name = call.get("shuttlename", "").trim();
		String number = call.get("shuttleNumber", "").trim();
		if (name.length() == 0) {
			return "名称不能为空";
		}
		if (!number.matches("苏A[A-Z0-9]{5}")) {
			return "车牌号不正确";
		}
		for (Map<String, Object> shuttle : store.table("bus", "shuttles")) {
			if (shuttle != self && number.equals(shuttle.get("CARNUM"))) {
				return "该车牌的班车已存在";
			}
		}
		return null;
	}

	/** The account area's user with this login name (userid, mobile or e-mail) and password, or null. */
	private Map<String, Object> user(String username, String password) {
		if (username.length() == 0) {
			return null;
		}
		for (Map<String, Object> user : store.table("account", "users")) {
			boolean named = username.equals(user.get("userid")) || username.equals(user.get("mobile"))
					|| username.equals(user.get("email"));
			if (named && password.equals(String.valueOf(user.get("password")))) {
				return user;
			}
		}
		return null;
	}

	private boolean isUser(String username, String password) {
		return user(username, password) != null;
	}

	/** The road of this name, else the first whose name holds the key or lies in it. */
	private Map<String, Object> road(String key) {
		if (key.length() == 0) {
			return null;
		}
		List<Map<String, Object>> roads = store.table("bus", "roads");
		for (Map<String, Object> road : roads) {
			if (key.equals(road.get("ROADNAME"))) {
				return road;
			}
		}
		for (Map<String, Object> road : roads) {
			String name = String.valueOf(road.get("ROADNAME"));
			if (name.contains(key) || key.contains(name)) {
				return road;
			}
		}
		return null;
	}

	private static Date parseDate(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			return text.length() == pattern.length() ? format.parse(text) : null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A road's rows of one day as TimeMachineResultActivity reads them: TSTAMP, INSTANTSPEED,
	 * VEHICLESATURATION, VEHICLEVOLUME, LASTINSTANTSPEED (the day before, same time) and
	 * RATEOFVEHGROWTH (volume over the day before's, as a fraction).
	 */
	static List<Map<String, Object>> dayRows(Map<String, Object> road, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, -1);
		List<Map<String, Object>> today = profile(road, date);
		List<Map<String, Object>> yesterday = profile(road, calendar.getTime());
		String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < today.size(); i++) {
			Map<String, Object> now = today.get(i);
			Map<String, Object> before = yesterday.get(i);
			int volume = ((Integer) now.get("VEHICLEVOLUME")).intValue();
			int volumeBefore = ((Integer) before.get("VEHICLEVOLUME")).intValue();
			rows.add(Reply.map("TSTAMP", day + " " + now.get("TIME") + ":00",
					"INSTANTSPEED", now.get("INSTANTSPEED"),
					"VEHICLESATURATION", now.get("VEHICLESATURATION"),
					"VEHICLEVOLUME", Integer.valueOf(volume),
					"LASTINSTANTSPEED", before.get("INSTANTSPEED"),
					"RATEOFVEHGROWTH", Double.valueOf(round4((volume - volumeBefore) / (double) volumeBefore))));
		}
		return rows;
	}

	/**
	 * The road's profile for the kind of day (weekday, weekend), each time's volume and saturation
	 * times a factor of 0.90 to 1.10 drawn from the date, road and time, and the speed divided by it.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> profile(Map<String, Object> road, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		boolean weekend = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
		String day = new SimpleDateFormat("yyyyMMdd").format(date);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : (List<Map<String, Object>>) road.get(weekend ? "weekend" : "weekday")) {
			int hash = (day + road.get("ROADNAME") + row.get("TIME")).hashCode();
			double factor = 0.9 + ((hash % 21 + 21) % 21) / 100.0;
			rows.add(Reply.map("TIME", row.get("TIME"),
					"INSTANTSPEED", Integer.valueOf((int) Math.round(number(row.get("INSTANTSPEED")).doubleValue() / factor)),
					"VEHICLESATURATION", Double.valueOf(round4(Math.min(0.99, number(row.get("VEHICLESATURATION")).doubleValue() * factor))),
					"VEHICLEVOLUME", Integer.valueOf((int) Math.round(number(row.get("VEHICLEVOLUME")).doubleValue() * factor))));
		}
		return rows;
	}

	private static double round4(double value) {
		return Math.round(value * 10000) / 10000.0;
	}
}
