package com.norvitia.traffic.service.http;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.service.http.cookie.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 网络请求任务
 * 由 ConnectionLogic 在工作线程中执行, 用 HttpURLConnection 访问 httpUrl:
 * 文本模式把应答正文(String)以 what 300 发给 handler, 字节模式(mode 4)把正文(byte[])以 what 303 发出;
 * 连接错误回调 IStatusListener.onConnError, 超时回调 onTimeOut。
 * 下载模式 GET 下载地址, 把正文写到 oldUrl 指定的文件, 通过 IHttpListener 报告开始、进度、完成和错误。
 * 每个任务只有一个结果: 应答、错误或超时, 先到的那个。
 */
public class ConnectionTask implements Runnable {

	private static final String TAG = "==ConnectionTask==";

	/** 文本应答 */
	private static final int MSG_TEXT = 300;
	/** 字节应答 */
	private static final int MSG_BYTES = 303;

	/** 文本模式 */
	private static final int MODE_TEXT = 0;
	/** 字节模式: 应答正文以 byte[] 送回 */
	private static final int MODE_BYTE = 4;
	/** 下载模式: 只由下载构造函数设置 */
	private static final int MODE_DOWNLOAD = -1;

	/** setRequestType: POST, 正文为 dataBuf */
	private static final int REQUEST_POST = 0;
	/** setRequestType: GET */
	private static final int REQUEST_GET = 1;

	/** 没有HTTP状态码的错误(连接失败、读写中断) */
	private static final int ERROR_IO = -1;
	/** 超时 */
	private static final int ERROR_TIMEOUT = -2;

	/** POST 正文的类型; 字节模式由 Request 设为 application/octet-stream */
	public String contentType = "application/json;charset=UTF-8";

	/** 下载模式: 文件保存路径。相对路径从外部存储目录的上一级算起, 见 getSaveFile */
	public String oldUrl;

	private IStatusListener statusListener;
	private IHttpListener httpListener;
	private Handler handler;
	/** 超时毫秒数, 从任务开始执行时算起 */
	private int timeout;
	private int mode;
	private Timer timer;
	private String httpUrl;
	private int requestType = REQUEST_POST;
	private byte[] dataBuf;
	/** 请求标识(调用者的 mmss 等), 只用于日志 */
	private int timeStamp;

	/** 已有结果(应答、错误或超时)后为 true, 之后的结果都丢弃 */
	private boolean finished = false;
	private TimerTask timeoutTask;
	/** 当前连接, 超时时由定时器线程断开 */
	private volatile HttpURLConnection connection;

	/**
	 * 文本请求
	 */
	public ConnectionTask(IStatusListener listener, int timeout, Handler handler) {
		this(listener, timeout, handler, MODE_TEXT);
	}

	/**
	 * @param mode MODE_BYTE 时应答以 byte[] 送回, 否则以 String 送回
	 */
	public ConnectionTask(IStatusListener listener, int timeout, Handler handler, int mode) {
		this.statusListener = listener;
		this.timeout = timeout;
		this.handler = handler;
		this.mode = mode;
	}

	/**
	 * 下载请求, 保存路径放在 oldUrl
	 */
	public ConnectionTask(IHttpListener listener, String url, int timeout) {
		this.httpListener = listener;
		this.httpUrl = url;
		this.timeout = timeout;
		this.mode = MODE_DOWNLOAD;
		this.requestType = REQUEST_GET;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	/**
	 * @param requestType REQUEST_POST(0) 或 REQUEST_GET(1)
	 */
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public void setDataBuf(byte[] dataBuf) {
		this.dataBuf = dataBuf;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public void run() {
		startTimer();
		if (mode == MODE_DOWNLOAD) {
			download();
		} else {
			request();
		}
	}

	/**
	 * 文本/字节请求
	 */
	private void request() {
		HttpURLConnection conn = null;
		try {
			conn = openConnection();
			if (requestType == REQUEST_GET) {
				conn.setRequestMethod("GET");
			} else {
				byte[] data = dataBuf != null ? dataBuf : new byte[0];
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType);
				}
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			saveCookies(conn);
			if (code < 200 || code >= 300) {
				fail(code, "HTTP " + code + " " + conn.getResponseMessage());
				return;
			}
			byte[] body = readAll(conn.getInputStream());
			String text = mode == MODE_BYTE ? null : new String(body, getCharset(conn));
			// A reply that comes after a timeout or error was already reported is dropped.
			if (!finish() || handler == null) {
				return;
			}
			if (mode == MODE_BYTE) {
				handler.sendMessage(handler.obtainMessage(MSG_BYTES, body));
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_TEXT, text));
			}
		} catch (SocketTimeoutException e) {
			fail(ERROR_TIMEOUT, e.toString());
		} catch (IOException e) {
			fail(ERROR_IO, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载文件到 oldUrl, 失败时删除写了一半的文件
	 */
	private void download() {
		HttpURLConnection conn = null;
		File file = getSaveFile();
		boolean written = false;
		boolean saved = false;
		try {
			httpListener.startDownloadCallback();
			conn = openConnection();
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			saveCookies(conn);
			if (code < 200 || code >= 300) {
				fail(code, "HTTP " + code + " " + conn.getResponseMessage());
				return;
			}
			long total = conn.getContentLength();
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			written = true;
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long got = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					got += len;
					// Without a Content-Length there is no total to report progress against.
					if (total > 0) {
						httpListener.onProgressChanged(got, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (finish()) {
				saved = true;
				httpListener.successDownloadCallback();
			}
		} catch (SocketTimeoutException e) {
			fail(ERROR_TIMEOUT, e.toString());
		} catch (IOException e) {
			fail(ERROR_IO, e.toString());
		} finally {
			if (written && !saved) {
				file.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载文件的保存位置
	 */
	private File getSaveFile() {
		File file = new File(oldUrl);
		if (!file.isAbsolute()) {
			// Installer passes "<name of the external storage dir>/smartTraffic.apk" and then opens
			// smartTraffic.apk inside that dir, so a relative path starts from the dir's parent.
			file = new File(Environment.getExternalStorageDirectory().getParentFile(), oldUrl);
		}
		return file;
	}

	private HttpURLConnection openConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl).openConnection();
		connection = conn;
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		String cookie = CookieManager.getInstance().getCookie();
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	/**
	 * 保存服务器返回的 Set-Cookie, 以后的请求带回
	 */
	private void saveCookies(HttpURLConnection conn) {
		Map<String, List<String>> headers = conn.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
				for (String value : entry.getValue()) {
					CookieManager.getInstance().setCookie(value);
				}
			}
		}
	}

	/**
	 * 应答的字符集, 没有声明时为 UTF-8
	 */
	private String getCharset(HttpURLConnection conn) {
		String type = conn.getContentType();
		if (type != null) {
			int index = type.toLowerCase(Locale.US).indexOf("charset=");
			if (index >= 0) {
				String charset = type.substring(index + "charset=".length());
				int end = charset.indexOf(';');
				if (end >= 0) {
					charset = charset.substring(0, end);
				}
				charset = charset.replace("\"", "").trim();
				if (charset.length() > 0) {
					return charset;
				}
			}
		}
		return "UTF-8";
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * 在定时器上安排超时; 超时先到时断开连接并回调一次超时
	 */
	private void startTimer() {
		if (timer == null) {
			// Without a timer only the connection's own connect/read timeouts apply.
			return;
		}
		timeoutTask = new TimerTask() {
			@Override
			public void run() {
				// The timer is shared by every request, and an exception escaping here would cancel
				// it for good, so none may escape.
				try {
					if (!finish()) {
						return;
					}
					HttpURLConnection conn = connection;
					if (conn != null) {
						conn.disconnect();
					}
					report(ERROR_TIMEOUT, "timeout after " + timeout + " ms");
				} catch (Exception e) {
					Log.e(TAG, "---timeout callback error---", e);
				}
			}
		};
		timer.schedule(timeoutTask, timeout);
	}

	/**
	 * 标记任务已有结果并取消超时
	 * @return 此前还没有结果时为 true, 调用者可以报告自己的结果
	 */
	private synchronized boolean finish() {
		if (finished) {
			return false;
		}
		finished = true;
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
		return true;
	}

	/**
	 * 报告错误, 任务已有结果时不报告
	 */
	private void fail(int code, String message) {
		if (finish()) {
			report(code, message);
		}
	}

	private void report(int code, String message) {
		Log.e(TAG, "---request " + timeStamp + " failed: " + httpUrl + " " + message + "---");
		if (mode == MODE_DOWNLOAD) {
			httpListener.onError(code, message);
		} else if (code == ERROR_TIMEOUT) {
			statusListener.onTimeOut(code, message);
		} else {
			statusListener.onConnError(code, message);
		}
	}
}
