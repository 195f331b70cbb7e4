/*
 * Sends vehicle lookups and vehicle track queries as POST requests to endpoints under
 * Variable.SERVER_SOFT_URL, each through a fresh Request bound to the caller's Handler. The first
 * method builds its body as a JSONObject. The other two put their fields in a map and let
 * Util.setRequest produce the body string. Results come back only through the Handler.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 车辆信息查询请求协议
 */
public class QueryCarsRequest {
	/**
	 * 车辆信息查询请求
	 * @param carid 主键ID
	 * @param handler 接口协议回调处理hanlder
	 */
	public void query(String carid,Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("carid", carid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/getvehInfo.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		// setHandler must come before this call, because with no handler the send does nothing.
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}

	/**
	 * 车辆信息查询请求
	 * @param iuId 用户表主键
	 * @param handler 接口协议回调处理hanlder
	 */
	public void queryUserVehicleInfo(String iuId,Handler handler){
		// The body format here comes from Util.setRequest, so it can differ from the plain JSON
		// object that query sends.
		Map<String,Object> innerParams = new HashMap<String,Object>();
		innerParams.put("iuId", iuId);
		String body = Util.setRequest(innerParams);
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/queryUserVehicleInfo.jspx").toString();
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 车辆信息轨迹查询
	 * @param icLicense ic卡
	 * @param ivcId 车辆唯一标识
	 * @param count 取最近多少个轨迹
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param handler 接口协议回调处理handler
	 */
	public void queryVehicleLocus(String icLicense,String ivcId,String count,
			String startTime,String endTime,Handler handler){
		
		Map<String,Object> innerParams = new HashMap<String,Object>();
		innerParams.put("icLicense", icLicense);
		innerParams.put("ivcId", ivcId);
		// All track-query values, including count and the time bounds, are passed as strings
		// exactly as given.
		innerParams.put("count", count);
		innerParams.put("startTime", startTime);
		innerParams.put("endTime", endTime);
		String body = Util.setRequest(innerParams);
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/queryVehicleLocus.jspx").toString();
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
		
	}
	
}
