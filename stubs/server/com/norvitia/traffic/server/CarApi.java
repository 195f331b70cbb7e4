package com.norvitia.traffic.server;

import static com.norvitia.traffic.server.Store.day;
import static com.norvitia.traffic.server.Store.now;
import static com.norvitia.traffic.server.Store.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend, which cannot be had: the calls of the car area
 * (cars, tracks, maintenance, shops, parking, petrol, insurance, move car, business).
 * Seed data: stubs/server/data/car.json (Store.area("car")).
 *
 * <p>Tables: "cars" (iuId, vehid, icLicense, icLicenseColor, icStatus "0" reviewing / "1" passed /
 * "2" refused, isEnable, approveRemark), "vehicleRegistry" (plate, engine and frame numbers, the
 * owner's mobile: what binding checks against and whom move-car requests reach), "trackPoints"
 * (icLicense, daysAgo, time, pointName, bLatitude, bLongitude), "maintainRecords", "oilRecords",
 * "stores" (STORETYPE "1" repair, "2" parking, "3" petrol), "evaluations", "roadEvents",
 * "insuranceBanners", "insuranceInquiries", "moveCarRequests", "businesses", "openedBusinesses",
 * "fences". The nearby road list takes its camera points from the video area's "points". The car
 * list itself (queryUserVehicleInfo) and the oil prices are answered by
 * AccountApi; users and their points (INTEGRAL) are the account area's "users".
 *
 * <p>The vehicle-guard business is a purchase: its calls answer -9 (not bought) unless a test's
 * own call has set Store.setPaid(VEHICLE_GUARD + iuid, true).
 */
public class CarApi implements Api {

	private static final String AREA = "car";

	/** Purchase key of the vehicle-guard business, followed by the user's iuid. */
	public static final String VEHICLE_GUARD = "vehicleguard:";

	private Store store;

	@Override
	public void register(BackendServer server) {
		store = server.getStore();

		// QueryCarsRequest.queryVehicleLocus {icLicense, ivcId, count, startTime, endTime}
		// ("yyyy-MM-dd HH:mm:ss"): the car's points in that time, newest first. With none, obj
		// names the car (CarMarkerActivity finds the page by it).
		server.route("queryVehicleLocus.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String licence = call.get("icLicense", "").toUpperCase(Locale.ROOT);
				Map<String, Object> car = carByLicence(licence);
				if (car == null || !"1".equals(car.get("icStatus"))) {
					return Reply.fail(0, "该车辆未通过认证，无法查询行车轨迹");
				}
				String start = call.get("startTime", "");
				String end = call.get("endTime", "");
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> point : store.table(AREA, "trackPoints")) {
					if (!licence.equals(text(point, "icLicense"))) {
						continue;
					}
					String time = acrossTime(point);
					if (time.compareTo(start) >= 0 && time.compareTo(end) <= 0) {
						list.add(Reply.map("icLicense", licence, "acrossTime", time, "pointName",
								point.get("pointName"), "bLatitude", point.get("bLatitude"), "bLongitude",
								point.get("bLongitude")));
					}
				}
				Collections.sort(list, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return text(b, "acrossTime").compareTo(text(a, "acrossTime"));
					}
				});
				int count = call.getInt("count", 0);
				if (count > 0 && list.size() > count) {
					list = new ArrayList<Map<String, Object>>(list.subList(0, count));
				}
				String msg = list.isEmpty() ? "没有更多车辆轨迹" : "成功";
				return Reply.envelope(1, msg, Reply.map("icLicense", licence), list);
			}
		});

		// BusinessRequest.openVehicleMonitor {icLicense, iuId, isEnable}: only a car that passed
		// the review can be watched.
		server.route("openVehicleMonitor.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> car = userCar(call.get("iuId", ""), call.get("icLicense", ""));
				if (car == null) {
					return Reply.fail(0, "未找到该车辆");
				}
				if (!"1".equals(car.get("icStatus"))) {
					return Reply.fail(0, "该车辆未通过审核，无法开启监控");
				}
				String enable = "1".equals(call.get("isEnable")) ? "1" : "0";
				car.put("isEnable", enable);
				return Reply.envelope(1, "1".equals(enable) ? "车辆监控已开启" : "车辆监控已关闭",
						Reply.map("icLicense", car.get("icLicense")), null);
			}
		});

		// CarAuthManager's multipart upload {iuId, userName, icLicense (URL-encoded), icLicenseColor,
		// icDrivingLicenseUrl = picture name, file1}: the car waits for review ("0"). Sending it
		// again after a refusal puts it back into review.
		server.route("InsertVehicleVerifyServlet", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) throws UnsupportedEncodingException {
				String iuId = call.get("iuId", "");
				String licence = URLDecoder.decode(call.get("icLicense", ""), "UTF-8").trim().toUpperCase(Locale.ROOT);
				BackendServer.Part photo = call.files.get("file1");
				if (AccountApi.userBy(store, "iuid", iuId) == null) {
					return Reply.fail(0, "请先登录");
				}
				if (licence.length() != 7) {
					return Reply.fail(0, "请输入正确的车牌号");
				}
				if (photo == null || photo.data.length == 0) {
					return Reply.fail(0, "请上传行驶证照片");
				}
				Map<String, Object> other = carByLicence(licence);
				if (other != null && !iuId.equals(other.get("iuId")) && "1".equals(other.get("icStatus"))) {
					return Reply.fail(0, "该车辆已被其他用户认证");
				}
				String picture = "/vehicleverify/" + call.get("icDrivingLicenseUrl", photo.fileName);
				store.putPicture(picture, photo.data);
				Map<String, Object> car = userCar(iuId, licence);
				if (car == null) {
					car = Reply.map("iuId", iuId, "vehid", String.valueOf(store.nextId()), "icLicense", licence);
					store.table(AREA, "cars").add(car);
				}
				car.put("icLicenseColor", call.get("icLicenseColor", "3"));
				car.put("icStatus", "0");
				car.put("isEnable", "0");
				car.put("approveRemark", "");
				car.put("icDrivingLicenseUrl", picture);
				return Reply.envelope(1, "车辆认证已提交", null, null);
			}
		});

		// BindCarsRequest.deleteVehicleInfo {iuId, icLicense, icLicenseColor}
		server.route("deleteVehicleInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> car = userCar(call.get("iuId", ""), call.get("icLicense", ""));
				if (car == null) {
					return Reply.fail(0, "未找到该车辆");
				}
				store.table(AREA, "cars").remove(car);
				return Reply.envelope(1, "删除成功", null, null);
			}
		});

		// BindCarsRequest.bind {username, password, ivcid, iclicense, icauthcode = engine number,
		// icengine = frame number}: checked against the vehicle registry; a car bound by someone
		// else is refused (the app then offers the manual review).
		server.route("addvehInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call);
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				String licence = call.get("iclicense", "").trim().toUpperCase(Locale.ROOT);
				Map<String, Object> registered = null;
				for (Map<String, Object> row : store.table(AREA, "vehicleRegistry")) {
					if (licence.equals(text(row, "icLicense"))) {
						registered = row;
					}
				}
				if (registered == null || !call.get("icauthcode", "").trim().equalsIgnoreCase(text(registered, "engine"))
						|| !call.get("icengine", "").trim().equalsIgnoreCase(text(registered, "frame"))) {
					return Reply.fail(0, "车牌号、发动机号或车架号不符");
				}
				Map<String, Object> car = carByLicence(licence);
				if (car != null) {
					return Reply.fail(0, user.get("iuid").equals(car.get("iuId")) ? "该车辆已绑定" : "该车辆已被其他用户绑定");
				}
				store.table(AREA, "cars").add(Reply.map("iuId", user.get("iuid"), "vehid", String.valueOf(store.nextId()),
						"icLicense", licence, "icLicenseColor", "3", "icStatus", "1", "isEnable", "0", "approveRemark", "",
						"icDrivingLicenseUrl", ""));
				return Reply.envelope(1, "绑定成功", null, null);
			}
		});

		// DeleteCarsRequest.delete {username, password, vehid}
		server.route("delvehInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call);
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				for (Iterator<Map<String, Object>> it = store.table(AREA, "cars").iterator(); it.hasNext();) {
					Map<String, Object> car = it.next();
					if (user.get("iuid").equals(car.get("iuId")) && call.get("vehid", "").equals(text(car, "vehid"))) {
						it.remove();
						return Reply.envelope(1, "解除绑定成功", null, null);
					}
				}
				return Reply.fail(0, "未找到该车辆");
			}
		});

		// MaintainRequest.insuranceInquiry {iuid, plate, telephone, companyname}: kept for the
		// insurer's staff.
		server.route("insuranceInquiry.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String plate = call.get("plate", "").trim();
				String telephone = call.get("telephone", "").trim();
				if (plate.length() != 7 || telephone.length() == 0) {
					return Reply.fail(0, "车牌号或联系电话不正确");
				}
				store.table(AREA, "insuranceInquiries").add(Reply.map("IUID", call.get("iuid", ""), "PLATE", plate,
						"TELEPHONE", telephone, "COMPANYNAME", call.get("companyname", ""), "INPUTTIME", now()));
				return Reply.envelope(1, "询价单已提交", null, null);
			}
		});

		// BannerRequest.getInsuranceBanner {app, platform}: the newest banner of that app.
		server.route("getInsurancePic.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> banner = null;
				for (Map<String, Object> row : store.table(AREA, "insuranceBanners")) {
					if (call.get("app", "").equals(text(row, "APP"))) {
						banner = row;
					}
				}
				if (banner == null) {
					return Reply.fail(0, "暂无广告");
				}
				return Reply.ok(Reply.map("PIC", banner.get("PIC"), "URL", banner.get("URL"), "TITLE", banner.get("TITLE")));
			}
		});

		// MaintainRequest.saveCarMaintainRecord / saveOilRecord {IUID, PRICE, ADDRESSNAME,
		// ADDRESSLAT, ADDRESSLNG, MILEAGE, MAINTAINDES | OILPRICE}
		server.route("saveCarMaintainRecord.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				return saveRecord(call, "maintainRecords", "MAINTAINDES");
			}
		});
		server.route("saveOilRecord.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				return saveRecord(call, "oilRecords", "OILPRICE");
			}
		});

		// MaintainRequest.getCarMaintainRecordList / getOilRecordList {iuid, pageIndex, pageSize}:
		// the user's records, newest first, one page.
		server.route("getCarMaintainRecordList.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				return recordPage(call, "maintainRecords");
			}
		});
		server.route("getOilRecordList.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				return recordPage(call, "oilRecords");
			}
		});

		// MaintainRequest.deleteOilRecord {recordid}
		server.route("deleteOilRecord.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				for (Iterator<Map<String, Object>> it = store.table(AREA, "oilRecords").iterator(); it.hasNext();) {
					if (call.get("recordid", "").equals(text(it.next(), "RECORDID"))) {
						it.remove();
						return Reply.envelope(1, "删除成功", null, null);
					}
				}
				return Reply.fail(0, "记录不存在");
			}
		});

		// MoveCarRequest.moveCar {carnum "苏A…", address, mobile, color}: an SMS to the owner the
		// registry names; a car it does not know cannot be reached.
		server.route("movecars.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String carnum = call.get("carnum", "").trim().toUpperCase(Locale.ROOT);
				String mobile = call.get("mobile", "").trim();
				String address = call.get("address", "").trim();
				if (carnum.length() != 7 || !mobile.matches("1\\d{10}") || address.length() == 0) {
					return Reply.fail(0, "车牌号、手机号或地址不正确");
				}
				Map<String, Object> owner = null;
				for (Map<String, Object> row : store.table(AREA, "vehicleRegistry")) {
					if (carnum.equals(text(row, "icLicense"))) {
						owner = row;
					}
				}
				if (owner == null) {
					return Reply.fail(0, "该车辆未登记车主手机号，无法发送移车短信");
				}
				String sms = "您的车辆" + carnum + "停放在" + address + "，请尽快移车。联系电话" + mobile;
				store.table(AREA, "moveCarRequests").add(Reply.map("CARNUM", carnum, "COLOR", call.get("color", ""),
						"ADDRESS", address, "MOBILE", mobile, "OWNERMOBILE", owner.get("ownerMobile"), "SMS", sms,
						"INPUTTIME", now()));
				BackendServer.log("sms to " + owner.get("ownerMobile") + ": " + sms);
				return Reply.envelope(1, "移车短信已发送", null, null);
			}
		});

		// BusinessRequest.openBusiness {businessid, username, password}: pays the business with the
		// user's points. Not bought (no payment) answers -9.
		server.route("openBusiness.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call);
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				Map<String, Object> business = business(call.get("businessid", ""));
				if (business == null) {
					return Reply.fail(0, "业务不存在");
				}
				if (!store.isPaid(VEHICLE_GUARD + user.get("iuid"))) {
					return Reply.envelope(-9, "业务未购买", integralMap(user, business), null);
				}
				if (openedBusiness(user, business) != null) {
					return Reply.fail(0, "业务已开通");
				}
				int points = number(user, "INTEGRAL");
				int cost = number(business, "BUSINESSINTEGRAL");
				if (cost > points) {
					return Reply.envelope(0, "积分不足", integralMap(user, business), null);
				}
				user.put("INTEGRAL", String.valueOf(points - cost));
				store.table(AREA, "openedBusinesses").add(Reply.map("BUSINESSID", business.get("BUSINESSID"),
						"USERNAME", call.get("username"), "IUID", user.get("iuid"), "OPENTIME", now()));
				return Reply.envelope(1, "开通成功", integralMap(user, business), null);
			}
		});

		// BusinessRequest.checkBusinessState {businessid, username, password}: the user's opened
		// businesses (BUSINESSID as text); none while the purchase is not paid.
		server.route("queryBusiness.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call);
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				if (!store.isPaid(VEHICLE_GUARD + user.get("iuid"))) {
					return Reply.ok(new ArrayList<Map<String, Object>>());
				}
				return Reply.ok(userRows("openedBusinesses", user.get("iuid")));
			}
		});

		// BusinessRequest.checkBusinessDetail {username, password}: the alarm periods that
		// openElectronicfence.jspx kept for the user (USERNAME, STARTTIME, ENDTIME, FLAG).
		server.route("queryElectronicfence.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call);
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				return Reply.ok(userRows("fences", user.get("iuid")));
			}
		});

		// BusinessRequest.operateBurglarproof {starttime, endtime "yyyyMMddHHmm", type, username,
		// password}: the alarm period of a bought and opened business; otherwise -9 with the
		// points the detail screen shows.
		server.route("openElectronicfence.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				Map<String, Object> user = auth(call);
				if (user == null) {
					return Reply.fail(-1, "用户名或密码错误");
				}
				Map<String, Object> business = business("1");
				if (!store.isPaid(VEHICLE_GUARD + user.get("iuid")) || openedBusiness(user, business) == null) {
					return Reply.envelope(-9, "业务未购买", integralMap(user, business), null);
				}
				String start = call.get("starttime", "");
				String end = call.get("endtime", "");
				if (!start.matches("\\d{12}") || !end.matches("\\d{12}") || end.compareTo(start) <= 0) {
					return Reply.fail(0, "时间设置不正确");
				}
				List<Map<String, Object>> fences = store.table(AREA, "fences");
				for (Iterator<Map<String, Object>> it = fences.iterator(); it.hasNext();) {
					if (user.get("iuid").equals(it.next().get("IUID"))) {
						it.remove();
					}
				}
				fences.add(Reply.map("IUID", user.get("iuid"), "USERNAME", call.get("username"), "STARTTIME", start,
						"ENDTIME", end, "FLAG", "0".equals(call.get("type")) ? "0" : "1"));
				return Reply.envelope(1, "设置成功", integralMap(user, business), null);
			}
		});

		// NearInfoRequest.getNearInfo {lat, lng, rangnum (degrees)}: the camera points (the video
		// area's "points", TYPE "1") and road events (TYPE "2" works, "3" control) around the
		// position, nearest first, in the rows VideoAdapter and VideoOnItemClickListener read.
		server.route("peripheryRoadInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				final double lat = call.getDouble("lat", 0);
				final double lng = call.getDouble("lng", 0);
				double range = call.getDouble("rangnum", 0.01);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : roadRows()) {
					if (Math.abs(Double.parseDouble(text(row, "LATITUDE")) - lat) <= range
							&& Math.abs(Double.parseDouble(text(row, "LONGITUDE")) - lng) <= range) {
						row.remove("KEYS");
						list.add(row);
					}
				}
				Collections.sort(list, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return Double.compare(km(lat, lng, Double.parseDouble(text(a, "LATITUDE")), Double.parseDouble(text(a, "LONGITUDE"))),
								km(lat, lng, Double.parseDouble(text(b, "LATITUDE")), Double.parseDouble(text(b, "LONGITUDE"))));
					}
				});
				return Reply.ok(list);
			}
		});

		// NearInfoRequest.getNearInfoByKey {key, platform, rangnum}: the same rows for the points
		// and events whose road or place names hold the keyword.
		server.route("peripheryRoadInfoByKey.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String key = call.get("key", "").trim();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : roadRows()) {
					if (key.length() > 0 && (text(row, "ROADNAME").contains(key) || text(row, "KEYS").contains(key))) {
						row.remove("KEYS");
						list.add(row);
					}
				}
				return Reply.ok(list);
			}
		});

		// NearInfoRequest.getStoreInfo {lat, lng, rangnum (degrees), type}: the shops of that type
		// around the position, nearest first, DISTANCE in km.
		server.route("storeInfo.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				double lat = call.getDouble("lat", 0);
				double lng = call.getDouble("lng", 0);
				double range = call.getDouble("rangnum", 0.01);
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : store.table(AREA, "stores")) {
					double rowLat = Double.parseDouble(text(row, "LATITUDE"));
					double rowLng = Double.parseDouble(text(row, "LONGITUDE"));
					if (call.get("type", "").equals(text(row, "STORETYPE")) && Math.abs(rowLat - lat) <= range
							&& Math.abs(rowLng - lng) <= range) {
						Map<String, Object> item = storeRow(row);
						item.put("DISTANCE", String.format(Locale.ROOT, "%.1f", km(lat, lng, rowLat, rowLng)));
						list.add(item);
					}
				}
				Collections.sort(list, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> a, Map<String, Object> b) {
						return Double.compare(Double.parseDouble(text(a, "DISTANCE")), Double.parseDouble(text(b, "DISTANCE")));
					}
				});
				return Reply.ok(list);
			}
		});

		// NearInfoRequest.getStoreInfoByKey {key, platform, rangnum, type}: the shops of that type
		// whose name or address holds the keyword.
		server.route("storeInfoByKey.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String key = call.get("key", "").trim();
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> row : store.table(AREA, "stores")) {
					if (key.length() > 0 && call.get("type", "").equals(text(row, "STORETYPE"))
							&& (text(row, "STORENAME").contains(key) || text(row, "ADDRESS").contains(key))) {
						Map<String, Object> item = storeRow(row);
						item.put("DISTANCE", "");
						list.add(item);
					}
				}
				return Reply.ok(list);
			}
		});

		// NearInfoRequest.addUserEvaluate {iuid, STOREID, EVALUATE "1".."5", STORETYPE}: one rating
		// per user and shop; the shop's EVALUATE becomes the mean of its ratings.
		server.route("addUserEvaluate.jspx", new BackendServer.Route() {
			@Override
			public Reply answer(BackendServer.Call call) {
				String iuid = call.get("iuid", "");
				String storeId = call.get("STOREID", "");
				int stars = call.getInt("EVALUATE", 0);
				if (AccountApi.userBy(store, "iuid", iuid) == null) {
					return Reply.fail(0, "请先登录");
				}
				if (stars < 1 || stars > 5) {
					return Reply.fail(0, "请选择评价星级");
				}
				Map<String, Object> shop = null;
				for (Map<String, Object> row : store.table(AREA, "stores")) {
					if (storeId.equals(text(row, "STOREID"))) {
						shop = row;
					}
				}
				if (shop == null) {
					return Reply.fail(0, "商家不存在");
				}
				List<Map<String, Object>> evaluations = store.table(AREA, "evaluations");
				for (Iterator<Map<String, Object>> it = evaluations.iterator(); it.hasNext();) {
					Map<String, Object> row = it.next();
					if (iuid.equals(row.get("IUID")) && storeId.equals(row.get("STOREID"))) {
						it.remove();
					}
				}
				evaluations.add(Reply.map("IUID", iuid, "STOREID", storeId, "EVALUATE", String.valueOf(stars)));
				return Reply.envelope(1, "评价成功", Reply.map("EVALUATE", storeRow(shop).get("EVALUATE")), null);
			}
		});
	}

	/**
	 * Camera points and road events as the nearby list shows them. Points keep their road and
	 * place names in KEYS for the keyword search; commentCount is counted from the report area's
	 * comments on the point (commentType "100"), as VideoApi counts it.
	 */
	private List<Map<String, Object>> roadRows() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> point : store.table("video", "points")) {
			Map<String, Object> row = HomeApi.roadRow(point);
			row.put("commentCount", Integer.valueOf(VideoApi.commentCount(store, point)));
			row.put("KEYS", text(point, "ROAD_NAME") + "," + text(point, "KEYS") + "," + text(point, "DISPLAY_NAME"));
			rows.add(row);
		}
		for (Map<String, Object> event : store.table(AREA, "roadEvents")) {
			Map<String, Object> row = new LinkedHashMap<String, Object>(event);
			row.put("KEYS", text(event, "ROADNAME"));
			rows.add(row);
		}
		return rows;
	}

	/** Saves a maintenance or oil record of a known user; PRICE and MILEAGE must be numbers. */
	private Reply saveRecord(BackendServer.Call call, String table, String extraKey) {
		String iuid = call.get("IUID", "");
		if (AccountApi.userBy(store, "iuid", iuid) == null) {
			return Reply.fail(0, "请先登录");
		}
		String price = call.get("PRICE", "").trim();
		String mileage = call.get("MILEAGE", "").trim();
		String place = call.get("ADDRESSNAME", "").trim();
		if (place.length() == 0 || !price.matches("\\d+(\\.\\d+)?") || !mileage.matches("\\d+(\\.\\d+)?")) {
			return Reply.fail(0, "地点、费用或公里数不正确");
		}
		store.table(AREA, table).add(Reply.map("RECORDID", String.valueOf(store.nextId()), "IUID", iuid,
				"ADDRESSNAME", place, "ADDRESSLAT", call.get("ADDRESSLAT", ""), "ADDRESSLNG", call.get("ADDRESSLNG", ""),
				"PRICE", price, "MILEAGE", mileage, extraKey, call.get(extraKey, ""), "INPUTTIME", now()));
		return Reply.envelope(1, "添加成功", null, null);
	}

	private Reply recordPage(BackendServer.Call call, String table) {
		List<Map<String, Object>> mine = userRows(table, call.get("iuid", ""));
		Collections.sort(mine, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return text(b, "INPUTTIME").compareTo(text(a, "INPUTTIME"));
			}
		});
		int size = Math.max(1, call.getInt("pageSize", 10));
		int from = Math.max(0, (call.getInt("pageIndex", 1) - 1) * size);
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (int i = from; i < mine.size() && i < from + size; i++) {
			page.add(mine.get(i));
		}
		return Reply.ok(page);
	}

	/** A shop as the lists show it: the seed row with EVALUATE as the mean of its ratings. */
	private Map<String, Object> storeRow(Map<String, Object> row) {
		Map<String, Object> item = new LinkedHashMap<String, Object>(row);
		double sum = 0;
		int n = 0;
		for (Map<String, Object> evaluation : store.table(AREA, "evaluations")) {
			if (text(row, "STOREID").equals(evaluation.get("STOREID"))) {
				sum += Double.parseDouble(text(evaluation, "EVALUATE"));
				n++;
			}
		}
		if (n > 0) {
			// Halves, as the stars show them.
			item.put("EVALUATE", String.valueOf(Math.round(sum / n * 2) / 2.0));
		}
		return item;
	}

	/** The time a track point was passed: its day counted back from today, and its clock time. */
	private static String acrossTime(Map<String, Object> point) {
		if (point.get("acrossTime") != null) {
			return text(point, "acrossTime");
		}
		return day(((Number) point.get("daysAgo")).intValue()) + " " + text(point, "time");
	}

	private Map<String, Object> carByLicence(String licence) {
		for (Map<String, Object> car : store.table(AREA, "cars")) {
			if (text(car, "icLicense").equalsIgnoreCase(licence.trim())) {
				return car;
			}
		}
		return null;
	}

	private Map<String, Object> userCar(String iuId, String licence) {
		Map<String, Object> car = carByLicence(licence);
		return car != null && iuId.length() > 0 && iuId.equals(car.get("iuId")) ? car : null;
	}

	/** The account area's user whose login name, phone or e-mail is the call's username, if the password fits. */
	private Map<String, Object> auth(BackendServer.Call call) {
		String name = call.get("username", "");
		for (String key : new String[] { "userid", "mobile", "email" }) {
			Map<String, Object> user = AccountApi.userBy(store, key, name);
			if (user != null) {
				return call.get("password", "").equals(user.get("password")) ? user : null;
			}
		}
		return null;
	}

	/** The rows of this table whose IUID is the user's. */
	private List<Map<String, Object>> userRows(String table, Object iuid) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : store.table(AREA, table)) {
			if (iuid.equals(row.get("IUID"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	private Map<String, Object> business(String id) {
		for (Map<String, Object> row : store.table(AREA, "businesses")) {
			if (id.equals(text(row, "BUSINESSID"))) {
				return row;
			}
		}
		return null;
	}

	private Map<String, Object> openedBusiness(Map<String, Object> user, Map<String, Object> business) {
		for (Map<String, Object> row : store.table(AREA, "openedBusinesses")) {
			if (user.get("iuid").equals(row.get("IUID")) && business.get("BUSINESSID").equals(row.get("BUSINESSID"))) {
				return row;
			}
		}
		return null;
	}

	/** The detail screen's account, points and cost: plain integers as text. */
	private static Map<String, Object> integralMap(Map<String, Object> user, Map<String, Object> business) {
		return Reply.map("ACCOUNTID", text(user, "userid"), "INTEGRAL", String.valueOf(number(user, "INTEGRAL")),
				"BUSINESSINTEGRAL", String.valueOf(number(business, "BUSINESSINTEGRAL")));
	}

	private static int number(Map<String, Object> row, String key) {
		try {
			return Integer.parseInt(text(row, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Distance in km between two positions (equirectangular, enough for a city). */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371;
	}
}
