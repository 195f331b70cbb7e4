/*
 * Background service that polls three data sets on a repeating timer (monitor points, traffic
 * conditions and the day's traffic reports) and republishes each parsed result as a sticky
 * broadcast. Each request is given a Handler that is built on the main looper when the service is
 * constructed, and that Handler parses the reply and sends the broadcast. Separate timers refresh
 * the SSO token in the background, and getLicenceInfo fetches vehicle data on demand. onCreate
 * must run before the static instance, the worker handler or the timers exist, and onDestroy tears
 * all of them down again.
 */
package com.norvitia.traffic.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.ArcGisRequest;
import com.norvitia.traffic.service.request.LoginRequest;
import com.norvitia.traffic.service.request.QueryCarsRequest;
import com.norvitia.traffic.service.request.TrafficRequest;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;

public class TrafficDataService extends Service {

	private final String TAG = getClass().getSimpleName();
	public static final String ACTION_TRAFFIC_INFO = "com.norvitia.traffic.data.trafficInfo";
	public static final String ACTION_MONITOR_INFO = "com.norvitia.traffic.data.monitorInfo";
	public static final String ACTION_TRAFFIC_REPORT = "com.norvitia.traffic.data.trafficReport";
	public static final String ACTION_TRAFFIC_POINT_LIST = "com.norvitia.traffic.data.trafficPointList";

	private static final int EVENT_QUIT = 1;
	private static final int EVENT_LOAD_TRAFFIC_INFO = 2;
	private static final int EVENT_DOWNLOAD_MAP_START = 3;
	private static final int EVENT_DOWNLOAD_MAP_STOP = 4;

	/**
	 * Looper of the worker HandlerThread started in onCreate; ServiceHandler messages run on that
	 * thread, not on the main thread.
	 */
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	/**
	 * Set in onCreate only after the worker looper exists and cleared in onDestroy, so getInstance
	 * returns null before creation, after destruction, or when the looper could not be obtained.
	 */
	private static TrafficDataService sInstance = null;

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> monitorList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> reportList = new ArrayList<Map<String, Object>>();

	/**
	 * Times from SystemClock.elapsedRealtime, which counts from boot rather than wall-clock time;
	 * each is logged as request latency and forwarded as the broadcast's timeStamp extra.
	 */
	private long requestStartTime;
	private long monitorRequestStartTime;
	private long reportRequestStartTime;

	// 数据刷新定时器
	private DataTimerTask dataTimerTask = null;
	private final int defaultTimerDuration = 60000;
	private TokenTimerTask tokenTimerTask = null;
	
	/**
	 * Runs on its own Timer thread and fires all three requests on each tick, the first one
	 * immediately. A TimerTask cannot be scheduled twice, so startService builds a fresh instance
	 * each time instead of restarting an old one.
	 */
	private class DataTimerTask extends TimerTask {

		private int index = 0;
		private int duration = defaultTimerDuration;
		private Timer timer = new Timer();

		@Override
		public void run() {
			Log.d(TAG, "---开始定时刷新数据--- duration = " + duration);
			Log.d(TAG, index + ". current time : "
					+ new Date().getTime());
			index++;
			getMonitor();
			getTraffic();
			getReport();
		}

		/**
		 * The period has to be set through setDuration before start; changing it afterwards has no
		 * effect on a task that is already scheduled.
		 */
		private void start() {
			timer.scheduleAtFixedRate(this, new Date(), duration);
			Log.d(TAG,
					"scheduleAtFixedRate time : " + scheduledExecutionTime());
		}

		@Override
		public boolean cancel() {
			// Cancelling the owning Timer as well stops its background thread, not just this task.
			timer.cancel();
			return super.cancel();
		}

		public void setDuration(int d) {
			this.duration = d;
		}
	}
	
	// periodically refreshes the SSO token
	private class TokenTimerTask extends TimerTask {

		/**
		 * 86,400,000 ms between runs.
		 */
		private int duration = 24*60*60*1000; //24 hours
		private Timer timer = new Timer();

		@Override
		public void run() {
			getToken();
		}

		private void start() {
			// The first refresh comes 10,800,000 ms after onCreate, so a service destroyed sooner
			// never refreshes the token.
			timer.schedule(this, 3*60*60*1000, duration); //first run after 3 hours
		}

		@Override
		public boolean cancel() {
			timer.cancel();
			return super.cancel();
		}
	}

	/**
	 * Stops the service when the "gsmcc_finish" action arrives; the stop goes through the static
	 * instance.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (sInstance != null) {
				sInstance.stopSelf();
			}
		}
	};

	/**
	 * On the flow-mode action, restarts the polling timer only when WiFi is not connected,
	 * recomputing the period from the current data-saving setting.
	 */
	private BroadcastReceiver mFlowModeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!NetWorkUtil.isWiFiConntected(context)) {
				startService();
			}
		}
	};

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "ServiceHandler Handling incoming message: " + msg);
			switch (msg.what) {
			case EVENT_QUIT:
				// Quitting the looper ends the HandlerThread, so no later message on this handler
				// is processed.
				getLooper().quit();
				break;

			case EVENT_LOAD_TRAFFIC_INFO:
				// Runs a traffic request on the worker thread outside the timer cycle; no code in
				// this class sends this message.
				getTraffic();
				break;

			case EVENT_DOWNLOAD_MAP_START:
				Log.v(TAG, "EVENT_DOWNLOAD_MAP");
				break;

			case EVENT_DOWNLOAD_MAP_STOP:
				Log.v(TAG, "EVENT_DOWNLOAD_MAP_STOP");
				break;

			default:
				Log.w(TAG, "what=" + msg.what);
				break;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate()");
		HandlerThread thread = new HandlerThread("TrafficDataService");
		thread.start();

		mServiceLooper = thread.getLooper();
		if (mServiceLooper == null) {
			Log.e(TAG, "Creating Service error");
			return;
		}
		mServiceHandler = new ServiceHandler(mServiceLooper);

		sInstance = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("gsmcc_finish");
		registerReceiver(mFinishReceiver, filter);

		IntentFilter flowModefilter = new IntentFilter(
				"com.norvitia.traffic.flowmode");
		registerReceiver(mFlowModeReceiver, flowModefilter);

		startService();
		
		// The token timer is started once here and is not touched by startService or stopService,
		// so it keeps running across data-timer restarts.
		tokenTimerTask = new TokenTimerTask();
		tokenTimerTask.start();
	}

	public static TrafficDataService getInstance() {
		return sInstance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "Destroying " + TAG);
		// Asks the worker looper to quit instead of quitting it directly, so any messages queued
		// ahead of this one are still handled.
		mServiceHandler.sendEmptyMessage(EVENT_QUIT);
		sInstance = null;
		unregisterReceiver(mFinishReceiver);
		unregisterReceiver(mFlowModeReceiver);

		stopService();
		if (tokenTimerTask != null) {
			tokenTimerTask.cancel();
			tokenTimerTask = null;
		}
	}

	public void startMapDownload() {
		Log.v(TAG, "startMapDownload");
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage(
				EVENT_DOWNLOAD_MAP_START, 1, 0));

	}

	public void stopMapDownload() {
		Log.v(TAG, "stopMapDownload");
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage(
				EVENT_DOWNLOAD_MAP_STOP, 1, 0));
	}

	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it is bound
	 * to the main looper. what 300 carries the response String in obj, and 310/311 are only
	 * logged.
	 */
	private Handler trafficInfoHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			Object resObj = msg.obj;

			switch (what) {
			case 310:
			case 311:
				Log.e(TAG, "-- Fail to get Traffic info! NETWORK_ERROR --");
				break;
			case 300:
				Log.v(TAG, "请求路况数据耗时: "
						+ (SystemClock.elapsedRealtime() - requestStartTime)
						+ "毫秒");
				Intent intent = new Intent(ACTION_TRAFFIC_INFO);
				Map<String, Object> mapStr = ResponsePaseUtil.getInstance()
						.parseResponse((String) resObj);
				if (mapStr != null && mapStr.get("code") != null) {
					int code = (Integer) mapStr.get("code");
					// A positive code replaces the cached list with objlist, even when objlist is
					// null. With code 0 or a null objlist, the sticky broadcast still goes out but
					// carries no trafficList or timeStamp extras. A reply with no code sends
					// nothing.
					if (code > 0) {
						list = (List<Map<String, Object>>) mapStr
								.get("objlist");
						if (list != null) {
							Log.v(TAG, "get traffic data successfully");
							Bundle bundle = new Bundle();
							bundle.putSerializable("trafficList",
									(Serializable) list);
							intent.putExtras(bundle);
							intent.putExtra("timeStamp", requestStartTime);
						}
					}
					// Because the broadcast is sticky, a receiver registered later still gets the
					// last result at once.
					sendStickyBroadcast(intent);
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler monitorHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg == null) {
				Log.e(TAG, "-- Fail to get Monitor info! msg == null --");
				return;
			}
			int what = msg.what;
			Object resObj = msg.obj;

			switch (what) {
			case 310:
			case 311:
				Log.e(TAG, "-- Fail to get Monitor info! NETWORK_ERROR --");
				break;
			case 300:
				Log.v(TAG, "请求视频点数据耗时: "
						+ (SystemClock.elapsedRealtime() - monitorRequestStartTime)
						+ "毫秒");
				Intent intent = new Intent(ACTION_MONITOR_INFO);
				Map<String, Object> mapStr = ResponsePaseUtil.getInstance()
						.parseResponse((String) resObj);
				// Same rules as the traffic handler: a positive code is success, and the broadcast
				// is sent whenever code is present.
				if (mapStr != null && mapStr.get("code") != null) {
					int code = (Integer) mapStr.get("code");
					if (code > 0) {
						monitorList = (List<Map<String, Object>>) mapStr
								.get("objlist");
						if (monitorList != null) {
							Log.v(TAG, "get monitor data successfully");
							Bundle bundle = new Bundle();
							bundle.putSerializable("monitorList",
									(Serializable) monitorList);
							intent.putExtras(bundle);
							intent.putExtra("timeStamp",
									monitorRequestStartTime);
						}
					}
					sendStickyBroadcast(intent);
				}
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler queryTrafficReportInfoHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg == null) {
				Log.e(TAG, "-- Fail to get report info! msg == null --");
				return;
			}
			int what = msg.what;
			Object resObj = msg.obj;

			switch (what) {
			case 310:
			case 311:
				Log.e(TAG, "-- Fail to get Monitor info! NETWORK_ERROR --");
				break;
			case 300:

				try {
					Log.v(TAG, "请求上报点数据耗时: "
							+ (SystemClock.elapsedRealtime() - reportRequestStartTime)
							+ "毫秒");
					Intent intent = new Intent(ACTION_TRAFFIC_REPORT);
					// Unlike the other two data handlers, this one parses with Jackson directly
					// and treats only the literal string "1" as success. For example, a code of 2
					// leaves reportList unchanged and sends an intent without extras. Parse
					// failures are caught, so no broadcast is sent at all.
					ObjectMapper obj = new ObjectMapper();
					Map<String, Object> mapStr = obj.readValue((String) resObj,
							Map.class);
					if (mapStr != null && mapStr.get("code") != null) {
						if (mapStr.get("code").toString().equals("1")) {
							reportList = (List<Map<String, Object>>) mapStr
									.get("objlist");
							if (reportList != null) {
								Log.v(TAG, "get report data successfully");
								Bundle bundle = new Bundle();
								bundle.putSerializable("reportList",
										(Serializable) reportList);
								intent.putExtras(bundle);
								intent.putExtra("timeStamp",
										reportRequestStartTime);
							}
						}
						sendStickyBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	Handler ssohandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			Object resObj = msg.obj;
			ObjectMapper obj;
			Map<String, Object> map;
			String ret_code = null;
			switch (what) {

			case 300:
				try {
					obj = new ObjectMapper();
					map = obj.readValue((String) resObj, Map.class);
					// A missing code or a missing obj throws a NullPointerException, which the
					// catch below swallows, leaving Variable.token unchanged.
					ret_code = map.get("code").toString();
					if ("1".equals(ret_code)) {
					Map<String, String> obj_map =	(Map<String, String>) map.get("obj");
					   // String.valueOf turns a missing token into the text "null" instead of
					   // null.
					   Variable.token =String.valueOf(obj_map.get("token"));
							    
						Log.e(TAG, "token refreshed");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			}
		}
	};
	
	Handler getLicenceInfohandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object resObj = msg.obj;
			// One intent serves every outcome. On 310/311 or on a failed or non-"1" reply it is
			// sent without isGotLicence, so receivers can tell success only by that extra being
			// true.
			Intent intent = new Intent("com.norvitia.traffic.getLicenceInfo");
			switch (what) {
			case 310:
			case 311:
				sendBroadcast(intent);
				break;
			case 300:
				ObjectMapper obj;
				Map<String, Object> map;
				List<Map<String, Object>> licencesList; 
				try {
					obj = new ObjectMapper();
					map = obj.readValue((String) resObj,Map.class);
					String ret_code = map.get("code").toString();
					if ("1".equals(ret_code)) {
						licencesList = (List<Map<String, Object>>) map.get("objlist");	
						// Stores the vehicle list through LoginManager before the broadcast, so
						// receivers that read it back after being notified see the new data.
						new LoginManager(TrafficDataService.this).setCarNumberInfo(licencesList);
						intent.putExtra("isGotLicence", true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendBroadcast(intent);
				break;
			}	
		}
	};
	private void getTraffic() {
		TrafficRequest tr = new TrafficRequest();
		tr.getTraffic(trafficInfoHandler);
		// The start time is taken after the request call returns, so the logged latency excludes
		// the time spent inside getTraffic itself.
		requestStartTime = SystemClock.elapsedRealtime();
		Log.v(TAG, "路况数据请求已发出");
	}

	private void getMonitor() {
		ArcGisRequest arcGisRequest = new ArcGisRequest();
		arcGisRequest.getMonitor(monitorHandler);
		monitorRequestStartTime = SystemClock.elapsedRealtime();
		Log.v(TAG, "地图视频点数据请求已发出");
	}

	private void getReport() {
		TrafficRequest tr = new TrafficRequest();
		// The query covers the current day in local date format yyyy-MM-dd, from its first to its
		// last second.
		String date = Util.getDate("yyyy-MM-dd");
		tr.queryTrafficReportInfo("", "", date + " 00:00:00", date
				+ " 23:59:59", queryTrafficReportInfoHandler);
		reportRequestStartTime = SystemClock.elapsedRealtime();
		Log.v(TAG, "地图上报点数据请求已发出");
	}

	public void startService() {
		// With defaultTimerDuration at 60,000 ms, the period becomes 300,000 ms (5 minutes) in
		// data-saving mode and 120,000 ms (2 minutes) otherwise.
		int timerDuration = defaultTimerDuration;
		if (ApplicationUtil.isDataSavingModeEnabled(this)) {
			timerDuration *= 5;
		} else {
			timerDuration *= 2;
		}
		startService(timerDuration);
	}

	public void startService(int duration) {
		// Cancels any running data timer first, so dataTimerTask is always null at the check below
		// and each call replaces the schedule instead of adding a second one.
		stopService();
		if (dataTimerTask == null) {
			dataTimerTask = new DataTimerTask();
			dataTimerTask.setDuration(duration);
			dataTimerTask.start();
			Log.i(TAG, "--- dataTimerTask start---duration = " + duration);
		}

	}

	public void stopService() {
		if (dataTimerTask != null) {
			// Cancel and clear together, so calling this twice, or before any start, does nothing.
			dataTimerTask.cancel();
			dataTimerTask = null;
			Log.i(TAG, "--- dataTimerTask cancelled---");
		}

	}

	public void getToken() {   

		
		String  username = new LoginManager(this).getLoginEmail();
		String  password = new LoginManager(this).getloginPWD();
		// Without both a stored email and a password no request is sent, and the current token
		// stays as it is.
		if(Util.isStringEmpty(username) || Util.isStringEmpty(password)){
			return;
		}
		LoginRequest lr = new LoginRequest();	    
		lr.appSsoLogin(username, password, ssohandler);
	}

    public void getLicenceInfo() {
		QueryCarsRequest qcr = new QueryCarsRequest();
		// The result arrives at getLicenceInfohandler on the main looper, which broadcasts the
		// outcome.
		qcr.queryUserVehicleInfo(new LoginManager(this).getMemberId(), getLicenceInfohandler);
	}
	
}
