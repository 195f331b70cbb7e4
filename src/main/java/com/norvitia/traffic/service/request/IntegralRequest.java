/*
 * Builds and sends two POST requests to the app server: a points query for a user and an SMS code
 * request. Each method fills a JSONObject, attaches the caller's Handler to a new Request, turns
 * Util.getDate("mmss") into an int, registers the Request under that int with
 * BaseActivity.addRequest and then sends the body with the same int, so registration always comes
 * before the send.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

/**
 * 积分
 */
public class IntegralRequest {
    private String TAG = IntegralRequest.class.getSimpleName();

    /**
     * 查询用户积分
     */
    public void getUserIntegral(Handler handler, String uid, String username,
            String password) {
        String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/getmyIntegral.jspx";
        JSONObject jsonObject = new JSONObject();
        Request request = new Request(Url);
        try {
            jsonObject.put("uid", "");
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            String json = jsonObject.toString();
            request.setHandler(handler);
            String date = Util.getDate("mmss");
            // Integer.parseInt turns the mmss string into the int key, so "0705" gives 705. A
            // non-numeric string would throw NumberFormatException, which the JSONException catch
            // below does not handle.
            int interval = Integer.parseInt(date);
            BaseActivity.addRequest(interval, request);
            Log.i(TAG, "---getUserIntegral---");
            request.sendPostRequest(json, interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求发送短信
     * 
     * @param handler
     * @param mobile
     */
    public void sendSMSCode(Handler handler, String mobile) {
        String Url = Variable.SERVER_SOFT_URL + "/norvitia_app/sendsms.jspx";
        JSONObject object = new JSONObject();
        Request request = new Request(Url);
        try {
            // type is fixed at "1" and content is sent empty, so only mobile depends on the
            // caller.
            object.put("type", "1");
            object.put("mobile", mobile);
            object.put("content", "");
            String json = object.toString();
            request.setHandler(handler);
            String date = Util.getDate("mmss");
            int interval = Integer.parseInt(date);
            BaseActivity.addRequest(interval, request);
            Log.i(TAG, "---sendSMSCode---" + json);
            request.sendPostRequest(json, interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
