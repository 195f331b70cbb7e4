/*
 * Sends traffic-report, live-traffic, video-link, user-count and crowd-sourced report requests,
 * with one method per endpoint; each returns nothing and hands the caller's Handler to a new
 * Request. Most methods POST to Variable.SERVER_SOFT_URL with Variable.HTTP_TIMEOUT.
 * getTrafficVideo instead issues a GET to Variable.SERVER_VIDEO_URL, with its parameters in the
 * query string. getReportData alone registers its Request with BaseActivity, under a number parsed
 * from a date string, and passes that number to the post.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TrafficRequest {
	/**
	 * Tag for getReportData's log line; queryTrafficReportInfo uses the URL as its tag instead.
	 */
	private String TAG = TrafficRequest.class.getSimpleName();

	/**
	 * @Description: 路况播报
	 */
	public void getReportData(Handler mHandler, String type, String tlevel,
			String roadname, String starttime, String endtime) {
		String url = Variable.SERVER_SOFT_URL
				+ new String("/norvitia_app/getTrafficReport.jspx");
		JSONObject obj = new JSONObject();
		Request req = new Request(url);
		try {
			obj.put("type", type);
			obj.put("tlevel", tlevel);
			obj.put("roadname", roadname);
			obj.put("starttime", starttime);
			obj.put("endtime", endtime);
			String p = obj.toString();
			req.setHandler(mHandler);
			// The parsed number is both the BaseActivity registration key and the second argument
			// to sendPostRequest; for example, "0930" becomes 930. A non-numeric string throws
			// NumberFormatException past this try, which catches only JSONException.
			String reference = Util.getDate("mmss");
			int refNumber = Integer.parseInt(reference);
			BaseActivity.addRequest(refNumber, req);

			// Logs the full body at info level, including road name and time range, before it is
			// sent.
			Log.i(TAG, "---getReportData---" + p);

			req.sendPostRequest(p, refNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @Description: 交通路况信息
	 */
	public void getTraffic(final Handler mHandler) {
		// Fixed body with an empty roadid; no caller input reaches this request.
		String p = "{\"roadid\": \"\"}";
		String type = Variable.SERVER_SOFT_URL
				+ new String("/norvitia_app/trafficInfo.jspx");
		Request req = new Request(type);
		req.setHandler(mHandler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}

	/**
	 * @Description: 视频播放地址
	 */
	public void getTrafficVideo(String cameraId, Handler mHandler) {
		// cameraId is appended to the query string unchanged, and type is fixed to FKey.
		String p = Variable.SERVER_VIDEO_URL
				+ "/index.php?r=httpApi/getpemlink&id=" + cameraId
				+ "&type=FKey";
		Request req = new Request(p);
		req.setHandler(mHandler);
		// The same full URL is given both to the constructor and to sendGetRequest.
		req.sendGetRequest(p);
	}

	/**
	 * @Description: 注册\登出 用户数量统计
	 */
	public void vUserCount(String type, Handler mHandler) {
		String p = "{\"userid\": \"\"}";
		String url = Variable.SERVER_SOFT_URL;
		// Only the exact string "regeit" selects the register endpoint. Any other value, including
		// null or "register", goes to the logout endpoint, and both send the same fixed body.
		if ("regeit".equals(type)) {
			url += new String("/norvitia_app/regeitVuser.jspx");
		} else {
			url += new String("/norvitia_app/loginoutVuser.jspx");
		}
		Request req = new Request(url);
		req.setHandler(mHandler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}

	/**
	 * 查询指定条件的众包信息
	 * @param iuId	用户账号
	 * @param reportType	查询类型
	 * @param reportStartTime	查询开始时间
	 * @param reportEndTime	     查询结束时间
	 * @param handler
	 */
	public void queryTrafficReportInfo(String iuId, String reportType,
			String reportStartTime, String reportEndTime, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iuId", iuId);
		map.put("reportType", reportType);
		map.put("reportStartTime", reportStartTime);
		map.put("reportEndTime", reportEndTime);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL
				+ new String("/norvitia_app/queryTrafficReportInfo.jspx");
		// Logs at error level on every call, using the endpoint URL as the tag and the body,
		// including iuId, as the message.
		Log.e(type, p);
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}

	/**
	 * 发布交通众包信息
	 * @param nickName	用户昵称
	 * @param userName	用户账号
	 * @param iuId	用户账号
	 * @param picUrl	图片地址
	 * @param roadName	当前道路
	 * @param bLongitude	经度
	 * @param bLatitude		纬度
	 * @param reportContent		  信息内容
	 * @param reportType		  信息类型
	 * @param reportTime		信息上报时间
	 * @param handler
	 */
	public void insertTrafficReportInfo(String nickName, String userName,
			String iuId, String picUrl, String roadName, String bLongitude,
			String bLatitude, String reportContent, int reportType,
			String reportTime, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("nickName", nickName);
		map.put("userName", userName);
		map.put("iuId", iuId);
		map.put("picUrl", picUrl);
		map.put("roadName", roadName);
		map.put("bLongitude", bLongitude);
		map.put("bLatitude", bLatitude);
		map.put("reportContent", reportContent);
		// reportType is the only int in this map; every other value is a String.
		map.put("reportType", reportType);
		map.put("reportTime", reportTime);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL
				+ new String("/norvitia_app/insertTrafficReportInfo.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 获取指定卡口的评论信息
	 * @param commentFocus	评论焦点，为空时不传
	 * @param commentType	评论类型
	 * @param searchSize	搜索个数
	 * @param handler
	 */
	public void queryUserCommentInfoByTopN(String commentFocus, String commentType, String searchSize, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		// An empty commentFocus is left out of the map rather than sent as an empty value. For
		// example, passing "" produces a body holding only commentType and searchSize.
		if(!Util.isStringEmpty(commentFocus))
			map.put("commentFocus", commentFocus);
		map.put("commentType", commentType);
		map.put("searchSize", searchSize);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/queryUserCommentInfoByTopN.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
}
