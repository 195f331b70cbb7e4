/*
 * Requests for business services: querying and opening a business, reading and switching the
 * electronic fence or anti-theft settings, and enabling vehicle monitoring. The first four methods
 * send username and password in a JSONObject. They register the Request with BaseActivity under a
 * key from Util.getDate("mmss") and pass that key to sendPostRequest. openVehicleMonitor instead
 * builds its body with Util.setRequest from a map and passes Variable.HTTP_TIMEOUT. In the four
 * JSON methods a JSONException is only printed, so nothing is sent and the Handler hears nothing.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BusinessRequest {
	
	private String TAG = BusinessRequest.class.getSimpleName();

	/**
	 * 查询业务状态
	 */
	public void checkBusinessState(Handler mHandler, String businessid, String username, String password) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/queryBusiness.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			// checkBusinessState and openBusiness send the same three fields and differ only in
			// their endpoint.
			body.put("businessid",businessid);
			body.put("username",username);
			body.put("password",password);
			
			String p = body.toString();
			
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			// The key is the numeric value of the "mmss" string, so "1203" becomes 1203. It links
			// this Request in BaseActivity's registry to the send below.
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---checkBusinessState---");
			request.sendPostRequest(p,key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 开通业务
	 */
	public void openBusiness(Handler mHandler, String businessid, String username, String password) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/openBusiness.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			body.put("businessid",businessid);
			body.put("username",username);
			body.put("password",password);
			
			String p = body.toString();
			
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---openBusiness---");
			request.sendPostRequest(p,key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 查询电子围栏详情
	 */
	public void checkBusinessDetail(Handler mHandler, String username, String password) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/queryElectronicfence.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			// Only credentials are sent; no business id narrows this query.
			body.put("username",username);
			body.put("password",password);
			
			String p = body.toString();
			
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---checkBusinessDetail---");
			request.sendPostRequest(p,key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 开启电子防盗/电子围栏总入口
	 */
	public void operateBurglarproof(Handler mHandler, String starttime, String endtime, String type, 
			String username, String password) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/openElectronicfence.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			// starttime, endtime and type are passed through as strings without checks, so their
			// format is whatever the caller supplies.
			body.put("starttime",starttime);
			body.put("endtime",endtime);
			body.put("type",type);
			body.put("username",username);
			body.put("password",password);
			
			String p = body.toString();
			
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---operateBurglarproof---");
			request.sendPostRequest(p,key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 开通车辆监控
	 */
	public void openVehicleMonitor(Handler mHandler, String iuId, String icLicense,
			String isEnable) {
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("icLicense",icLicense);
		bodyMap.put("iuId",iuId);
		bodyMap.put("isEnable",isEnable);
		
		// Unlike the other methods, this one is not registered with BaseActivity and has no
		// JSONException path, because putting into a map throws no checked exception.
		String p=Util.setRequest(bodyMap);
		
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/openVehicleMonitor.jspx";
		Request request = new Request(url);

		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);

	}
}
