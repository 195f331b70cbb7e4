package com.norvitia.traffic.service.http;

/**
 * 下载回调接口
 * 下载任务(ConnectionTask 的下载模式)在工作线程中调用这些方法。
 */
public interface IHttpListener {

	/**
	 * 开始下载
	 */
	public void startDownloadCallback();

	/**
	 * 下载进度, 只在知道文件总长度(totalLength > 0)时回调
	 */
	public void onProgressChanged(long getLength, long totalLength);

	/**
	 * 下载完成, 文件已完整保存
	 */
	public void successDownloadCallback();

	/**
	 * 暂停回调
	 */
	public void pausedCallback();

	/**
	 * 取消回调
	 */
	public void canceledCallback();

	/**
	 * 下载出错(含超时), 已写入的部分文件会被删除
	 */
	public void onError(int code, String msg);
}
