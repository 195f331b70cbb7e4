/*
 * Posts JSON requests for two kinds of banner images, each tagged with the app variant chosen from
 * the package name and with platform "1". Both methods follow the same steps: build the body,
 * attach the Handler, register the Request with BaseActivity under a key parsed from
 * Util.getDate("mmss"), then post it with that key.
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

public class BannerRequest {

	private String TAG =  BannerRequest.class.getSimpleName();
	
	public void getBanner(Handler mHandler) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getbanner.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);
		try {
			String appPackageNmae = Main.getInstance().getApplicationContext().getPackageName();
			// The longhoo and cmcc packages map to "3" and the traffic package to "2"; an unknown
			// package leaves "app" out.
			if("com.norvitia.longhootraffic".equals(appPackageNmae)){
				body.put("app", "3");
			}else if("com.norvitia.traffic".equals(appPackageNmae)){
				body.put("app", "2");
			}else if("com.norvitia.cmcctraffic".equals(appPackageNmae)){
				body.put("app", "3");
			}
			
			body.put("platform", "1");  //platform  是1 表示android端
			
			String p = body.toString();
	
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			// Integer.parseInt drops leading zeros, so a string such as "0507" gives key 507; a
			// NumberFormatException would escape, since only JSONException is caught.
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---getBanner---"+p);
			request.sendPostRequest(p,key);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 获取保险广告图
	public void getInsuranceBanner(Handler mHandler) {
		// Same body as getBanner, sent to the insurance picture endpoint instead.
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getInsurancePic.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);
		try {
			String appPackageNmae = Main.getInstance().getApplicationContext().getPackageName();
			if("com.norvitia.longhootraffic".equals(appPackageNmae)){
				body.put("app", "3");
			}else if("com.norvitia.traffic".equals(appPackageNmae)){
				body.put("app", "2");
			}else if("com.norvitia.cmcctraffic".equals(appPackageNmae)){
				body.put("app", "3");
			}
			
			body.put("platform", "1");  //platform  是1 表示android端
			
			String p = body.toString();
	
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			// The log label matches getBanner's, so log lines alone do not tell the two calls
			// apart.
			Log.i(TAG, "---getBanner---"+p);
			request.sendPostRequest(p,key);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
