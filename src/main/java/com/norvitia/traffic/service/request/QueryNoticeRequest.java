/*
 * Posts a notice query whose body tells the server which app variant is asking, chosen from the
 * running package name. It then registers and sends the request with an integer timestamp parsed
 * from Util.getDate("mmss").
 */
package com.norvitia.traffic.service.request;

import android.content.Context;
import android.os.Handler;

import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class QueryNoticeRequest {
	/**
	 * 查询公告
	 */
	public void query(Handler handler) {
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/queryNotice.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			/***判断应用程序***/
			Main mainActivity = Main.getInstance();
			// A null result from Main.getInstance() would throw NullPointerException here, which
			// the JSONException handler does not catch.
			Context mContext = mainActivity.getApplicationContext();
			String packageName = mContext.getPackageName();

			// Either of the two listed package names maps to app "3", and any other package maps
			// to "2".
			if ("com.norvitia.longhootraffic".equals(packageName)) {
				jsonObject.put("app", "3");
			} else if ("com.norvitia.cmcctraffic".equals(packageName)) {
				jsonObject.put("app", "3");
			} else {
				jsonObject.put("app", "2");
			}
			
			jsonObject.put("platform","1");
			String body = jsonObject.toString();
			
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			// Registration with BaseActivity happens before sending and uses the same integer as
			// the timestamp.
			BaseActivity.addRequest(timeStamp, request);
			request.sendPostRequest(body, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
