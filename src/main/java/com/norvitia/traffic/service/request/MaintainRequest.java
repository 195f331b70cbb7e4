/*
 * Sends the vehicle-upkeep calls: oil price lookup, insurance quote, saving and listing
 * maintenance records, and saving, listing and deleting fuel records. Every method follows the
 * same order: build the URL, fill the body, attach the Handler, turn Util.getDate("mmss") into an
 * int, register the Request with BaseActivity.addRequest under it, then send with that same int.
 * The save calls use upper-case keys, while the list, delete and quote calls use lower-case ones.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class MaintainRequest {
	private String TAG = MaintainRequest.class.getSimpleName();

	/**
	 * 获取油价数据
	 * 
	 * @param handler
	 */
	public void getOilPriceInfo(Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/getOilPriceInfo.jspx";
		Request request = new Request(Url);
		// The oil price call takes no parameters, so the body is the literal empty JSON object and
		// there is no try. A parse failure of the mmss string therefore reaches the caller
		// directly.
		String json = "{}";
		request.setHandler(handler);
		String date = Util.getDate("mmss");
		int interval = Integer.parseInt(date);
		BaseActivity.addRequest(interval, request);
		request.sendPostRequest(json, interval);
	}

	/**
	 * 车险询价
	 * 
	 * @param iuId
	 * @param plateNum
	 * @param phoneNum
	 * @param handler
	 */
	public void insuranceInquiry(String iuId, String plateNum,
			String phoneNum, String insuranceCompany, Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/insuranceInquiry.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			// Parameter names differ from the keys sent: plateNum goes out as plate, phoneNum as
			// telephone and insuranceCompany as companyname.
			object.put("iuid", iuId);
			object.put("plate", plateNum);
			object.put("telephone", phoneNum);
			object.put("companyname", insuranceCompany);
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交保养维修记录
	 * 
	 * @param iuid
	 * @param price
	 * @param addressName
	 * @param addressLat
	 * @param addressLng
	 * @param mileage
	 * @param maintainDes
	 * @param handler
	 */
	public void saveCarMaintainRecord(String iuid, String price,
			String addressName, String addressLat, String addressLng,
			String mileage, String maintainDes, Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/saveCarMaintainRecord.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			// Keys are upper-case here, and latitude and longitude are sent as separate string
			// fields.
			object.put("IUID", iuid);
			object.put("PRICE", price);
			object.put("ADDRESSLAT", addressLat);
			object.put("ADDRESSNAME", addressName);
			object.put("MILEAGE", mileage);
			object.put("MAINTAINDES", maintainDes);
			object.put("ADDRESSLNG", addressLng);
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求维修保养记录
	 * 
	 * @param iuId
	 * @param pageIndex
	 * @param rowCount
	 * @param handler
	 */
	public void getCarMaintainRecordList(String iuId, String pageIndex,
			String rowCount, Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/getCarMaintainRecordList.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			object.put("iuid", iuId);
			object.put("pageIndex", pageIndex);
			// rowCount travels under pageSize. Both paging values are strings, so "10" is sent
			// quoted rather than as a number.
			object.put("pageSize", rowCount);
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存加油记录
	 * 
	 * @param iuid
	 * @param price
	 * @param addressName
	 * @param addressLat
	 * @param addressLng
	 * @param mileage
	 * @param handler
	 */
	public void saveOilRecord(String iuid, String price, String addressName,
			String addressLat, String addressLng, String mileage,
			String oilprice, Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/saveOilRecord.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			object.put("IUID", iuid);
			object.put("PRICE", price);
			object.put("ADDRESSLAT", addressLat);
			object.put("ADDRESSNAME", addressName);
			object.put("MILEAGE", mileage);
			object.put("ADDRESSLNG", addressLng);
			// This uses the same upper-case layout as the maintenance record, adding OILPRICE and
			// leaving out MAINTAINDES.
			object.put("OILPRICE", oilprice);
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取加油记录
	 * 
	 * @param iuId
	 * @param pageIndex
	 * @param rowCount
	 * @param handler
	 */
	public void getOilRecordList(String iuId, String pageIndex,
			String rowCount, Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/getOilRecordList.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			object.put("iuid", iuId);
			object.put("pageIndex", pageIndex);
			// The paging key mapping is the same as in getCarMaintainRecordList.
			object.put("pageSize", rowCount);
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除加油记录
	 * 
	 * @param recordid
	 * @param handler
	 */
	public void deleteOilRecord(String recordid, Handler handler) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/deleteOilRecord.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			// Only the record id is sent; no user id or password accompanies the delete.
			object.put("recordid", recordid);
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
