/*
 * Sends account registration and SMS verification calls as JSON POSTs to endpoints under
 * Variable.SERVER_SOFT_URL, each through a new Request bound to the given Handler. The two
 * register overloads hit the same endpoint and differ only in the extra "type" field.
 * sendSmsForRegister posts only the mobile number, while checkSmsForRegister posts the mobile
 * number together with a code.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

/**
 * 注册请求协议
 */
public class RegisterRequest {
	
	/**
	 * 注册远程请求
	 * @param username 用户名
	 * @param password 密码
	 * @param email 邮箱
	 * @param nickname 昵称
	 * @param handler
	 */
	public void register(String username,String password,String email,String nickname,Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", email);
			jsonObject.put("password", password);
			// The username parameter is sent under the key "userid".
			jsonObject.put("userid", username);
			jsonObject.put("nickname", nickname);
		} catch (JSONException e) {
			// On a put failure the exception is only printed, and the partly filled body is still
			// sent.
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/registered.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 注册远程请求
	 * @param username 用户名
	 * @param password 密码
	 * @param email 邮箱
	 * @param nickname 昵称
	 * @param handler
	 */
	public void register(String username,String password,String email,String nickname,String type,Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("email", email);
			jsonObject.put("password", password);
			jsonObject.put("userid", username);
			jsonObject.put("nickname", nickname);
			// Only this overload adds "type"; when the other overload is used, the key is absent
			// rather than empty.
			jsonObject.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/registered.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 注册发送短信验证码
	 * @param phoneNO 手机号码
	 * @param handler
	 */
	public void sendSmsForRegister(String phoneNO,Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", phoneNO);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/sendsmsReg.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
	
	
	/**
	 * 注册验证短信验证码
	 * @param phoneNO 手机号码
	 * @param checkingcode 短信验证码
	 * @param checksmshandler
	 */
	public void checkSmsForRegister(String phoneNO,String checkingcode,Handler checksmshandler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", phoneNO);
			jsonObject.put("code", checkingcode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/checkSmsReg.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		// The handler passed here receives the reply and also Request's error (what 310) and
		// timeout (what 311) messages.
		request.setHandler(checksmshandler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
}
