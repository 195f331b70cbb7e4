/*
 * Builds JSON bodies for nearby-facility, store and store-evaluation calls and hands each one to a
 * new Request that posts it to an endpoint under Variable.SERVER_SOFT_URL. Every method creates
 * its own Request, sets the caller's Handler on it and only then sends, because
 * Request.sendPostRequest does nothing while no handler is set. Replies reach the caller only
 * through that Handler. No state is kept between calls.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class NearInfoRequest {
	
	/**
	 * 周边设施查询
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param handler
	 */
	public void getNearInfo(String latitude,String longitude, Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lat", latitude);
			jsonObject.put("lng", longitude);
			// The search range is fixed at the string "0.01" in all four query methods, and
			// callers cannot change it.
			jsonObject.put("rangnum", "0.01");
		} catch (JSONException e) {
			// A failed put is only printed: the body is still built from the keys added before the
			// failure, and the request is still sent.
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/peripheryRoadInfo.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		// Variable.HTTP_TIMEOUT is passed into the parameter that Request stores as the task's
		// timestamp.
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	
	/**
	 * 商家查询
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param storeType 商家类型
	 * @param handler
	 */
	public void getStoreInfo(String latitude,String longitude,String storeType, Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("lat", latitude);
			jsonObject.put("lng", longitude);
			jsonObject.put("rangnum", "0.01");
			jsonObject.put("type", storeType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/storeInfo.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	
	/**
	 * 周边设施查询
	 * @param key 关键字
	 * @param handler
	 */
	public void getNearInfoByKey(String key, Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", key);
			// Keyword searches send platform "1" in place of coordinates.
			jsonObject.put("platform", "1");
			jsonObject.put("rangnum", "0.01");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/peripheryRoadInfoByKey.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 商家查询
	 * @param key 关键字
	 * @param storeType 商家类型
	 * @param handler
	 */
	public void getStoreInfoByKey(String key,String storeType, Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", key);
			jsonObject.put("platform", "1");
			jsonObject.put("rangnum", "0.01");
			jsonObject.put("type", storeType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/storeInfoByKey.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	/**
	 * 加评论接口
	 */
	public void addUserEvaluate(String iuid,String sid,String evaluate,String storeType,Handler handler){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/addUserEvaluate.jspx").toString();
		
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		try {
			jsonObject.put("iuid", iuid);
			// This endpoint takes upper-case keys for the store fields, while the user id key
			// stays lower-case.
			jsonObject.put("STOREID", sid);
			jsonObject.put("EVALUATE", evaluate);
			jsonObject.put("STORETYPE", storeType);
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			// For a string such as "0712", parseInt gives 712. A string that is not a plain
			// integer throws NumberFormatException, which the JSONException handler below does not
			// catch.
			int timeStamp = Integer.parseInt(smm);
			// The request is registered with BaseActivity under the same integer that is then
			// passed as its timestamp, and registration comes before the send.
			BaseActivity.addRequest(timeStamp, request);
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			// The send is inside the try, so a JSONException here means no request is sent at all,
			// unlike the query methods above.
			e.printStackTrace();
		}
	}
}
