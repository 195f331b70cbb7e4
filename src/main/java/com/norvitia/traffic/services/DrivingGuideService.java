/*
 * Runs a background traffic-voice service that, while driving guidance is on, fetches traffic data
 * every two minutes and speaks it through VoiceService. start() sets the shared static working
 * flag, refreshes home-screen widgets and the notification, and posts EVENT_START to a private
 * handler thread. That thread starts location, the repeating DataTimerTask and VoiceService if
 * needed. Each timer tick, or an ACTION_PLAY_TRAFFIC_IN_BACKGROUND broadcast, calls
 * getDataAndPlay, which sends a nearby or city-wide request whose reply handler parses and plays
 * it, retrying failures. stop() and the "gsmcc_finish" broadcast reverse this, and onDestroy
 * finally quits the handler thread.
 */
package com.norvitia.traffic.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.ArcGisRequest;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.TrafficInfoUtil;
import com.norvitia.traffic.widget.SmartTrafficWidgetProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 驾车路况导航服务
 * 
 * 功能：1. 在后台时播放全程路况 定时开关
 */
public class DrivingGuideService extends Service {

	public static final String ACTION_TRAFFIC_POINT_LIST = "com.norvitia.traffic.data.trafficPointList";
	public static final String ACTION_MONITOR_INFO = "com.norvitia.traffic.data.monitorInfo";
	public static final String ACTION_TRAFFIC_INFO = "com.norvitia.traffic.data.trafficInfo";
	public static final String ACTION_PLAY_TRAFFIC_IN_BACKGROUND = "com.norvitia.traffic.playinbackground";

	/**
	 * 事件定义
	 */
	private static final int EVENT_INIT = 2;
	private static final int EVENT_QUIT = 1;
	private static final int EVENT_START = 3;
	private static final int EVENT_STOP = 4;

	/**
	 * Set in onCreate only once a looper exists, and cleared in onDestroy; the reply handlers,
	 * preference lookup and widget code use it as their Context.
	 */
	private static DrivingGuideService sInstance = null;

	private final String TAG = this.getClass().getSimpleName();

	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;

	/**
	 * Static, so it is shared by every instance; the reply handlers drop responses once it is
	 * false, and updateRemoteView picks the widget icon from it.
	 */
	private static Boolean isDrivingGuideWorking = false;
	/**
	 * Wall-clock seconds at which the timer last started; 0 means no run is being timed, so
	 * stopDataService reports only once per start.
	 */
	private static long enterBackgroundTime = 0;
	/**
	 * Filled and then drained inside each updateRemoteView call, so it is empty between calls.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	private WakeLock wakeLock = null;
	/**
	 * Seconds of elapsedRealtime at the last playback; reset to 0 whenever the timer is restarted.
	 */
	private long backgroundPlayTimeStamp = 0;
	private final int BG_PLAY_INTERVAL = 120; // 播报间隔时间

	private List<Map<String, Object>> nearinfoList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> jamData = new ArrayList<Map<String, Object>>();

	private DataTimerTask dataTimerTask = null;// 数据定时更新并播报
	/**
	 * 1000 * 60 * 2 = 120000 ms, the gap between timer-driven fetches.
	 */
	private final int defaultTimerDuration = 1000 * 60 * 2; // 120s

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate()");

		/**
		 * 启动数据播报线程
		 */
		HandlerThread thread = new HandlerThread("DrivingGuideService");
		// The thread must be started before getLooper, which waits for the looper to exist.
		thread.start();

		mServiceLooper = thread.getLooper();
		// If no looper is obtained, no handler is made, sInstance stays null and neither receiver
		// is registered.
		if (mServiceLooper == null) {
			Log.e(TAG, "Creating Service error");
		} else {
			mServiceHandler = new ServiceHandler(mServiceLooper);
			sInstance = this;
			// 关闭服务
			IntentFilter finishFilter = new IntentFilter(
					"gsmcc_finish");
			registerReceiver(mFinishReceiver, finishFilter);
			// 后台播放
			IntentFilter backgroundPlayfilter = new IntentFilter(
					ACTION_PLAY_TRAFFIC_IN_BACKGROUND);
			registerReceiver(mBackGroundPlayReceiver, backgroundPlayfilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "Destroying " + TAG);
		if (isDrivingGuideWorking)
			stop();
		stopDataService();
		// Queued after any EVENT_STOP posted by stop() above, so the handler thread handles the
		// stop before its looper quits.
		mServiceHandler.sendEmptyMessage(EVENT_QUIT);
		sInstance = null;
		unregisterReceiver(mBackGroundPlayReceiver);
		unregisterReceiver(mFinishReceiver);
	}

	public static DrivingGuideService getInstance() {
		return sInstance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 完全退出程序广播接收事件
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Works through sInstance, so it does nothing once onDestroy has cleared it.
			if (sInstance != null)
				sInstance.stopSelf();
		}
	};

	/**
	 * 后台播放广播接收事件
	 */
	private BroadcastReceiver mBackGroundPlayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "mBackGroundPlayReceiver");
			// Only triggers an immediate fetch while the periodic timer is running, i.e. between
			// EVENT_START and EVENT_STOP.
			if (dataTimerTask != null)
				getDataAndPlay();
		}
	};

	/**
	 * 获取周围信息
	 */
	private void getDataAndPlay() {
		// Called from the timer thread, the play broadcast and delayed retries; all of them become
		// no-ops once guidance is stopped.
		if (!isDrivingGuideWorking)
			return;
		
		// Preference "isDGScopeNearBy" defaults to true, so the nearby scope is used until it is
		// set to false.
		Boolean isDSNearBy = PreferenceManager.getDefaultSharedPreferences(
				DrivingGuideService.sInstance).getBoolean(
				"isDGScopeNearBy", true);
		if (isDSNearBy) {
			Log.i(TAG, "周边路况");
			// getNearInfo sends nothing when either coordinate is 0, so that tick yields no speech
			// and no retry.
			getNearInfo();
		} else {
			Log.i(TAG, "全市路况");
			getJamRoadPoints();
		}
	}

	/**
	 * 获取附近路段
	 */
	private void getNearInfo() {
		//定位坐标是否有效
		if((Variable.latitude != 0) && (Variable.longitude != 0)){
			// 初始化 arcGis请求
			ArcGisRequest request = new ArcGisRequest();
			// 提交当前经纬度到服务器请求附近路况
			request.getNearInfo(Variable.longitude, Variable.latitude,
					nearinfoHandler);
			// 记录请求发出的时间
			monitorRequestStartTime = SystemClock.elapsedRealtime();
			Log.v(TAG, "我的附近数据请求已发出");
		}
	}

	/**
	 * 获取各个路段点上的状态
	 */
	public void getJamRoadPoints() {
		// 初始化堵车路请求
		StoreRequest request = new StoreRequest();
		// 获取最新的路面数据，并传入处理函数
		request.pointdetail("A", getJamRoadPointsHandler);
		// Timestamp is read only by the nearby handler's timing log.
		monitorRequestStartTime = SystemClock.elapsedRealtime();
		Log.v(TAG, "全市路况数据请求已发出");
	}

	private long monitorRequestStartTime;

	private final int RETRY_DELAY = 10 * 1000; // 请求失败后重试的间隔
	private final int MAX_RETRY_TIMES = 3; // 连续失败后最多重试的次数
	/**
	 * Reset to 0 only when a 300 reply arrives, so after three failures in a row later failures
	 * schedule no retries until some reply succeeds.
	 */
	private int retryTimes = 0;

	/**
	 * 请求失败后隔RETRY_DELAY再试，连续重试MAX_RETRY_TIMES次后等下一次定时播报
	 */
	private void retryLater(Handler handler) {
		// With MAX_RETRY_TIMES 3 and RETRY_DELAY 10 s, a failing request is retried at most three
		// times, one every 10 seconds.
		if (retryTimes < MAX_RETRY_TIMES) {
			retryTimes++;
			// Posts on the same reply handler, so the retried getDataAndPlay runs on that
			// handler's thread and rechecks the working flag there.
			handler.postDelayed(new Runnable() {
				public void run() {
					getDataAndPlay();
				}
			}, RETRY_DELAY);
		}
	}

	/**
	 * 我的附近请求的处理函数
	 */
	@SuppressWarnings("unchecked")
	private Handler nearinfoHandler = new Handler() {
		// Created with the no-argument Handler constructor, so replies run on the looper of the
		// thread that builds the service.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 正常的请求相应数据
			if (isDrivingGuideWorking && (msg != null)) {
				int code = msg.what;
				Object obj = msg.obj;

				switch (code) {
				// 300 is handled as a successful reply whose obj is the response text; 310 and 311
				// as failures.
				case 300: {
					Log.v(TAG, "请求视频点数据耗时: " +
							(SystemClock.elapsedRealtime() - monitorRequestStartTime) + "毫秒");
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) obj);
					retryTimes = 0;

					if (map != null && map.get("code") != null) {
						int flag = (Integer) map.get("code");
						// When code is not positive, the list kept from the previous reply (empty
						// at first) is what gets spoken.
						if (flag > 0) {
							nearinfoList = (List<Map<String, Object>>) map.get("objlist");
						}
						// Without a live VoiceService nothing is spoken and neither the timestamp
						// nor the last position is updated.
						final VoiceService vsInstance = VoiceService.getInstance();
						if (vsInstance != null) {
							vsInstance.initPlayer();
							// Builds speech text from the list, falling back to the given phrase,
							// which is presumably used when the list yields nothing to report.
							String trafficStatus = TrafficInfoUtil.parseVoiceText(
									sInstance, nearinfoList, "周边路况良好");
							vsInstance.startBackgroudPlayBack(sInstance,trafficStatus, true);
							backgroundPlayTimeStamp = SystemClock.elapsedRealtime() / 1000;
							// Records the position the spoken report was based on.
							Variable.last_latitude = Variable.latitude;
							Variable.last_longitude = Variable.longitude;
						}
					}
					break;
				}
				// 请求失败
				case 310:
				case 311:
					// 稍后重新发出请求
					retryLater(this);
					Log.e(TAG, "-- Fail to get Monitor info! NETWORK_ERROR --");
					break;
				}
			}
		}
	};

	/**
	 * 全市路况请求的处理函数，获取到路段数据后播报
	 */
	private Handler getJamRoadPointsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 正常的请求相应数据
			if (isDrivingGuideWorking && (msg != null)) {
				int code = msg.what;
				Object obj = msg.obj;

				switch (code) {
				case 300: {
					// 直接解析
					Map<String, Object> map = ResponsePaseUtil
							.getInstance().parseResponse((String) obj);
					retryTimes = 0;
					if (map != null && map.get("code") != null) {
						int flag = (Integer) map.get("code");

						// Unlike the nearby handler, only code 1 is accepted; any other code
						// leaves jamData unchanged and plays nothing.
						if (flag == 1) {
							// 获取路段列表
							jamData = (List<Map<String, Object>>) map.get("objlist");
							final VoiceService vsInstance = VoiceService.getInstance();
							if (vsInstance != null) {
								vsInstance.initPlayer();
								String trafficStatus = TrafficInfoUtil.parseVoiceText(
										sInstance, jamData, "当前路况良好");
								vsInstance.startBackgroudPlayBack(sInstance,trafficStatus, true);
								backgroundPlayTimeStamp = SystemClock.elapsedRealtime() / 1000;
								Variable.last_latitude = Variable.latitude;
								Variable.last_longitude = Variable.longitude;
							}
						}
					}
					break;
				}
				// 请求失败
				case 310:
				case 311:
					// 稍后重新发出请求
					retryLater(this);
					break;
				}
			}
		}
	};

	/**
	 * The flag is set before posting EVENT_START and refreshing widgets, so replies are accepted
	 * and the widget shows the playing icon; repeated calls while working do nothing.
	 */
	public void start() {
		if (!isDrivingGuideWorking) {
			isDrivingGuideWorking = true;
			mServiceHandler.sendEmptyMessage(EVENT_START);
			updateRemoteView();
			showNotification();
		}
	}

	public void stop() {
		stop(false);
	}

	/**
	 * Clears the flag first so replies still in flight are ignored; timer and playback are stopped
	 * later on the handler thread.
	 */
	public void stop(boolean keepLocationService) {
		isDrivingGuideWorking = false;
		mServiceHandler.sendEmptyMessage(EVENT_STOP);
		updateRemoteView();
		hideNotification();
		if (!keepLocationService) {
			// Stops location immediately on the calling thread, unless keepLocationService is
			// true.
			Main trafficApplacation = (Main)getApplication();
			trafficApplacation.stopLocationService();
		}
	}

	public void quit() {
		// Reaches mFinishReceiver, which stops this service and so runs onDestroy.
		sendBroadcast(new Intent("gsmcc_finish"));
	}

	/**
	 * 定时播报
	 */
	private void startDataService() {
		startDataService(defaultTimerDuration);
	}

	private synchronized void startDataService(int duration) {
		// Stopping first means a restart reports the elapsed time, releases the wake lock and
		// always builds a new task, since a TimerTask cannot be scheduled twice.
		stopDataService();
		// 定时播报
		if (dataTimerTask == null) {
			dataTimerTask = new DataTimerTask();
			dataTimerTask.setDuration(duration);
			dataTimerTask.start();
			Log.i(TAG, "--- dataTimerTask start---" + "duration = "+ duration);
		}
		// Held for as long as the timer runs, so fetches keep happening with the screen off.
		acquireWakeLock();
        backgroundPlayTimeStamp = 0;
		// Captures the position at the moment periodic playback begins.
		Variable.last_latitude = Variable.latitude;
		Variable.last_longitude = Variable.longitude;
		// 记录service启动时间，用于统计分析
		enterBackgroundTime = System.currentTimeMillis() / 1000;
	}

	private synchronized void stopDataService() {
		if (dataTimerTask != null) {
			dataTimerTask.cancel();
			dataTimerTask = null;
			Log.i(TAG, "--- dataTimerTask cancelled---");
		}
		releaseWakeLock();
		if (enterBackgroundTime != 0) {
			// 向百度统计传出DrivingGuideService运行的时间
			long secondsInBackground = System.currentTimeMillis() / 1000- enterBackgroundTime;
			// For example 125 seconds is reported as "2分5秒".
			StatService.onEvent(getBaseContext(),"DrivingGuideService",String.valueOf(secondsInBackground / 60) 
					+ "分" + String.valueOf(secondsInBackground % 60) + "秒");
			enterBackgroundTime = 0;
			Log.i(TAG, "--- DrivingGuideService in seconds = "
					+ secondsInBackground);
		}
	}

	/**
	 * 锁屏状态下,保持设备唤醒
	 */
	private void acquireWakeLock() {
		// Acquires only when no lock is held, so repeated starts never stack more than one
		// acquire.
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE,
					"DrivingGuideService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	/**
	 * 释放设备锁定状态
	 */
	private void releaseWakeLock() {
		// Clearing the field lets the next acquireWakeLock create a fresh lock.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public boolean isDrivingGuideWorking() {
		return isDrivingGuideWorking;
	}

	private static void updateAppWidgetIds(int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			sAppWidgetIds.add(appWidgetId);
		}
	}

	private static int getNextWidgetId() {
		// Returns 0 when the queue is empty; updateRemoteView only calls it after hasMoreUpdates.
		return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
	}

	private static boolean hasMoreUpdates() {
		return !sAppWidgetIds.isEmpty();
	}

	/**
	 * 刷新桌面微件图标
	 */
	private void updateRemoteView() {
		Log.d(TAG, "updateRemoteView to " + isDrivingGuideWorking);
		AppWidgetManager mAppWidgetManager = AppWidgetManager
				.getInstance(sInstance);
		// Queues the ids of every widget placed by SmartTrafficWidgetProvider.
		updateAppWidgetIds(mAppWidgetManager.getAppWidgetIds(new ComponentName(
				sInstance, SmartTrafficWidgetProvider.class)));
		// One RemoteViews is reused for all widgets; each pass sets both the icon and the click
		// intent before pushing it.
		RemoteViews views = new RemoteViews(this.getPackageName(),
				R.layout.smarttraffic_widget);
		while (hasMoreUpdates()) {
			int appWidgetId = getNextWidgetId();
			Log.d(TAG, "appWidgetId is " + appWidgetId);

			if (isDrivingGuideWorking) {
				views.setImageViewResource(R.id.VoiceGuideTrigger,
						R.drawable.widget_playing);
			} else
				views.setImageViewResource(R.id.VoiceGuideTrigger,
						R.drawable.widget_play_stopped);
			Intent intent = new Intent("com.norvitia.traffic.triggerbackgroundMode");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The click broadcast carries the widget id, and FLAG_UPDATE_CURRENT replaces extras
			// of an existing matching PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(sInstance,
					0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.left_layout, pendingIntent);
			mAppWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	public void showNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_50, getString(R.string.app_name),java.lang.System.currentTimeMillis());
		// FLAG_NO_CLEAR keeps the notification from being removed by clear-all; hideNotification
		// cancels it explicitly.
		notification.flags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_NO_CLEAR;
		Intent i = new Intent(sInstance, MainActivityGroup.class);
		i.putExtra("com.norvitia.traffic.launchFromNotification", true);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivityGroup, marked with the
		// launchFromNotification extra.
		PendingIntent contentIntent = PendingIntent.getActivity(sInstance,
				R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(sInstance, getString(R.string.app_name),
				"路况导航正在运行", contentIntent);
		// R.string.app_name serves as the notification id; hideNotification must cancel the same
		// id.
		mNotificationManager.notify(R.string.app_name, notification);
	}

	private void hideNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.string.app_name);
	}

	private class DataTimerTask extends TimerTask {
		private int index = 0;
		private int duration = defaultTimerDuration; // 毫秒
		/**
		 * Each task owns its Timer, so cancelling the task also ends that timer's thread.
		 */
		private Timer timer = new Timer();
		@Override
		public void run() {
			Log.d(TAG, "---开始定时刷新数据并播报---"+" duration = "+duration);
			Log.d(TAG, index++ + ". current time : "+ new Date().getTime());
			getDataAndPlay();
		}
		private void start() {
			// Starting at new Date() makes the first fetch run right away, then every duration ms,
			// e.g. 0 s, 120 s, 240 s.
			timer.scheduleAtFixedRate(this, new Date(), duration);
			Log.d(TAG, "scheduleAtFixedRate time : "+ this.scheduledExecutionTime());
		}
		@Override
		public boolean cancel() {
			// Cancelling only the TimerTask would leave the Timer thread alive; cancelling the
			// Timer ends it.
			timer.cancel();
			return super.cancel();
		}

		public void setDuration(int d) {
			duration = d;
		}
	}

	/**
	 * ServiceHandler，处理事件
	 */
	private final class ServiceHandler extends Handler {

		/**
		 * Runs on the "DrivingGuideService" HandlerThread, so start/stop work is done off the
		 * caller's thread and in posted order.
		 */
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "ServiceHandler Handling incoming message: " + msg);

			switch (msg.what) {
			case EVENT_INIT:

				break;
			// 开始
			case EVENT_START: {
				// 1. 开启定位服务
				Main trafficApplacation = (Main)getApplication();
				// Location is started before the timer so the first immediate tick has a chance of
				// having coordinates.
				trafficApplacation.startLocationService();

				// 2. 启动数据定时刷新及播报
				startDataService();

				// 3. 如果后台播报服务未建立，重启之
				final VoiceService vsInstance = VoiceService.getInstance();
				// Starting VoiceService here means it may still be null on the first tick, in
				// which case that reply plays nothing.
				if (vsInstance == null) {
					DrivingGuideService.this.startService(new Intent(DrivingGuideService.sInstance,VoiceService.class));
				}
				break;
			}
			// 停止
			case EVENT_STOP: {
				// 1. 停止数据定时刷新及播报
				stopDataService();
				// 2. 停止播报机器人，保留定位服务
				final VoiceService vsInstance = VoiceService.getInstance();
				// Only playback stops here; location is left running, as stop(boolean) decides
				// that separately.
				if (vsInstance != null) {
					vsInstance.stopPlayBack();
				}

				break;
			}
			// 退出线程
			case EVENT_QUIT:
				// Ends the HandlerThread; messages posted after this are not handled.
				getLooper().quit();
				break;
			default:
				Log.w(TAG, "what=" + msg.what);
			}
		}
	}

}
