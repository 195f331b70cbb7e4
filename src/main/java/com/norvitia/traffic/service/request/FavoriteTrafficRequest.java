/*
 * Posts the given ids as "point" with maptype "baidu" to monitorInfos. The body has the same shape
 * as ArcGisRequest.getMonitor's, but with a filled point and a different endpoint.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class FavoriteTrafficRequest {

	public void getPointInfo(String ids, Handler mHandler) {
		JSONObject body = new JSONObject();
		try {
			body.put("point", ids);
			body.put("maptype", "baidu");
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning on JSONException means no Request is ever created.
			return;
		}
		String p = body.toString();
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/monitorInfos.jspx";
		Request request = new Request(url);
		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
}
