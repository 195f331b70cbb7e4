/*
 * Runs the app's main screen as an ActivityGroup: a four-cell bottom GridView picks which child
 * activity the LocalActivityManager starts, and that child's window is placed into pageContainer.
 * It also watches the accelerometer for shakes and opens a nearby-search screen once Variable
 * holds a non-zero location, polling on a timer thread while no fix exists. Asynchronous requests
 * report back through Handlers, which update the red point on the fourth tab or show a notice or
 * user-info toast built from one shared inflated layout. Receivers are registered in onResume and
 * removed in onPause, while the sensor listener lives from onResume to onStop. The back key opens
 * a dialog that either exits or hands over to DrivingGuideService.
 */
package com.norvitia.traffic.activity.base;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.FavoriteActivity;
import com.norvitia.traffic.activity.FindActivity;
import com.norvitia.traffic.activity.HomeActivity;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.ShakeSearchActivity;
import com.norvitia.traffic.activity.UserCenterActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.video.VideoPointPreviewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.appupdate.AppUpdateManager;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.service.http.cookie.CookieManager;
import com.norvitia.traffic.service.request.LoginRequest;
import com.norvitia.traffic.service.request.QueryNoticeRequest;
import com.norvitia.traffic.services.DrivingGuideService;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;

public class MainActivityGroup extends ActivityGroup implements
		AdapterView.OnItemClickListener {

	/**
	 * 广播Action，收到后切换到收藏页
	 */
	public static final String ACTION_GIS_TODO = "com.norvitia.traffic.gis.todo";

	/**
	 * 从状态栏启动时发送的广播
	 */
	public static final String LAUNCH_FROM_NOTIFICATION = "com.norvitia.traffic.launchFromNotification";

	private String TAG = MainActivityGroup.class.getSimpleName();

	/**
	 * Set in onCreate; onResume and onStop check it for null before touching the sensor listener.
	 */
	private SensorManager sensorManager;

	/**
	 * Holds only the decor view of the current child activity; switchPage empties it and adds the
	 * new one.
	 */
	private LinearLayout pageContainer;
	private GridView bottomMainPage;

	/**
	 * The two receivers and querynewdataHandler write redPoints[3] and then call
	 * notifyDataSetChanged on this adapter to redraw the tab bar.
	 */
	private TabAdapter tabAdapter;

	private Context mContext;

	/**
	 * Last Intent built by switchPage; it keeps its previous value when switchPage gets an index
	 * outside 0..3.
	 */
	private Intent intents;

	/**
	 * Obtained in initView; onDestroy calls dispatchDestroy on it.
	 */
	private LocalActivityManager localActivityManager;
	/**
	 * MainActivityGroup的实例
	 */
	private static MainActivityGroup sInstance = null;

	private static final long TIME_USED = 2000;// 2秒

	LoginManager loginManager = null;

	/**
	 * Indexed by tab position in the same order as the switchPage cases: 0 home, 1 favorites, 2
	 * find, 3 user. tabImageChecks and menuTexts use the same order.
	 */
	private Integer[] tabImages = { R.drawable.home_normal,
			R.drawable.favor_normal, R.drawable.find_normal,
			R.drawable.my_normal

	};

	private Integer[] tabImageChecks = { R.drawable.home_focus,
			R.drawable.favor_focus, R.drawable.find_focus, R.drawable.my_focus

	};

	/**
	 * One flag per tab, handed to TabAdapter; only index 3, the fourth tab, is written in this
	 * class.
	 */
	private boolean[] redPoints = new boolean[4];

	private String[] menuTexts = { "首页", "收藏", "发现", "我的" };

	boolean comeIn = false;

	/**
	 * Taken from getIntent in onCreate and replaced by each ACTION_GIS_TODO broadcast; initView
	 * reads its "switchTo" extra.
	 */
	Intent launchIntent = null;

	/**
	 * The application object; noticeHandler records on it that the notice was fetched and that a
	 * main toast was shown.
	 */
	Main trafficApplacation = null;

	private long fristTime = 0;
	private long secondTime = 0;

	/**
	 * Blocks a second shake from being handled while one is in progress. It is set on detection
	 * and cleared only in shakeHandler, after either SENSOR_SHAKE or GET_LOC_FAIL.
	 */
	boolean isHandlingShake = false;

	/**
	 * 接收ACTION_GIS_TODO广播，收到后切换到收藏页
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver is registered only between onResume and onPause, so the switch to tab
			// 1 (favorites) happens only while the screen is in the foreground.
			launchIntent = intent;
			switchPage(1);
		}
	};

	/**
	 * 
	 * 该类用于处理我的tab上的小红点
	 * 
	 */
	private BroadcastReceiver mRedPointReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the extra counts as false and clears the red point.
			boolean showMyRedPoint = intent.getBooleanExtra("showMyRedPoint",
					false);
			redPoints[3] = showMyRedPoint;
			tabAdapter.notifyDataSetChanged();

		}

	};

	/**
	 * Handles the reply to LoginRequest.querynewdata sent from showUserCenterRedPoint; only what
	 * == 300 is acted on. obj must be a JSON string. Its data.num decides the fourth tab's red
	 * point: num 2 turns it on and num 0 turns it off. Any parse or cast failure is caught and
	 * printed, and the red point keeps its old state.
	 */
	@SuppressLint("HandlerLeak")
	private Handler querynewdataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> allMap = objectMapper.readValue(
							(String) object, Map.class);
					// Only the presence of "sta" is checked, not its value; a missing "data" map
					// then throws and is caught below.
					if (allMap != null && allMap.get("sta") != null) {
						Map<String, Object> detailMap = (Map<String, Object>) allMap
								.get("data");
						int messageNew = (Integer) detailMap.get("num");

						if (messageNew == 0) {
							redPoints[3] = false;
						} else {
							redPoints[3] = true;
						}
						tabAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			}

		}
	};

	/**
	 * Builds an AppUpdateManager bound to this activity and starts its check; onCreate calls this
	 * once.
	 */
	private void HandleUpdate() {
		AppUpdateManager appUpdateManager = new AppUpdateManager(
				MainActivityGroup.this);
		appUpdateManager.appCheckUpdate();
	}

	/**
	 * 传感器事件的监听器
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		// Each axis value is compared on its own against a bound of 17, or 15 while a
		// ShakeSearchActivity instance exists. For example, x = 16 counts as a shake only when
		// that activity is alive; any one axis over the bound is enough.
		public void onSensorChanged(SensorEvent event) {
			ShakeSearchActivity shakeSearchActivityInstance = ShakeSearchActivity
					.getInstance();
			if (!isHandlingShake) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				int medumValue = 17;
				if (null != shakeSearchActivityInstance) {
					medumValue = 15;
				}
				if (Math.abs(x) > medumValue || Math.abs(y) > medumValue
						|| Math.abs(z) > medumValue) {
					// 监听到
					isHandlingShake = true;
					// 手机震动
					vibrator.vibrate(200);
					// A latitude or longitude of 0 is taken as no fix yet. With a fix the shake is
					// handled at once; otherwise the polling timer waits for one.
					if (0 != Variable.latitude && 0 != Variable.longitude) {
						checkLocationAndHandleShake();
					} else {
						Toast.makeText(getApplicationContext(), "正在定位...",
								Toast.LENGTH_SHORT).show();
						Log.d(TAG, "定位未完成");
						startShakeTimer();
					}
				}
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	private static final int SENSOR_SHAKE = 10;

	private static final int GET_LOC_FAIL = 20;

	/**
	 * Created on the main thread, so the startActivity and Toast calls below run there even when
	 * ShakeTimerTask posts from its timer thread.
	 */
	Handler shakeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				// The timer is stopped before NearActivity opens so polling ends once the shake is
				// handled.
				stopShakeTimer();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("launch_type", "near");
				intent.setClass(mContext, NearActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				isHandlingShake = false;
				break;
			// ShakeTimerTask sends this after more than ten ticks without a fix; clearing the flag
			// lets the next shake try again.
			case GET_LOC_FAIL:
				stopShakeTimer();
				isHandlingShake = false;
				Toast.makeText(getApplicationContext(),
						R.string.report_location_not_found, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}

		}

	};

	/**
	 * For what == 300 it reads "objlist" from the JSON in obj. A non-empty list opens
	 * VideoPointPreviewActivity in preview mode 2 with the list and the current position. An empty
	 * list shows a toast, and a missing list throws and is caught. Codes 310 and 311 show a
	 * network error toast.
	 */
	Handler nearinfohandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> allMap = objectMapper.readValue(
							(String) object, Map.class);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> data = (List<Map<String, Object>>) allMap
							.get("objlist");
					if (!data.isEmpty()) {
						Intent intent = new Intent();
						intent.setClass(MainActivityGroup.this,
								VideoPointPreviewActivity.class);
						intent.putExtra("com.norvitia.traffic.videopreviewmode",
								2);
						intent.putExtra("com.norvitia.traffic.searchBy", "MyLocation");
						Bundle bundle = new Bundle();
						bundle.putSerializable("allList", (Serializable) data);
						bundle.putString("point",
								Variable.latitude + "," + Variable.longitude);// 传递经纬度
						intent.putExtras(bundle);
						startActivity(intent);
						StatService.onEvent(mContext, "ShakeLocSearch", "");
					} else {
						Toast.makeText(MainActivityGroup.this,
								"周边5公里范围未找到路况信息！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Set in onCreate; the sensor listener is registered only in onResume, so it is already set
	 * when a shake uses it.
	 */
	private Vibrator vibrator;

	/**
	 * 处理公告查询结果的Handler
	 */

	private Handler noticeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:

				try {
					// Marked before parsing, so a reply that fails to parse still counts as
					// fetched.
					trafficApplacation.setGotNotice(true);
					Map<String, Object> allMap = ResponsePaseUtil.getInstance()
							.parseResponse((String) object);
					if (null != allMap) {
						// -1 stands for no stored notice, because a stored value of 0 is treated
						// as absent and never matches a real ID. If the stored ID is 5 and the
						// first notice's ID is 5, no notice is shown and a logged-in user gets the
						// info toast instead.
						int noticeID = -1;
						String title;
						String content;

						SharePreferencesSettings setting = new SharePreferencesSettings();
						if (setting.getIntValue(mContext,
								"notice_id", 0) != 0) {
							noticeID = setting.getIntValue(mContext,
									"notice_id", 0);
						}
						@SuppressWarnings("unchecked")
						ArrayList<Map<String, Object>> objectList = (ArrayList<Map<String, Object>>) allMap
								.get("objlist");
						Map<String, Object> map = null;
						int ID = -1;
						// Only the first notice is considered. An empty list leaves map null and
						// ID -1, which leads to the else branch; a missing list throws and is
						// caught.
						if (objectList.size() > 0) {
							map = objectList.get(0);
							ID = (Integer) map.get("ID");
						}

						// The new ID is saved before the title and content are checked, so a
						// notice with empty text is still marked as seen and is not offered again.
						if (map != null && ID != noticeID) {
							setting.setIntValue(mContext,
									"notice_id", ID);
							title = (String) map.get("TITLE");
							content = (String) map.get("CONTENT");

							if (!Util.isStringEmpty(title)
									&& !Util.isStringEmpty(content)) {
								showNoticeToast(title, content);
								trafficApplacation.setShowedMainToast(true);
								Variable.isShowNotice = true;
							}
						} else {
							// Shows the user-info toast only when the session reports a login.
							if (trafficApplacation.getSession_islogin()) {
								showUserInfoToast();
								trafficApplacation.setShowedMainToast(true);
								Variable.isShowNotice = true;
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must come before setContentView; it is applied only below API 11.
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		}
		// sInstance is published here so getInstance works for other classes until onDestroy
		// clears it.
		mContext = this;
		// 记录实例对象
		sInstance = this;
		loginManager = new LoginManager(mContext);

		trafficApplacation = (Main) getApplication();
		// 打开定位
		Main myApplication = (Main) getApplication();
		myApplication.startLocationService();

		setContentView(R.layout.main);

		// Must be set before initView, which reads the "switchTo" extra from it.
		launchIntent = getIntent();

		// 初始化界面上的各个控件
		initView(savedInstanceState);

		// 初始化toast界面
		initToastView();

		// The update check, listener setup and notice query follow initView and initToastView, so
		// the views they rely on already exist.
		HandleUpdate();

		// 设置监听
		setListener();

		getNotice();

		// 获取系统的Sensor服务
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// 获取系统振动服务
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		Log.d(TAG, "---onCreate() is called ---");
	}

	// 底部导航view上的控件
	private void initView(Bundle savedInstanceState) {
		int width;
		int height;
		localActivityManager = getLocalActivityManager();
		// Lets the LocalActivityManager restore child state from savedInstanceState before any
		// tab's child is started.
		localActivityManager.dispatchCreate(savedInstanceState);
		pageContainer = (LinearLayout) findViewById(R.id.pageContainer);
		bottomMainPage = (GridView) findViewById(R.id.tabGridView);
		bottomMainPage
				.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// 底部导航条数目为4 所以width为屏幕宽度的1/4
		width = getWindowManager().getDefaultDisplay().getWidth() / 4;
		height = getResources().getDrawable(R.drawable.voice)
				.getMinimumHeight();

		tabAdapter = new TabAdapter(mContext, tabImages,
				tabImageChecks, menuTexts, redPoints, width, height);
		bottomMainPage.setAdapter(tabAdapter);
		// The default of 2 is used only when "switchTo" exists but holds no int.
		if (launchIntent != null && launchIntent.hasExtra("switchTo")) {
			switchPage(launchIntent.getIntExtra("switchTo", 2));
		} else {
			switchPage(0);
		}
	}

	private void setListener() {
		bottomMainPage.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {

		switchPage(position);
	}

	/**
	 * Destroys the child with the given id, then removes its record from the
	 * LocalActivityManager's private mActivities map and mActivityArray list through reflection.
	 * It returns false only when there is no manager; reflection failures, including a missing
	 * field, are printed and still give true.
	 */
	public static boolean destroySubActivity(ActivityGroup activityGroup,
			String activityId) {
		boolean result = true;
		LocalActivityManager lam = activityGroup.getLocalActivityManager();
		if (lam != null) {
			lam.destroyActivity(activityId, false);
			try {
				Field field = LocalActivityManager.class
						.getDeclaredField("mActivities");
				if (field != null) {
					field.setAccessible(true);
					Map<String, Object> mActivities = (Map<String, Object>) field
							.get(lam);
					if (mActivities != null) {
						mActivities.remove(activityId);
					}

					field = LocalActivityManager.class
							.getDeclaredField("mActivityArray");
					if (field != null) {
						field.setAccessible(true);
						ArrayList<Object> mActivityArray = (ArrayList<Object>) field
								.get(lam);
						if (mActivityArray != null) {
							// The loop stops right after remove, because going on with the
							// for-each iteration after changing the list would throw
							// ConcurrentModificationException.
							for (Object record : mActivityArray) {
								field = record.getClass().getDeclaredField("id");
								if (field != null) {
									field.setAccessible(true);
									String _activityId = (String) field
											.get(record);
									if (activityId.equals(_activityId)) {
										mActivityArray.remove(record);
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			result = false;
		}
		return result;
	}

	// 获取底部导航条被选中的编号index
	public int getMainActivityGroupSelectedIndex() {
		return tabAdapter.getSelection();
	}

	/**
	 * Accepts only 0..3, since only those cases set subActivity. It stops any voice playback,
	 * clears the container, marks the tab, and starts the child under the id "home", "favor",
	 * "find", or for tab 3 "more" or "login".
	 */
	public void switchPage(int index) {
		VoiceService voiceService = VoiceService.getInstance();
		if (voiceService != null) {
			voiceService.stopPlayBack();
		}
		pageContainer.removeAllViews();
		tabAdapter.setSeclection(index);
		tabAdapter.notifyDataSetChanged();
		Window subActivity = null;
		switch (index) {
		case 0:
			intents = new Intent(this, HomeActivity.class);
			subActivity = getLocalActivityManager().startActivity("home",
					intents);
			break;
		case 1:
			intents = new Intent(this, FavoriteActivity.class);
			subActivity = getLocalActivityManager().startActivity("favor",
					intents);
			break;
		case 2:
			intents = new Intent(this, FindActivity.class);
			subActivity = getLocalActivityManager().startActivity("find",
					intents);
			break;
		case 3:
			LoginManager lm = new LoginManager(mContext);
			String memberId = lm.getMemberId();
			// Tab 3 shows the user center when a member id is stored; otherwise it shows
			// LoginActivity with actionAfterLogin 7.
			if(!Util.isStringEmpty(memberId)){
				intents = new Intent(this, UserCenterActivity.class);
				subActivity = getLocalActivityManager().startActivity("more",
						intents);
			}else{
				intents = new Intent(mContext,
						LoginActivity.class);
				intents.putExtra("com.norvitia.traffic.actionAfterLogin", 7);
				subActivity = getLocalActivityManager().startActivity("login",
						intents);
			}

			break;
		}
		intents.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// 取得每个Activity的装饰区域（包含了手机屏的上面一个条，也叫标题区），转为View类型，并添加到Activity内的内容容器中。

		pageContainer.addView(subActivity.getDecorView(),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When this screen comes back to the front, any live ShakeSearchActivity is finished.
		ShakeSearchActivity shakeSearchActivityInstance = ShakeSearchActivity
				.getInstance();
		if (null != shakeSearchActivityInstance) {
			shakeSearchActivityInstance.finish();
		}
		Log.d(TAG, "---onStart() is called ---");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "---onDestroy() is called ---");
		// Children are destroyed along with the group, and sInstance is cleared so getInstance
		// returns null afterwards.
		localActivityManager.dispatchDestroy(true);
		sInstance = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "---onResume() is called ---");
		// 用于监听传感器事件
		if (null != sensorManager) {
			sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		IntentFilter gisFilter = new IntentFilter(ACTION_GIS_TODO);
		registerReceiver(mBroadcastReceiver, gisFilter);

		IntentFilter redPointFilter = new IntentFilter(
				"com.norvitia.traffic.refreshMyRedPoint");
		registerReceiver(mRedPointReceiver, redPointFilter);
		// Each resume queries the server again for the fourth tab's red point.
		showUserCenterRedPoint();
		DrivingGuideService mDGSInstance = DrivingGuideService.getInstance();
		if (mDGSInstance != null && mDGSInstance.isDrivingGuideWorking()) {
			mDGSInstance.showNotification();
		}
		// 打开定位
		Main myApplication = (Main) getApplication();
		myApplication.startLocationService();

		// TrafficDataService is started only when it has no instance.
		if (TrafficDataService.getInstance() == null) {
			startService(new Intent(mContext, TrafficDataService.class));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "---onPause() is called ---");
		// The receivers registered in onResume are unregistered here, so a pause and resume
		// does not register them twice. unregisterReceiver throws if a receiver is not
		// registered.
		try {
			unregisterReceiver(mBroadcastReceiver);
			unregisterReceiver(mRedPointReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "---onStop() is called ---");

		if (null != sensorManager) {
			// 取消监听
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	/**
	 * 清除Cookie并发送结束广播，以关闭所有界面
	 */
	public void exit() {
		// Clears cookies and broadcasts "gsmcc_finish"; the one-second sleep runs on the calling
		// thread, which is the main thread when called from a dialog button.
		CookieManager.getInstance().removeAllCookie();
		getApplicationContext().sendBroadcast(new Intent("gsmcc_finish"));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取AlertDialog.Builder
	 */
	protected AlertDialog.Builder getBuilder() {
		// Returns a new builder on each call. It is never null here, so the callers' null checks
		// matter only for a subclass override.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		return builder;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 监听后退操作
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = getBuilder();
			if (builder == null) {
				return super.dispatchKeyEvent(event);
			}
			builder.setTitle(R.string.switch_to_background);
			builder.setMessage("切换到后台为您语音播报周边路况");
			builder.setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// While a photo upload is running, exiting first asks for confirmation.
					if (ReportManager.isUploadingPhoto()) {
						showUploadingWarning();
					} else {
						exit();
					}
				}
			});
			builder.setPositiveButton("路况导航", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DrivingGuideService mDGSInstance = DrivingGuideService
							.getInstance();
					// A service that was just started may not have an instance yet, so a one-shot
					// Timer checks again after 300 ms. If it is still null, the guide is not
					// started. timer.cancel inside run ends that timer's thread.
					if (null == mDGSInstance) {
						// 启动服务
						startService(new Intent(mContext,
								DrivingGuideService.class));
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								timer.cancel();
								DrivingGuideService mDGSInstance = DrivingGuideService
										.getInstance();
								if (null != mDGSInstance) {
									mDGSInstance.start();
								}
							}
						}, 300);
					} else {
						mDGSInstance.start();
					}
					// The activity finishes right away, without waiting for the delayed start.
					MainActivityGroup.this.finish();
				}
			});
			builder.create().show();
		} else {
			return super.dispatchKeyEvent(event);
		}
		return false;
	}

	/**
	 * 显示个人中心的小红点
	 */
	private void showUserCenterRedPoint() {
		// The reply arrives at querynewdataHandler, which sets or clears the fourth tab's red
		// point.
		LoginRequest lr = new LoginRequest();
		lr.querynewdata(querynewdataHandler);
	}

	private void showUploadingWarning() {

		AlertDialog.Builder builder = getBuilder();
		if (builder == null) {
			return;
		}
		builder.setTitle("警告");
		builder.setMessage("正在上传图片，请勿退出程序！\n您确定要退出吗？");
		builder.setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ReportManager reportManager = Main.getReportManager();
				// The upload notification is hidden only while an upload is still running.
				if (null != reportManager && ReportManager.isUploadingPhoto()) {
					reportManager.hideNotification();
				}
				exit();

			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	/**
	 * Sends SENSOR_SHAKE through shakeHandler only when both coordinates are non-zero, so callers
	 * on the sensor thread or the timer thread hand the UI work to the main thread.
	 */
	private boolean checkLocationAndHandleShake() {
		boolean result = false;
		if (0 != Variable.latitude && 0 != Variable.longitude) {
			Message msg = new Message();
			msg.what = SENSOR_SHAKE;
			shakeHandler.sendMessage(msg);
			result = true;
		}
		return result;
	}

	/**
	 * 内部类，继承TimerTask
	 * 定时检查定位是否完成，超过10次则通知定位失败
	 * 
	 */
	private class ShakeTimerTask extends TimerTask {
		/**
		 * 已执行的次数
		 */
		private int index = 0;
		/**
		 * 定时器执行的时间间隔
		 */
		private int duration = 1000;

		/**
		 * Each task owns its Timer, so cancelling the task also ends its thread.
		 */
		private Timer timer = new Timer();

		@Override
		public void run() {
			Log.d(TAG, "---定时器等待定位完成---");
			Log.d(TAG, index + ". current time : " + new Date().getTime());
			checkLocationAndHandleShake();
			index++;
			// The first run happens immediately and later runs every 1000 ms, so index passes 10
			// on the eleventh run, about 10 s after start, and GET_LOC_FAIL is sent.
			if (index > 10) {
				Message msg = new Message();
				msg.what = GET_LOC_FAIL;
				shakeHandler.sendMessage(msg);
			}
		}

		private void start() {
			// A TimerTask can be scheduled only once, which is why startShakeTimer builds a new
			// ShakeTimerTask each time.
			timer.scheduleAtFixedRate(this, new Date(), duration);
			Log.d(TAG,
					"scheduleAtFixedRate time : " + scheduledExecutionTime());
		}

		/**
		 * Cancels the private Timer too, so its thread stops along with the task.
		 */
		public boolean cancel() {
			timer.cancel();
			return super.cancel();
		}

	}

	private ShakeTimerTask shakeTimerTask = null;

	/**
	 * Does nothing while a task is already running, so repeated calls do not start a second
	 * polling timer.
	 */
	public void startShakeTimer() {
		if (null == shakeTimerTask) {
			shakeTimerTask = new ShakeTimerTask();
			shakeTimerTask.start();
			Log.i(TAG, "--- shakeTimerTask start");
		}
	}

	/**
	 * Cancels and forgets the task, so the next startShakeTimer builds a new one.
	 */
	public void stopShakeTimer() {
		if (null != shakeTimerTask) {
			shakeTimerTask.cancel();
			shakeTimerTask = null;
			Log.i(TAG, "--- shakeTimerTask cancelled---");
		}
	}

	/**
	 * 获取MainActivityGroup的实例
	 * 
	 * @return 如果已经启动，则返回MainActivityGroup实例，否则返回null
	 */
	public static MainActivityGroup getInstance() {
		return sInstance;
	}

	/**
	 * One view inflated by initToastView and reused by both toasts; each toast method sets which
	 * rows are visible before showing it.
	 */
	private View layout;
	private TextView txt_notice, txt_title;
	private LinearLayout integral_layout, experience_layout;
	private TextView num_integral, num_experience, num_helped;

	/**
	 * Hides the integral and experience rows, shows the notice text in white, and shows it as a
	 * long toast centered vertically.
	 */
	private void showNoticeToast(String title, String content) {
		// 设置显示布局
		integral_layout.setVisibility(View.GONE);
		experience_layout.setVisibility(View.GONE);
		txt_notice.setVisibility(View.VISIBLE);
		txt_title.setText(title);
		txt_notice.setText(content);
		txt_notice.setTextColor(Color.WHITE);
		// 添加到Toast中
		Toast toast = new Toast(getApplicationContext());
		// 设置toast对象的一些属性
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

	}

	public void showUserInfoToast() {

		// 设置显示布局
		integral_layout.setVisibility(View.VISIBLE);
		experience_layout.setVisibility(View.VISIBLE);
		txt_notice.setVisibility(View.GONE);

		// Falls back to a fixed title when no nickname is stored. Experience and integral are
		// written only when non-empty, so otherwise they keep the text from the last time they
		// were set.
		if (!Util.isStringEmpty(LoginManager.getNickName())) {
			txt_title.setText(LoginManager.getNickName());
		} else {
			txt_title.setText("智行用户");
		}
		if (!Util.isStringEmpty(loginManager.getExperience())) {
			num_experience.setText(loginManager.getExperience());
		}

		if (!Util.isStringEmpty(loginManager.getIntegral())) {
			num_integral.setText(loginManager.getIntegral());
		}

		// 添加到Toast中
		Toast toast = new Toast(getApplicationContext());
		// 设置toast对象的一些属性
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void getNotice() {
		// Once a toast from noticeHandler has set Variable.isShowNotice, no further notice query
		// is made.
		if (!Variable.isShowNotice) {
			QueryNoticeRequest request = new QueryNoticeRequest();
			request.query(noticeHandler);
		}

	}

	private void initToastView() {
		LayoutInflater inflater = getLayoutInflater();
		// Runs after setContentView in onCreate, because findViewById searches the current content
		// view.
		layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		integral_layout = (LinearLayout) layout
				.findViewById(R.id.integral_layout);
		experience_layout = (LinearLayout) layout
				.findViewById(R.id.experience_layout);
		txt_notice = (TextView) layout.findViewById(R.id.txt_notice);
		txt_title = (TextView) layout.findViewById(R.id.txt_title);
		num_integral = (TextView) layout.findViewById(R.id.num_integral);
		num_experience = (TextView) layout.findViewById(R.id.num_experience);
		num_helped = (TextView) layout.findViewById(R.id.num_helped);
	}
}
