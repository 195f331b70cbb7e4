/*
 * Posts a request to delete one bound vehicle, named by the user's credentials and the vehicle id.
 * It passes Variable.HTTP_TIMEOUT as the second send argument and does not register with
 * BaseActivity.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class DeleteCarsRequest {

	public void delete(String USERId,String USERPwd,String carid,Handler mHandler) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", USERId);
			body.put("password", USERPwd);
			body.put("vehid", carid);
		} catch (JSONException e) {
			e.printStackTrace();
			// A failed put returns before any Request exists, so nothing is sent.
			return;
		}
		String p = body.toString();
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/delvehInfo.jspx";
		Request request = new Request(url);
		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
}
