/*
 * Sends the app's point, comment, area and visit-record requests to the server at
 * Variable.SERVER_SOFT_URL, with one method per endpoint. Each method builds a JSON-style body in
 * one of three ways: hand-written string concatenation, a JSONObject, or a map passed through
 * Util.setRequest. It then creates a Request for the endpoint URL, attaches the caller's Handler
 * and posts. Every method returns void, so the Handler is the caller's only link to the outcome,
 * and no state is kept between calls. Only getPeripheryRoadInfoByHome registers its Request with
 * BaseActivity, and it posts with a date-derived number in place of Variable.HTTP_TIMEOUT.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP请求封装
 */
public class StoreRequest {

	/**
	 * @Description: 卡口信息
	 */
	public void pointdetail(String point, final Handler mHandler) {
		// The body is assembled by hand, so point is placed between the quotes exactly as given,
		// and maptype is fixed to baidu for every call.
		String p = "{\"point\": \""+ point + "\",\"maptype\": \"baidu\"}";
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/monitorTrafficInfo.jspx");
		Request req = new Request( type);
		req.setHandler(mHandler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 附近路况
	 * @param userName	用户名
	 * @param pwd		密码
	 * @param lat		纬度
	 * @param lng		经度
	 * @param rangnum	查询范围
	 * @param handler
	 */
	public void getPeripheryRoadInfoByHome(String userName, String pwd, String lat, String lng, String rangnum, Handler handler){
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getPeripheryRoadInfoByHome.jspx";
		JSONObject obj = new JSONObject();
		Request req = new Request(url);
		try {
			obj.put("username", userName);
			obj.put("password", pwd);
			obj.put("lat", lat);
			obj.put("lng", lng);
			obj.put("rangnum", rangnum);
			String param = obj.toString();
			// The Handler is attached before the Request is registered and sent, so the object
			// stored by BaseActivity.addRequest already carries it.
			req.setHandler(handler);
			// The string from getDate("mmss") is parsed to an int. That int is both the key given
			// to BaseActivity.addRequest and the second argument of sendPostRequest; for example,
			// "0712" parses to 712. Only JSONException is caught, so a non-numeric result throws
			// NumberFormatException to the caller.
			String reference = Util.getDate("mmss");
			int refNumber = Integer.parseInt(reference);
			BaseActivity.addRequest(refNumber, req);
			req.sendPostRequest(param, refNumber);
		} catch (JSONException e) {
			// If any put fails, the Request built above is never registered or sent, so this call
			// produces nothing for the handler.
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取热点卡口摄像机
	 * @param handler
	 */
	public void queryPointByHot(final Handler handler) {
		// An empty map still goes through Util.setRequest, so the body has whatever form that
		// method gives for no parameters.
		Map<String, Object> map = new HashMap<String, Object>();
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/queryPointByHot.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}

	/**
	 * 评论信息
	 * @param commentFocus	评论焦点
	 * @param commentType	评论类型
	 * @param pageIndex		请求页数
	 * @param pageSize		每页数据数
	 * @param handler
	 */
	public void pageQueryUserCommentInfo(String commentFocus, String commentType, int pageIndex, int pageSize, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("commentFocus", commentFocus);
		map.put("commentType", commentType);
		// pageIndex and pageSize go in as boxed Integers rather than strings, so their serialized
		// form is decided by Util.setRequest.
		map.put("pageIndex", pageIndex);
		map.put("pageSize", pageSize);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/pageQueryUserCommentInfo.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 发布评论信息
	 * @param iuId	用户账号
	 * @param nickName	昵称
	 * @param commentFocus	评论焦点
	 * @param commnetContent	评论内容
	 * @param commentType	评论类型
	 * @param handler
	 */
	public void insertUserCommentInfo(String iuId, String nickName, String commentFocus, String commnetContent, String commentType, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iuId", iuId);
		map.put("nickName", nickName);
		map.put("commentFocus", commentFocus);
		// The key is spelled commnetContent, and that exact spelling is the field name sent to the
		// endpoint, so renaming it changes the request.
		map.put("commnetContent", commnetContent);
		map.put("commentType", commentType);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/insertUserCommentInfo.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 查询卡口所属区域的名称
	 */
	public void queryPointBelongAreaInfo(final Handler handler) {
		// Like queryPointByHot, this endpoint takes no parameters, so only the empty map is
		// serialized.
		Map<String, Object> map = new HashMap<String, Object>();
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/queryPointBelongAreaInfo.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 查询指定区域的卡口集合
	 * @param pointArea	卡口区域
	 * @param handler
	 */
	public void queryPointListInfoByAreaRoad(String pointArea, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		// pointArea is put without any null or empty check and goes to the server as given.
		map.put("pointArea", pointArea);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/queryPointListInfoByAreaRoad.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 用户浏览监控点记录
	 * @param iuId	用户账号
	 * @param nickName	昵称
	 * @param visitFocus	关注对象
	 * @param visitType		浏览的监控点类型
	 * @param handler
	 */
	public void insertUserVisitPointRecord(String iuId, String nickName, String visitFocus, String visitType, final Handler handler) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("iuId", iuId);
		map.put("nickName", nickName);
		map.put("visitFocus", visitFocus);
		map.put("visitType", visitType);
		String p = Util.setRequest(map);
		String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/insertUserVisitPointRecord.jspx");
		Request req = new Request(type);
		req.setHandler(handler);
		req.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * 查询指定摄像机的周边道路
	 * @param pId 摄像机id
	 * @param handler
	 */
	public void peripheryRoadInfoByPointNo(String pId, final Handler handler) {
		try {
			// Here the body is the bare JSONObject text and is not passed through Util.setRequest.
			// If that method adds anything to a body, the map-based requests carry it and this one
			// does not.
			JSONObject obj = new JSONObject();
			obj.put("pointNo", pId);
			String type = Variable.SERVER_SOFT_URL + new String("/norvitia_app/peripheryRoadInfoByPointNo.jspx");
			Request req = new Request(type);
			req.setHandler(handler);
			req.sendPostRequest(obj.toString(), Variable.HTTP_TIMEOUT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
