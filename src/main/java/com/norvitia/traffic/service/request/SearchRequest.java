/*
 * Posts a text search, sending the given name under the key "key" to the monitorInfobyTxt
 * endpoint. The reply and any error arrive through the caller's Handler.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class SearchRequest {
	public void search(String name,Handler handler){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", name);
		} catch (JSONException e) {
			// A failed put is only printed, and the request is still sent with whatever body was
			// built.
			e.printStackTrace();
		}
		String body = jsonObject.toString();
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/monitorInfobyTxt.jspx").toString();
		
		Request request = new Request(interfaceUrl);
		request.setHandler(handler);
		request.sendPostRequest(body, Variable.HTTP_TIMEOUT);
	}
}
