package com.norvitia.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvitia.traffic.activity.AboutActivity;
import com.norvitia.traffic.activity.AppUpdateActivity;
import com.norvitia.traffic.activity.FavoriteActivity;
import com.norvitia.traffic.activity.FindActivity;
import com.norvitia.traffic.activity.HomeActivity;
import com.norvitia.traffic.activity.IntroductionActivity;
import com.norvitia.traffic.activity.SettingActivity;
import com.norvitia.traffic.activity.UserCenterActivity;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.WelcomeActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.search.WritingSearchActivity;
import com.norvitia.traffic.activity.report.TrafficReportActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.appupdate.Installer;
import com.norvitia.traffic.server.BackendServer;
import com.norvitia.traffic.server.Reply;
import com.norvitia.traffic.services.DrivingGuideService;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.SmartTrafficWidgetProvider;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app's shell from its start: splash, introduction, the tab screen, home, notice and ads,
 * update, settings, web pages, the exit dialog, shake and the home-screen widget, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private BackendServer server;
	private Context app;
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	@Before
	public void setUp() {
		server = TestSupport.server();
		server.getStore().reset();
		app = TestSupport.app();
		// Process state the app keeps in statics: each test is a fresh start of the process.
		Variable.isShowNotice = false;
		Variable.isCheckUpdate = false;
		Variable.latitude = 0;
		Variable.longitude = 0;
		Variable.report_latitude = 0;
		Variable.report_longitude = 0;
		IntroductionActivity.needShowHomeMask = false;
		// The host's device has an accelerometer and a mounted card.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
	}

	// ---- 1. Start ----

	@Test
	public void firstRunShowsTheIntroductionThenTheMainScreen_aLaterRunGoesStraightToIt() throws Exception {
		Intent next = launchApp();
		assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
		IntroductionActivity intro = (IntroductionActivity) TestSupport.follow(next);

		// A fling to the left shows the next page and its dot; the last page holds the go button.
		ViewFlipper flipper = (ViewFlipper) intro.findViewById(R.id.flipper_introduction);
		assertTrue(intro.onFling(touch(MotionEvent.ACTION_DOWN, 300), touch(MotionEvent.ACTION_UP, 40), -800, 0));
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(R.drawable.point_da, resOf((ImageView) intro.findViewById(R.id.imageview2)));
		intro.onFling(touch(MotionEvent.ACTION_DOWN, 300), touch(MotionEvent.ACTION_UP, 40), -800, 0);
		assertEquals(2, flipper.getDisplayedChild());
		intro.findViewById(R.id.introdution_go_btn).performClick();
		assertTrue(intro.isFinishing());

		// Nobody is logged in: the main screen, with the login screen above it (action 3).
		Intent login = TestSupport.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(3, login.getIntExtra("com.norvitia.traffic.actionAfterLogin", 0));
		MainActivityGroup main = (MainActivityGroup) TestSupport.follow(TestSupport.nextStarted());
		assertTrue(main.getLocalActivityManager().getActivity("home") instanceof HomeActivity);
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.pageContainer)).getChildCount());

		// The next start of the same version skips the introduction.
		Intent again = launchApp();
		assertEquals(MainActivityGroup.class.getName(), again.getComponent().getClassName());
	}

	// ---- 2. Tabs ----

	@Test
	public void bottomBarSwitchesTabs_myTabFollowsTheStoredMember_redPoint() throws Exception {
		MainActivityGroup main = openMain();
		GridView tabs = (GridView) main.findViewById(R.id.tabGridView);
		assertEquals(4, tabs.getChildCount());

		clickTab(main, 1);
		assertTrue(main.getLocalActivityManager().getActivity("favor") instanceof FavoriteActivity);
		assertEquals(1, main.getMainActivityGroupSelectedIndex());
		clickTab(main, 2);
		assertTrue(main.getLocalActivityManager().getActivity("find") instanceof FindActivity);

		// "My" is the login page while no member id is stored, the user centre once one is.
		clickTab(main, 3);
		Activity my = main.getLocalActivityManager().getActivity("login");
		assertTrue(my instanceof LoginActivity);
		assertEquals(7, my.getIntent().getIntExtra("com.norvitia.traffic.actionAfterLogin", 0));
		logIn();
		clickTab(main, 3);
		assertTrue(main.getLocalActivityManager().getActivity("more") instanceof UserCenterActivity);
		ViewGroup page = (ViewGroup) main.findViewById(R.id.pageContainer);
		assertEquals(main.getLocalActivityManager().getActivity("more").getWindow().getDecorView(), page.getChildAt(0));

		// The red point on "my".
		View redPoint = tabs.getChildAt(3).findViewById(R.id.menu_red_point);
		assertEquals(View.GONE, redPoint.getVisibility());
		app.sendBroadcast(new Intent("com.norvitia.traffic.refreshMyRedPoint").putExtra("showMyRedPoint", true));
		TestSupport.idle();
		assertEquals(View.VISIBLE, tabs.getChildAt(3).findViewById(R.id.menu_red_point).getVisibility());
	}

	// ---- 3. Home ----

	@Test
	public void homeShowsBannersHeadlinesAndTheNearbyList_tapsOpenWebPages() throws Exception {
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		MainActivityGroup main = openMain();
		final HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");

		// Headlines: one flipper line per headline of the server.
		final ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		TestSupport.waitFor("headlines", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return flipper.getChildCount() == 3;
			}
		});
		assertEquals(View.VISIBLE, home.findViewById(R.id.headline_ll).getVisibility());
		assertEquals("中山路今晚起夜间施工，请绕行", ((TextView) flipper.getChildAt(0)).getText().toString());
		flipper.getChildAt(1).performClick();
		Intent page = TestSupport.nextStarted();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("今日头条", page.getExtras().getString("title"));
		assertEquals(server.getSoftUrl() + "/norvitia_app/news.jspx?id=2", page.getExtras().getString("url"));
		assertTrue(page.getBooleanExtra("allowShare", false));

		// Banners: the reply is kept for the next start; a tap opens the banner's page with the
		// user and time appended.
		TestSupport.waitFor("banner cache", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new CacheOpt().getValue("bannerJson", home) != null;
			}
		});
		assertTrue(new CacheOpt().getValue("bannerJson", home).contains("/banner/banner_1.jpg"));
		TestSupport.idleFor(300);
		clickBanner(home);
		Intent banner = TestSupport.nextStarted();
		assertNotNull("a banner tap opens its page", banner);
		assertEquals("城东快速路施工绕行提示", banner.getExtras().getString("title"));
		assertTrue(banner.getExtras().getString("url").startsWith(server.getSoftUrl() + "/norvitia_app/news.jspx?id=1&username="));

		// The nearby list: the two cameras and two road events within 0.01° of the position.
		final PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.video_listview);
		TestSupport.waitFor("nearby list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(pull.getRefreshableView()) == 4;
			}
		});
		// Pull up at the list's end: the hot list, the ten most visited cameras. (The host's screen
		// is too short to show the list below the home page's top part: the window is laid out as
		// on a taller phone.)
		layOutTall(main);
		pull(pull, -400);
		TestSupport.waitFor("hot list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(pull.getRefreshableView()) == 10;
			}
		});
		@SuppressWarnings("unchecked")
		Map<String, Object> first = (Map<String, Object>) adapterOf(pull.getRefreshableView()).getItem(0);
		assertEquals("6305", first.get("POINT_NO"));
		// Pull down: the nearby list again.
		pull(pull, 400);
		TestSupport.waitFor("nearby list again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(pull.getRefreshableView()) == 4;
			}
		});
	}

	@Test
	public void homeButtonsAndMenuOpenTheirScreens_loginFirstWhereAsked_reportReachable() throws Exception {
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		MainActivityGroup main = openMain();
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");

		home.findViewById(R.id.home_menu3).performClick();
		Intent near = TestSupport.nextStarted();
		assertEquals(NearActivity.class.getName(), near.getComponent().getClassName());
		assertEquals("near", near.getExtras().getString("launch_type"));

		// My cars needs a login: the login page (action 8) and the "please log in" toast.
		home.findViewById(R.id.home_menu1).performClick();
		Intent login = TestSupport.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(8, login.getIntExtra("com.norvitia.traffic.actionAfterLogin", 0));
		assertEquals(app.getString(R.string.needlogin), ShadowToast.getTextOfLatestToast());

		// The report entry of the menu (third cell): login first, then the report chooser at the
		// position.
		GridView menu = (GridView) home.findViewById(R.id.gv_menu);
		assertEquals("路况上报", ((TextView) menu.getChildAt(2).findViewById(R.id.ItemText)).getText().toString());
		menu.getChildAt(2).performClick();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		assertEquals(app.getString(R.string.report_need_login), ShadowToast.getTextOfLatestToast());
		logIn();
		menu.getChildAt(2).performClick();
		Intent report = TestSupport.nextStarted();
		assertEquals(TrafficReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(TestSupport.LATITUDE, Variable.report_latitude, 1e-6);

		// News (first cell): the news page, shareable.
		menu.getChildAt(0).performClick();
		Intent news = TestSupport.nextStarted();
		assertEquals(WebViewActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("新闻资讯", news.getExtras().getString("title"));
		assertTrue(news.getBooleanExtra("allowShare", false));
	}

	// ---- 4. Notice and ads ----

	@Test
	public void noticeIsShownOnce_welcomeAdIsCachedThenShownAtTheNextStart() throws Exception {
		MainActivityGroup main = openMain();
		final View[] toast = new View[1];
		TestSupport.waitFor("notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Toast shown : shadowOf((Application) app).getShownToasts()) {
					if (shown.getView() != null && shown.getView().findViewById(R.id.txt_title) != null) {
						toast[0] = shown.getView();
					}
				}
				return toast[0] != null;
			}
		});
		assertEquals("系统公告", ((TextView) toast[0].findViewById(R.id.txt_title)).getText().toString());
		assertEquals("本周六凌晨系统维护，路况数据暂停更新两小时。", ((TextView) toast[0].findViewById(R.id.txt_notice)).getText().toString());
		assertEquals(3, SharePreferencesSettings.getIntValue(main, "notice_id", 0));
		// A new process start asks again, but the same notice is not shown twice.
		Variable.isShowNotice = false;
		int shown = ShadowToast.shownToastCount();
		openMain();
		TestSupport.idleFor(1500);
		assertEquals(shown, ShadowToast.shownToastCount());

		// The splash of a started version fetches the ads and their pictures ...
		final WelcomeActivity welcome = TestSupport.launch(WelcomeActivity.class, launcherIntent());
		TestSupport.waitFor("ad picture", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new CacheOpt().getValue("adJson", welcome) != null
						&& new File(com.norvitia.traffic.fusion.FusionCode.ECMC_FILE_PATH + "ad_ad_welcome.png").exists();
			}
		});
		// ... and the next splash shows the welcome ad (place 1) as its background.
		WelcomeActivity next = TestSupport.launch(WelcomeActivity.class, launcherIntent());
		View background = next.findViewById(R.id.rl_welcome);
		assertTrue(background.getBackground() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) background.getBackground()).getBitmap());

		// The search page shows the ad of its place (4); a tap opens the ad's page.
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.rl_writing_search).performClick();
		WritingSearchActivity search = (WritingSearchActivity) TestSupport.follow(started(WritingSearchActivity.class));
		final ImageView ad = (ImageView) search.findViewById(R.id.iv_ad);
		TestSupport.waitFor("search page ad", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ad.getDrawable() != null;
			}
		});
		ad.performClick();
		Intent adPage = started(WebViewActivity.class);
		assertEquals("违章查询上线", adPage.getExtras().getString("title"));
		assertTrue(adPage.getExtras().getString("url").startsWith(server.getSoftUrl() + "/norvitia_app/news.jspx?id=7&username="));
	}

	// ---- 5. Update ----

	@Test
	public void updateCheck_optionalForcedOrNone_atStartOnceAndFromSettings() throws Exception {
		// At start: the stand-in has version 2 (compatible from 1): an optional update, asked once.
		openMain();
		Intent update = TestSupport.waitForStarted(AppUpdateActivity.class);
		assertFalse(update.getBooleanExtra("isCompatible", true));
		assertEquals("2.0", update.getStringExtra("versionName"));
		assertEquals(server.getSoftUrl() + "/norvitia_app/apk/2/smartTraffic.apk", update.getStringExtra("newUrl"));
		openMain();
		TestSupport.idleFor(1500);
		assertNull(TestSupport.nextStarted());

		// Manually from Settings: a version 3 that no longer accepts 1 is a forced update.
		SettingActivity settings = TestSupport.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		server.getStore().table("home", "versions").add(Reply.map("VERSION", 3, "CVERSION", 2, "APP", "2",
				"PLATFORM", "1", "VERSIONDES", "3.0", "DES", "重要更新", "DOWNURL", "/norvitia_app/apk/3/smartTraffic.apk"));
		settings.findViewById(R.id.more_check_update).performClick();
		update = TestSupport.waitForStarted(AppUpdateActivity.class);
		assertTrue(update.getBooleanExtra("isCompatible", false));
		assertEquals("3.0", update.getStringExtra("versionName"));
		assertEquals("3.0", SharePreferencesSettings.getStringValue(settings, "new_versioin_name"));

		// None newer than the installed version: "no new version".
		server.getStore().table("home", "versions").clear();
		settings.findViewById(R.id.more_check_update).performClick();
		TestSupport.waitForToast(app.getString(R.string.no_new_version_str));
		assertNull(TestSupport.nextStarted());
	}

	@Test
	public void updateDownloadsThePackageWithProgressAndHandsItToTheInstaller() throws Exception {
		openMain();
		Intent offered = TestSupport.waitForStarted(AppUpdateActivity.class);
		AppUpdateActivity update = (AppUpdateActivity) TestSupport.follow(offered);
		update.findViewById(R.id.button1).performClick();
		assertTrue(update.isFinishing());
		final Intent[] install = new Intent[1];
		TestSupport.waitFor("the downloaded package", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				install[0] = TestSupport.nextStarted();
				return install[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "smartTraffic.apk"), apk);
		assertTrue(apk.length() >= 64 * 1024);
		assertEquals(100, Installer.progress);

		// A download that fails: the user is told, the progress notice goes and a new try may start.
		AppUpdateActivity missing = (AppUpdateActivity) TestSupport.follow(new Intent(offered)
				.putExtra("newUrl", server.getSoftUrl() + "/norvitia_app/apk/9/smartTraffic.apk"));
		missing.findViewById(R.id.button1).performClick();
		TestSupport.waitForToast(app.getString(R.string.net_error));
		assertFalse(Variable.Session.IS_DOWNLOADING);
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}

	// ---- 6. Settings ----

	@Test
	public void settingsToggleDataSavingAndVoice_showVersions_openTheirPages() throws Exception {
		SharePreferencesSettings.setStringValue(app, "new_versioin_name", "2.0");
		SettingActivity settings = TestSupport.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		String versions = ((TextView) settings.findViewById(R.id.txt_visioninfo)).getText().toString();
		assertEquals("(当前版本" + ApplicationUtil.getVersionName(app) + " 最新版2.0)", versions);

		ImageView flow = (ImageView) settings.findViewById(R.id.button_flow);
		assertEquals(R.drawable.button_unchecked, resOf(flow));
		flow.performClick();
		assertEquals(1, SharePreferencesSettings.getIntValue(app, "flowMode", 0));
		assertEquals(R.drawable.button_checked, resOf(flow));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		flow.performClick();
		assertEquals(0, SharePreferencesSettings.getIntValue(app, "flowMode", 0));

		ImageView voice = (ImageView) settings.findViewById(R.id.button_voice);
		assertEquals(R.drawable.button_checked, resOf(voice));
		voice.performClick();
		assertEquals(0, SharePreferencesSettings.getIntValue(app, "voiceSpeechMode", 1));
		assertEquals("语音播报模式关闭", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.more_aboutus_relativelayout).performClick();
		assertEquals(AboutActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		settings.findViewById(R.id.more_intro_relativelayout).performClick();
		assertEquals(IntroductionActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
		settings.findViewById(R.id.more_frq_relativelayout).performClick();
		Intent faq = TestSupport.nextStarted();
		assertEquals("常见问题", faq.getExtras().getString("title"));
		assertTrue(faq.getBooleanExtra("allowShare", false));
		settings.findViewById(R.id.more_msg_relativelayout).performClick();
		Intent notices = TestSupport.nextStarted();
		assertEquals("消息通知", notices.getExtras().getString("title"));
		assertFalse(notices.getBooleanExtra("allowShare", false));
	}

	// ---- 7. Web page ----

	@Test
	public void webPageShowsTitleAndUrl_sharesWhenAllowed_goesBack_timeOutPage_bridge() throws Exception {
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		MainActivityGroup main = openMain();
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getActivity("home");
		GridView menu = (GridView) home.findViewById(R.id.gv_menu);
		menu.getChildAt(0).performClick();
		WebViewActivity page = (WebViewActivity) TestSupport.follow(TestSupport.nextStarted());

		assertEquals("新闻资讯", ((TextView) page.findViewById(R.id.top_title)).getText().toString());
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.traffic-portal.example/zxnj/?page_id=307&t="));
		assertEquals(View.VISIBLE, page.findViewById(R.id.btnShare).getVisibility());
		assertEquals(page, shadowOf(web).getJavascriptInterface("javatojs"));

		// Back goes through the page's history first.
		shadowOf(web).pushEntryToHistory("http://www.traffic-portal.example/zxnj/?page_id=1");
		shadowOf(web).pushEntryToHistory("http://www.traffic-portal.example/zxnj/?page_id=2");
		page.findViewById(R.id.btn_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());

		// A page that fails to load gives way to the time-out page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host not found", "http://www.traffic-portal.example/x");
		assertEquals("file:///android_asset/exception.html", shadowOf(web).getLastLoadedUrl());

		// A link to the same site stays in the page; another site opens in the browser, away from the bridge.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.traffic-portal.example/zxnj/?page_id=9");
		assertEquals("http://www.traffic-portal.example/zxnj/?page_id=9", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/a");
		assertEquals("http://www.traffic-portal.example/zxnj/?page_id=9", shadowOf(web).getLastLoadedUrl());
		Intent browser = TestSupport.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.example/a", browser.getDataString());

		// The bridge the page calls: the token, and "log in first" with the page to come back to.
		Variable.token = "tok-1";
		assertEquals("tok-1", page.getSSoToken());
		page.goToLogin("http://www.traffic-portal.example/jifen");
		Intent login = TestSupport.nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(4, login.getIntExtra("com.norvitia.traffic.actionAfterLogin", 0));
		assertEquals("http://www.traffic-portal.example/jifen", login.getStringExtra("url"));
		assertTrue(page.isFinishing());

		// A page that does not allow sharing hides the share button.
		WebViewActivity shared = TestSupport.launch(WebViewActivity.class, new Intent(app, WebViewActivity.class)
				.putExtra("title", "今日头条").putExtra("url", server.getSoftUrl() + "/norvitia_app/news.jspx?id=1"));
		assertEquals(View.GONE, shared.findViewById(R.id.btnShare).getVisibility());
		// Logging out clears the open page's session (history, cache, cookies).
		new LoginManager(app).clearLoginInfo(shared);
		TestSupport.idle();
		WebView sharedWeb = (WebView) shared.findViewById(R.id.webview);
		assertTrue(shadowOf(sharedWeb).wasClearHistoryCalled());
		assertTrue(shadowOf(sharedWeb).wasClearCacheCalled());
	}

	// ---- 8. Back key ----

	@Test
	public void backKeyAsksExitOrTrafficGuide_exitClosesEveryScreen() throws Exception {
		MainActivityGroup main = openMain();
		Activity home = main.getLocalActivityManager().getActivity("home");
		SettingActivity settings = TestSupport.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		// The embedded tabs and every other screen close on "gsmcc_finish" (on a device the tab's
		// finish closes its group too: Activity.finishFromChild, which the host's finish skips).
		assertTrue(home.isFinishing());
		assertTrue(settings.isFinishing());

		// "Traffic guide": the driving guide starts in the background and the screen leaves.
		main = openMain();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(main.isFinishing());
		followServices();
		TestSupport.waitFor("driving guide working", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DrivingGuideService.getInstance() != null && DrivingGuideService.getInstance().isDrivingGuideWorking();
			}
		});
		DrivingGuideService.getInstance().stop();
	}

	// ---- 9. Shake ----

	@Test
	public void shakeWithAPositionOpensNearby() throws Exception {
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		MainActivityGroup main = openMain();
		shake(main, 12);
		TestSupport.idle();
		assertNull("a weak move is no shake", started(NearActivity.class));
		shake(main, 20);
		TestSupport.idle();
		Intent near = started(NearActivity.class);
		assertNotNull(near);
		assertEquals("near", near.getExtras().getString("launch_type"));
	}

	@Test
	public void shakeWithoutAPositionSaysLocatingRetriesThenGivesUp() throws Exception {
		MainActivityGroup main = openMain();
		Variable.latitude = 0;
		Variable.longitude = 0;
		shake(main, 20);
		assertEquals("正在定位...", ShadowToast.getTextOfLatestToast());
		TestSupport.waitForToast(app.getString(R.string.report_location_not_found));
		assertNull(started(NearActivity.class));
	}

	// ---- 10. Widget ----

	@Test
	public void widgetLeftHalfTogglesTheVoiceGuide_rightHalfReports_removalFinishes() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(SmartTrafficWidgetProvider.class, R.layout.smarttraffic_widget);
		View widget = shadowOf(widgets).getViewFor(id);

		// Left half: the guide's service is started by the host, then the guide runs and the icon
		// follows; a second tap stops it.
		widget.findViewById(R.id.left_layout).performClick();
		TestSupport.idle();
		followServices();
		TestSupport.waitFor("guide on", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DrivingGuideService.getInstance() != null && DrivingGuideService.getInstance().isDrivingGuideWorking();
			}
		});
		TestSupport.waitFor("icon on", widgetIcon(widgets, id, R.drawable.widget_playing));
		shadowOf(widgets).getViewFor(id).findViewById(R.id.left_layout).performClick();
		TestSupport.idle();
		assertFalse(DrivingGuideService.getInstance().isDrivingGuideWorking());
		TestSupport.waitFor("icon off", widgetIcon(widgets, id, R.drawable.widget_play_stopped));

		// Right half: the report chooser; a violation sent from there carries the live position.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.right_layout).performClick();
		Activity chooser = TestSupport.follow(TestSupport.nextStarted());
		assertTrue(chooser instanceof TrafficReportActivity);
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		chooser.findViewById(R.id.rl_violate).performClick();
		Activity violate = TestSupport.follow(TestSupport.nextStarted());
		final List<Map<String, Object>> reports = server.getStore().table("report", "reports");
		final int before = reports.size();
		violate.findViewById(R.id.btn_right).performClick();
		TestSupport.waitFor("the report", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reports.size() > before;
			}
		});
		assertEquals("5", reports.get(before).get("type"));
		assertEquals(TestSupport.LATITUDE, Double.parseDouble((String) reports.get(before).get("latitude")), 1e-6);

		// Removal closes the app's screens.
		SettingActivity settings = TestSupport.launch(SettingActivity.class, new Intent(app, SettingActivity.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SmartTrafficWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		TestSupport.idle();
		assertTrue(settings.isFinishing());
	}

	// ---- the host's part and small helpers ----

	private Intent launcherIntent() {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		return launcher.setClass(app, WelcomeActivity.class);
	}

	/** Starts the app from the launcher and returns what the splash opens after its second. */
	private Intent launchApp() throws Exception {
		TestSupport.launch(WelcomeActivity.class, launcherIntent());
		followServices();
		TestSupport.idleFor(1000);
		Intent next = TestSupport.nextStarted();
		assertNotNull("the splash opened nothing", next);
		return next;
	}

	/** A start of a version whose introduction was seen: the splash opens the main screen. */
	private MainActivityGroup openMain() throws Exception {
		SharePreferencesSettings.setIntValue(app, "app_introd_flag", ApplicationUtil.getVersionCode(app));
		MainActivityGroup main = (MainActivityGroup) TestSupport.follow(launchApp());
		followServices();
		return main;
	}

	/** The host creates each Service the app started (once). */
	private void followServices() throws Exception {
		services.addAll(TestSupport.followServices());
	}

	/** Logs in the seeded user through the app's own login screen. */
	private void logIn() throws Exception {
		LoginActivity login = TestSupport.launch(LoginActivity.class, new Intent(app, LoginActivity.class)
				.putExtra("com.norvitia.traffic.actionAfterLogin", 8));
		((EditText) login.findViewById(R.id.username_et)).setText("13912345678");
		((EditText) login.findViewById(R.id.password_et)).setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		TestSupport.waitFor("login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new LoginManager(app).getMemberId() != null && new LoginManager(app).getMemberId().length() > 0;
			}
		});
		followServices();
		while (TestSupport.nextStarted() != null) {
			// what the login screen opens after a login is not this area's
		}
	}

	/** The first Activity of that class the app started since the last look, or null. */
	private Intent started(Class<?> type) {
		Intent intent;
		while ((intent = TestSupport.nextStarted()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private Callable<Boolean> widgetIcon(final AppWidgetManager widgets, final int id, final int drawable) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ImageView icon = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.VoiceGuideTrigger);
				return icon.getDrawable() != null && resOf(icon) == drawable;
			}
		};
	}

	private void clickTab(MainActivityGroup main, int index) throws Exception {
		GridView tabs = (GridView) main.findViewById(R.id.tabGridView);
		tabs.performItemClick(tabs.getChildAt(index), index, index);
		followServices();
		TestSupport.idle();
	}

	/** Taps the banner picture, which the ScrollImage shows first of its children. */
	private void clickBanner(HomeActivity home) {
		ViewGroup banner = (ViewGroup) home.findViewById(R.id.scrollImage);
		banner.getChildAt(0).performClick();
	}

	/** The accelerometer gives one reading of the given strength. */
	private void shake(MainActivityGroup main, float strength) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { strength, 0, 9.8f }).build());
	}

	private static void layOutTall(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), 2000);
	}

	/** A finger drag on the list: positive distance pulls down, negative pulls up. */
	private void pull(PullToRefreshListView view, int distance) {
		long t = SystemClock.uptimeMillis();
		float y = distance > 0 ? 10 : 500;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, y + distance * i / 4f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + distance, 0));
	}

	private static MotionEvent touch(int action, float x) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, 200, 0);
	}

	private static Adapter adapterOf(ListView list) {
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static int rows(ListView list) {
		Adapter adapter = adapterOf(list);
		return adapter == null ? 0 : adapter.getCount();
	}

	private static int resOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
