/*
 * Launch screen that prepares app-wide state and then hands off to either the introduction screen
 * or the main screen. onCreate sets the static storage path, loads the welcome banner and ad when
 * the stored database version matches the app version, and starts the push SDK, optional
 * auto-login, location and two background services. It then posts a 323 message to mainHandler one
 * second later. Login replies flow through loginHandler, which fills LoginManager statics, the
 * Main application session and Variable.token, then syncs favorites through two further handlers
 * that cache server responses per user name. onStart runs run() on a new thread to fill the static
 * screen-size values in Variable.Size.
 */
package com.norvitia.traffic.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.igexin.sdk.PushManager;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.HomeManager;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.MainManager;
import com.norvitia.traffic.logic.SharedPreferencesManager;
import com.norvitia.traffic.logic.advertising.AdvertisingManager;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.FavoriteRequest;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.BitmapUtil;
import com.norvitia.traffic.util.FileUtils;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 启动页
 * 
 */
public class WelcomeActivity extends BaseActivity implements Runnable{
	/** 调试标签 */
	private static final String TAG = "WelcomeActivity";
	private static final int ADDTAG = 100;
	private static final int VERSION = 101;
	private static final int SILENTTIME = 102;
	private static final int EXIT = 103;
	/**
	 * Static, so the value stored by initGetuiPush is kept at class level rather than per activity
	 * instance.
	 */
	private static String MASTERSECRET = "";

	private Context mContext; // 定义本地变量mContext
	/**
	 * Reset to false on every onStart.
	 */
	boolean isDialogShowing = false;

	private TextView version_text = null;
        
    private boolean tIsRunning = true;

	// SharedPreferences介绍页偏好设置
	private SharedPreferences introdPreferences;
	private SharePreferencesSettings sharePreferencesSettings;
	private SharedPreferencesManager spm;
	private SimpleDateFormat formatter = null;
	private Date curDate = null;

	private String appkey = "";
	private String appsecret = "";
	private String appid = "";

	private RelativeLayout rl_bg = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.welcome_activity);
		// Must be looked up before initDefaultData, which passes rl_bg to showWelcomeAd; calling
		// it earlier would hand over null.
		rl_bg = (RelativeLayout)findViewById(R.id.rl_welcome);
		initSDCardPath();//初始化SDCard 中保存路径
		initDefaultData();//初始化banner信息
		initGetuiPush();//初始化个推

		LoginManager loginManager = new LoginManager(mContext);

		// Auto-login is asynchronous and its reply arrives in loginHandler; nothing here waits for
		// it, so the one-second navigation below can run before the reply is handled.
		if(loginManager.needAutoLogin()){
			Log.i(TAG, "Start auto Login");

			loginManager.autoLogin(loginHandler);
		}

		//获取位置信息
		Main trafficApplacation = (Main)getApplication();
		trafficApplacation.startLocationService();
		// A null instance is taken to mean the service is not running, so each service gets a
		// start request only then.
		if (TrafficDataService.getInstance() == null) {
			Intent serviceIntent = new Intent(mContext, TrafficDataService.class);
			startService(serviceIntent);
		}
		if (VoiceService.getInstance() == null) {
			Intent voiceIntent = new Intent(mContext, VoiceService.class);
			startService(voiceIntent);
		}
		// Sends the navigation message after one second. spm is assigned a few lines below, which
		// is in time because this handler cannot process the message until onCreate has returned
		// to the main loop.
		mainHandler.sendEmptyMessageDelayed(323, 1000);
		introdPreferences = getSharedPreferences("introduction", 0);

		spm = SharedPreferencesManager.getInstance(mContext);

		//隐藏ActionBar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// 检测 api level >= 11
			ActionBar actionBar = super.getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
	}

	/**初始化个推参数*/
	private void initGetuiPush(){
		tIsRunning = true;
		// Reads the push values from this app's manifest meta-data. getString returns null for an
		// absent key; PUSH_APPKEY is read with get() and toString() so a value Android parsed as a
		// number still works, and it stays null when absent.
		String packageName = getApplicationContext().getPackageName();		
		ApplicationInfo appInfo = null;
			try {
				appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA); 
				if(appInfo.metaData!=null){
																		
					 appid = appInfo.metaData.getString("PUSH_APPID");
					 appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
					 MASTERSECRET = appInfo.metaData.getString("PUSH_MASTERSECRET");
					 appkey = appInfo.metaData.get("PUSH_APPKEY")!=null?appInfo.metaData.get("PUSH_APPKEY").toString():null;
					
							
					 Log.e("appid is", appid);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} 
			
		// Initialization runs even when the package lookup failed, and uses the application
		// context rather than the activity.
		PushManager.getInstance().initialize(this.getApplicationContext());

	}

	/**
	 * Always sets the static path, even without storage. The directory and the QR image are only
	 * created when the directory is missing, so an image deleted from an existing directory is not
	 * written again. Any exception is logged and swallowed so startup continues.
	 */
	private void initSDCardPath() {
		try{
			//取得sdcard文件路径
			FusionCode.SDCARD_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/norvitia/smartTraffic/";
			if(FileUtils.getInstance().checkSDCard()){
				FileUtils.getInstance().setSDPATH(FusionCode.SDCARD_FILE_PATH);
				File sdcardfile = new File(FusionCode.SDCARD_FILE_PATH);
				if(!sdcardfile.exists()) {
					sdcardfile.mkdirs();
					File file = new File(FusionCode.SDCARD_FILE_PATH+"/zxnj_erweima.png");
					if(!file.exists()){
						Log.d(TAG, "---create zxnj_erweima.png---");
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zhixingnj_erweima);
						if(bitmap != null) {
							BitmapUtil.saveMyBitmap("zxnj_erweima", bitmap);
						}
					}
				}
			}
		}catch(Exception e){
			Log.e(TAG, "---create SDCard path error---");
			e.printStackTrace();
		}
	}

	/**
	 * Loads welcome banner and ad data only when the stored "dbversion" equals the current version
	 * code. On first install the default 0 does not match, e.g. stored 0 against version 12 skips
	 * both calls.
	 */
	private void initDefaultData() {
		// 读取sharedPreferences判断application  database版本号
		int oldVersion = SharePreferencesSettings.getIntValue(this, "dbversion", 0);//首次进入的时候，默认为0
		if(oldVersion == ApplicationUtil.getVersionCode(this)){
			HomeManager homeManager = new HomeManager(mContext, null, null, null, null, null);
			homeManager.getBannerDataWelcome();

			//获得广告信息urls
			AdvertisingManager adManager = new AdvertisingManager(this);
			//首先获得最新的广告数据
			adManager.getAdDataWelcome();
			adManager.showWelcomeAd(1, rl_bg);//只取第一个广告数据
		}

	}

	// 登录响应
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Handles the auto-login reply. 310 and 311 are only logged as network errors; 300
			// carries the response body.
			int flag = msg.what;
			Object response = msg.obj;

			switch(flag) {
			case 310:
			case 311:
				Log.e(TAG, "-- Login Failed! NETWORK_ERROR --");
				break;

			case 300:
				try {
					// The body is JSON parsed into a Map with Jackson; a "code" of "1" is handled
					// as success, anything else is logged.
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String,Object> map = mapper.readValue((String) response, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							Log.v(TAG, "--login Success --"+code);
							Map<String,Object> infoMap = (Map<String, Object>) map.get("obj");
							// Each field is read with toString(), so a missing key throws. The
							// catch below prints it, and every later step, including the session
							// update and favorites sync, is skipped.
							String username = infoMap.get("username").toString();
							String email = infoMap.get("email").toString();
							String userid = infoMap.get("userid").toString();
							String mobile = infoMap.get("mobile").toString();
							String iuid = infoMap.get("iuid").toString();

							//用户积分，用户经验
							Map<String,Object> integralMap = (Map<String, Object>) map.get("in");
							String integral = integralMap.get("INTEGRAL").toString();
							String experience = integralMap.get("INTEGRALALL").toString();

							//存储token字段
							Variable.token = infoMap.get("token").toString();

							// Setters run only for non-empty values, so an empty field keeps
							// whatever LoginManager held before.
							if (!Util.isStringEmpty(iuid)) LoginManager.setMemberId(iuid);
							if (!Util.isStringEmpty(mobile)) LoginManager.setMobile(mobile);
							if (!Util.isStringEmpty(username)) LoginManager.setNickName(username);
							if (!Util.isStringEmpty(integral)) LoginManager.setIntegral(integral);
							if(!Util.isStringEmpty(experience)) LoginManager.setExperience(experience);

							/* 记录登录信息 */
							ArrayList list = (ArrayList)infoMap.get("usercars");
							Main trafficApplacation = (Main)getApplication();
							trafficApplacation.setSession_username(username);
							trafficApplacation.setSession_email(email);
							trafficApplacation.setSession_userid(userid);
							trafficApplacation.setSession_mobile(mobile);
							trafficApplacation.setSession_iuid(iuid);
							trafficApplacation.setSession_islogin(true);

							//登陆成功之后查看收藏是否有内容，如果已经有收藏，就用本地的更新服务器的
							FavoriteManager fm = new FavoriteManager();
							// Favorites sync: a non-empty local list is uploaded to the server;
							// when the local data has no "list" key the server copy is fetched
							// instead; an empty list does neither.
							String loginUserName = username;
							String loginPWD = SharePreferencesSettings.getStringValue(mContext, "loginPWD");
							Map<String,Object> favoriteMap =  fm.getMyFavoriteNew();
							if(favoriteMap.get("list")!=null){
								List<Map<String, Object>> myFavoriteList = (List<Map<String, Object>>) favoriteMap.get("list");
								if(!myFavoriteList.isEmpty()){//非空
									// Point numbers are joined with a trailing comma, e.g. A1 and
									// B2 give "A1,B2,".
									String pointnos = "";
									for(int i=0; i<myFavoriteList.size(); i++) {
										Map<String, Object> fmp = myFavoriteList.get(i);
										String pointno = (String) fmp.get("POINT_NO");
										pointnos+=pointno+",";
									}
									FavoriteRequest fr = new FavoriteRequest();
									fr.addUserFavoritesByNew(pointnos, loginUserName, loginPWD, "1", addFavoriteshandler);
								}
							}else{ //无缓存的时候，从服务器获取
								FavoriteRequest fr = new FavoriteRequest();
								String mapX = "";
								String mapY = "";
								// Coordinates are sent only if at least one is non-zero; with both
								// at 0 the request gets empty strings.
								if(Variable.longitude!=0d||Variable.latitude!=0d){
									mapX = Variable.longitude+"";
									mapY = Variable.latitude+"";
								}
								fr.newGetMyFavourite(loginUserName, loginPWD, mapX, mapY, getFavoritesCatchhandler);
							}

							// After login, a running TrafficDataService is asked for licence info;
							// otherwise it is started.
							if (TrafficDataService.getInstance() != null) {
								TrafficDataService trafficService = TrafficDataService.getInstance();
								trafficService.getLicenceInfo();
							} else {
								Intent serviceIntent = new Intent(mContext, TrafficDataService.class);
								startService(serviceIntent);
							}

						} else {
							Log.e(TAG, "-- Login Failed! --"+code);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
	/**登陆成功之后获取缓存的内容*/
	private Handler getFavoritesCatchhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stores the fetched favorites response under loginUserName + "FavoritesCatch". save
			// is used when no value exists and update otherwise, so each user name has one cached
			// entry. Replies 310 and 311 are ignored.
			int flag = msg.what;
			Object response = msg.obj;

			switch(flag) {
			case 310:
			case 311:
				break;

			case 300:
				//存储到本地
				CacheOpt db = new CacheOpt();
				// The user name comes from shared preferences here, not from the login reply.
				String loginUserName = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
				String oldResponse = db.getValue(loginUserName+"FavoritesCatch", mContext);
				if(oldResponse==null){ //首次，保存
					db.save(loginUserName+"FavoritesCatch", (String) response, mContext);
				}else{//更新
					db.update(loginUserName+"FavoritesCatch", (String) response, mContext);
				}
				break;
			}
		}
	};
	/**上传收藏*/
	private Handler addFavoriteshandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int flag = msg.what;
			Object response = msg.obj;

			switch(flag) {
			case 310:
			case 311:
				Log.e(TAG, "-- addFavoriteshandler Failed! NETWORK_ERROR --");
				break;

			case 300:
				try{
					// The upload reply is parsed with ResponsePaseUtil. On code "1" the reply
					// itself replaces the user's cached favorites, so the local cache follows the
					// server.
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) response);
					if(map!=null&&map.get("code")!=null){
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							FavoriteManager fm = new FavoriteManager();
							String loginUserName = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
							//存储到本地，并且更新成服务器的收藏
							CacheOpt db = new CacheOpt();
							String oldResponse = db.getValue(loginUserName+"FavoritesCatch", mContext);
							if(oldResponse==null){
								db.save(loginUserName+"FavoritesCatch", (String) response, mContext);
							}else{
								db.update(loginUserName+"FavoritesCatch", (String) response, mContext);
							}
							List<Map<String,Object>> myFLst = new ArrayList<Map<String,Object>>();
							// addMyFavorite receives a newly created empty list.
							fm.addMyFavorite(myFLst);
						} else {
							Log.e(TAG, "-- addFavoriteshandler Failed! --"+code);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		isDialogShowing = false;

		// A new thread runs run() on every onStart, keeping network and size setup off the main
		// thread. Nothing joins it, so mainHandler may navigate before it finishes.
		Thread mainThread = new Thread(this);// 新建线程
		mainThread.start();// 运行线程
	}

	@Override
	public void run() {
			// 获取当前设备当前网络状态
			NetWorkUtil.initNetworkInfo(this);
			//获得网络状态
			NetWorkUtil.getNetworkType(this);
			MainManager.init(this);

			// CONTENT_HEIGHT is the screen height minus the status bar estimate, e.g.
			// SCREEN_HEIGHT 800 with STATUS_HEIGHT 38 gives 762. SCREEN_HEIGHT and SCREEN_WIDTH
			// are read here, not set, so they must be filled in before this runs.
			Variable.Size.STATUS_HEIGHT = dip2px(this, 25);
			Variable.Size.CONTENT_HEIGHT = Variable.Size.SCREEN_HEIGHT - Variable.Size.STATUS_HEIGHT;//设置预估高度，根据屏幕高宽设置

			// 设置屏幕尺寸
			switch (Variable.Size.SCREEN_WIDTH) {
			case 240:
				Variable.Size.SCREEN_SIZE = 1;
				break;
			case 320:
				Variable.Size.SCREEN_SIZE = 2;
				break;
			case 480:
				if (Variable.Size.SCREEN_HEIGHT == 800) {
					Variable.Size.SCREEN_SIZE = 3;
				} else {
					Variable.Size.SCREEN_SIZE = 4;
				}
				break;
			case 640:
				Variable.Size.SCREEN_SIZE = 5;
				break;
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is acted on and held-key repeats are skipped. The event still goes
		// to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 退出功能
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drives navigation. 323 performs the switch, while 310, 311 and 321 only resend 323, so each
	 * ends in the same navigation.
	 */
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 310:
			case 311:
				// 网络错误，直接跳转
				mainHandler.sendEmptyMessage(323);
				break;
			case 323:
				// app_introd_flag holds a version code. Any mismatch sets guideImgState and opens
				// the introduction. That includes the default 0 on first install and an older
				// value after an upgrade.
				int versionCode = SharePreferencesSettings.getIntValue(mContext, "app_introd_flag", 0);
				if(versionCode != ApplicationUtil.getVersionCode(mContext)){//首次进入引导页
					spm.putBoolean("guideImgState", true);
					Intent i = new Intent();
					i.setClass(mContext, IntroductionActivity.class);
					startActivity(i);
					WelcomeActivity.this.finish();
				}else{
					// 跳转到主页面
					Intent intent = new Intent();
					intent.setClass(mContext, MainActivityGroup.class);
					// CLEAR_TOP with NEW_TASK puts the main group at the top of the task, removing
					// any activities above an existing instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					// Reports the current data-saving and voice settings to StatService on each
					// launch that reaches the main screen. flowMode defaults to 0, reported as
					// OFF, and voiceSpeechMode defaults to 1, reported as ON.
					int flowmode = SharePreferencesSettings.getIntValue(mContext, "flowMode", 0);
					if(flowmode==0){
						StatService.onEvent(mContext, "DataSavingMode", "OFF");
					}else{
						StatService.onEvent(mContext, "DataSavingMode", "ON");
					}

					int VoiceSpeechMode = SharePreferencesSettings.getIntValue(mContext, "voiceSpeechMode", 1);
					if(VoiceSpeechMode==0){//关闭
						StatService.onEvent(mContext, "VoiceSpeechMode", "OFF");
					}else{//开启
						StatService.onEvent(mContext, "VoiceSpeechMode", "ON");
					}

					WelcomeActivity.this.finish();
				}


				break;
			case 321:
				mainHandler.sendEmptyMessage(323);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume here and StatService.onPause below are paired so the time spent on
		// this page is measured.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
}
