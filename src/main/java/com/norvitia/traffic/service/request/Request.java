/*
 * Turns a request description into a ConnectionTask and queues it on the ConnectionLogic
 * singleton, reporting connection errors and timeouts back to the caller's Handler. Callers
 * construct it with an endpoint URL, call setHandler, then call one send method. Every send method
 * except sendDownloadRequest does nothing while the handler is null. Each send replaces ct, so an
 * instance tracks only its latest task.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.logic.MainManager;
import com.norvitia.traffic.service.http.ConnectionLogic;
import com.norvitia.traffic.service.http.ConnectionTask;
import com.norvitia.traffic.service.http.IHttpListener;
import com.norvitia.traffic.service.http.IStatusListener;

/**
 * 请求基类
 */
public class Request implements IStatusListener{
	
	private final String TAG = "=====Request====";
	
	/**
	 * This handler receives error and timeout messages and is passed to each task. When it is
	 * null, the handler-checked sends are silently disabled.
	 */
	private Handler handler;
	
	public ConnectionTask ct;
	
	public String interfaceUrl;
	
	public Request(){
		
	}
	
	public Request(String interfaceUrl){
		this.interfaceUrl=interfaceUrl;
	}
	/**
	 * 向服务器提交post请求
	 */
	public void sendPostRequest(String body,int timestamp){
		// Without a handler the request is dropped with no error and no callback.
		if(handler!=null){
			
			ct = new ConnectionTask(this, 30000,handler);
			ct.setTimer(MainManager.timer);
			ct.setHttpUrl(interfaceUrl);
			// getBytes uses the platform default charset.
			byte[] data=body.getBytes();
			// Type 0 is used by the post and upload methods, and type 1 by the get methods.
			ct.setRequestType(0);
			ct.setDataBuf(data);
			ct.setTimeStamp(timestamp);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}
	/**
	 * 向服务器提交get请求
	 */
	public void sendGetRequest(String url){
		if(handler!=null){
			ct = new ConnectionTask(this, 30000,handler);
			ct.setTimer(MainManager.timer);
			ct.setHttpUrl(url);
			ct.setRequestType(1);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}
	
	/**
	 * 向服务器提交上传请求
	 */
	public void sendUpdateRequest(byte[] data,int timestamp){
		if(handler!=null){
			
			// Unlike sendPostRequest, this task is built with an extra argument 4 and sends a raw
			// application/octet-stream body.
			ct = new ConnectionTask(this, 30000,handler, 4);
			ct.setTimer(MainManager.timer);
			ct.setHttpUrl(interfaceUrl);
			ct.setRequestType(0);
			ct.contentType = "application/octet-stream";
			// Logs the payload decoded as text, whatever its contents.
			Log.i(TAG, "data"+new String(data));
			ct.setDataBuf(data);
			ct.setTimeStamp(timestamp);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}

	/**
	 * 向服务器提交get请求
	 * @param url 请求地址
	 */
	public void sendGetByteRequest(String url){
		
		if(handler!=null){
			
			ct = new ConnectionTask(this, 30000,handler,4);
			ct.setTimer(MainManager.timer);
			ct.setHttpUrl(url);
			ct.setRequestType(1);
			ct.contentType = "application/octet-stream";
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}
	
	/**
	 * 向服务器提交请求
	 * @param url 请求地址
	 */
	public void sendPostByteRequest(String url,String body){
		
		// Posts to the given url in place of interfaceUrl, and sets no timestamp on the task.
		if(handler!=null){
			
			ct = new ConnectionTask(this, 30000,handler,4);
			ct.setTimer(MainManager.timer);
			ct.setHttpUrl(url);
			byte[] data=body.getBytes();
			ct.setRequestType(0);
			ct.setDataBuf(data);
			ConnectionLogic.getInstance().addRequest(ct);
		}
	}
	
	
	/**
	 * 向服务器提交下载请求
	 */
	public void sendDownloadRequest(IHttpListener httpListener, String savePath){
		// Download tasks use the listener-based constructor, need no handler, and carry the save
		// path in oldUrl.
		ct = new ConnectionTask(httpListener , this.interfaceUrl, 300000);
		ct.setTimer(MainManager.timer);
		ct.oldUrl = savePath;
		Log.i("sendDownloadRequest", "savePath=" + savePath);
		ConnectionLogic.getInstance().addRequest(ct);
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 发生错误回调
	 */
	@Override
	public void onConnError(int code,String message) {
		if(handler!=null){
			// Connection errors reach the handler as what 310, with the message text as obj.
			handler.sendMessage(handler.obtainMessage(310,message));
		}
	}
	/**
	 * 连接超时回调
	 */
	@Override
	public void onTimeOut(int code,String message) {
		if(handler!=null){
			// Timeouts reach the handler as what 311, which lets handlers tell them apart from
			// errors.
			handler.sendMessage(handler.obtainMessage(311,message));
		}
	}

}
