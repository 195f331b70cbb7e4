/*
 * Gets server images through a local file cache. The three public getters differ only in how they
 * name the cache file, and all pass through getImage. getImage returns a cached file that decodes,
 * and otherwise downloads either on a new thread (returning null at once) or inline on a worker
 * thread. A download is decoded first to check it is an image, then its raw bytes are saved and
 * the handler is notified. The singleton holds no mutable state, so calls from different threads
 * share nothing but the cache directory.
 */
package com.norvitia.traffic.service.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.http.ConnectionTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 服务器图片(轮播图、保险轮播图、广告)的下载与本地缓存
 * 图片保存在 FusionCode.ECMC_FILE_PATH 下, 有缓存时直接返回缓存的图片。
 * 没有缓存时从 Variable.SERVER_IMAGE_URL + pic 下载: 在主线程调用时另开线程下载, 先返回 null;
 * 在工作线程调用时就在该线程下载并返回图片。保存后给 handler 发 what 11111, obj 为 ImageObj(文件名)。
 */
public class GetServerImageProcessor {

	private static final String TAG = "==GetServerImageProcessor==";

	/** 图片已保存 */
	private static final int MSG_IMAGE_SAVED = 11111;

	/** 下载超时, 与 Request 相同 */
	private static final int TIMEOUT = 30000;

	private static GetServerImageProcessor instance = new GetServerImageProcessor();

	private GetServerImageProcessor() {
	}

	public static GetServerImageProcessor getInstance() {
		return instance;
	}

	/**
	 * 轮播图, 保存为 "banner_" + id + "_" + 图片名 + ".png"
	 * @param pic 服务器图片路径(PIC)
	 * @param id 轮播图ID
	 */
	public Bitmap getBannerImage(Context context, String pic, String id, Handler handler) {
		// For example, pic "/img/a12.jpg" with id "7" is cached as "banner_7_a12.png", so the same
		// picture under two banner ids gets two files.
		return getImage(pic, "banner_" + id + "_" + getPicName(pic) + ".png", handler);
	}

	/**
	 * 保险轮播图, 保存为 "insurance_" + 图片名 + ".png"
	 */
	public Bitmap getInsuranceImage(Context context, String pic, Handler handler) {
		// The name depends only on the last path segment, so "/a/x.jpg" and "/b/x.png" both map to
		// "insurance_x.png".
		return getImage(pic, "insurance_" + getPicName(pic) + ".png", handler);
	}

	/**
	 * 广告图片, 保存为 "ad_" + imageName + ".png"(AdvertisingManager 按这个名字读取)
	 * @param imageName 图片名, 即 PIC 最后一段去掉扩展名
	 */
	public Bitmap getAdImage(Context context, String pic, String imageName, Handler handler) {
		return getImage(pic, "ad_" + imageName + ".png", handler);
	}

	/**
	 * PIC 最后一段去掉扩展名, 如 "/img/a12.jpg" 为 "a12"
	 */
	private String getPicName(String pic) {
		// Without a slash, lastIndexOf gives -1 and the whole string is used. A null pic throws
		// NullPointerException.
		String name = pic.substring(pic.lastIndexOf("/") + 1);
		int dot = name.lastIndexOf(".");
		// dot > 0 keeps a leading-dot name such as ".png" whole, and "a.b.jpg" becomes "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private Bitmap getImage(final String pic, final String fileName, final Handler handler) {
		// The path is built by concatenation, so ECMC_FILE_PATH has to end with a separator to
		// match the file that saveFile writes.
		File file = new File(FusionCode.ECMC_FILE_PATH + fileName);
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// A cached file that won't decode falls through to a fresh download, which overwrites
			// it.
			if (bitmap != null) {
				// A cache hit also notifies the handler, the same as a fresh save.
				sendSaved(fileName, handler);
				return bitmap;
			}
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The UI thread must not wait for the network: the handler is told when the file is saved.
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(pic, fileName, handler);
				}
			}).start();
			// Null on the main thread means "pending". On a worker thread null means the download
			// failed.
			return null;
		}
		return download(pic, fileName, handler);
	}

	/**
	 * 下载并保存图片, 成功后通知 handler
	 * @return 图片, 下载失败或不是图片时为 null
	 */
	private Bitmap download(String pic, String fileName, Handler handler) {
		String url = Variable.SERVER_IMAGE_URL + pic;
		byte[] data = loadData(url);
		if (data == null) {
			return null;
		}
		// The bytes are decoded before saving, so a body that isn't an image, such as an error
		// page, never reaches the cache.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			Log.e(TAG, "---not an image: " + url + "---");
			return null;
		}
		// The handler is told only if the file was written. The decoded bitmap is returned either
		// way.
		if (saveFile(data, fileName)) {
			sendSaved(fileName, handler);
		}
		return bitmap;
	}

	private byte[] loadData(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			// Only exactly 200 is accepted, so other 2xx replies such as 204 also return null.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "---load " + url + " failed: HTTP " + code + "---");
				return null;
			}
			return ConnectionTask.readAll(conn.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "---load " + url + " failed: " + e + "---");
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 把下载的原始数据存入缓存目录
	 */
	private boolean saveFile(byte[] data, String fileName) {
		File dir = new File(FusionCode.ECMC_FILE_PATH);
		if (!dir.exists()) {
			// The mkdirs result is not checked. If the directory is still missing, the
			// FileOutputStream below throws and save returns false.
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "---save " + fileName + " failed: " + e + "---");
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sendSaved(String fileName, Handler handler) {
		if (handler == null) {
			return;
		}
		// The receiver gets only the file name and loads the image from the cache directory.
		ImageObj obj = new ImageObj();
		obj.setName(fileName);
		obj.setHandler(handler);
		handler.sendMessage(handler.obtainMessage(MSG_IMAGE_SAVED, obj));
	}
}
