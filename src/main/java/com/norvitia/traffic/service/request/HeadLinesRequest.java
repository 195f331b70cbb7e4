/*
 * Fetches today's headlines by posting the empty JSON object "{}", unlike GetPMDataRequest, which
 * posts an empty string.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;

public class HeadLinesRequest {

	/**
	 * 获取当天头条
	 */
	public void getHeadLines(Handler mHandler) {

		String p = "{}";
		String url = Variable.SERVER_SOFT_URL
				+ "/norvitia_app/getHeadlinesToday.jspx";
		Request request = new Request(url);

		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
}
