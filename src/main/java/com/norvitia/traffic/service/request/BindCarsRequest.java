/*
 * Sends requests that bind, add or remove a user's vehicles. bind builds its body as a JSONObject,
 * while the other two hand a HashMap to Util.setRequest. All three post with Variable.HTTP_TIMEOUT
 * as the second argument, and none of them registers the Request with BaseActivity.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BindCarsRequest {

	public void bind(String USERId,String USERPwd,String carId,String carlicense,String carengine,String carframe,Handler mHandler) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", USERId);
			body.put("password", USERPwd);
			body.put("ivcid", carId);
			body.put("iclicense", carlicense);
			// Arguments do not map to keys by name: carengine goes to "icauthcode" and carframe
			// goes to "icengine". Keep this mapping when changing the signature.
			body.put("icauthcode", carengine);
			body.put("icengine", carframe);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning here means a failed put sends no request, and the Handler gets nothing
			// from this call.
			return;
		}
		String p = body.toString();
		
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/addvehInfo.jspx";
		Request request = new Request(url);
		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 添加认证车辆
	 * @param mHandler
	 * @param iuId
	 * @param userName
	 * @param icLicense
	 * @param icLicenseColor
	 * @param icDrivingLicenseUrl
	 */
	public void insertVehicleInfo(Handler mHandler, String iuId, String userName, String icLicense, String icLicenseColor,
			String icDrivingLicenseUrl) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/insertVehicleInfo.jspx";
		Map<String, Object> bodyMap=new HashMap<String, Object>();
		Request request = new Request(url);
		
		bodyMap.put("userName", userName);
		bodyMap.put("iuId",iuId);
		bodyMap.put("icLicense", icLicense);
		bodyMap.put("icLicenseColor", icLicenseColor);
		bodyMap.put("icDrivingLicenseUrl", icDrivingLicenseUrl);
		// HashMap iteration order is unspecified, so nothing here fixes the order of the fields
		// handed to Util.setRequest.
		String p=Util.setRequest(bodyMap);
	
		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 删除认证车辆
	 * @param mHandler
	 * @param iuId
	 * @param icLicense
	 * @param icLicenseColor
	 */
	public void deleteVehicleInfo(Handler mHandler, String iuId, String icLicense, String icLicenseColor) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/deleteVehicleInfo.jspx";
		Map<String, Object> bodyMap=new HashMap<String, Object>();
		Request request = new Request(url);
		
		bodyMap.put("iuId", iuId);
		bodyMap.put("icLicense",icLicense);
		bodyMap.put("icLicenseColor", icLicenseColor);
		
		// Only the three identifying fields are sent, with no user name, unlike insertVehicleInfo.
		String p=Util.setRequest(bodyMap);
	
		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
}
