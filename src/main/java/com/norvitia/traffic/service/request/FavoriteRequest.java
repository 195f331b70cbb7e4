/*
 * Reads and adds a user's favourites. The query method posts a JSONObject with
 * Variable.HTTP_TIMEOUT and no registration. The add method registers its Request with
 * BaseActivity under a key from Util.getDate("mmss") and passes that key when posting.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class FavoriteRequest {
	String TAG = FavoriteRequest.class.getSimpleName();

	// 查询收藏
	public void newGetMyFavourite(String userName, String iuPassword,
			String lon, String lat, Handler mHandler) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", userName);
			body.put("password", iuPassword);
			// The lon argument is sent under "lng"; both coordinates stay strings exactly as the
			// caller formatted them.
			body.put("lng", lon);
			body.put("lat", lat);
		} catch (JSONException e) {
			e.printStackTrace();
			// Returning here skips the send, so the Handler gets no reply for this call.
			return;
		}
		String p = body.toString();
		Log.i(TAG, "newGetMyFavourite");
		String url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/queryUserFavoritesByNew.jspx";
		Request request = new Request(url);

		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}

	// 添加收藏
	public void addUserFavoritesByNew(String ids, String username,
			String password, String favoritetype, Handler mHandler) {
		String url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/addUserFavoritesByNew.jspx";
		JSONObject body = new JSONObject();
		Request request = new Request(url);

		try {
			body.put("ids", ids);
			body.put("username", username);
			body.put("password", password);
			// The lowercase favoritetype argument is sent under the camel-case key "favoriteType",
			// and ids is passed through as one string.
			body.put("favoriteType", favoritetype);

			String p = body.toString();

			request.setHandler(mHandler);
			String mmss = Util.getDate("mmss");
			int key = Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			Log.i(TAG, "---timeMachineSearch---");
			request.sendPostRequest(p, key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
