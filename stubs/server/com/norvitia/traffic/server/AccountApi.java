package com.norvitia.traffic.server;

import static com.norvitia.traffic.server.Store.text;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the account area
 * (login, users, favourites, feedback…).
 * Seed data: stubs/server/data/account.json (Store.area("account")).
 *
 * <p>Tables: "users" (iuid, userid = login name, mobile, email, password, nickname, INTEGRAL,
 * INTEGRALALL, recommend, logins), "favorites" (USERFAVORITESID, IUID, TYPE "1" camera point /
 * "2" shop, and the row fields the favourites list shows), "pushTimes" (IUID, ROADTYPE, PUSHTIME),
 * "feedback", "smsCodes" (mobile, purpose "reg"/"bind", code, verified), "sessions" (token, IUID),
 * "oilPrices" (one row per price change, oldest first).
 *
 * <p>SMS codes: the app checks that a code has 4 digits, so this area keeps its own 4-digit codes
 * in "smsCodes" (and logs them); only a test's or a run's own call reads them.
 *
 * <p>Cars of a user are read from the car area's "cars" table (rows with iuId, icLicense…).
 */
public class AccountApi implements Api {

	private static final String AREA = "account";

	private final Random random = new Random();

	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.getStore();

		// LoginRequest.login {username, password, deviceid, nickname, appversion, packagename}:
		// the login screen, the auto-login at start and the one after registering read obj (all
		// keys present) and in.
		server.route("login.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = findUser(call.get("username", ""));
				if (user == null) {
					return Reply.fail(-1, "该用户不存在");
				}
				if (!call.get("password", "").equals(user.get("password"))) {
					return Reply.fail(-1, "密码错误");
				}
				int logins = ((Number) user.get("logins")).intValue();
				user.put("logins", Integer.valueOf(logins + 1));
				if (call.get("deviceid", "").length() > 0) {
					user.put("deviceid", call.get("deviceid"));
				}
				Map<String, Object> obj = Reply.map(
						"username", user.get("nickname"),
						"userid", user.get("userid"),
						"mobile", user.get("mobile"),
						"iuid", user.get("iuid"),
						"email", user.get("email"),
						"recommend", user.get("recommend"),
						"isfirst", logins == 0 ? "1" : "0",
						"token", newToken(user),
						"usercars", userCars(user));
				Map<String, Object> reply = Reply.envelopeMap(1, "登录成功");
				reply.put("obj", obj);
				reply.put("in", Reply.map("INTEGRAL", user.get("INTEGRAL"), "INTEGRALALL", user.get("INTEGRALALL")));
				return Reply.json(reply);
			}
		});

		// LoginRequest.appSsoLogin {iuUsername, iuPassword}: TrafficDataService renews Variable.token.
		server.route("appSsoLogin.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("iuUsername", ""), call.get("iuPassword", ""));
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				return Reply.ok(Reply.map("token", newToken(user)));
			}
		});

		// QueryCarsRequest.queryUserVehicleInfo {iuId}: the car list TrafficDataService refreshes
		// after a login (kept in the car area).
		server.route("queryUserVehicleInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String iuId = call.get("iuId", "");
				if (userBy(store, "iuid", iuId) == null) {
					return Reply.fail(-1, "用户不存在");
				}
				List<Map<String, Object>> cars = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> car : store.table("car", "cars")) {
					if (iuId.equals(String.valueOf(car.get("iuId")))) {
						cars.add(car);
					}
				}
				return Reply.ok(cars);
			}
		});

		// RegisterRequest.sendSmsForRegister {mobile}
		server.route("sendsmsReg.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String mobile = call.get("mobile", "");
				if (!mobile.matches("1\\d{10}")) {
					return Reply.fail(-1, "手机号码格式不正确");
				}
				if (userBy(store, "mobile", mobile) != null || userBy(store, "userid", mobile) != null) {
					return Reply.fail(-1, "该手机号已注册");
				}
				sendCode(mobile, "reg");
				return Reply.envelope(1, "验证码已发送", null, null);
			}
		});

		// RegisterRequest.checkSmsForRegister {mobile, code}: a right code lets registered.jspx
		// take this number.
		server.route("checkSmsReg.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> sms = smsRow(call.get("mobile", ""), "reg");
				if (sms == null || !call.get("code", "").equals(sms.get("code"))) {
					return Reply.fail(-1, "验证码错误");
				}
				sms.put("verified", Boolean.TRUE);
				return Reply.ok();
			}
		});

		// RegisterRequest.register {email, password, userid, nickname, type}: the screen tells only
		// "-1" (with msg) from "1".
		server.route("registered.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String userid = call.get("userid", "");
				String password = call.get("password", "");
				if (userid.length() == 0 || findUser(userid) != null) {
					return Reply.fail(-1, "该账号已注册");
				}
				if (password.length() < 6) {
					return Reply.fail(-1, "密码不能小于6位");
				}
				String mobile = "";
				if ("mobile".equals(call.get("type"))) {
					Map<String, Object> sms = smsRow(userid, "reg");
					if (sms == null || !Boolean.TRUE.equals(sms.get("verified"))) {
						return Reply.fail(-1, "请先验证手机号");
					}
					store.table(AREA, "smsCodes").remove(sms);
					mobile = userid;
				}
				// The seeded member ids lie in the range of the store's new ids.
				String iuid = String.valueOf(store.nextId());
				while (userBy(store, "iuid", iuid) != null) {
					iuid = String.valueOf(store.nextId());
				}
				Map<String, Object> user = Reply.map(
						"iuid", iuid,
						"userid", userid,
						"mobile", mobile,
						"email", call.get("email", ""),
						"password", password,
						"nickname", call.get("nickname", userid),
						"INTEGRAL", "0",
						"INTEGRALALL", "0",
						"recommend", "",
						"logins", Integer.valueOf(0));
				store.table(AREA, "users").add(user);
				return Reply.envelope(1, "注册成功", null, null);
			}
		});

		// MobileRequest.sendSMSCode {type, mobile, content}: the code for binding a phone.
		server.route("sendsms.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String mobile = call.get("mobile", "");
				if (!mobile.matches("1\\d{10}")) {
					return Reply.fail(-1, "手机号码格式不正确");
				}
				if (userBy(store, "mobile", mobile) != null) {
					return Reply.fail(-1, "该手机号已被绑定");
				}
				sendCode(mobile, "bind");
				return Reply.envelope(1, "验证码已发送", null, null);
			}
		});

		// MobileRequest.updateUserMobileOrNickName {nickname, mobile, phoneactcode, username,
		// password}: sets the nickname when one is given, and binds the phone when one is given
		// with the code sent to it.
		server.route("updateUserInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("username", ""), call.get("password", ""));
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				String nickname = call.get("nickname", "").trim();
				String mobile = call.get("mobile", "");
				if (mobile.length() > 0) {
					Map<String, Object> sms = smsRow(mobile, "bind");
					if (sms == null || !call.get("phoneactcode", "").equals(sms.get("code"))) {
						return Reply.fail(-1, "验证码错误");
					}
					Map<String, Object> holder = userBy(store, "mobile", mobile);
					if (holder != null && holder != user) {
						return Reply.fail(-1, "该手机号已被绑定");
					}
					store.table(AREA, "smsCodes").remove(sms);
					user.put("mobile", mobile);
				}
				if (nickname.length() > 0) {
					user.put("nickname", nickname);
				}
				return Reply.envelope(1, "修改成功", null, null);
			}
		});

		// MobileRequest.modifyUserInfo {nickName, iuId}: the user centre's nickname.
		server.route("modifyUserInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) throws UnsupportedEncodingException {
				Map<String, Object> user = userBy(store, "iuid", call.get("iuId", ""));
				if (user == null) {
					return Reply.fail(-1, "用户不存在");
				}
				String nickname = call.get("nickName", "").trim();
				if (nickname.length() == 0) {
					return Reply.fail(-1, "昵称不能为空");
				}
				if (nickname.getBytes("GB18030").length > 14) {
					return Reply.fail(-1, "昵称不能超过14个字符");
				}
				user.put("nickname", nickname);
				return Reply.envelope(1, "昵称修改成功", null, null);
			}
		});

		// InvitationCodeRequest.ValedateInvitationCode {userid, password, recommend}: the code is
		// the inviting user's phone number; it can be given once.
		server.route("recommend.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("userid", ""), call.get("password", ""));
				if (user == null) {
					return Reply.fail(-1, "请先登录");
				}
				if (String.valueOf(user.get("recommend")).length() > 0) {
					return Reply.fail(-1, "您已填写过邀请码");
				}
				String code = call.get("recommend", "");
				Map<String, Object> inviter = userBy(store, "mobile", code);
				if (inviter == null) {
					return Reply.fail(-1, "邀请码不存在");
				}
				if (inviter == user) {
					return Reply.fail(-1, "不能填写自己的邀请码");
				}
				user.put("recommend", code);
				return Reply.envelope(1, "邀请码填写成功", null, null);
			}
		});

		// FeedBackRequest.uploadFeedBackInfo {username (member id or ""), email, app, version, desc}
		server.route("feedback.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String desc = call.get("desc", "").trim();
				if (desc.length() == 0) {
					return Reply.fail(-1, "反馈内容不能为空");
				}
				store.table(AREA, "feedback").add(Reply.map(
						"ID", Integer.valueOf(store.nextId()),
						"IUID", call.get("username", ""),
						"EMAIL", call.get("email", ""),
						"APP", call.get("app", ""),
						"VERSION", call.get("version", ""),
						"DESC", desc,
						"TIME", Long.valueOf(System.currentTimeMillis())));
				return Reply.ok();
			}
		});

		// TravelRequest.getUserRoadCustomizePushList {iuid}
		server.route("getUserRoadCustomizePushList.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String iuid = call.get("iuid", "");
				if (userBy(store, "iuid", iuid) == null) {
					return Reply.fail(-1, "用户不存在");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : store.table(AREA, "pushTimes")) {
					if (iuid.equals(row.get("IUID"))) {
						list.add(Reply.map("ROADTYPE", row.get("ROADTYPE"), "PUSHTIME", row.get("PUSHTIME")));
					}
				}
				return Reply.ok(list);
			}
		});

		// TravelRequest.setUserRoadCustomizePush {platform, pushlist:[{IUID, PUSHTIME, ROADTYPE}]}:
		// morning ("1") times are "1".."3", evening ("2") "4".."6", "0" is no push.
		server.route("setUserRoadCustomizePush.jspx", new BackendServer.Route() {
			@SuppressWarnings("unchecked")
			@Override
			public Reply answer(BackendServer.Call call) {
				Object value = call.params.get("pushlist");
				if (!(value instanceof List) || ((List<Object>) value).isEmpty()) {
					return Reply.fail(-1, "参数错误");
				}
				List<Map<String, Object>> pushlist = (List<Map<String, Object>>) value;
				for (Map<String, Object> item : pushlist) {
					String type = String.valueOf(item.get("ROADTYPE"));
					String time = String.valueOf(item.get("PUSHTIME"));
					boolean valid = "1".equals(type) ? time.matches("[0123]") : "2".equals(type) && time.matches("[0456]");
					if (!valid || userBy(store, "iuid", String.valueOf(item.get("IUID"))) == null) {
						return Reply.fail(-1, "参数错误");
					}
				}
				List<Map<String, Object>> rows = store.table(AREA, "pushTimes");
				for (Map<String, Object> item : pushlist) {
					for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext();) {
						Map<String, Object> row = it.next();
						if (row.get("IUID").equals(String.valueOf(item.get("IUID")))
								&& row.get("ROADTYPE").equals(String.valueOf(item.get("ROADTYPE")))) {
							it.remove();
						}
					}
					rows.add(Reply.map("IUID", String.valueOf(item.get("IUID")),
							"ROADTYPE", String.valueOf(item.get("ROADTYPE")), "PUSHTIME", String.valueOf(item.get("PUSHTIME"))));
				}
				return Reply.ok();
			}
		});

		// FavoriteRequest.newGetMyFavourite {username, password, lng, lat}: the user's camera
		// points and shops, nearest first when a position is given.
		server.route("queryUserFavoritesByNew.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("username", ""), call.get("password", ""));
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> fav : favorites(user)) {
					list.add(favoriteRow(fav));
				}
				final double lng = call.getDouble("lng", 0);
				final double lat = call.getDouble("lat", 0);
				if (lng != 0 || lat != 0) {
					Collections.sort(list, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> a, Map<String, Object> b) {
							return Double.compare(distance(a, lng, lat), distance(b, lng, lat));
						}
					});
				}
				return Reply.ok(list);
			}
		});

		// LoginRequest.queryUserFavorites {username, password}: the older list of camera points
		// (POINT_NO, userFavoritesId as a number, DISPLAY_NAME, CONG_LEVEL…).
		server.route("queryUserFavorites.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("username", ""), call.get("password", ""));
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> fav : favorites(user)) {
					if ("1".equals(fav.get("TYPE"))) {
						Map<String, Object> row = favoriteRow(fav);
						list.add(Reply.map("userFavoritesId", row.get("USERFAVORITESID"), "POINT_NO", row.get("POINTNO"),
								"DISPLAY_NAME", row.get("ROADNAME"), "DIRECTION", row.get("DIRECTION"),
								"PIC", row.get("PIC"), "pic", row.get("PIC"), "CONG_LEVEL", row.get("CONGLEVEL"),
								"TYPE", "1", "SPEED", row.get("SPEED"), "LONGITUDE", row.get("LONGITUDE"),
								"LATITUDE", row.get("LATITUDE"), "UPDATETIME", text(row, "UPDATETIME")));
					}
				}
				return Reply.ok(list);
			}
		});

		// FavoriteRequest.addUserFavoritesByNew {ids ("a" or "a,b,"), username, password,
		// favoriteType "1" camera point / "2" shop}: code 2 when all are kept already.
		server.route("addUserFavoritesByNew.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("username", ""), call.get("password", ""));
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				String type = call.get("favoriteType", "1");
				int added = 0;
				int kept = 0;
				for (String id : call.get("ids", "").split(",")) {
					id = id.trim();
					if (id.length() == 0) {
						continue;
					}
					if (findFavorite(user, type, id) != null) {
						kept++;
						continue;
					}
					Map<String, Object> source = findSource(type, id);
					if (source == null) {
						continue;
					}
					Map<String, Object> fav = new LinkedHashMap<String, Object>(source);
					fav.put("USERFAVORITESID", Integer.valueOf(store.nextId()));
					fav.put("IUID", user.get("iuid"));
					fav.put("TYPE", type);
					fav.put(idKey(type), id);
					store.table(AREA, "favorites").add(fav);
					added++;
				}
				if (added > 0) {
					return Reply.envelope(1, "收藏成功", null, null);
				}
				if (kept > 0) {
					return Reply.fail(2, "已经收藏");
				}
				return Reply.fail(-1, "收藏的内容不存在");
			}
		});

		// LoginRequest.deleteUserFavorites {username, password, ids}
		server.route("delUserFavorites.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call.get("username", ""), call.get("password", ""));
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				List<String> ids = new ArrayList<String>();
				for (String id : call.get("ids", "").split(",")) {
					ids.add(id.trim());
				}
				int removed = 0;
				for (Iterator<Map<String, Object>> it = store.table(AREA, "favorites").iterator(); it.hasNext();) {
					Map<String, Object> fav = it.next();
					if (user.get("iuid").equals(fav.get("IUID")) && ids.contains(String.valueOf(fav.get("USERFAVORITESID")))) {
						it.remove();
						removed++;
					}
				}
				if (removed == 0) {
					return Reply.fail(-1, "收藏不存在");
				}
				return Reply.envelope(1, "删除成功", null, null);
			}
		});

		// MaintainRequest.getOilPriceInfo {}: the latest prices, each with "0" down / "1" up /
		// "2" same against the change before.
		server.route("getOilPriceInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				List<Map<String, Object>> changes = store.table(AREA, "oilPrices");
				if (changes.isEmpty()) {
					return Reply.fail(-1, "暂无油价信息");
				}
				Map<String, Object> latest = changes.get(changes.size() - 1);
				Map<String, Object> before = changes.size() > 1 ? changes.get(changes.size() - 2) : latest;
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (String oil : new String[] { "89#", "92#", "95#", "柴油" }) {
					int cmp = Double.valueOf(text(latest, oil)).compareTo(Double.valueOf(text(before, oil)));
					list.add(Reply.map("OILTYPE", oil, "OILINCREASEPRICE", text(latest, oil),
							"INCREASETYPE", cmp < 0 ? "0" : cmp > 0 ? "1" : "2"));
				}
				return Reply.envelope(1, "成功", Reply.map("UPDATETIME", latest.get("UPDATETIME"), "OILDES", latest.get("OILDES")), list);
			}
		});
	}

	/** The user whose login name, phone, e-mail or nickname this is. */
	private Map<String, Object> findUser(String name) {
		if (name.length() == 0) {
			return null;
		}
		for (String key : new String[] { "userid", "mobile", "email", "nickname" }) {
			Map<String, Object> user = userBy(store, key, name);
			if (user != null) {
				return user;
			}
		}
		return null;
	}

	private Map<String, Object> auth(String name, String password) {
		Map<String, Object> user = findUser(name);
		return user != null && password.equals(user.get("password")) ? user : null;
	}

	/** The user whose key (userid, mobile, email, nickname, iuid) is this value, or null. */
	static Map<String, Object> userBy(Store store, String key, String value) {
		for (Map<String, Object> user : store.table(AREA, "users")) {
			if (value.length() > 0 && value.equals(String.valueOf(user.get(key)))) {
				return user;
			}
		}
		return null;
	}

	private String newToken(Map<String, Object> user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		store.table(AREA, "sessions").add(Reply.map("token", token, "IUID", user.get("iuid")));
		return token;
	}

	/** The old-style car list of the login reply, from the car area's cars. */
	private List<Map<String, Object>> userCars(Map<String, Object> user) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> car : store.table("car", "cars")) {
			if (user.get("iuid").equals(String.valueOf(car.get("iuId")))) {
				list.add(Reply.map("iclicense", car.get("icLicense"), "vehid", String.valueOf(car.get("vehid"))));
			}
		}
		return list;
	}

	/** Keeps a new 4-digit code for this number and purpose, replacing an older one. */
	private void sendCode(String mobile, String purpose) {
		List<Map<String, Object>> codes = store.table(AREA, "smsCodes");
		Map<String, Object> old = smsRow(mobile, purpose);
		if (old != null) {
			codes.remove(old);
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		codes.add(Reply.map("mobile", mobile, "purpose", purpose, "code", code, "verified", Boolean.FALSE));
		BackendServer.log("sms code for " + mobile + " (" + purpose + "): " + code);
	}

	private Map<String, Object> smsRow(String mobile, String purpose) {
		for (Map<String, Object> row : store.table(AREA, "smsCodes")) {
			if (mobile.equals(row.get("mobile")) && purpose.equals(row.get("purpose"))) {
				return row;
			}
		}
		return null;
	}

	private List<Map<String, Object>> favorites(Map<String, Object> user) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> fav : store.table(AREA, "favorites")) {
			if (user.get("iuid").equals(fav.get("IUID"))) {
				list.add(fav);
			}
		}
		return list;
	}

	private Map<String, Object> findFavorite(Map<String, Object> user, String type, String id) {
		for (Map<String, Object> fav : favorites(user)) {
			if (type.equals(fav.get("TYPE")) && id.equals(String.valueOf(fav.get(idKey(type))))) {
				return fav;
			}
		}
		return null;
	}

	private static String idKey(String type) {
		return "2".equals(type) ? "STOREID" : "POINTNO";
	}

	/**
	 * The camera point or shop a favourite names, as the other areas keep it (a row with a
	 * position and this POINTNO/POINT_NO, or a row with a name and this STOREID), else as a
	 * favourite of another user keeps it; null when none knows it.
	 */
	private Map<String, Object> findSource(String type, String id) {
		for (String area : new String[] { "video", "home", "car", "report" }) {
			for (Object value : store.area(area).values()) {
				if (!(value instanceof List)) {
					continue;
				}
				for (Object item : (List<?>) value) {
					if (item instanceof Map && isSource((Map<?, ?>) item, type, id)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> row = (Map<String, Object>) item;
						return row;
					}
				}
			}
		}
		for (Map<String, Object> fav : store.table(AREA, "favorites")) {
			if (type.equals(fav.get("TYPE")) && id.equals(String.valueOf(fav.get(idKey(type))))) {
				return fav;
			}
		}
		return null;
	}

	private static boolean isSource(Map<?, ?> row, String type, String id) {
		if ("2".equals(type)) {
			return id.equals(String.valueOf(row.get("STOREID"))) && row.get("STORENAME") != null;
		}
		return (id.equals(String.valueOf(row.get("POINTNO"))) || id.equals(String.valueOf(row.get("POINT_NO"))))
				&& row.get("LATITUDE") != null && row.get("LONGITUDE") != null;
	}

	/**
	 * A favourite as the list shows it: what was kept when it was added, brought up to date from
	 * its source, with every key the list reads.
	 */
	private Map<String, Object> favoriteRow(Map<String, Object> fav) {
		String type = String.valueOf(fav.get("TYPE"));
		String id = String.valueOf(fav.get(idKey(type)));
		Map<String, Object> row = new LinkedHashMap<String, Object>(fav);
		Map<String, Object> source = findSource(type, id);
		if (source != null && source != fav) {
			row.putAll(source);
		}
		row.remove("IUID");
		row.put("TYPE", type);
		row.put("USERFAVORITESID", fav.get("USERFAVORITESID"));
		if ("2".equals(type)) {
			for (String key : new String[] { "STORENAME", "ADDRESS", "SERVICE", "TELEPHONE", "PIC", "ACTIVELINKEURL" }) {
				row.put(key, text(row, key));
			}
			row.put("STOREID", id);
			row.put("EVALUATE", text(row, "EVALUATE").length() == 0 ? "0" : text(row, "EVALUATE"));
			return row;
		}
		row.put("POINTNO", id);
		row.put("ROADNAME", first(row, "ROADNAME", "DISPLAY_NAME", "ROAD_NAME"));
		row.put("CONGLEVEL", first(row, "CONGLEVEL", "CONG_LEVEL"));
		row.put("PIC", first(row, "PIC", "pic"));
		for (String key : new String[] { "DIRECTION", "LONGITUDE", "LATITUDE", "SPEED", "INSTANTSPEED", "LASTINSTANTSPEED",
				"TRAVELSPEED", "VEHICLESATURATION", "LASTTRAVELSPEED", "RATEOFVEHGROWTH", "VEHICLEVOLUME" }) {
			row.put(key, text(row, key));
		}
		for (String key : new String[] { "visitCount", "commentCount" }) {
			row.put(key, text(row, key).matches("\\d+") ? Integer.valueOf(text(row, key)) : Integer.valueOf(0));
		}
		return row;
	}

	private static String first(Map<String, Object> row, String... keys) {
		for (String key : keys) {
			if (text(row, key).length() > 0) {
				return text(row, key);
			}
		}
		return "";
	}

	private static double distance(Map<String, Object> row, double lng, double lat) {
		try {
			double dx = Double.parseDouble(text(row, "LONGITUDE")) - lng;
			double dy = Double.parseDouble(text(row, "LATITUDE")) - lat;
			return dx * dx + dy * dy;
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}
}
