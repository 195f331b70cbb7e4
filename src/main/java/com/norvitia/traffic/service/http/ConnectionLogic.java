package com.norvitia.traffic.service.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络请求调度
 * 请求放进队列, 由几个工作线程依次执行; 结果由 ConnectionTask 自己通过 Handler 或回调接口送回。
 */
public class ConnectionLogic {

	/**
	 * 同时执行的请求数。下载任务会占用一个线程直到下载结束。
	 */
	private static final int WORKER_COUNT = 4;

	private static ConnectionLogic instance = new ConnectionLogic();

	private ExecutorService executor;

	private ConnectionLogic() {
		executor = Executors.newFixedThreadPool(WORKER_COUNT, new ThreadFactory() {
			private int count = 0;

			@Override
			public synchronized Thread newThread(Runnable r) {
				count++;
				Thread thread = new Thread(r, "ConnectionLogic-" + count);
				// Daemon threads do not keep the process alive once the app is finished.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public static ConnectionLogic getInstance() {
		return instance;
	}

	/**
	 * 添加请求, 立即返回; 任务在工作线程中执行
	 */
	public void addRequest(ConnectionTask task) {
		executor.execute(task);
	}
}
