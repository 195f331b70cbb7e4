/*
 * Three fetches for map data. Two post JSON bodies to server endpoints and register their Request
 * with BaseActivity under a key parsed from the current "mmss" string. getPic instead fetches raw
 * bytes by GET and registers nothing. Replies go to the Handler each caller supplies.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ArcGisRequest {
    public void getNearInfo(Double lng, Double lat, Handler mHandler) {
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/nearInfo.jspx";
        JSONObject body = new JSONObject();
        Request request = new Request(url);
        try {
            // Longitude is sent as "x" and latitude as "y", both as strings, so a null Double
            // becomes the text "null".
            body.put("x", lng + "");
            body.put("y", lat + "");
            String p = body.toString();

            request.setHandler(mHandler);
            String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			request.sendPostRequest(p,key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getMonitor(Handler mHandler) {
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/monitorInfo.jspx";
        JSONObject body = new JSONObject();
        Request request = new Request(url);
        try {
            // An empty "point" string is sent here, unlike FavoriteTrafficRequest, which fills it
            // with ids.
            body.put("point", "");
            body.put("maptype", "baidu");
            String p = body.toString();

            request.setHandler(mHandler);
            String mmss=Util.getDate("mmss");
			int key=Integer.parseInt(mmss);
			BaseActivity.addRequest(key, request);
			request.sendPostRequest(p,key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    public void getPic(Handler mHandler,String url){
    	Request request = new Request();
    	Date currentTime = new Date(); 
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    	String dateString = formatter.format(currentTime);
    	// Appending the 14-digit yyyyMMddHHmmss timestamp as a bare query makes the URL differ
    	// from one built in any earlier second.
    	url = url + "?" + dateString;
    	Log.v("url = ","url = " + url);
    	request.setHandler(mHandler);
    	
    	request.sendGetByteRequest(url);
    }
}
