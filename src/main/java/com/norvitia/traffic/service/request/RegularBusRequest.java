/*
 * Wraps shuttle-bus calls: searching shuttles, adding, removing and listing favorites, and
 * creating or editing a shuttle. Each method builds a JSON body and binds the caller's Handler to
 * a new Request. It then parses an integer timestamp from Util.getDate("mmss") and posts the body
 * to its endpoint under Variable.SERVER_SOFT_URL. The class keeps no login state, so every
 * favorite and shuttle-editing call carries the username and password in its body. None of these
 * methods registers its request with BaseActivity, unlike the traffic report.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class RegularBusRequest {
	
	/**
	 * The log tag is the simple class name. It is an instance field, so each instance computes it.
	 */
	private String TAG = RegularBusRequest.class.getSimpleName();
	
	/**
	 *首页查询接口
	 */
	public void queryShuttle(Handler handler,String key,String createuser){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/queryShuttle.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			jsonObject.put("key", key);
			jsonObject.put("createuser", createuser);
			// Only shuttle search logs the whole body; the other methods log just their own name.
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			// Parsing drops leading zeros, so "0905" becomes 905. A non-numeric string throws
			// NumberFormatException, which escapes the JSONException handler.
			int timeStamp = Integer.parseInt(smm);
			Log.i(TAG, "---queryShuttle---"+result);
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			// Sending sits inside the try, so a JSONException stops the request from being sent.
			e.printStackTrace();
		}
	}
	
	/**
	 *添加到收藏接口
	 */
	public void createFavorites(Handler handler,String id,String username,String password){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/createFavorites.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			// Adding a favorite sends the key "id", while deleteFavorites sends a separate
			// "favoritesid" key.
			jsonObject.put("id", id);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			Log.i(TAG, "---createFavorites---");
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *取消收藏接口
	 */
	public void deleteFavorites(Handler handler,String favoritesid,String username,String password){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/deleteFavorites.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			jsonObject.put("favoritesid", favoritesid);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			Log.i(TAG, "---deleteFavorites---");
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *查询我的收藏接口
	 */
	public void queryFavorites(Handler handler,String username,String password){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/queryFavorites.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			Log.i(TAG, "---queryFavorites---");
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 *添加班车
	 */
	public void addRegularBus(Handler handler,String shuttlename,String shuttleNumber,String username,String password){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/createShuttle.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			jsonObject.put("shuttlename", shuttlename);
			jsonObject.put("shuttleNumber", shuttleNumber);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			Log.i(TAG, "---addRegularBus---");
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 *编辑班车
	 */
	public void editRegularBus(Handler handler,String id,String shuttlename,String shuttleNumber,String username,String password){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/editShuttle.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			// Editing sends the same fields as addRegularBus plus "id", and posts to a separate
			// edit endpoint.
			jsonObject.put("id", id);
			jsonObject.put("shuttlename", shuttlename);
			jsonObject.put("shuttleNumber", shuttleNumber);
			jsonObject.put("username", username);
			jsonObject.put("password", password);
			String result = jsonObject.toString();
			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			Log.i(TAG, "---editRegularBus---");
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
