/*
 * Sends a vehicle-verification record to the server. insertVehicleInfo stores the user id, name,
 * plate, plate colour and licence-image path in instance fields and compresses the bitmap to JPEG.
 * It then starts an AsyncTask whose background thread builds a multipart POST from those fields
 * plus the image bytes. The caller's Handler gets message 300 with the response body, or 310 on
 * failure. A status-bar notification and a static flag mark the upload as running until
 * onPostExecute clears them, whatever the result.
 */
package com.norvitia.traffic.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.baseData.RawTemplate;
import com.norvitia.traffic.service.download.ImageObj;
import com.norvitia.traffic.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * CarAuthManager:处理认证我的爱车信息逻辑管理类
 */
public class CarAuthManager {
	private String TAG = CarAuthManager.class.getSimpleName();

	private Context mContext;
	/**
	 * Static, so isUploadingPhoto() reports an upload started by any instance; it is set before
	 * the task starts and cleared in onPostExecute.
	 */
	private static boolean isUploadingPhoto = false;

	/**
	 * Name and bytes of the pending upload; uploadFileInBackground does nothing while this is
	 * null, and onPostExecute sets it back to null.
	 */
	private imageDataInfo imageInfo;

	private String userName = "";// 用户姓名
	private String iuId = ""; // 用户iuid
	private String icLicense = ""; // 车牌号
	private String icLicenseColor = "";// 车牌颜色
	private String icDrivingLicenseUrl = ""; // 行驶证图片路径

	/**
	 * Receives the 300 or 310 result messages sent from uploadFile on the background thread;
	 * insertVehicleInfo sets it before each upload.
	 */
	private Handler handler = null;

	/**
	 * @param context
	 */
	public CarAuthManager(Context context) {
		mContext = context;
	}

	/**
	 * Fields are assigned before uploadFileInBackground because uploadFile reads them later on the
	 * background thread instead of taking them as arguments; the licence-image path also serves as
	 * the file name of the image part.
	 */
	public void insertVehicleInfo(String iuId, String userName, 
		String icLicense, String icLicenseColor,
		String icDrivingLicenseUrl, Bitmap bitmap,Handler handler) {
		this.iuId = iuId;
		this.userName = userName;
		this.icLicense = icLicense;
		this.icLicenseColor = icLicenseColor;
		this.icDrivingLicenseUrl = icDrivingLicenseUrl;
		this.handler = handler;
		imageInfo = new imageDataInfo();
		imageInfo.data = bitmapToBytes(bitmap);
		imageInfo.name = icDrivingLicenseUrl;		
		uploadFileInBackground();
	}
	/**
	 * Encodes at JPEG quality 100 into memory and returns null for a null bitmap; that null later
	 * makes the upload fail with a 310 message.
	 */
	public byte[] bitmapToBytes(Bitmap bitmap) {
		byte[] bytePhoto = null;
		if (bitmap == null)
			return bytePhoto;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		bytePhoto = baos.toByteArray();
		return bytePhoto;
	}
	/**
	 * Builds the multipart body by hand and returns true only once the response body has been
	 * read; failures before that point send 310 and return false.
	 */
	private boolean uploadFile(String name, byte[] bytes) {
		boolean upFlag = false;
		HttpURLConnection conn = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Each part opens with --***** plus CRLF, and the body ends with --*****-- plus CRLF; the
		// same boundary must match the one in the Content-Type header below.
		String boundary = "*****";
		int bytesRead, bufferSize;
		byte[] buffer;
		ImageObj newsObj = new ImageObj();
		try {
			// ------------------ client ------------------
			String actionUrl = Variable.SERVER_SOFT_URL
					+ "/norvitia_app/servlet/InsertVehicleVerifyServlet";

			URL url = new URL(actionUrl);
			conn = (HttpURLConnection) url.openConnection();
			// 允许输入输出流
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// 使用POST方法
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			// 上传文件类型参数
			if(!Util.isStringEmpty(iuId)){
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"iuId\""
						+ lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(iuId);
				dos.writeBytes(lineEnd);
			}
			if(!Util.isStringEmpty(userName)){
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"userName\""
						+ lineEnd);
				dos.writeBytes(lineEnd);
				// writeBytes keeps only the low byte of each char, so the name is written as its
				// UTF-8 bytes to keep non-ASCII characters whole.
				dos.write(userName.getBytes("UTF-8"));
				dos.writeBytes(lineEnd);
			}
			if(!Util.isStringEmpty(icLicense)){
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"icLicense\""
						+ lineEnd);
				dos.writeBytes(lineEnd);
				// The plate is URL-encoded to plain ASCII, so a non-ASCII plate character arrives
				// as %XX sequences that the server must decode.
				dos.writeBytes(URLEncoder.encode(icLicense, "utf-8"));
				System.out.println("encoding::"+System.getProperty("file.encoding"));
				Log.i("icLicense", URLEncoder.encode(icLicense, "utf-8"));
				dos.writeBytes(lineEnd);
			}
			if(!Util.isStringEmpty(icLicenseColor)){
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"icLicenseColor\""
					+ lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(icLicenseColor);
				dos.writeBytes(lineEnd);
			}
			if(!Util.isStringEmpty(icDrivingLicenseUrl)){
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"icDrivingLicenseUrl\""
						+ lineEnd);
				dos.writeBytes(lineEnd);
				dos.writeBytes(icDrivingLicenseUrl);
				dos.writeBytes(lineEnd);
			}
			// 上传行驶证图片信息
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\""
					+ name
					+ "\""
					+ lineEnd);
			dos.writeBytes(lineEnd);
			InputStream fStream = new ByteArrayInputStream(bytes);
			bufferSize = 1024;
			buffer = new byte[bufferSize];
			// Copies in 1024-byte chunks: 2500 bytes go out as 1024, 1024 and 452 before read
			// returns -1.
			while (true) {
				bytesRead = fStream.read(buffer);
				if (bytesRead == -1) {
					break;
				}
				dos.write(buffer, 0, bytesRead);
			}
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// close streams
			fStream.close();
			dos.flush();
			BufferedReader br = null;
			StringBuffer sb = new StringBuffer();
			try {
				// getInputStream sends the request and waits for the reply; HttpURLConnection
				// throws IOException here for error statuses, which takes the 310 branch.
				br = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "utf-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				newsObj.setName(sb.toString());
				Message message = new Message();
				// On success the whole body goes to the handler as message 300, with its line
				// breaks dropped by readLine.
				message.what = 300;
				message.obj = sb.toString();
				handler.sendMessage(message);
				upFlag = true;
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(310);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Close output stream
			dos.close();
			return upFlag;
		} catch (Exception e) {
			Log.v(TAG, "照片上传失败");
			handler.sendEmptyMessage(310);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return upFlag;
	}

	/**
	 * 后台执行上传动作
	 */
	public void uploadFileInBackground() {
		// 将上传任务交给后台异步执行
		if (imageInfo != null) {
			// Sets the static flag before execute so isUploadingPhoto() is true as soon as this
			// returns; AsyncTask.execute, the Toast and the notification are meant to be called
			// from the main thread.
			isUploadingPhoto = true;
			AsyncPhotoUpLoader mAsyncPhotoUpLoader= new AsyncPhotoUpLoader();
			mAsyncPhotoUpLoader.execute(imageInfo);
			showNotification();
			Toast.makeText(mContext, mContext.getString(R.string.report_img_uploading)+"，"+mContext.getString(R.string.do_not_exit_app),Toast.LENGTH_SHORT ).show();
		}
	}
	public static boolean isUploadingPhoto() {
		return isUploadingPhoto;
	}

	/**
	 * 后台异步上传照片
	 * 
	 */
	private class AsyncPhotoUpLoader extends AsyncTask<imageDataInfo, Void, Integer> {
		/**
		 * Runs uploadFile off the main thread and maps its boolean to 1 or 0; an exception
		 * escaping uploadFile is logged and yields 0.
		 */
		@Override
		protected Integer doInBackground(imageDataInfo... params) {
			imageDataInfo info = params[0];
			Integer isSuccess = 0;
			try {
				isSuccess = uploadFile(info.name, info.data) ? 1 : 0;
			} catch (Exception e) {
				Log.e(TAG, "Cannot load photo " + info.name, e);
			}
			return isSuccess;
		}

		/**
		 * Runs on the main thread for either result: it clears the pending image and the flag and
		 * cancels the notification, so the caller learns the outcome only from the handler
		 * messages.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "Upload photo Success");
			imageInfo = null;
			isUploadingPhoto = false;
			hideNotification();
		}
	}

	/**
	 * Saves the JPEG through RawTemplate under imageName and makes it the pending upload only if
	 * the save did not throw; it does not start an upload.
	 */
	private void saveBitmap(Bitmap bitmap, String imageName) {
		byte[] bytePhoto = bitmapToBytes(bitmap);
		RawTemplate rt = new RawTemplate(mContext);
		try {
			Log.v(TAG, "name = " + imageName);
			rt.saveToDefault(bytePhoto, imageName);
			imageInfo = new imageDataInfo();
			imageInfo.name = imageName;
			imageInfo.data = bytePhoto;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 图片缓存数据信息
	 */
	public class imageDataInfo {
		public String name = "";
		/**
		 * Null when the source bitmap was null.
		 */
		public byte[] data = null;

	}

	/**
	 * 显示通知
	 */
	private void showNotification() {
		// 定义Notification的各种属性
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the report_img_uploading string id as the notification id, which hideNotification
		// cancels with the same id; FLAG_NO_CLEAR keeps the user from clearing it while the upload
		// runs.
		Notification notification = new Notification(R.drawable.icon_50,
				mContext.getString(R.string.report_img_uploading), System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_NO_CLEAR;
		// 设置通知的事件消息
		Intent intent = new Intent(mContext, MainActivityGroup.class);
		// NEW_TASK lets the intent start from a non-Activity context; CLEAR_TOP brings an existing
		// MainActivityGroup to the front instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT reuses a matching pending intent under request code app_name,
		// replacing its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext,
				R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext,
				mContext.getString(R.string.report_img_uploading), mContext.getString(R.string.do_not_exit_app),
				contentIntent);
		// 把Notification传递给NotificationManager
		mNotificationManager.notify(R.string.report_img_uploading, notification);
	}
	/**
     * 隐藏通知栏标志
     */
    public void hideNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(ns);
        // Cancels by the id used in showNotification; nothing happens if it is not showing.
        mNotificationManager.cancel(R.string.report_img_uploading);
    }
	
}
