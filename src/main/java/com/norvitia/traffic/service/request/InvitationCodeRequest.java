/*
 * Sends the user's id, password and an invitation code as one JSON POST to the recommend endpoint.
 * The Request is registered with BaseActivity under an int derived from the mmss time string and
 * then sent with that same int.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class InvitationCodeRequest {

	public void ValedateInvitationCode(Handler handler, String userID,
			String PWD, String invitationCode) {
		String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/recommend.jspx";
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(Url);
		try {
			jsonObject.put("userid", userID);
			jsonObject.put("password", PWD);
			// Appending "" turns a null code into the string "null" instead of leaving a null
			// value in the body.
			jsonObject.put("recommend", invitationCode + "");
			String json = jsonObject.toString();
			request.setHandler(handler);
			String date = Util.getDate("mmss");
			int interval = Integer.parseInt(date);
			BaseActivity.addRequest(interval, request);
			request.sendPostRequest(json, interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
