/*
 * Posts a move-car notice with plate, address, mobile and colour as JSON, passing
 * Variable.HTTP_TIMEOUT without registering with BaseActivity. A JSONException stops it before any
 * Request exists.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class MoveCarRequest {

	/**
	 * 挪车提醒，数据请求接口
	 * 
	 * @param carnum
	 * @param phonenum
	 * @param address
	 * @param color
	 * @param handler
	 */
	public void moveCar(String carnum, String phonenum, String address, String color,Handler handler) {
		JSONObject object = new JSONObject();
		try {
			// The fixed prefix is prepended, so callers pass only the rest of the plate: "12345"
			// goes out as "苏A12345".
			object.put("carnum", "苏A" + carnum);
			object.put("address", address);
			object.put("mobile", phonenum);
			object.put("color", color);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String p = object.toString();
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/movecars.jspx";
		Request request = new Request(url);
		request.setHandler(handler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
	}

}
