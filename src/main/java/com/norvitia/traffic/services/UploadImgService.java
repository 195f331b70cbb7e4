/*
 * Runs as a started Android service that posts image bytes to the server's uploadImg endpoint as a
 * multipart form and passes the server's reply text to a Handler supplied by the caller. A caller
 * gets the running instance through getInstance and calls upLoadIMGinBack, which records the
 * handler, raises the static pending count and starts an AsyncPhotoUpLoader. That task runs
 * uploadFile off the main thread and lowers the count when it is done. Callers read the static
 * instance and the isUploadingPhoto flag through static getters. A "gsmcc_finish" broadcast, which
 * quit sends, stops the service, and VoiceService listens for the same action.
 */
package com.norvitia.traffic.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.download.ImageObj;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传图片到服务器
 */
public class UploadImgService extends Service
{
	private final String TAG = this.getClass().getSimpleName();
	private Looper mServiceLooper;
	Context mContext;

	String url = "";
	/**
	 * Set in onCreate only when the looper was obtained and cleared in onDestroy, so getInstance
	 * returns null before creation and after destruction.
	 */
	private static UploadImgService sInstance = null;
	private static boolean isUploadingPhoto = false;
	/**
	 * isUploadingPhoto stays true while this is above zero; for example, two starts and one finish
	 * leave 1, so the flag is still true.
	 */
	private static int pendingUploads = 0;
	private imageDataInfo imageInfo;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it can stop the service only while
	 * the service exists.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (sInstance != null)
				sInstance.stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{

		// This thread only supplies a looper for onDestroy to quit; the uploads themselves run on
		// AsyncTask threads.
		HandlerThread thread = new HandlerThread("UploadImgService");
		thread.start();

		mServiceLooper = thread.getLooper();

		if (mServiceLooper == null)
			Log.e(TAG, "Creating Service error");
		else
		{
			mContext = this;

			sInstance = this;

			imageInfo = new imageDataInfo();

			// quit sends this same action, so calling it stops this service and any other receiver
			// of the action, such as VoiceService.
			IntentFilter finishFilter = new IntentFilter(
					"gsmcc_finish");
			registerReceiver(mFinishReceiver, finishFilter);

		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v(TAG, "Destroying " + TAG);

		mServiceLooper.quit();

		sInstance.stopSelf();
		if (sInstance == this)
			sInstance = null;

		unregisterReceiver(mFinishReceiver);
	}

	/**
	 * 获取上传图片服务实例
	 * @return UploadImgService
	 */
	public static UploadImgService getInstance()
	{
		return sInstance;
	}

	/**
	 * Stops the service indirectly, by broadcasting the finish action to mFinishReceiver instead
	 * of calling stopSelf.
	 */
	public void quit()
	{
		sendBroadcast(new Intent("gsmcc_finish"));
	}

	// 是否正在上传
	public static boolean isUploadingPhoto()
	{
		return isUploadingPhoto;
	}

	/**
	 * 上传图片到服务器
	 * @param imgName 图片名
	 * @param imgdata 图片数据
	 * @param handler 界面的消息处理
	 */
	public void upLoadIMGinBack(String imgName, byte[] imgdata, Handler handler)
	{
		// A fresh imageDataInfo for each call keeps each task's name and data apart, because the
		// field is set to null whenever any task finishes.
		this.imageInfo = new imageDataInfo();
		imageInfo.name = imgName;
		imageInfo.data = imgdata;
		// uploadFile reads this field when the reply arrives, so every running upload reports to
		// the handler from the latest call.
		this.handler = handler;
		pendingUploads++;
		isUploadingPhoto = true;
		AsyncPhotoUpLoader mAsyncPhotoUpLoader = new AsyncPhotoUpLoader();
		mAsyncPhotoUpLoader.execute(imageInfo);
	}

	/**
	 * 照片异步上传
	 */
	private class AsyncPhotoUpLoader extends
			AsyncTask<imageDataInfo, Void, Integer>
	{

		@Override
		protected Integer doInBackground(imageDataInfo... resource)
		{
			imageDataInfo info = resource[0];
			boolean ret = false;

			try
			{
				ret = UploadImgService.this.uploadFile(info.name, info.data);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Cannot load photo " + info.name, e);

			}
			// Maps the result to 1 or 0; an exception thrown by uploadFile counts as 0.
			return (ret) ? 1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{

			Log.d(TAG, "Upload photo Success");

			// Runs on the main thread whatever the result, and clears the upload state once no
			// other upload is pending.
			UploadImgService.this.imageInfo = null;
			pendingUploads--;
			isUploadingPhoto = pendingUploads > 0;
		}
	}

	/**
	 * 多媒体信息类
	 */
	public class imageDataInfo
	{
		public String name = "";
		public byte[] data = null;
	}

	private Handler handler = null;

	/**
	 * 执行的文件上传动作，服务器返回的内容通过handler发送给界面
	 * @param name 文件名
	 * @param data 文件数据
	 */
	private boolean uploadFile(String name, byte[] data)
	{

		// flag becomes true only after the reply has been read, sent to the handler, and the
		// output stream closed.
		boolean flag = false;
		ImageObj obj = new ImageObj();
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		try
		{
			String newName = name;
			String uploadUrl = Variable.SERVER_SOFT_URL + "/uploadImg";

			String end = "\r\n";
			String twoHyphens = "--";
			// The boundary is ten hyphens plus the current millisecond count, and each part line
			// adds two more hyphens; for example, boundary ----------12345 gives the line
			// ------------12345.
			String boundary = "----------" + System.currentTimeMillis();

			URL url1 = new URL(uploadUrl);
			con = (HttpURLConnection) url1.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); // 不允许使用缓存
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// 创建DataOutputStream(数据输出流)
			ds = new DataOutputStream(con.getOutputStream());
			// The part header is the boundary line, a Content-Disposition naming form field upload
			// with the given file name, the content type, then a blank line before the bytes;
			// writeBytes keeps only the low byte of each char.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data;"
					+ " name=\"upload\";filename=\"" + newName + "\"" + end);
			ds.writeBytes("Content-Type:" + "application/octet-stream" + end);
			ds.writeBytes(end);

			InputStream fStream = new ByteArrayInputStream(data);

			// Copies the bytes in 1024-byte chunks; for example, 2500 bytes go out as 1024, 1024
			// and 452.
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			// 从字节数组读取数据至缓冲区
			while ((length = fStream.read(buffer)) != -1)
			{
				// 将资料写入DataOutputStream中

				ds.write(buffer, 0, length);
			}
			// A CRLF ends the data, and the boundary followed by two hyphens closes the body.
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			fStream.close();
			ds.flush();
			BufferedReader reader = null;
			StringBuffer sb = new StringBuffer();
			// 获取POST的反馈返回数据
			try
			{
				// getInputStream waits for the reply; an IOException from it is rethrown to the
				// outer catch.
				reader = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "utf-8"));
				String line = null;
				// readLine drops the line breaks, so a reply of several lines reaches the handler
				// as one joined string.
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}
				obj.setName(sb.toString());
				obj.setHandler(this.handler);
				Message msg = new Message();
				// Code 0x144 carries the reply text, and the failure path sends the same code with
				// an empty string.
				msg.what = 0x144;
				msg.obj = sb.toString();
				handler.sendMessage(msg);
			} catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			} finally
			{
				// 关闭流
				if (reader != null)
				{
					try
					{
						reader.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			ds.close();
			flag = true;

		} catch (Exception e)
		{
			// Any failure, also an error status or a broken reply, leaves flag false, and the
			// handler gets an empty reply, which it shows as a failed upload.
			e.printStackTrace();
			handler.obtainMessage(0x144, "").sendToTarget();
			if (ds != null)
			{
				try
				{
					ds.close();
				} catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
			// The connection is disconnected only on this failure path; on success, only the
			// output stream is closed.
			if (con != null)
				con.disconnect();
		}

		return flag;
	}

}
