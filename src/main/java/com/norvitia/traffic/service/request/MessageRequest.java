/*
 * Fetches push-message data: a list by version, a per-user message query and an unread count. Each
 * method fills a JSONObject and attaches the Handler. It then derives an int from
 * Util.getDate("mmss"), registers the Request with BaseActivity.addRequest under that int, logs
 * the body and posts it with the same int. getMessageList also reads the package name through
 * Main.getInstance() and maps it to an app code, so it needs that instance to exist.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class MessageRequest {

	private String TAG = MessageRequest.class.getSimpleName();

	/**
	 * 获取推送消息列表
	 * 
	 * @param handler
	 * @param versionno
	 */
	public void getMessageList(Handler handler, String versionno) {
		String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/getpushmessagelist.jspx";
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(Url);
		// This is read outside the try, so a null Main instance throws NullPointerException before
		// any JSON handling starts.
		String packagename = Main.getInstance().getApplicationContext().getPackageName();
		try {
			// versionno travels under the key type, and platform is fixed at "1".
			jsonObject.put("type", versionno);
			jsonObject.put("platform", "1");
			// The package name selects the app code: "3" for com.norvitia.longhootraffic, "2" for
			// com.norvitia.traffic, and "0" for any other package.
			if ("com.norvitia.longhootraffic".equals(packagename)) {
				// 龙虎出行
				jsonObject.put("app", "3");
			} else if ("com.norvitia.traffic".equals(packagename)) {
				// 南京交通
				jsonObject.put("app", "2");
			} else {
				// 通用版本
				jsonObject.put("app", "0");
			}
			String json = jsonObject.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			Log.i(TAG, "---getMessageList---" + json);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取消息列表
	 * 
	 * @param handler
	 * @param type
	 */
	public void queryPushMessage(Handler handler, String type) {
		String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/queryPushMessage.jspx";
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(Url);
		try {
			// The argument named type is sent under the username key.
			jsonObject.put("username", type);
			String json = jsonObject.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			Log.i(TAG, "---getMessageList---" + json);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取未读消息数目
	 * 
	 * @param handler
	 */
	public void getPushMessageCount(Handler handler, String type) {
		String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/getPushMessageCount.jspx";
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(Url);
		try {
			// Here the same argument is sent under iuid instead, with platform "1" as in
			// getMessageList.
			jsonObject.put("iuid", type);
			jsonObject.put("platform", "1");
			String json = jsonObject.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			Log.i(TAG, "---getPushMessageCount---" + json);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
