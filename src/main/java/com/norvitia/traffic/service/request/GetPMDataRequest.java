/*
 * Posts an empty string as the body to the PM data endpoint with Variable.HTTP_TIMEOUT and hands
 * the reply to the caller's Handler.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;

public class GetPMDataRequest {

	/**
	 * 获取PM数据
	 * @param mHandler
	 */
	public void getPMData(Handler mHandler) {

		String p = "";
		String url = Variable.SERVER_SOFT_URL + "/norvitia_app/getpm.jspx";
		Request request = new Request(url);

		request.setHandler(mHandler);
		request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
	}
}
