/*
 * Application subclass that sets up app-wide state, holds the logged-in user's session values and
 * runs the Baidu location client. onCreate registers a receiver for "gsmcc_finish", stores this
 * object as the singleton, initialises the server URL, the map SDK, the data file path and the
 * screen size, and creates the shared ReportManager. startLocationService builds and starts a
 * LocationClient whose listener filters fixes to a fixed coordinate box. Accepted fixes are
 * written into the shared Variable fields, sent to the server through UpdateRequest when they
 * moved, and announced with ACTION_LOCATION_FINISH and other broadcasts.
 */
package com.norvitia.traffic.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.logic.MainManager;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.service.request.UpdateRequest;
import com.norvitia.traffic.util.FileUtils;

import java.io.File;

/**
 * Description:Data main Application
 */
public class Main extends Application {

	private static String TAG = Main.class.getSimpleName();
	/**
	 * Static and assigned at the end of onCreate, so getReportManager returns null until the
	 * Application has been created.
	 */
	private static ReportManager reportManager = null;
	/**
	 * Set in onCreate, so getInstance returns null if called before the Application is created.
	 */
	private static Main mInstance = null;

	public LocationClient mLocationClient = null;
	/**
	 * Created with the Application object and reused by every LocationClient that
	 * startLocationService builds.
	 */
	public MyLocationListenner mLocationListener = new MyLocationListenner();

	public boolean m_bKeyRight = true;
	public boolean GotNotice = false;
	public boolean showedMainToast = false;

	/**
	 * 定位完成时发出的广播
	 */
	public static final String ACTION_LOCATION_FINISH = "com.norvitia.traffic.LocationFinish";

	/**
	 * Unlike the username, email and userid getters, this returns the raw field, which may be
	 * null.
	 */
	public String getSession_mobile() {
		return session_mobile;
	}

	public String getSession_isfirst() {
		return session_isfirst;
	}

	public String getSession_recommend() {
		return (session_recommend != null) ? session_recommend : "";
	}

	public void setSession_mobile(String session_mobile) {
		this.session_mobile = session_mobile;
	}

	public void setSession_recommend(String session_recommend) {
		this.session_recommend = session_recommend;
	}

	public void setSession_isfirst(String session_isfirst) {
		this.session_isfirst = session_isfirst;
	}

	private String session_mobile; // 手机号
	private String session_recommend; // 推荐人手机号
	private String session_isfirst; // 是否首次

	private Boolean session_islogin = false;

	public Boolean getSession_islogin() {
		return session_islogin;
	}

	public void setSession_islogin(Boolean session_islogin) {
		this.session_islogin = session_islogin;
	}

	private String session_username; // 用户昵称(第三方)
	public String getSession_username() {
		return (session_username != null) ? session_username : "";
	}

	public void setSession_username(String session_username) {
		this.session_username = session_username;
	}

	private String session_email; // 用户邮箱(第三方)

	public String getSession_email() {
		return (session_email != null) ? session_email : "";
	}

	public void setSession_email(String session_email) {
		this.session_email = session_email;
	}

	private String session_userid; // 用户id

	public String getSession_userid() {
		return (session_userid != null) ? session_userid : "";
	}

	public void setSession_userid(String session_userid) {
		this.session_userid = session_userid;
	}

	public boolean isGotNotice() {
		return GotNotice;
	}

	public void setGotNotice(boolean gotNotice) {
		GotNotice = gotNotice;
	}

	public boolean isShowedMainToast() {
		return showedMainToast;
	}

	public void setShowedMainToast(boolean showedMainToast) {
		this.showedMainToast = showedMainToast;
	}

	private String session_iuid = null; // 百度推送 iuid
	public String getSession_iuid() {
		return session_iuid;
	}

	public void setSession_iuid(String session_iuid) {
		this.session_iuid = session_iuid;
	}

	/**
	 * 收到 "gsmcc_finish" 广播时停止定位并释放定位客户端
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopLocationService();
			// Nulling the client after stopping it makes the next startLocationService build a
			// fresh client with the listener and options, instead of restarting the old one.
			mLocationClient = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("gsmcc_finish");
		registerReceiver(mFinishReceiver, mFilter);

		mInstance = this;

		MainManager.initServerUrl(this);

		/**
		 * 使用百度地图SDK之前初始化context信息
		 */
		SDKInitializer.initialize(this);

		// Leaves FusionCode.ECMC_FILE_PATH unchanged when the package name matches none of the
		// three known packages.
		intiDataFilePath();

		initDeviceInfo();

		reportManager = new ReportManager(this);
	}

	public static Main getInstance() {
		return mInstance;
	}

	private void intiDataFilePath() {

		//动态获取地址
		String packageName = getPackageName();
		if("com.norvitia.longhootraffic".equals(packageName)){
			FusionCode.ECMC_FILE_PATH = "/data/data/com.norvitia.longhootraffic/files/";
		}else if("com.norvitia.traffic".equals(packageName)){
			FusionCode.ECMC_FILE_PATH = "/data/data/com.norvitia.traffic/files/";
		}else if("com.norvitia.cmcctraffic".equals(packageName)){
			FusionCode.ECMC_FILE_PATH = "/data/data/com.norvitia.cmcctraffic/files/";
		}
	}

	private void initDeviceInfo() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		// Pixel size of the display in the orientation the app has when it starts; it is not
		// refreshed later here.
		FusionCode.deviceWidth = dm.widthPixels;
		FusionCode.deviceHeight = dm.heightPixels;
	}

	private void initSDCardPath() {

		// 以下是创建SD卡路径
		FusionCode.SDCARD_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/norvitia/smartTraffic/";

		// The external directory is created only when FileUtils reports the SD card as usable;
		// otherwise only the path string is set.
		boolean flag = FileUtils.getInstance().checkSDCard();
		if (flag) {

			FileUtils.getInstance().setSDPATH(FusionCode.SDCARD_FILE_PATH);
			File sdcardfile=new File(FusionCode.SDCARD_FILE_PATH);
			if(!sdcardfile.exists())
			{
				sdcardfile.mkdirs();
			}
		}
	}

	/**
	 * 设置定位参数
	 */
	private void setLocationOption() {

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);
		option.setCoorType("bd09ll"); // 设置返回的定位结果坐标系
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true); // 需要 POI 附加描述信息
		option.setAddrType("all"); // 返回完整地址信息
		// With a 60 000 ms scan span the client requests a fix about once a minute until stopped.
		option.setScanSpan(1000 * 60); // 定位请求间隔 60 秒
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置网络优先
		option.setPoiNumber(10); // 最多返回 POI 个数
		option.disableCache(true);

		mLocationClient.setLocOption(option);
	}

	public void startLocationService() {
		// The listener and options are applied before start so the first fix already uses them; a
		// client that only stopped is simply restarted.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this); // 声明LocationClient类
			mLocationClient.registerLocationListener(mLocationListener); // 注册监听函数
			setLocationOption();
			mLocationClient.start(); // 客户端开启定位
		} else if (!mLocationClient.isStarted()) {
			mLocationClient.start(); // 客户端开启定位
		}
	}

	public void stopLocationService() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	public static ReportManager getReportManager() {
		return reportManager;
	}

	public class MyLocationListenner implements BDLocationListener {

		/**
		 * Passed to UpdateRequest.sendpoi; its handleMessage only calls the default, so server
		 * replies get no handling here.
		 */
		private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				Log.d(TAG, "======定位完成onReceiveLocation=======");
				if (!isLocationValid(location.getLatitude(), location.getLongitude()))
					return;

				// Must run before Variable.latitude and longitude are overwritten below, because
				// checkPoi compares the new fix with those fields; after the update it would
				// always see no movement.
				checkPoi(location.getLatitude(), location.getLongitude(), location.getAddrStr());

				// Movement is judged against Variable.last_latitude and last_longitude with a
				// ±0.01 degree box. For example, with last_latitude 32.000, a fix at 32.005 stays
				// inside [31.99, 32.01] and returns early, while 32.020 is outside and leads to
				// the "playinbackground" broadcast.
				double basekey = 0.01;
				Double now_latitude = location.getLatitude();
				Double now_longitude = location.getLongitude();
				Double latitude1 = Variable.last_latitude - basekey;
				Double latitude2 = Variable.last_latitude + basekey;
				Double longitude2 = Variable.last_longitude + basekey;
				Double longitude3 = Variable.last_longitude - basekey;
				Variable.latitude = location.getLatitude();
				Variable.longitude = location.getLongitude();
				// The address is replaced only for network fixes; other fix types keep the
				// previous Variable.address.
				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					Variable.address = location.getAddrStr();
					Log.d(TAG, "======address======="+Variable.address);
				}
				// Sent for every accepted fix before the movement test, so listeners hear about it
				// even when the early return follows.
				Intent intent = new Intent(ACTION_LOCATION_FINISH);
				sendBroadcast(intent);
				if ((latitude1 <= now_latitude) && (now_latitude <= latitude2) && (longitude3 <= now_longitude)
						&& (now_longitude <= longitude2)) {

					// 地址未变 • do nothing
					return;

				} else

				{
					if (Variable.latitude != 0 && Variable.longitude != 0) {
						Intent broadCastIntent = new Intent("com.norvitia.traffic.playinbackground");
						sendBroadcast(broadCastIntent);
					}
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation != null) {
				Log.d(TAG, "======定位完成onReceivePoi=======");
				// Unlike onReceiveLocation, an out-of-range fix still falls through to the
				// ACTION_LOCATION_FINISH broadcast, only without updating Variable.
				if (isLocationValid(poiLocation.getLatitude(), poiLocation.getLongitude())) {

					checkPoi(poiLocation.getLatitude(), poiLocation.getLongitude(), poiLocation.getAddrStr());

					Variable.latitude = poiLocation.getLatitude();
					Variable.longitude = poiLocation.getLongitude();
					if (poiLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
						Variable.address = poiLocation.getAddrStr();
					}
				}

				Intent intent = new Intent(ACTION_LOCATION_FINISH);
				sendBroadcast(intent);
			}
		}

		/**
		 * 检查定位, 位置变化时向服务器上报
		 */
		private void checkPoi(double now_latitude, double now_longitude, String now_address) {
			double basekey = 0.01;
			Double latitude = Variable.latitude;
			Double longitude = Variable.longitude;
			// A stored position of 0,0 means no earlier fix is recorded, so the first fix is
			// always reported to the server.
			if (latitude == 0 && longitude == 0) {

				UpdateRequest ur = new UpdateRequest();
				ur.sendpoi(handler, now_latitude, now_longitude, now_address, session_userid, session_iuid);

			} else {
				Double latitude1 = latitude - basekey;
				Double latitude2 = latitude + basekey;
				Double longitude2 = longitude + basekey;
				Double longitude3 = longitude - basekey;

				// Reports only when the new fix leaves the ±0.01 degree box around the stored one.
				// For example, stored longitude 118.80 gives [118.79, 118.81], so 118.805 is
				// skipped and 118.82 is sent.
				if ((latitude1 <= now_latitude) && (now_latitude <= latitude2) && (longitude3 <= now_longitude)
						&& (now_longitude <= longitude2)) {

					// 地址未变 • do nothing
				} else {
					UpdateRequest ur = new UpdateRequest();
					ur.sendpoi(handler, now_latitude, now_longitude, now_address, session_userid, session_iuid);
				}
			}
		}
	}

	/**
	 * 检查经纬度是否在有效范围内
	 * 
	 * @param bd_latitude
	 * @param bd_longitude
	 * @return 在范围内返回 true
	 */
	private boolean isLocationValid(double bd_latitude, double bd_longitude) {
		// Accepts only fixes within ±1.0 degree of 32.047962, 118.790600, that is latitude
		// 31.047962 to 33.047962 and longitude 117.7906 to 119.7906.
		double basekey = 1.0;
		Double test_wgs84_latitude1 = 32.047962 - basekey;
		Double test_wgs84_latitude2 = 32.047962 + basekey;
		// The "1" longitude bound is the upper one and the "2" bound the lower one, the reverse of
		// the latitude pair; the condition below uses them in that order.
		Double test_wgs84_longitude1 = 118.790600 + basekey;
		Double test_wgs84_longitude2 = 118.790600 - basekey;
		boolean result = true;
		if ((test_wgs84_latitude1 <= bd_latitude) && (bd_latitude <= test_wgs84_latitude2)
				&& (test_wgs84_longitude2 <= bd_longitude) && (bd_longitude <= test_wgs84_longitude1)) {

		} else {

			// Rejected fixes are logged with their coordinates, and the caller then skips the
			// server report and the Variable update.
			result = false;
			Log.e(TAG, "---定位错误的经纬度 = " + bd_latitude + "; " + bd_longitude);
		}
		return result;
	}
	
	
}
