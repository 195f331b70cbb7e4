/*
 * Posts a report action made of report id, user name and action type. It registers the Request
 * with BaseActivity under a key from Util.getDate("mmss") before sending it with that key.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class HookAndTreadRequest {
	private String TAG = HookAndTreadRequest.class.getSimpleName();

	public void hookAndTread(Handler mHandler, String reportid,
			String username, String actiontype) {
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/hookAndTread.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			body.put("reportid", reportid);
			body.put("username", username);
			// actiontype is sent as the caller's string, and no password goes with the user name
			// here, unlike BusinessRequest.
			body.put("actiontype", actiontype);

			String p = body.toString();

			request.setHandler(mHandler);
			String mmss = Util.getDate("mmss");
			int key = Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---hookAndTread---" + p);
			request.sendPostRequest(p, key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
