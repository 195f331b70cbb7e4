/*
 * Posts a traffic report built from sixteen string fields, most of them sent under the same names
 * as their parameters. It then registers the request with BaseActivity and sends it with an
 * integer timestamp parsed from Util.getDate("mmss").
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class ReportRequest {
	
	private String TAG = ReportRequest.class.getSimpleName();
	
	/**
	 *	交通上报请求
	 */
	public void ReportTrafic(Handler handler,String type,String tlevel,String longitude,String latitude,
			String roadname,String reportuser,String username,String pointno,String remark,String picurl
			,String phototime,String iccard,String carnum,String framenumber,String color,String iuid){
		
		String interfaceUrl = new StringBuilder(String.valueOf(Variable.SERVER_SOFT_URL)).append("/norvitia_app/trafficreport.jspx").toString();
		JSONObject jsonObject = new JSONObject();
		Request request = new Request(interfaceUrl);
		
		try {
			jsonObject.put("type", type);
			jsonObject.put("tlevel", tlevel);
			jsonObject.put("longitude", longitude);
			jsonObject.put("latitude", latitude);
			jsonObject.put("roadname", roadname);
			jsonObject.put("reportuser", reportuser);
			jsonObject.put("username", username);
			jsonObject.put("pointno", pointno);
			jsonObject.put("remark", remark);
			jsonObject.put("picurl", picurl);
			// The photo time parameter is sent under the key "shootingtime", the only field whose
			// key differs from its parameter name.
			jsonObject.put("shootingtime", phototime);
			jsonObject.put("iccard", iccard);
			jsonObject.put("carnum", carnum);
			jsonObject.put("framenumber", framenumber);
			jsonObject.put("color", color);
			jsonObject.put("iuid", iuid);
			// Sending is inside the try, so a JSONException from any put means no report is sent.
			String result = jsonObject.toString();

			request.setHandler(handler);
			String smm = Util.getDate("mmss");
			int timeStamp = Integer.parseInt(smm);
			// The request is registered under the same integer it is then sent with, and
			// registration comes before the send call.
			BaseActivity.addRequest(timeStamp, request);
			// The full report body is logged, including the reporter, card and vehicle fields.
			Log.i(TAG, "---ReportTrafic---"+result);
			request.sendPostRequest(result, timeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
