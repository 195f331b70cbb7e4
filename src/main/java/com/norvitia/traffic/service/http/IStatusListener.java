package com.norvitia.traffic.service.http;

/**
 * 请求状态回调接口
 * ConnectionTask 在连接出错或超时时调用, 每个任务最多回调一次。
 */
public interface IStatusListener {

	/**
	 * 连接错误回调
	 * @param code HTTP状态码, 没有状态码时为负数
	 */
	public void onConnError(int code, String message);

	/**
	 * 连接超时回调
	 */
	public void onTimeOut(int code, String message);
}
