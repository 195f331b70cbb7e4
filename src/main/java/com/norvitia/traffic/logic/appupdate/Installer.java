/*
 * Downloads an APK to external storage while showing a progress notification, then opens the
 * system package installer on the file. downloadWidthNotify sets up manager, remoteViews and the
 * notification, then starts the download with iHttpListener as the callback. The listener only
 * updates the static progress value and the shared IS_DOWNLOADING flag, and posts DOWNLOADING,
 * DOWNLOADED or DOWNLOAD_FAILED to progressHandler. All notification and UI work happens in that
 * handler, which uses fields that only downloadWidthNotify sets, so that method must run before
 * any message arrives.
 */
package com.norvitia.traffic.logic.appupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WelcomeActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.MainManager;
import com.norvitia.traffic.service.http.IHttpListener;
import com.norvitia.traffic.service.request.Request;

import java.io.File;
import java.util.TimerTask;

/**
 * <p>
 * 安装应用
 */
public class Installer {
	/* =================================常量定义================================= */
	/** 日志标签 */
	private static final String TAG = "==Installer==";
	/** 标志正在下载 */
	private final int DOWNLOADING = 1;
	/** 标志已经下载 */
	private final int DOWNLOADED = 2;
	/** 标志下载失败 */
	private final int DOWNLOAD_FAILED = 3;

	/**
	 * Static, so every Installer shares it; onProgressChanged computes it and a successful
	 * download sets it to 100.
	 */
	public static int progress = 0;// 更新进度

	/* =================================变量定义================================= */
	/** 通知栏视图 */
	private RemoteViews remoteViews = null;
	/** 上下文 */
	public Context context;
	/** 提示信息 */
	private Notification notification = new Notification();
	/** 提示栏的下载提示索引 */
	private int currentNotificationIndex = 0;

	/** 通知管理 */
	private NotificationManager manager;

	/**
	 * Target file of the download; any leftover copy is deleted first, and on DOWNLOADED its Uri
	 * is handed to the installer intent.
	 */
	private File myTempFile;

	// 最后一次回报时间
	private long lastPaint;

	/** 消息处理类 */
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOADING:
				// A value above 100 removes the notification instead of redrawing it.
				if (progress <= 100) {
					remoteViews.setProgressBar(R.id.pb, 100, progress, false);
					remoteViews.setTextViewText(R.id.tv, "下载" + progress + "%");
					// currentNotificationIndex is never changed from 0, so each update replaces
					// the same notification and cancelNotification removes it.
					manager.notify(currentNotificationIndex, notification);
				} else {
					cancelNotification();
				}
				break;
			case DOWNLOADED:
				cancelNotification();
				Intent intent = new Intent();
				// startActivity from a Context that is not an Activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				// This MIME type makes ACTION_VIEW route the file to the system package installer.
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(Uri.fromFile(myTempFile), type);
				context.startActivity(intent);
				break;
			case DOWNLOAD_FAILED:
				cancelNotification();
				Toast.makeText(context, R.string.net_error, Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * <p>
	 * 构造函数
	 */
	public Installer(Context context) {

		this.context = context;
	}

	/**
	 * <p>
	 * 下载安装文件
	 * 
	 * @param url
	 *            下载url
	 * 
	 */
	public void downloadWidthNotify(String url) {
		Log.d(TAG, "---更新文件下载 url---" + url);
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 指定不同的通知栏的样式
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.download_notify);

		// 指定通知栏要发送的Intent
		Intent intent = new Intent(context, WelcomeActivity.class);
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);

		notification.icon = android.R.drawable.stat_sys_download;
		remoteViews.setImageViewResource(R.id.image,
				android.R.drawable.stat_sys_download);

		notification.contentView = remoteViews;
		notification.contentIntent = pIntent;

		// 显示提示栏的下载提示
		manager.notify(currentNotificationIndex, notification);

		// 判断SDCard是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			final File sdCardDir = Environment.getExternalStorageDirectory();
			// The file name is fixed, so each download replaces the previous one.
			myTempFile = new File(sdCardDir, "smartTraffic.apk");
			if (myTempFile.exists()) {
				myTempFile.delete();
			}
			Request request = new Request(url);
			// The request gets the storage directory's name joined with the file name, not
			// myTempFile's absolute path.
			request.sendDownloadRequest(iHttpListener, sdCardDir.getName()
					+ "/smartTraffic.apk");
		} else {
			Toast.makeText(context, R.string.sd_card_no_found, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * <p>
	 * 取消通知栏
	 */
	private void cancelNotification() {
		// Depends on manager, which is assigned only in downloadWidthNotify.
		manager.cancel(currentNotificationIndex);
	}

	private IHttpListener iHttpListener = new IHttpListener() {

		@Override
		public void startDownloadCallback() {

			Variable.Session.IS_DOWNLOADING = true;

		}

		@Override
		public void onProgressChanged(long getLength, long totalLength) {
			Log.i(TAG, "---getLength=---" + getLength + ",totalLength="
					+ totalLength);
			// Example: 512 of 2048 bytes gives 512*100/2048 = 25; multiplying before dividing
			// keeps a part below the whole from truncating to 0.
			progress = (int) (getLength * 100 / totalLength);

			// Redraws at most once every 300 ms; lastPaint starts at 0, so the first callback
			// always posts.
			if (System.currentTimeMillis() - lastPaint > 300) {
				progressHandler.sendEmptyMessage(DOWNLOADING);
				lastPaint = System.currentTimeMillis();
			}

		}

		@Override
		public void successDownloadCallback() {
			Variable.Session.IS_DOWNLOADING = false;
			progress = 100;
			// The TimerTask runs on the timer's own thread, so it only posts DOWNLOADED after 300
			// ms and leaves the view work to progressHandler.
			MainManager.timer.schedule(new TimerTask() {

				@Override
				public void run() {

					progressHandler.sendEmptyMessage(DOWNLOADED);
				}
			}, 300);

		}

		/**
		 * 暂停回调
		 */
		@Override
		public void pausedCallback() {
			// nothing to do
		}

		/**
		 * 取消回调
		 */
		@Override
		public void canceledCallback() {
			// nothing to do
		}

		/**
		 * 网络请求异常回调
		 */
		@Override
		public void onError(int code, String msg) {
			// Clears the flag, then posts DOWNLOAD_FAILED, which removes the notification and
			// shows a network error toast.
			Variable.Session.IS_DOWNLOADING = false;
			progressHandler.sendEmptyMessage(DOWNLOAD_FAILED);
		}

	};

}
