/*
 * Sends app-level requests: a version check, a visit count, a position report and a news-time
 * fetch, each through its own new Request with the caller's Handler. checkUpdate is the only one
 * registered with BaseActivity under a time-based "mmss" id. sendpoi posts with
 * Variable.HTTP_TIMEOUT, and the other two are GET requests with the query built by string
 * concatenation.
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

public class UpdateRequest {

	private String TAG = UpdateRequest.class.getSimpleName();
	
	/**
	 * 检查软件是否需要更新
	 */
	public void checkUpdate(Handler handler,int versionCode){
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/versionUpdate.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		// The package name is read from the Main instance and decides the "app" field sent below.
		final String packageName=Main.getInstance().getApplicationContext().getPackageName();
		Log.d( "checkUpdate", "packageName is "+packageName );
		try {

			// The int version code is sent as a string, so 12 becomes "12".
			requestJson.put("version", ""+versionCode);
			requestJson.put("platform", "1");
			
			// 按包名区分应用
			if("com.norvitia.longhootraffic".equals( packageName )){
			    // The first and third package names checked both map to "3", the second maps to
			    // "2", and any other package sends "0".
			    requestJson.put("app", "3");
			}
			else if("com.norvitia.traffic".equals( packageName )){
			    requestJson.put("app", "2");
			}
			else if("com.norvitia.cmcctraffic".equals( packageName )){
                requestJson.put("app", "3");
			}
			else{
			    requestJson.put("app", "0");
			}
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---checkUpdate---" + content);
			
			request.sendPostRequest(content,i);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 访问量统计
	 */
	public void visitorCount(Handler handler){
		// The no-argument Request takes its URL through sendGetRequest, and Variable.DEVICE_ID is
		// concatenated into the username parameter without encoding.
		Request request = new Request();
		String url = Variable.SERVER_SOFT_URL + "/visitCount.jspx?username="
				+ Variable.DEVICE_ID;
		request.setHandler(handler);
		request.sendGetRequest(url);
	}
	
	/**
	 * 上报当前位置
	 */
	public void sendpoi(Handler handler, double now_latitude, double now_longitude, String now_address, String session_userid,String iuid){

		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/saveposition.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("userid", session_userid);
			requestJson.put("deviceid", Variable.DEVICE_ID);
			// The coordinates are converted to strings by concatenation, so 32.05 is sent as
			// "32.05".
			requestJson.put("latitude", now_latitude+"");
			requestJson.put("longitude", now_longitude+"");
			requestJson.put("address", now_address);
			requestJson.put("iuid", iuid);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			// The request is neither registered nor given a time-based id. On a JSONException,
			// nothing is sent.
			request.sendPostRequest(content, Variable.HTTP_TIMEOUT);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 检查是否问最新的新闻
	 */
	public void getLastNewsTime(Handler handler){
		Request request = new Request();
		// The current time in "yyyyMMddHHmmss" form is appended as t, so calls made at least a
		// second apart request different query strings.
		String date = Util.getDate("yyyyMMddHHmmss");
		String url = "http://www.jtonline.cn/zxnj/?page_id=307&t="+date;
		request.setHandler(handler);
		request.sendGetRequest(url);
	}
}
