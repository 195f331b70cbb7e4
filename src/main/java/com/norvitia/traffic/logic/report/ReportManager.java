/*
 * Reports traffic incidents and uploads their photos. Each public report method fills in its own
 * type code, leaves blank the fields its kind does not use, and calls one private report(). That
 * method hands any photo to UploadImgService and sends the report request without waiting for the
 * upload, and the reply comes back to reportHandler. An upload compresses the photo to JPEG, shows
 * a notification that can't be swiped away, and passes the bytes to the service, starting it first
 * and polling until it exists. The upload result arrives at uploadHandler, which clears the
 * notification and either forwards the result to the screen's handler kept in resultHandler or
 * shows a toast itself.
 */
package com.norvitia.traffic.logic.report;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.service.request.ReportRequest;
import com.norvitia.traffic.services.UploadImgService;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.PhotoDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * ReportManager:路况上报逻辑管理类。
 * 上报信息发往trafficreport.jspx，照片交给UploadImgService单独上传（上报只带照片名称）。
 * 上报界面发出后立即关闭，结果由这里提示。
 */
public class ReportManager {
	private String TAG = ReportManager.class.getSimpleName();

	/** 上报类型：拥堵（tlevel 11/12/13） */
	public static final String TYPE_CROWD = "1";
	/** 上报类型：事故 */
	public static final String TYPE_ACCIDENT = "2";
	/** 上报类型：施工 */
	public static final String TYPE_CONSTRUCTION = "3";
	/** 上报类型：标志标线 */
	public static final String TYPE_SIGN = "4";
	/** 上报类型：违章 */
	private static final String TYPE_VIOLATE = "5";
	/** 上报类型：绑定车辆人工审核 */
	private static final String TYPE_BINDCAR = "6";

	/** 拍照返回 */
	private static final int REQUEST_CAMERA = 2;
	/** 相册选图返回 */
	private static final int REQUEST_PICK = 3;

	/** 等待UploadImgService创建的次数，每次300ms */
	private static final int SERVICE_WAIT_TIMES = 10;

	/**
	 * Used for toasts, string lookups, notifications and starting the upload service.
	 */
	private Context mContext;
	/** 上传结果另外转给的界面Handler，可为null */
	private Handler resultHandler;

	/** 拍照保存路径，上报界面从这里读取照片 */
	private String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypicture.jpg";

	public ReportManager(Context context) {
		mContext = context;
	}

	/**
	 * 是否正在上传照片
	 */
	public static boolean isUploadingPhoto() {
		return UploadImgService.isUploadingPhoto();
	}

	/**
	 * 选择照片：拍照（返回2）或从相册选择（返回3），结果在activity的onActivityResult中处理
	 */
	public void getPhotoPic(final Activity activity) {
		// The camera button has the camera app write the full-size photo to imageFilePath, the
		// path the report screen reads back. The album button returns the chosen image through the
		// result intent instead.
		final PhotoDialog photoDialog = new PhotoDialog(activity, R.style.AlertDialog);
		photoDialog.setFirstBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialog.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imageFilePath)));
				activity.startActivityForResult(intent, REQUEST_CAMERA);
			}
		});
		photoDialog.setSecondBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				activity.startActivityForResult(intent, REQUEST_PICK);
			}
		});
		photoDialog.show();
	}

	/**
	 * 读取照片，缩小到480x800以内
	 */
	public Bitmap getBitmapFromFile(File file) {
		return getBitmapFromFile(file, 480, 800);
	}

	/**
	 * 读取照片，按2的倍数缩小到width x height以内
	 * @return 文件不存在或不是图片时返回null
	 */
	public Bitmap getBitmapFromFile(File file, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile reads only the header and fills
		// outWidth/outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		// A missing or undecodable image leaves the bounds non-positive, so null is returned
		// before any pixels are decoded.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// The sample size doubles until both sides fit. For example, 2448x3264 into 480x800 tries
		// 1, 2, 4 and 8, stops at 8 (306x408), and so the result can be well under the limit.
		while (opts.outWidth / sampleSize > width || opts.outHeight / sampleSize > height) {
			sampleSize *= 2;
		}
		// Fresh options clear inJustDecodeBounds so that this pass decodes real pixels at the
		// chosen sample size.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * 上报事故
	 */
	public void reportAccident(String longitude, String latitude, String location, String reportuser,
			String remark, Bitmap bmp, String picname, String photoTime, String iuid) {
		// Fields the accident type doesn't use, such as level, username and the car fields, are
		// sent as empty strings rather than null.
		report(TYPE_ACCIDENT, "", longitude, latitude, location, reportuser, "", remark, bmp, picname, photoTime,
				"", "", "", "", iuid);
	}

	/**
	 * 上报施工
	 */
	public void reportConstruction(String longitude, String latitude, String location, String reportuser,
			String remark, Bitmap bmp, String picname, String photoTime, String iuid) {
		report(TYPE_CONSTRUCTION, "", longitude, latitude, location, reportuser, "", remark, bmp, picname,
				photoTime, "", "", "", "", iuid);
	}

	/**
	 * 上报拥堵
	 * @param tlevel 拥堵程度 11/12/13
	 */
	public void reportCrowd(String tlevel, String longitude, String latitude, String location, String reportuser,
			String remark, Bitmap bmp, String picname, String photoTime, String iuid) {
		// Only crowd reports pass a level through to the request.
		report(TYPE_CROWD, tlevel, longitude, latitude, location, reportuser, "", remark, bmp, picname, photoTime,
				"", "", "", "", iuid);
	}

	/**
	 * 上报标志标线
	 */
	public void reportSign(String longitude, String latitude, String address, String reportuser, String remark,
			Bitmap bmp, String picname, String photoTime, String iuid) {
		report(TYPE_SIGN, "", longitude, latitude, address, reportuser, "", remark, bmp, picname, photoTime, "",
				"", "", "", iuid);
	}

	/**
	 * 上报违章（无照片）
	 */
	public void reportViolate(String longitude, String latitude, String carnum, String reportuser, String remark,
			String picname, String iuid) {
		// The bitmap is null here, so report() never starts an upload even when picname is set.
		// The car number fills the carnum slot, and the location is left blank.
		report(TYPE_VIOLATE, "", longitude, latitude, "", reportuser, "", remark, null, picname, "", "", carnum,
				"", "", iuid);
	}

	/**
	 * 绑定车辆申请人工审核：行驶证照片、描述和联系电话
	 * @param phone 联系电话，作为username发送
	 */
	public void reportBindCarLicense(String phone, String longitude, String latitude, String roadname,
			Bitmap bmp, String picname, String remark, String photoTime, String reportuser, String iccard,
			String carnum, String framenumber, String color, String iuid) {
		// The phone number goes in the username slot. This is the only type that fills username
		// and the car fields.
		report(TYPE_BINDCAR, "", longitude, latitude, roadname, reportuser, phone, remark, bmp, picname,
				photoTime, iccard, carnum, framenumber, color, iuid);
	}

	/**
	 * 有照片时先交给上传服务，再发送上报信息
	 */
	private void report(String type, String tlevel, String longitude, String latitude, String roadname,
			String reportuser, String username, String remark, Bitmap bmp, String picname, String photoTime,
			String iccard, String carnum, String framenumber, String color, String iuid) {
		// The upload starts only when there is both a bitmap and a non-empty name. Without a name
		// the photo is skipped and the report still goes out.
		if (bmp != null && !Util.isStringEmpty(picname)) {
			uploadImage(picname, bmp);
		}
		ReportRequest request = new ReportRequest();
		// The reply is delivered to reportHandler.
		request.ReportTrafic(reportHandler, type, tlevel, longitude, latitude, roadname, reportuser, username, "",
				remark, picname, photoTime, iccard, carnum, framenumber, color, iuid);
	}

	/**
	 * 上传照片：JPEG数据交给UploadImgService，服务未启动时先启动它
	 * @param picName 服务器上的文件名
	 */
	public void uploadImage(String picName, Bitmap bitmap) {
		// Passing null clears any screen handler set by an earlier call, so the result is only
		// shown as a toast.
		uploadImage(picName, bitmap, null);
	}

	/**
	 * 上传照片，结果(what 324)处理后再转给handler
	 * @param picName 服务器上的文件名
	 * @param handler 界面的消息处理，可为null
	 */
	public void uploadImage(String picName, Bitmap bitmap, Handler handler) {
		if (bitmap == null) {
			return;
		}
		// There is one field for all uploads, so a result goes to whichever handler the most
		// recent uploadImage call set.
		resultHandler = handler;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole bitmap is compressed in memory at full quality, and the resulting byte array
		// is what the service receives.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// Shown before the hand-over. It is cleared either by uploadHandler when a result arrives
		// or by sendToService when it gives up.
		showNotification();
		Toast.makeText(mContext, mContext.getString(R.string.report_img_uploading) + "，"
				+ mContext.getString(R.string.do_not_exit_app), Toast.LENGTH_SHORT).show();
		sendToService(picName, baos.toByteArray(), 0);
	}

	/**
	 * getInstance() stays null until the service's onCreate has run, so the hand-over is retried
	 * every 300 ms, at most SERVICE_WAIT_TIMES times.
	 */
	private void sendToService(final String picName, final byte[] data, final int times) {
		UploadImgService service = UploadImgService.getInstance();
		if (service != null) {
			service.upLoadIMGinBack(picName, data, uploadHandler);
			return;
		}
		if (times == 0) {
			// Only the first attempt starts the service. Later attempts only poll for its
			// instance.
			mContext.startService(new Intent(mContext, UploadImgService.class));
		}
		// Attempts run with times 0 to 10, which is 11 checks with 10 waits of 300 ms between
		// them, so it gives up after about 3 seconds.
		if (times < SERVICE_WAIT_TIMES) {
			// Retries are posted on uploadHandler, so they run on the looper thread that created
			// this manager.
			uploadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendToService(picName, data, times + 1);
				}
			}, 300);
		} else {
			// Only the photo is lost here. The report request was already sent on its own by
			// report().
			Log.e(TAG, "---UploadImgService not started, photo not uploaded---" + picName);
			hideNotification();
			Toast.makeText(mContext, R.string.report_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 上传结果：what 324，code "000000"为成功，否则提示服务器的msg；有界面Handler时再转给它
	 */
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 324:
				// Cleared first, so a forwarded result or a parse failure still removes the
				// notification.
				hideNotification();
				if (resultHandler != null) {
					// The screen's handler shows the server's message itself.
					resultHandler.sendMessage(Message.obtain(msg));
					break;
				}
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue(msg.obj.toString(), Map.class);
					// A missing code or "000000" shows nothing. Any other code shows the server's
					// msg, for example {"code":"1","msg":"x"} shows x.
					if (map != null && map.get("code") != null && !"000000".equals(map.get("code").toString())) {
						Toast.makeText(mContext, Util.stringProtect(map.get("msg")), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, R.string.report_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * 上报结果：code 1为成功
	 */
	private Handler reportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 300:
				// The 300 reply holds the response text from ConnectionTask.
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
				// The code is compared as a string, so both a numeric 1 and "1" count as success,
				// while "01" does not.
				if (map != null && map.get("code") != null && "1".equals(map.get("code").toString())) {
					Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.report_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			// Both 310 and 311 show the same network error. Other message values are ignored.
			case 310:
			case 311:
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 显示上传通知
	 */
	private void showNotification() {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// FLAG_NO_CLEAR keeps the notification from being swiped away while the upload runs.
		Notification notification = new Notification(R.drawable.icon_50,
				mContext.getString(R.string.report_img_uploading), System.currentTimeMillis());
		notification.flags = Notification.FLAG_NO_CLEAR;
		Intent intent = new Intent(mContext, MainActivityGroup.class);
		// NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP returns to
		// an existing MainActivityGroup instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext,
				R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext,
				mContext.getString(R.string.report_img_uploading), mContext.getString(R.string.do_not_exit_app),
				contentIntent);
		// The id is a string resource id, and hideNotification must cancel with the same id.
		mNotificationManager.notify(R.string.report_img_uploading, notification);
	}

	/**
	 * 隐藏上传通知
	 */
	public void hideNotification() {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling when no notification is showing does nothing, so this can be called more than
		// once.
		mNotificationManager.cancel(R.string.report_img_uploading);
	}
}
