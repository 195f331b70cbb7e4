/*
 * Posts track-point queries for a vehicle between two times, either by plate through myLocus or
 * through the video-based endpoint. Both methods build a JSONObject, attach the Handler, register
 * the Request with BaseActivity under a key parsed from Util.getDate("mmss") and send it with that
 * key.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class CarMarkerRequest {
	
	private String TAG = CarMarkerRequest.class.getSimpleName();

	/**
	 * 获取轨迹点数据
	 */
	public void getCarMarkerData(Handler mHandler, String carNumber,
			int recordCount, String userId, String password, String starttime, String endtime) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/myLocus.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			// The plate goes out as "iclicense" and userId as "username"; the times use the
			// lowercase keys "starttime" and "endtime".
			body.put("iclicense",carNumber);
			body.put("username",userId);
			body.put("password",password);
			body.put("starttime",starttime);
			body.put("endtime",endtime);
			
			String p = body.toString();
			
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---getCarMarkerData---");
			request.sendPostRequest(p,key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 按视频查询轨迹
	 */
	public void getMyLocusNewByVideo(String plate, String username,
			String startTime, String endTime, String iCount, String password,Handler mHandler) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getMyLocusNewByVideo.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			// Here the plate key is "plate", not "iclicense", and the camel-case startTime and
			// endTime arguments map to lowercase keys.
			body.put("plate",plate);
			body.put("username",username);
			body.put("starttime",startTime);
			body.put("endtime",endTime);
			// iCount is a String and is sent as given, with no parsing.
			body.put("icount",iCount);
			body.put("password",password);
			
			
			String p = body.toString();
			
			request.setHandler(mHandler);
			String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---getMyLocusNewByVideo---");
			request.sendPostRequest(p,key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	
	}
}
