/*
 * Handles profile edits: updating the mobile number or nickname with an activation code,
 * requesting an SMS code and changing login info. The first two build JSON, register the Request
 * with BaseActivity.addRequest under an int parsed from Util.getDate("mmss") and send with the
 * same int. modifyUserInfo instead builds its body with Util.setRequest and passes
 * Variable.HTTP_TIMEOUT without registering. sendSMSCode sends the same fields to the same
 * endpoint as IntegralRequest.sendSMSCode.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.Map;

/**
 * 修改手机号码，昵称
 * 
 * @ClassName: MobileRequest
 */
public class MobileRequest {
	private String TAG = MobileRequest.class.getSimpleName();

	/**
	 * 个人信息-更新用户手机号码、昵称
	 * 
	 * @param handler
	 * @param nickName
	 * @param phoneNum
	 * @return ：void
	 */
	public void updateUserMobileOrNickName(Handler handler, String nickName,
			String phoneNum, String phoneactcode, String userName,
			String password) {
		String Url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/updateUserInfo.jspx";
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(Url);
		try {
			// All five keys are sent on every call, so nickname and mobile always travel together
			// with the credentials.
			jsonObject.put("nickname", nickName);
			jsonObject.put("mobile", phoneNum);
			jsonObject.put("phoneactcode", phoneactcode);
			jsonObject.put("username", userName);
			jsonObject.put("password", password);
			String json = jsonObject.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			Log.i(TAG, "---updateUserMobileOrNickName---");
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请求发送短信
	 * 
	 * @param handler
	 * @param mobile
	 */
	public void sendSMSCode(Handler handler, String mobile) {
		String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/sendsms.jspx";
		JSONObject object = new JSONObject();
		Request request = new Request(Url);
		try {
			// type is fixed at "1" and content is sent empty, so only mobile depends on the
			// caller.
			object.put("type", "1");
			object.put("mobile", mobile);
			object.put("content", "");
			String json = object.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			Log.i(TAG, "---sendSMSCode---" + json);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 修改用户登陆信息
	 * 
	 * @param infomap
	 * @param processid
	 * @param handler
	 */
	public void modifyUserInfo(Map<String, Object> infomap, String processid,
			Handler handler) {
		// This writes into the caller's map and replaces any existing iuId entry, so the map stays
		// changed after the call. A null map, or one that rejects put, throws here before anything
		// is sent.
		infomap.put("iuId", processid);
		String p = Util.setRequest(infomap);
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/modifyUserInfo.jspx";
		Request request = new Request(url);
		request.setHandler(handler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
	}
}
