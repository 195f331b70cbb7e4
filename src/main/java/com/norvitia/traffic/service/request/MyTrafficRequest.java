/*
 * Posts the user's credentials to the my-traffic endpoint as JSON and passes Variable.HTTP_TIMEOUT
 * without registering with BaseActivity. It returns early, without creating a Request, if building
 * the body fails.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class MyTrafficRequest {

	/**
	 * 请求我的路况
	 * @param username 用户名
	 * @param password 密码
	 * @param handler
	 */
	public void myTraffic(String username, String password, Handler handler) {
		JSONObject object = new JSONObject();
		try {
			object.put("username", username);
			object.put("password", password);
			// maptype is a fixed literal and does not come from any argument.
			object.put("maptype", "baidu");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		String p = object.toString();
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/mytraffic.jspx";
		Request request = new Request(url);
		request.setHandler(handler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
	}
}
