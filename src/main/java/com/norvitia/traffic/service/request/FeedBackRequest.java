/*
 * Posts user feedback with contact, app variant, version and text. Although the class extends
 * Request, the send goes through a separate Request built from the feedback URL, which is
 * registered with BaseActivity under a key from Util.getDate("mmss").
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class FeedBackRequest extends Request {
	private String TAG =  FeedBackRequest.class.getSimpleName();

	/**
	 * 上传反馈信息
	 * 
	 */
	public void uploadFeedBackInfo(Handler mHandler, String info,
			String email, String iu_id,String versionName) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/feedback.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);
		try {
			// iu_id is sent as "username", and the email gets a "(android)" prefix, so "x" becomes
			// "(android)x".
			body.put("username", iu_id);
			body.put("email", "(android)" + email);
			String appPackageNmae = Main.getInstance().getApplicationContext()
					.getPackageName();
			// An unknown package name adds no "app" field, but version and desc are still sent.
			if ("com.norvitia.longhootraffic".equals(appPackageNmae)) {
				body.put("app", "3");
			} else if ("com.norvitia.traffic".equals(appPackageNmae)) {
				body.put("app", "2");
			} else if ("com.norvitia.cmcctraffic".equals(appPackageNmae)) {
				body.put("app", "3");
			}
			body.put("version", versionName);
			body.put("desc", info);

			String p = body.toString();

			request.setHandler(mHandler);
			String mmss = Util.getDate("mmss");
			int key = Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			request.sendPostRequest(p, key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
