/*
 * Builds JSON bodies for the travel and road-condition endpoints and sends each one as a POST
 * through a new Request, with the caller's Handler attached. Most methods follow the same
 * sequence: put the fields, serialize, set the handler, register the request with BaseActivity
 * under an int id taken from the current "mmss" time, then call sendPostRequest with that id.
 * setUserRoadCustomize is the exception: it skips registration and passes Variable.HTTP_TIMEOUT
 * instead of the id. The class keeps no state between calls apart from the log tag, so each call
 * builds its own request.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONArray;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 行车（畅行）相关
 */
public class TravelRequest {
	/**
	 * Log tag taken from the simple class name, shared by every method's Log.i call.
	 */
	private String TAG = TravelRequest.class.getSimpleName();
	
	/**
	 * 时光机路况查询
	 */
	public void timeMachineSearch(String acsmid, String milliseconds,Handler handler){
		// The endpoint path is appended to Variable.SERVER_SOFT_URL, so every method here goes to
		// the same server base.
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/timeMachineSearch.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("key", acsmid);
			// The platform field is always the literal string "1" here and in
			// setUserRoadCustomizePush.
			requestJson.put("platform", "1");
			requestJson.put("tripDate", milliseconds);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			// The string returned for the pattern "mmss" is parsed as a decimal int, so a value
			// like "0745" becomes 745 and its leading zero is dropped.
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			// The request is registered under id i before sendPostRequest, and the same i is
			// passed as the second argument of sendPostRequest.
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---timeMachineSearch---" + content);
			
			request.sendPostRequest(content,i);
			
		} catch (JSONException e) {
			// On a JSONException, only the stack trace is printed and sendPostRequest is never
			// reached, so nothing is sent and the handler gets no message from this method.
			e.printStackTrace();
		}
	}
	
	/**
	 * 周边路况搜索
	 */
	public void peripheryPathWayRoadInfo(String customizeId, Handler handler){
		// This overload sends only customizeId. The overload further down posts iuid and roadType
		// to the same endpoint.
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/peripheryPathWayRoadInfo.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("customizeId", customizeId);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---peripheryPathWayRoadInfo---" + content);
			
			request.sendPostRequest(content,i);
	
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 人工审核状态查询
	 * @param iuid
	 * @param handler
	 */
	public void getHumanReviewStatusByCar(String iuid, String username,Handler handler){
		// Same sequence as the methods above, but with no Log.i call, so the body is never logged.
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getHumanReviewStatusByCar.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("iuid", iuid);
			requestJson.put("username", username);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			
			request.sendPostRequest(content,i);
	
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 周边路况搜索
	 */
	public void peripheryPathWayRoadInfo(String iuid, String roadtype, Handler handler){
		// This overload shares its endpoint with the customizeId version. Note that the key here
		// is camel-case "roadType", while setUserRoadCustomize uses upper-case "ROADTYPE".
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/peripheryPathWayRoadInfo.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("iuid", iuid);
			requestJson.put("roadType", roadtype);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---timeMachineSearch---" + content);
			
			request.sendPostRequest(content,i);
	
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	
	
	/**
	 * 您可能感兴趣的内容
	 */
	public void guessYouLike(String plate,String color,Handler handler){
		// Posts the plate and color exactly as the caller passes them, with no check on either
		// value.
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/guessYouLike.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("plate", plate);
			requestJson.put("color", color);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---guessYouLike---" + content);
			
			request.sendPostRequest(content,i);
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 周边路况设定
	 */
	public void setUserRoadCustomize(List<Map<String, Object>> data,Handler handler){
		// Copies the same 31 upper-case keys from the first two maps of data into two JSON objects
		// and sends them as an array. data needs at least two elements, or List.get throws
		// IndexOutOfBoundsException. Any elements after index 1 are ignored.
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/setUserRoadCustomize.jspx";
		
		JSONArray requestJson = new JSONArray();
		JSONObject jsonObject1=new JSONObject();
		JSONObject jsonObject2=new JSONObject();
		try {
			
			// Each value is copied under the same key it has in the map, so the caller's map keys
			// must match these names exactly.
			jsonObject1.put("STARTPOINTLNG", data.get(0).get("STARTPOINTLNG"));
			jsonObject1.put("STARTPOINTLAT", data.get(0).get("STARTPOINTLAT"));
			jsonObject1.put("STARTPOINTNAME", data.get(0).get("STARTPOINTNAME"));
			jsonObject1.put("ENDPOINTNAME", data.get(0).get("ENDPOINTNAME"));
			jsonObject1.put("ENDPOINTLNG", data.get(0).get("ENDPOINTLNG"));
			jsonObject1.put("ENDPOINTLAT", data.get(0).get("ENDPOINTLAT"));
			jsonObject1.put("PATHWAYNAME1", data.get(0).get("PATHWAYNAME1"));
			jsonObject1.put("PATHWAYLNG1", data.get(0).get("PATHWAYLNG1"));
			jsonObject1.put("PATHWAYLAT1", data.get(0).get("PATHWAYLAT1"));
			jsonObject1.put("DATETYPE", data.get(0).get("DATETYPE"));
			jsonObject1.put("IUID", data.get(0).get("IUID"));
			jsonObject1.put("PATHWAYNAME2", data.get(0).get("PATHWAYNAME2"));
			jsonObject1.put("PATHWAYLNG2", data.get(0).get("PATHWAYLNG2"));
			jsonObject1.put("PATHWAYLAT2", data.get(0).get("PATHWAYLAT2"));
			jsonObject1.put("PATHWAYNAME3", data.get(0).get("PATHWAYNAME3"));
			jsonObject1.put("PATHWAYLNG3", data.get(0).get("PATHWAYLNG3"));
			jsonObject1.put("PATHWAYLAT3", data.get(0).get("PATHWAYLAT3"));
			jsonObject1.put("PATHWAYNAME4", data.get(0).get("PATHWAYNAME4"));
			jsonObject1.put("PATHWAYLNG4", data.get(0).get("PATHWAYLNG4"));
			jsonObject1.put("PATHWAYLAT4", data.get(0).get("PATHWAYLAT4"));
			jsonObject1.put("PATHWAYNAME5", data.get(0).get("PATHWAYNAME5"));
			jsonObject1.put("PATHWAYLNG5", data.get(0).get("PATHWAYLNG5"));
			jsonObject1.put("PATHWAYLAT5", data.get(0).get("PATHWAYLAT5"));
			jsonObject1.put("USERPATHWAYNAME1", data.get(0).get("USERPATHWAYNAME1"));
			jsonObject1.put("USERPATHWAYLNG1", data.get(0).get("USERPATHWAYLNG1"));
			jsonObject1.put("USERPATHWAYLAT1", data.get(0).get("USERPATHWAYLAT1"));
			jsonObject1.put("USERPATHWAYNAME2", data.get(0).get("USERPATHWAYNAME2"));
			jsonObject1.put("USERPATHWAYLNG2", data.get(0).get("USERPATHWAYLNG2"));
			jsonObject1.put("USERPATHWAYLAT2", data.get(0).get("USERPATHWAYLAT2"));
			jsonObject1.put("ISSOURCE", data.get(0).get("ISSOURCE"));
			jsonObject1.put("ROADTYPE", data.get(0).get("ROADTYPE"));
			
			// The objects are appended in list order, so the array sent is [data[0], data[1]].
			requestJson.put(jsonObject1);
			jsonObject2.put("STARTPOINTLNG", data.get(1).get("STARTPOINTLNG"));
			jsonObject2.put("STARTPOINTLAT", data.get(1).get("STARTPOINTLAT"));
			jsonObject2.put("STARTPOINTNAME", data.get(1).get("STARTPOINTNAME"));
			jsonObject2.put("ENDPOINTNAME", data.get(1).get("ENDPOINTNAME"));
			jsonObject2.put("ENDPOINTLNG", data.get(1).get("ENDPOINTLNG"));
			jsonObject2.put("ENDPOINTLAT", data.get(1).get("ENDPOINTLAT"));
			jsonObject2.put("PATHWAYNAME1", data.get(1).get("PATHWAYNAME1"));
			jsonObject2.put("PATHWAYLNG1", data.get(1).get("PATHWAYLNG1"));
			jsonObject2.put("PATHWAYLAT1", data.get(1).get("PATHWAYLAT1"));
			jsonObject2.put("DATETYPE", data.get(1).get("DATETYPE"));
			jsonObject2.put("IUID", data.get(1).get("IUID"));
			jsonObject2.put("PATHWAYNAME2", data.get(1).get("PATHWAYNAME2"));
			jsonObject2.put("PATHWAYLNG2", data.get(1).get("PATHWAYLNG2"));
			jsonObject2.put("PATHWAYLAT2", data.get(1).get("PATHWAYLAT2"));
			jsonObject2.put("PATHWAYNAME3", data.get(1).get("PATHWAYNAME3"));
			jsonObject2.put("PATHWAYLNG3", data.get(1).get("PATHWAYLNG3"));
			jsonObject2.put("PATHWAYLAT3", data.get(1).get("PATHWAYLAT3"));
			jsonObject2.put("PATHWAYNAME4", data.get(1).get("PATHWAYNAME4"));
			jsonObject2.put("PATHWAYLNG4", data.get(1).get("PATHWAYLNG4"));
			jsonObject2.put("PATHWAYLAT4", data.get(1).get("PATHWAYLAT4"));
			jsonObject2.put("PATHWAYNAME5", data.get(1).get("PATHWAYNAME5"));
			jsonObject2.put("PATHWAYLNG5", data.get(1).get("PATHWAYLNG5"));
			jsonObject2.put("PATHWAYLAT5", data.get(1).get("PATHWAYLAT5"));
			jsonObject2.put("USERPATHWAYNAME1", data.get(1).get("USERPATHWAYNAME1"));
			jsonObject2.put("USERPATHWAYLNG1", data.get(1).get("USERPATHWAYLNG1"));
			jsonObject2.put("USERPATHWAYLAT1", data.get(1).get("USERPATHWAYLAT1"));
			jsonObject2.put("USERPATHWAYNAME2", data.get(1).get("USERPATHWAYNAME2"));
			jsonObject2.put("USERPATHWAYLNG2", data.get(1).get("USERPATHWAYLNG2"));
			jsonObject2.put("USERPATHWAYLAT2", data.get(1).get("USERPATHWAYLAT2"));
			jsonObject2.put("ISSOURCE", data.get(1).get("ISSOURCE"));
			jsonObject2.put("ROADTYPE", data.get(1).get("ROADTYPE"));
			
			requestJson.put(jsonObject2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Serialization and sending happen after the catch block. If a put fails, the array is
		// still sent with whatever had been appended before the failure.
		String content = requestJson.toString();
		Request request = new Request(url);
		request.setHandler(handler);
		// Unlike the other methods, this request is never registered with BaseActivity, and
		// Variable.HTTP_TIMEOUT is passed where the others pass the time-based id.
		request.sendPostRequest(content, Variable.HTTP_TIMEOUT);
	}
	
	/**
	 * Sends two push entries for the same iuid: amtime under ROADTYPE "1" and pmtime under
	 * ROADTYPE "2".
	 */
	public void setUserRoadCustomizePush(String iuid,String amtime,String pmtime,Handler handler){
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/setUserRoadCustomizePush.jspx";
		JSONObject requestJson = new JSONObject();
		JSONObject jsonObject1=new JSONObject();
		JSONArray jsonArray = new JSONArray();
		Request request = new Request(url);
		try {
			
			requestJson.put("platform", "1");
			
			JSONArray pushlist = new JSONArray();
			JSONObject object1=new JSONObject();
			
			object1.put("IUID", iuid);
			object1.put("PUSHTIME", amtime);
			object1.put("ROADTYPE", "1");
			pushlist.put(object1);
			
			JSONObject object2=new JSONObject();
			
			object2.put("IUID", iuid);
			object2.put("PUSHTIME", pmtime);
			object2.put("ROADTYPE", "2");
			pushlist.put(object2);

			// The two entries are nested under "pushlist" next to platform, not sent as a bare
			// array the way setUserRoadCustomize does.
			requestJson.put("pushlist", pushlist);
			
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---setUserRoadCustomizePush---" + content);
			
			request.sendPostRequest(content,i);
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts only iuid, then registers and sends using the same time-based id sequence as the
	 * methods above.
	 */
	public void getUserRoadCustomizePushList(String iuid, Handler handler){
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getUserRoadCustomizePushList.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("iuid", iuid);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---setUserRoadCustomizePush---" + content);
			
			request.sendPostRequest(content,i);
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same single-field body as getUserRoadCustomizePushList, sent to the update endpoint instead.
	 */
	public void updateUserRoadCustomize(String iuid, Handler handler){
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/updateUserRoadCustomize.jspx";
		JSONObject requestJson = new JSONObject();
		Request request = new Request(url);
		try {
			
			requestJson.put("iuid", iuid);
			
			String content = requestJson.toString();
			request.setHandler(handler);
			
			String s = Util.getDate("mmss");
			int i = Integer.parseInt(s);
			BaseActivity.addRequest(i, request);
			
			Log.i(TAG, "---timeMachineSearch---" + content);
			
			request.sendPostRequest(content,i);
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
