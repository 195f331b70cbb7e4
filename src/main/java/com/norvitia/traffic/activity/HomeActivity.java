/*
 * Builds the home screen and routes the user to the app's features. onCreate finds the views,
 * hands the banner, headline flipper and video list to HomeManager, and fills the menu grid
 * through MenuAdapter from the maps HomeManager returns. Taps on the fixed menu layouts go to
 * onClick, and grid cells get their own listeners in getView. Voice search runs an iFlytek
 * recognizer dialog whose text is passed to NearActivity through static Variable fields. Two
 * broadcast receivers are registered in onCreate and unregistered in onDestroy. A first-run hint
 * overlay is shown once, gated by the static IntroductionActivity.needShowHomeMask flag.
 */
package com.norvitia.traffic.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SpeechUser;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.bus.BusLineActivity;
import com.norvitia.traffic.activity.carmarker.CarMarkerActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.maintain.InsurancePriceActivity;
import com.norvitia.traffic.activity.movecar.MoveCarActivity;
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.regularbus.RegularBusActivity;
import com.norvitia.traffic.activity.report.TrafficReportActivity;
import com.norvitia.traffic.activity.search.WritingSearchActivity;
import com.norvitia.traffic.activity.traffic.TrafficMapActivity;
import com.norvitia.traffic.activity.video.VideoPointPreviewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.HomeManager;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.GetPMDataRequest;
import com.norvitia.traffic.service.request.UpdateRequest;
import com.norvitia.traffic.services.DrivingGuideService;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.AESEncryptor;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.BaseDialog;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshBase;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;
import com.norvitia.traffic.widget.scrollImage.ScrollImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Acts as the click listener for the five fixed menu layouts through onClick, so BaseActivity has
 * to implement View.OnClickListener for the setOnClickListener(this) calls in initView to compile.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Set to this activity in onCreate, but both MaskDialog constructors overwrite this same outer
	 * field with their own context argument, so building a MaskDialog changes the context every
	 * later toast and preference call uses.
	 */
	private Context mContext;

	private LoginManager loginManager = null;

	private GridView gridView = null;

	private RelativeLayout topRelativeLayout = null;
	private TextView top_title = null;

	private RelativeLayout rl_writing_search = null;
	private ImageView img_search = null;
	private TextView message_search = null;

	private ImageView img_voice = null;
	private TextView tv_voice = null;

	/**
	 * Created in onCreate only after initView, because its constructor takes the view references
	 * initView finds. The pull-to-refresh listeners set inside initView read this field only when
	 * the user pulls, by which time it has been assigned.
	 */
	HomeManager homeManager = null;
	/**
	 * Each map is read by MenuAdapter.getView under the keys "menuID", "bitmap" and "menuName".
	 * The click handler casts "menuID" to Integer, so that key must hold an Integer.
	 */
	List<Map<String, Object>> listData;

	// 看图轮播
	private ScrollImage scrollImage;

	// 头条
	ViewFlipper viewFlipper;
	LinearLayout headline_ll;

	// 视频列表
	PullToRefreshListView pListView;
	ListView listView;

	private MenuAdapter menuAdapter;
	SharePreferencesSettings sharePreferencesSettings;

	/**
	 * Built lazily on the first voice search and then reused, so the iFlytek login and engine
	 * setup in initiflytek run only once per activity instance.
	 */
	private RecognizerDialog recognizerDialog = null;

	// 首页按钮
	private RelativeLayout home_menu1;
	private RelativeLayout home_menu2;
	private RelativeLayout home_menu3;
	private RelativeLayout home_menu4;
	private RelativeLayout home_menu5;

	/**
	 * Written by the recognizer listener when the last result arrives, and read by searchhandler
	 * to attach the spoken text to the preview intent.
	 */
	private String searchText;

	/**
	 * Preference key with an implied default of true. The first tap on home_menu2 sets it to
	 * false, and showNewTip then keeps the new_tip3 badge hidden.
	 */
	public static final String SHOW_TRAFFIC_MAP_NEW_NOTICE = "com.norvitia.traffic.trafficMapNewNotice";
	/**
	 * Preference key read only by showNewTip. When it is stored as false, new_tip4 is hidden.
	 * Otherwise new_tip4 keeps whatever visibility the layout gives it.
	 */
	public static final String SHOW_MAINTAIN_NEW_NOTICE = "com.norvitia.traffic.maintainNewNotice";

	public static final String ACTION_GIS_TODO = "com.norvitia.traffic.gis.todo";

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * The order of steps matters here. setContentView must come before initView so the
	 * findViewById calls return views, initView before HomeManager, and initMenuData before the
	 * adapter that wraps its list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityTitle = this.getString(R.string.title_zxzs);
		Log.v(TAG, "onCreate()");
		this.mContext = this;
		setContentView(R.layout.home_new);
		initView();

		loginManager = new LoginManager(mContext);

		homeManager = new HomeManager(HomeActivity.this, scrollImage,
				viewFlipper, headline_ll, listView, pListView);
		this.listData = homeManager.initMenuData();

		this.menuAdapter = new MenuAdapter(this, listData, gridView);

		setAdapter();

		setListener();

		// The result is delivered to newstimeHandler, which pulls a date string out of the
		// returned page.
		UpdateRequest ur = new UpdateRequest();
		ur.getLastNewsTime(newstimeHandler);

		// Each location-finished broadcast makes the receiver reload the home video list, so the
		// list can be fetched again once a position is known.
		IntentFilter locationFilter = new IntentFilter();
		locationFilter.addAction("com.norvitia.traffic.LocationFinish");
		registerReceiver(mLocationFinishBroadcastReceiver, locationFilter);

		// 蒙版有关广播接收
		IntentFilter MaskFilter = new IntentFilter();
		// Lets another component request the hint overlay. The receiver shows it only while
		// IntroductionActivity.needShowHomeMask is still true.
		MaskFilter.addAction("com.norvitia.traffic.actionShowHomeMask");
		registerReceiver(mShowMaskReceiver, MaskFilter);

	}

	/**
	 * Banner, headlines and videos are requested again on every resume, not only on first
	 * creation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		homeManager.showBannerByScrollImage();
		homeManager.getHeadLines();
		homeManager.getHomeVideo();

		// The 500 ms delay lets a layout pass run before showMask reads view positions and sizes,
		// which are zero until then. Clearing the static flag after showing keeps the overlay from
		// appearing on later resumes.
		if (IntroductionActivity.needShowHomeMask) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showMask();
					IntroductionActivity.needShowHomeMask = false;
				}
			}, 500);
		}

		StatService.onResume(this);
		Log.v(TAG, "onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		Log.v(TAG, "onPause()");
	}

	/**
	 * Both receivers registered in onCreate are removed here. Registration and removal must stay
	 * paired, because unregisterReceiver throws IllegalArgumentException for a receiver that is
	 * not registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
		unregisterReceiver(mLocationFinishBroadcastReceiver);
		unregisterReceiver(mShowMaskReceiver);
	}

	private void initView() {

		gridView = (GridView) findViewById(R.id.gv_menu);
		topRelativeLayout = (RelativeLayout) findViewById(R.id.top);

		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("智行助手");

		// 看图轮播
		scrollImage = (ScrollImage) findViewById(R.id.scrollImage);

		img_search = (ImageView) findViewById(R.id.img_search);
		message_search = (TextView) findViewById(R.id.message_search);
		rl_writing_search = (RelativeLayout) findViewById(R.id.rl_writing_search);

		img_voice = (ImageView) findViewById(R.id.img_voice);
		tv_voice = (TextView) findViewById(R.id.tv_voice);

		// 头条
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		headline_ll = (LinearLayout) findViewById(R.id.headline_ll);

		// 首页视频
		pListView = (PullToRefreshListView) findViewById(R.id.video_listview);

		// 设置上下拉刷新模式
		pListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Mode BOTH enables both gestures. Pull-down reloads the current videos through
		// refreshHomeVideo, and pull-up, labelled here, asks getHotHomeVideo for a different set.
		pListView.resetPullUpLabel("换一批");

		// 下拉或上拉时调用此方法异步刷新
		pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

				homeManager.refreshHomeVideo();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				homeManager.getHotHomeVideo();

			}
		});

		// The inner ListView is stored so onCreate can pass it, together with its pull-to-refresh
		// wrapper, to HomeManager.
		listView = pListView.getRefreshableView();

		// 菜单按钮
		home_menu1 = (RelativeLayout) findViewById(R.id.home_menu1);
		home_menu1.setOnClickListener(this);
		home_menu2 = (RelativeLayout) findViewById(R.id.home_menu2);
		home_menu2.setOnClickListener(this);
		home_menu3 = (RelativeLayout) findViewById(R.id.home_menu3);
		home_menu3.setOnClickListener(this);
		home_menu4 = (RelativeLayout) findViewById(R.id.home_menu4);
		home_menu4.setOnClickListener(this);
		home_menu5 = (RelativeLayout) findViewById(R.id.home_menu5);
		home_menu5.setOnClickListener(this);
	}

	/**
	 * Dispatches on the id of the tapped fixed menu layout. The intent, bundle and login toast are
	 * built up front, but each branch uses only the parts it needs; the toast is shown only on the
	 * not-logged-in paths.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		final SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();
		Toast mToast = Toast.makeText(mContext, R.string.needlogin,
				Toast.LENGTH_LONG);

		if (v.getId() == R.id.home_menu1) {
			// An empty stored login email counts as logged out. The login screen is opened with
			// actionAfterLogin 8 and the toast explains why; otherwise the car marker screen opens
			// directly.
			if (Util.isStringEmpty(loginManager.getLoginEmail())) {
				intent.setClass(mContext, LoginActivity.class);
				intent.putExtra("com.norvitia.traffic.actionAfterLogin", 8);
				startActivity(intent);

				mToast.show();
			} else {
				intent.setClass(mContext, CarMarkerActivity.class);
				startActivity(intent);
			}
		} else if (v.getId() == R.id.home_menu2) {

			// The new-notice flag is cleared and new_tip3 hidden before the login check, so the
			// badge goes away even when the user is not logged in.
			if (SharePreferencesSettings.getBooleanValue(mContext,
					SHOW_TRAFFIC_MAP_NEW_NOTICE, true)) {
				SharePreferencesSettings.setBooleanValue(mContext,
						SHOW_TRAFFIC_MAP_NEW_NOTICE, false);
			}
			findViewById(R.id.new_tip3).setVisibility(View.GONE);

			// Passes 9 to BaseActivity.isLogin. When it returns false only the toast is shown
			// here; the traffic map opens only for a logged-in user.
			if (!this.isLogin(mContext, 9)) {
				mToast.show();
			} else {
				intent.setClass(mContext, TrafficMapActivity.class);
				startActivity(intent);
			}

		} else if (v.getId() == R.id.home_menu3) {
			// NearActivity reads "launch_type". "near" here contrasts with the "search" value the
			// voice listener sends.
			bundle.putString("launch_type", "near");
			intent.setClass(mContext, NearActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (v.getId() == R.id.home_menu4) {

			intent.setClass(mContext, InsurancePriceActivity.class);
			startActivity(intent);

			// Only the view is hidden. Unlike home_menu2, no preference is cleared, so showNewTip
			// decides its state on the next call.
			findViewById(R.id.new_tip4).setVisibility(View.GONE);
		} else if (v.getId() == R.id.home_menu5) {

			// 积分商城
			Main trafficApplacation = (Main) getApplication();
			// The session user id is AES-encrypted and hex-encoded for the page URL. An empty id
			// skips encryption, and the username parameter is then sent empty. A timestamp in
			// yyyyMMddHHmmss form is appended as t.
			String username = trafficApplacation.getSession_userid();
			String encryptingCode = "";
			String timeNow = Util.getDate("yyyyMMddHHmmss");

			try {
				if (!"".equals(username)) {
					AESEncryptor aes = new AESEncryptor();
					byte[] encrypted = aes.encrypt(username);
					encryptingCode = AESEncryptor.bytesToHex(encrypted);
				}

				Bundle bundleV = new Bundle();
				bundleV.putString("title", "积分商城");
				bundleV.putString("url",
						"http://www.traffic-portal.example/manager/jifenshop/index.php?username="
								+ encryptingCode + "&t=" + timeNow);
				intent.putExtras(bundleV);
				intent.setClass(this, WebViewActivity.class);
				startActivity(intent);

			} catch (Exception e) {
				// Any failure while encrypting or building the intent is only logged, and no web
				// page is opened.
				Log.e(TAG, "--- 调往积分商城 出错---");
				e.printStackTrace();
			}
		}
	}

	// 显示新图标
	private void showNewTip() {
		final SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();
		// The default of true means a user who never tapped home_menu2 sees new_tip3.
		if (sharePreferencesSettings.getBooleanValue(mContext,
				SHOW_TRAFFIC_MAP_NEW_NOTICE, true)) {
			findViewById(R.id.new_tip3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.new_tip3).setVisibility(View.GONE);
		}

		if (!sharePreferencesSettings.getBooleanValue(mContext,
				SHOW_MAINTAIN_NEW_NOTICE, true)) {
			findViewById(R.id.new_tip4).setVisibility(View.GONE);
		}

	}

	// 获取PM2.5数据
	private void getPMData() {
		// The response is delivered asynchronously to getPMDatahandler on the thread that created
		// it.
		GetPMDataRequest request = new GetPMDataRequest();
		request.getPMData(getPMDatahandler);
	}

	/**
	 * 获取PM数值后的处理
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Handler getPMDatahandler = new Handler() {
		// msg.what 300 carries the response body as a String. 310 and 311 both only show a
		// network-error toast, and any other code is ignored.
		@SuppressWarnings("unused")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int type = msg.what;
			Object obj = msg.obj;

			switch (type) {
			case 300:

				try {
					ObjectMapper mapper = new ObjectMapper();
					// Jackson parses the JSON body into an untyped Map. Parsing failures, a
					// missing "code" key or missing "obj" and "exhaust" maps all throw, and the
					// catch below only prints the trace.
					Map map = mapper.readValue((String) obj, Map.class);
					if (map != null) {
						String code = map.get("code").toString();
						// Only code "1" overwrites the cached PM and exhaust values. With any
						// other code, initPMData still runs and shows whatever values were cached
						// earlier.
						if ("1".equals(code)) {
							// 获取PM数据以及等级
							Map<String, Object> obj2 = (Map<String, Object>) map
									.get("obj");
							Map<String, Object> exhaust = (Map<String, Object>) map
									.get("exhaust");

							String PMvalve = obj2.get("PM").toString();
							String PM_quality = obj2.get("QUALITY").toString();
							String PM_pollutant = obj2.get("POLLUTANT")
									.toString();

							String exhaust_difference = exhaust
									.get("difference").toString();
							String exhaust_emission = exhaust.get("emission")
									.toString();

							final SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();
							SharePreferencesSettings.setStringValue(mContext,
									"PM_pollutant", PM_pollutant);
							SharePreferencesSettings.setStringValue(mContext,
									"PM_valve", PMvalve);
							SharePreferencesSettings.setStringValue(mContext,
									"PM_quality", PM_quality);
							SharePreferencesSettings.setStringValue(mContext,
									"exhaust_difference", exhaust_difference);
							SharePreferencesSettings.setStringValue(mContext,
									"exhaust_emission", exhaust_emission);

						}
						initPMData();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}

		};
	};

	// 初始化PM值
	private TextView PM_valve;
	private TextView PM_lvl;

	private TextView exhaust_weight;
	private TextView exhaust_change;
	private ImageView exhaust_arow;

	private RelativeLayout PM_layout;

	/**
	 * Reads only the values cached in preferences by getPMDatahandler, so it can redraw the PM
	 * panel without a new request. An empty cached pollutant level hides the panel instead.
	 */
	private void initPMData() {
		// 初始化PM值
		final SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();

		if (!Util.isStringEmpty(SharePreferencesSettings.getStringValue(
				mContext, "PM_pollutant"))) {

			// While PM data is shown, the panel replaces the top title bar.
			PM_layout.setVisibility(View.VISIBLE);
			topRelativeLayout.setVisibility(View.GONE);

			PM_valve.setText(SharePreferencesSettings.getStringValue(mContext,
					"PM_valve"));
			PM_lvl.setText(SharePreferencesSettings.getStringValue(mContext,
					"PM_quality"));

			// The cached level must be an integer string, or parseInt throws
			// NumberFormatException. The label colour follows ranges: 1–2 green, 3–4 orange, 5–6
			// red. For example, a cached "4" gives an orange label and the pm_bg_4 background.
			int PM_pollutant = Integer.parseInt(SharePreferencesSettings
					.getStringValue(mContext, "PM_pollutant"));

			// 5-6 红色 3-4橙色 1-2 绿色
			if (PM_pollutant <= 2) {
				PM_lvl.setBackgroundResource(R.color.PM_green);
			} else if (PM_pollutant >= 5) {
				PM_lvl.setBackgroundResource(R.color.PM_red);
			} else {
				PM_lvl.setBackgroundResource(R.color.PM_orange);
			}

			// Only levels 1 to 6 change the panel background. Any other number still gets a label
			// colour from the ranges above but keeps the previous background.
			switch (PM_pollutant) {
			case 1:
				// 优
				PM_layout.setBackgroundResource(R.drawable.pm_bg_1);
				break;
			case 2:
				// 良
				PM_layout.setBackgroundResource(R.drawable.pm_bg_2);
				break;
			case 3:
				// 轻度
				PM_layout.setBackgroundResource(R.drawable.pm_bg_3);
				break;
			case 4:
				// 中度
				PM_layout.setBackgroundResource(R.drawable.pm_bg_4);
				break;
			case 5:
				// 重度
				PM_layout.setBackgroundResource(R.drawable.pm_bg_5);
				break;
			case 6:
				// 严重
				PM_layout.setBackgroundResource(R.drawable.pm_bg_6);
				break;
			}

			// 车尾气
			exhaust_weight.setText(SharePreferencesSettings.getStringValue(
					mContext, "exhaust_emission"));
			// The cached difference must parse as a double. Its sign picks the arrow, and its
			// magnitude is shown with the 吨 unit.
			Double exhaust_difference = Double
					.parseDouble(SharePreferencesSettings.getStringValue(
							mContext, "exhaust_difference"));
			exhaust_change.setText(Math.abs(exhaust_difference) + "吨");
			// Only a positive change gets the red arrow, and zero counts as green. For example,
			// "-1.5" shows "1.5吨" with a green arrow, and "2" shows "2.0吨" with a red arrow.
			if (exhaust_difference > 0) {
				// 红色箭头
				exhaust_arow
						.setBackgroundResource(R.drawable.red_arrow);
			} else {
				// 绿色箭头
				exhaust_arow
						.setBackgroundResource(R.drawable.green_arrow);
			}

		} else {
			PM_layout.setVisibility(View.GONE);
		}

	}

	private void setAdapter() {
		gridView.setAdapter(this.menuAdapter);
	}

	private void setListener() {

		// Cell clicks are handled by the listener each cell gets in MenuAdapter.getView, so this
		// grid-level listener performs no action.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}

		});

		// The banner's current page index is passed to HomeManager, which decides what that banner
		// opens.
		scrollImage.setClick(new View.OnClickListener() {
			public void onClick(View v) {
				int position = scrollImage.getPosition();
				homeManager.setBannerAction(position);
			}
		});

		// 输入框
		this.rl_writing_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(HomeActivity.this,
						WritingSearchActivity.class));
				// Assumes this activity is hosted inside a parent activity. getParent() returns
				// null otherwise, and this call would throw.
				getParent().overridePendingTransition(R.anim.alpha_in,
						R.anim.alpha_out);
			}
		});

		// 语音
		this.img_voice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				voiceSearch();
			}
		});
		this.tv_voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceSearch();
			}
		});
	}

	private void voiceSearch() {
		// Any ongoing VoiceService playback is stopped before the recognizer opens. When no
		// instance exists, the stop call is skipped.
		VoiceService mVSInstance = VoiceService.getInstance();
		// 停止语音播报
		if (mVSInstance != null) {
			mVSInstance.stopPlayBack();
		}

		initiflytek();
	}

	/**
	 * 语音识别回调监听
	 */
	private RecognizerDialogListener mRecoListener = new RecognizerDialogListener() {
		// Accumulates the first candidate from each recognizer callback until the last one. It
		// lives in the listener, so its contents survive between callbacks of one session.
		private StringBuilder voiceText = new StringBuilder();

		@Override
		public void onResults(ArrayList<RecognizerResult> results,
				boolean isLast) {

			// The first candidate of each callback is collected, and NearActivity starts only once
			// the last callback arrives. The text reaches NearActivity through the static
			// Variable.searchKey and is kept in searchText for searchhandler.
			if (!results.isEmpty()) {
				voiceText.append(results.get(0).text);
			}
			if (isLast && voiceText.length() > 0) {
				searchText = voiceText.toString();
				voiceText.setLength(0);

				Intent intent = new Intent(mContext, NearActivity.class);
				intent.putExtra("launch_type", "search");

				Variable.searchKey = searchText;

				HomeActivity.this.startActivity(intent);
			}
		}

		@Override
		public void onEnd(SpeechError arg0) {
			// Emptying the buffer here stops text from an ended or failed session from being
			// prefixed to the next utterance.
			voiceText.setLength(0);
		}
	};

	/**
	 * poi点搜索回调结果解析
	 */

	private Handler searchhandler = new Handler() {
		// Same message protocol as getPMDatahandler: 300 carries the response string, while 310
		// and 311 show a network-error toast.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int type = msg.what;
			Object obj = msg.obj;

			switch (type) {
			case 300:
				try {
					List<Map<String, Object>> allList = new ArrayList<Map<String, Object>>();

					// ResponsePaseUtil turns the body into a map. A null map skips all handling,
					// and a missing "objlist" throws inside the loop and lands in the catch.
					ResponsePaseUtil oPaseUtil = ResponsePaseUtil
							.getInstance();
					Map<String, Object> map = oPaseUtil
							.parseResponse((String) obj);
					if (null != map) {

						ArrayList<Map<String, Object>> objlist = (ArrayList<Map<String, Object>>) map
								.get("objlist");

						for (int i = 0; i < objlist.size(); i++) {
							Map<String, Object> obj1 = objlist.get(i);
							allList.add(obj1);
						}
						// A non-empty result opens the video preview in mode 2, tagged "VR", with
						// the full list passed as a Serializable extra.
						if (!allList.isEmpty()) {
							Intent intent = new Intent();
							intent.setClass(HomeActivity.this,
									VideoPointPreviewActivity.class);
							intent.putExtra("com.norvitia.traffic.videopreviewmode",
									2);
							intent.putExtra("com.norvitia.traffic.searchBy", "VR");

							// The spoken text is attached only when it is non-empty, so the
							// preview screen may receive no searchText extra.
							if (!Util.isStringEmpty(searchText)) {
								intent.putExtra("com.norvitia.traffic.searchText",
										searchText);
							}

							Bundle bundle = new Bundle();
							bundle.putSerializable("allList",
									(Serializable) allList);
							intent.putExtras(bundle);
							HomeActivity.this.startActivity(intent);
							StatService
									.onEvent(
											mContext,
											"LaunchVoiceSearch",
											com.norvitia.traffic.fusion.Variable.DEVICE_ID); // 语音搜索
						} else {
							// An empty result list is reported to the user and logged as a
							// FAIL_NO_DATA statistics event.
							Toast.makeText(mContext, "未找到路况", Toast.LENGTH_SHORT)
									.show();
							StatService.onEvent(mContext, "LaunchVoiceSearch",
									"FAIL_NO_DATA");
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * 初始化语音识别
	 */
	private void initiflytek() {

		// The dialog, SpeechUser login and engine settings are set up on the first call only.
		// Later calls just show the same dialog again.
		if (recognizerDialog == null) {
			recognizerDialog = new RecognizerDialog(this, "appid="
					+ Variable.App_id);
			SpeechUser.getUser().login(HomeActivity.this, null, null,
					"appid=" + Variable.App_id, loginListener);// 登录

			recognizerDialog.setListener(mRecoListener);
			// Uses the "poi" recognition engine with a fixed province-and-city parameter.
			recognizerDialog.setEngine("poi", "江苏省南京市", null);
		}

		// The dialog is shown right after the login call starts. Login failures arrive separately
		// through loginListener.onEnd.
		recognizerDialog.show();
	}

	/**
	 * 语音登陆回调监听
	 */
	private SpeechListener loginListener = new SpeechListener() {

		@Override
		public void onEvent(int arg0, Bundle arg1) {
		}

		@Override
		public void onEnd(SpeechError error) {
			// A non-null error means the iFlytek login failed. It is shown as a toast and recorded
			// as a statistics event. A null error means success and needs no action.
			if (error != null) {
				Toast myToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
				myToast.setText("连接失败");
				myToast.show();
				StatService.onEvent(mContext, "LaunchVoiceSearch",
						"FAIL_VOICE_LOGIN_FAIL");
			}

		}

		@Override
		public void onData(byte[] arg0) {

		}
	};

	private Handler newstimeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// Looks for a hidden div with id jtonline. The substring skips 42 characters, which is
			// the length of the marker text searched for, and takes everything up to the next
			// "</div>" as the date string.
			String newsXmlString = msg.obj.toString();
			String date = "";
			if (newsXmlString != null && !"".equals(newsXmlString)
					&& newsXmlString
							.indexOf("<div id=\"jtonline\" style=\"display: none;\">") != -1) {
				newsXmlString = newsXmlString.substring(newsXmlString
						.indexOf("<div id=\"jtonline\" style=\"display: none;\">") + 42);
				date = newsXmlString.substring(0, newsXmlString.indexOf("</div>"));
				String date_old =SharePreferencesSettings.getStringValue(mContext, "news_date");

			}
		}
	};

	private BroadcastReceiver mLocationFinishBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the video list each time the location-finished broadcast arrives.
			homeManager.getHomeVideo();// 定位后再加载视频列表
		}
	};

	// 蒙版有关广播接收
	private BroadcastReceiver mShowMaskReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Follows the same delayed and flag-gated logic as onResume, so the broadcast shows
			// the overlay only if it has not been shown yet.
			if (IntroductionActivity.needShowHomeMask) {
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showMask();
						IntroductionActivity.needShowHomeMask = false;
					}
				}, 500);
			}

		}
	};

	// android创建蒙板
	@SuppressLint("NewApi")
	private void showMask() {
		try {
			View inflate = LayoutInflater.from(
					getApplicationContext()).inflate(R.layout.mask, null);
			// Display width and height come from the default display in pixels. The width is used
			// to place the third hint image.
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();

			// The popup is sized to match the parent in both directions and is given the inflated
			// mask layout as its content. A transparent background together with focusable and
			// outside-touchable lets it be dismissed and stops touches from reaching the screen
			// underneath.
			final PopupWindow popupWindow = new PopupWindow(
					findViewById(R.id.mask_rl), ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setContentView(inflate);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);

			RelativeLayout mask_rl = (RelativeLayout) inflate
					.findViewById(R.id.mask_rl);

			final int mWidth = w;
			final int mHeight = h;

			int[] location = new int[2];

			// 图1首页-行车档案
			home_menu1.getLocationOnScreen(location);
			ImageView imageView1 = new ImageView(mContext);
			imageView1.setImageResource(R.drawable.home_intro_img1);
			// The first hint image is placed on home_menu1's screen x, shifted right by one eighth
			// of the menu icon width. For example, an 80 px icon gives a 10 px shift. Its y places
			// it one icon height above the button row's top edge.
			imageView1.setX(location[0]
					+ findViewById(R.id.home_menu_img1).getWidth() / 8);
			imageView1.setY(findViewById(R.id.home_btn_ll).getTop()
					- findViewById(R.id.home_menu_img1).getHeight());

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mask_rl.addView(imageView1, lp1);

			// 图2 首页-道路信息
			home_menu2.getLocationOnScreen(location);
			// The second hint image reuses the location array, now filled for home_menu2. It is
			// placed at the bottom edge of the button row instead of above it.
			ImageView imageView2 = new ImageView(mContext);
			imageView2.setImageResource(R.drawable.home_intro_img2);
			imageView2.setX(location[0]
					+ findViewById(R.id.home_menu_img1).getWidth() / 8);
			imageView2.setY(findViewById(R.id.home_btn_ll).getBottom());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mask_rl.addView(imageView2, lp2);

			// 图3 首页-全功能
			ImageView imageView3 = new ImageView(mContext);
			imageView3.setImageResource(R.drawable.home_intro_img3);
			// The third hint image starts at half the screen width plus a quarter of home_menu1's
			// width. For example, a 720 px screen and a 160 px menu give x = 400. It sits one icon
			// height above the bottom divider.
			imageView3.setX(mWidth / 2
					+ findViewById(R.id.home_menu1).getWidth() / 4);
			imageView3.setY(findViewById(R.id.home_bottom_divider).getY()
					- findViewById(R.id.home_menu_img1).getHeight());
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mask_rl.addView(imageView3, lp3);

			// Shown as a drop-down below linearLayout_focus. Any exception during the build is
			// printed and the overlay is simply not shown.
			popupWindow.showAsDropDown(findViewById(R.id.linearLayout_focus));

			// A tap anywhere on the mask content closes the popup.
			inflate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A dialog form of the hint overlay that places a single image at home_menu1's on-screen
	 * position. It reads home_menu1, so it has to be built after initView has run.
	 */
	public class MaskDialog extends BaseDialog {

		private View convertView;

		public MaskDialog(Context context) {
			super(context);
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.mask, null);
			setContentView(convertView);
			initMaskView();
		}

		/**
		 * The themed constructor casts its context to Activity for setOwnerActivity, so it must be
		 * given an Activity or the cast throws ClassCastException.
		 */
		public MaskDialog(Context context, int theme) {
			super(context, theme);

			this.setOwnerActivity((Activity) context);
			mContext = context;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.mask, null);

			setContentView(convertView);

			initMaskView();
		}

		@SuppressLint("NewApi")
		private void initMaskView() {
			RelativeLayout mask_rl = (RelativeLayout) convertView
					.findViewById(R.id.mask_rl);

			int[] location = new int[2];
			home_menu1.getLocationOnScreen(location);
			ImageView imageView1 = new ImageView(mContext);
			imageView1.setImageResource(R.drawable.car_marker_intro_img1);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Screen coordinates from getLocationOnScreen are used directly as the image's x and y
			// inside the mask layout.
			imageView1.setX(location[0]);
			imageView1.setY(location[1]);
			mask_rl.addView(imageView1, lp1);

		}
	}

	/**
	 * 菜单适配器
	 */
	public class MenuAdapter extends BaseAdapter {
		/**
		 * Binds each menu map to a grid cell. It holds the same list object HomeActivity keeps in
		 * listData, and the grid reference is used by the news item to find its badge by tag.
		 */
		private LayoutInflater mInflater;
		private List<Map<String, Object>> list;
		private GridView gridView;

		public MenuAdapter(Context context, List<Map<String, Object>> list,
				GridView gridView) {
			this.mInflater = LayoutInflater.from(context);
			this.list = list;
			this.gridView = gridView;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the menu map, so callers must read the map from the
			// list.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell reuses the ViewHolder stored in its tag. Only a new cell is inflated
			// and looked up.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.home_menu_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.img_new = (ImageView) convertView.findViewById(R.id.img_newsIcon);
				holder.img_redtips = (Button) convertView.findViewById(R.id.img_redtips);
				holder.txt1 = (TextView) convertView.findViewById(R.id.ItemText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> map = list.get(position);
			// The id is compared as a String here, while the click handler below casts the same
			// value to Integer.
			String id = map.get("menuID").toString();
			Bitmap bitmap = (Bitmap) map.get("bitmap");
			// Tagging the badge with the menu id lets the news item (id 6) find its badge later
			// with findViewWithTag("6").
			holder.img_new.setTag(id);
			holder.img.setImageBitmap(bitmap);
			holder.txt1.setText((String) map.get("menuName"));

			// The red-tips button is hidden on every bind, so recycled cells never carry it over.
			holder.img_redtips.setVisibility(View.GONE);

			// Only the cell with id "12" passes both checks. Its icon is stored in voiceImageView
			// and set on or off from DrivingGuideService's state. When the service has no
			// instance, the bitmap from the map stays.
			if (!"1".equals(id) && !"7".equals(id) && !"11".equals(id)
					&& !"10".equals(id)) {
				if ("12".equals(id)) {
					voiceImageView = holder.img;
					DrivingGuideService mDGSInstance = DrivingGuideService
							.getInstance();
					if (mDGSInstance != null) {
						if (mDGSInstance.isDrivingGuideWorking()) {
							voiceImageView.setImageResource(R.drawable.menu_voice_on);
						} else {
							voiceImageView.setImageResource(R.drawable.menu_voice_off);
						}
					}
				}
			}

			// A new listener is attached on every bind, capturing this position's map, so a
			// recycled cell always acts for the item it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String timeNow = Util.getDate("yyyyMMddHHmmss");

					try {
						// A non-Integer "menuID" throws ClassCastException here. The outer catch
						// only logs it, and nothing opens.
						int menuID = (Integer) map.get("menuID");

						Intent intent = new Intent();

						switch (menuID) {

						// 文字搜索
						case 2:
							startActivity(new Intent(HomeActivity.this,
									WritingSearchActivity.class));
							getParent().overridePendingTransition(
									R.anim.alpha_in, R.anim.alpha_out);
							break;

						// 路况上报
						case 3:
								// Reporting needs a logged-in user and a known position. Either
								// coordinate equal to 0 counts as no position. The current
								// location is copied into the report_* statics for
								// TrafficReportActivity to read.
								if (Util.isStringEmpty(loginManager.getLoginEmail())) {
									Intent toLoginIntent = new Intent();
									toLoginIntent.setClass(mContext,
											LoginActivity.class);
									startActivity(toLoginIntent);

									Toast.makeText(mContext,
											R.string.report_need_login,
											Toast.LENGTH_LONG).show();
								} else if (Variable.latitude != 0
										&& Variable.longitude != 0) {
									Variable.report_latitude = Variable.latitude;
									Variable.report_longitude = Variable.longitude;
									Variable.report_address = Variable.address;

									Intent toTrafficReportIntent = null;
									toTrafficReportIntent = new Intent(
											HomeActivity.this,
											TrafficReportActivity.class);
									startActivity(toTrafficReportIntent);

								} else {
									Toast.makeText(mContext,
											R.string.report_location_not_found,
											Toast.LENGTH_SHORT).show();
								}
							break;

						// 摇一摇
						case 5:
							startActivity(new Intent(mContext,
									ShakeSearchActivity.class));
							break;

						// 新闻资讯
						case 6:

							// If no view with tag "6" is bound, this lookup returns null and the
							// next line throws. The catch then skips the timestamp save and the
							// page launch.
							ImageView newsNotice = (ImageView) gridView.findViewWithTag("6");
							newsNotice.setVisibility(View.GONE);
							// 保存修改时间
							SharePreferencesSettings.setStringValue(mContext,
									"news_date",
										Util.getDate("yyyyMMddHHmmss"));

							// The web page opens only if Util.isUrlLegal accepts the timestamped
							// URL. The news_date timestamp above is saved either way.
							if (Util.isUrlLegal("http://www.traffic-portal.example/zxnj/?page_id=307&t="
									 + timeNow)) {
								
								Intent intentData = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("title", "新闻资讯");
								bundle.putString("url","http://www.traffic-portal.example/zxnj/?page_id=307&t="
										 + timeNow);
								intentData.putExtras(bundle);
								// allowShare is passed only for the news page, not for the points
								// mall.
								intentData.putExtra("allowShare", true);
								intentData.setClass(HomeActivity.this,
										WebViewActivity.class);
								HomeActivity.this.startActivity(intentData);
							}
							break;

						// 公交线路
						case 7:
							startActivity(new Intent(HomeActivity.this,
									BusLineActivity.class));
							break;

						// 积分商城
						case 8:

							// Follows the same encryption and URL rules as home_menu5 in onClick.
							// An inner catch confines failures to this case.
							Main trafficApplacation = (Main) getApplication();
							String username = trafficApplacation
									.getSession_userid();
							String encryptingCode = "";

							try {
								if (!"".equals(username)) {
									AESEncryptor aes = new AESEncryptor();
									byte[] encrypted = aes
											.encrypt(username);
									encryptingCode = AESEncryptor
											.bytesToHex(encrypted);
								}

								Bundle bundleV_8 = new Bundle();
								bundleV_8.putString("title", "积分商城");
								bundleV_8.putString("url",
										"http://www.traffic-portal.example/manager/jifenshop/index.php?username="
												+ encryptingCode
												+ "&t=" + timeNow);
								intent.putExtras(bundleV_8);
								intent.setClass(HomeActivity.this, WebViewActivity.class);
								HomeActivity.this.startActivity(intent);

							} catch (Exception e) {
								Log.e(TAG, "--- 调往积分商城 出错---");
								e.printStackTrace();
							}

							break;

						case 10:
							startActivity(new Intent(HomeActivity.this,
									RegularBusActivity.class));
							break;

						// 挪车
						case 11:
							startActivity(new Intent(HomeActivity.this,
									MoveCarActivity.class));
							break;

						// 语音导航开关
						case 12: {
							final DrivingGuideService mDGSInstance = DrivingGuideService
									.getInstance();
							// When no service instance exists yet, the service is started and the
							// state is checked again 300 ms later. If the instance is still
							// missing then, nothing happens and the icon is unchanged.
							if (mDGSInstance == null) {
								// 服务尚未启动，启动后稍候再开启
								startService(new Intent(mContext,
										DrivingGuideService.class));
								final Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										// Cancelling inside the task ends the Timer's background
										// thread after this single run.
										timer.cancel();
										// View changes must happen on the UI thread, so the
										// service start and icon update are posted there from the
										// Timer thread.
										HomeActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												DrivingGuideService service = DrivingGuideService
														.getInstance();
												if (service != null) {
													service.start();
													voiceImageView.setImageResource(R.drawable.menu_voice_on);
													Log.e(TAG, "---voiceImageView is-"
															+ String.valueOf(voiceImageView));
													Log.e(TAG, "---voiceImageView set on---");
												}
											}
										});
									}
								}, 300);
							} else {
								HomeActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Flips the current state of the running service and keeps
										// the stored icon in sync. It relies on voiceImageView
										// having been set when the id-12 cell was bound.
										if (mDGSInstance.isDrivingGuideWorking()) {
											mDGSInstance.stop();
											Log.e(TAG, "---voiceImageView set off---");
											voiceImageView.setImageResource(R.drawable.menu_voice_off);
										} else {
											mDGSInstance.start();
											Log.e(TAG, "---voiceImageView set on---");
											voiceImageView.setImageResource(R.drawable.menu_voice_on);
										}
									}
								});
							}
							break;
						}
						// Ids without a case here, for example 1, 4 and 9, do nothing on tap.
						default:
							break;
						}
					} catch (Exception e) {
						Log.d(TAG, "---home menu error---");
						e.printStackTrace();
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * 语音导航菜单图标
	 */
	private ImageView voiceImageView;

	/**
	 * 控件容器
	 */
	public final class ViewHolder {
		/**
		 * Caches one cell's child views in its tag so that a recycled cell skips the findViewById
		 * lookups.
		 */
		public ImageView img;
		public ImageView img_new;
		public Button img_redtips;
		public TextView txt1;
	}
}
