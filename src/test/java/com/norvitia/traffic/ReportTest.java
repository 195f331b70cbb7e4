/*
 * Drives the app's report screens, report detail, traffic map, camera lists, message box, driving
 * guide and traffic data service under Robolectric, against the server object from TestSupport,
 * and checks both the screens and the rows that server keeps. Each test logs in or sets the static
 * Variable fields, launches screens or creates services, then polls with waitFor, because replies
 * come back on worker threads and reach the main looper only through idle or idleFor. Services
 * made through hostService or hostStartedService are collected in the services list. tearDown
 * stops a working guide, destroys those services, lets late replies land, restores SERVER_SOFT_URL
 * and resets the store, so no test leaks timers, a redirected URL or posted rows into the next.
 */
package com.norvitia.traffic;

import static com.norvitia.traffic.TestSupport.LATITUDE;
import static com.norvitia.traffic.TestSupport.LONGITUDE;
import static com.norvitia.traffic.TestSupport.app;
import static com.norvitia.traffic.TestSupport.giveLocation;
import static com.norvitia.traffic.TestSupport.idle;
import static com.norvitia.traffic.TestSupport.idleFor;
import static com.norvitia.traffic.TestSupport.launch;
import static com.norvitia.traffic.TestSupport.login;
import static com.norvitia.traffic.TestSupport.nextStarted;
import static com.norvitia.traffic.TestSupport.row;
import static com.norvitia.traffic.TestSupport.server;
import static com.norvitia.traffic.TestSupport.text;
import static com.norvitia.traffic.TestSupport.waitFor;
import static com.norvitia.traffic.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.norvitia.traffic.activity.push.MessageBoxActivity;
import com.norvitia.traffic.activity.push.MessageDetailActivity;
import com.norvitia.traffic.activity.push.MessageListActicity;
import com.norvitia.traffic.activity.report.AccidentActivity;
import com.norvitia.traffic.activity.report.BlackTailActivity;
import com.norvitia.traffic.activity.report.ConstructionActivity;
import com.norvitia.traffic.activity.report.CrowdActivity;
import com.norvitia.traffic.activity.report.ReportDetailActivity;
import com.norvitia.traffic.activity.report.SignActivity;
import com.norvitia.traffic.activity.report.TrafficReportActivity;
import com.norvitia.traffic.activity.report.ViolateActivity;
import com.norvitia.traffic.activity.traffic.ReportDetailNewActivity;
import com.norvitia.traffic.activity.traffic.TrafficActivityNew;
import com.norvitia.traffic.activity.traffic.TrafficMapActivity;
import com.norvitia.traffic.activity.traffic.VideoListActivity;
import com.norvitia.traffic.activity.traffic.VideoListInnerActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.services.DrivingGuideService;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.services.UploadImgService;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.TrafficInfoUtil;
import com.norvitia.traffic.widget.OfficalReportDialog;
import com.norvitia.traffic.widget.ReportDialog;
import com.norvitia.traffic.widget.ReportInfoDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Report area: the report screens and their picture upload, the report detail, the live traffic
 * map with its markers, dialogs and the report posted from it, cameras by district, the traffic
 * sketch, messages, the driving guide and the traffic data service; each through the app's
 * screens and services and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	/**
	 * Credentials passed to login; the accident test also compares the stored row's reportuser
	 * with USER.
	 */
	private static final String USER = "13912345678", PASSWORD = "123456";

	/** Services created for the host, destroyed afterwards so that their timers stop. */
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	/**
	 * SERVER_SOFT_URL as it was when the test began; downServer repoints that static field at its
	 * own port, so tearDown writes this value back.
	 */
	private String softUrl;

	@Before
	public void setUp() {
		server();
		softUrl = Variable.SERVER_SOFT_URL;
		// The report position fields are static and outlive a test, so they are zeroed here to
		// keep one test's report location out of the next.
		Variable.report_latitude = 0;
		Variable.report_longitude = 0;
		Variable.report_address = "";
	}

	@After
	public void tearDown() {
		// getInstance can be null when no test created the guide; only a guide that is still
		// working is stopped, and through stopGuide, so its wake lock is released before the
		// services are destroyed.
		DrivingGuideService guide = DrivingGuideService.getInstance();
		if (guide != null && guide.isDrivingGuideWorking()) {
			stopGuide(guide);
		}
		// Each controller's destroy runs the service's onDestroy; JUnit builds a new test instance
		// per test method, so this list holds only this test's services.
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		// Replies to what the services asked before they went still come: in this test.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs the callbacks of those late replies now, while the store and URL are still the
		// test's, rather than in the next test.
		idle();
		// Must come after the sleep and idle above; otherwise a late request made by a dying
		// service could go to the restored URL mid-reset.
		Variable.SERVER_SOFT_URL = softUrl;
		// What the tests posted (reports, comments, likes, pictures) goes; the seed comes back.
		server().getStore().reset();
	}

	// ---- report screens ----

	@Test
	public void chooserOpensAccidentReportWhosePhotoIsUploaded() throws Exception {
		// The login gives the report its user; the stored row's reportuser is checked against USER
		// further down.
		login(USER, PASSWORD);
		// The chooser screen; clicking an entry finishes it and starts the matching report screen,
		// whose intent nextStarted hands back.
		TrafficReportActivity chooser = launch(TrafficReportActivity.class, new Intent(app(), TrafficReportActivity.class));
		// The chooser starts the location service; the host gives the fix.
		giveLocation(LATITUDE, LONGITUDE);
		chooser.findViewById(R.id.rl_accident).performClick();
		assertTrue(chooser.isFinishing());
		Intent next = nextStarted();
		assertEquals(AccidentActivity.class.getName(), next.getComponent().getClassName());

		// Launching with the chooser's own intent keeps whatever extras it put there.
		AccidentActivity accident = launch(AccidentActivity.class, next);
		((EditText) accident.findViewById(R.id.et_remark)).setText("两车刮擦，占一条道");
		((EditText) accident.findViewById(R.id.et_loc)).setText("汉中路张府园");
		// Opens the photo dialog; takePhoto then picks the camera, checks request code 2, writes a
		// JPEG where the app asked and returns RESULT_OK.
		accident.findViewById(R.id.img_take_photo).performClick();
		takePhoto(accident, 2);
		assertNotNull(((ImageView) accident.findViewById(R.id.img_take_photo)).getDrawable());

		// Counting first makes the check hold whatever the seed data already holds.
		final int before = reports().size();
		// The server answers nothing while the test holds its store: the upload is under way.
		synchronized (server().getStore()) {
			// The click comes inside the lock, so the report and picture requests cannot be
			// answered until the block ends, and the in-progress state can be seen.
			accident.findViewById(R.id.btn_right).performClick();
			assertTrue(accident.isFinishing());
			// The picture goes to UploadImgService, which the host creates; the screen is gone.
			hostStartedService();
			// Advances the main looper 300 ms so the hosted upload service gets going before its
			// flag and notice are checked.
			idleFor(300);
			assertTrue(ReportManager.isUploadingPhoto());
			// The upload notice is looked up by the id R.string.report_img_uploading.
			assertNotNull(shadowOf(notifications()).getNotification(R.string.report_img_uploading));
		}
		// Waits for both the new row and the cleared upload flag, so the asserts below see a
		// finished upload and not just the row.
		waitFor("the report", new Callable<Boolean>() {
			public Boolean call() {
				return reports().size() > before && !ReportManager.isUploadingPhoto();
			}
		});
		assertEquals(before + 1, reports().size());
		Map<String, Object> row = reports().get(reports().size() - 1);
		// Accident reports are stored with type "2", as in the per-screen test below; latitude is
		// stored as a string and parsed back.
		assertEquals("2", row.get("type"));
		assertEquals("两车刮擦，占一条道", row.get("remark"));
		assertEquals("汉中路张府园", row.get("roadname"));
		assertEquals(USER, row.get("reportuser"));
		assertEquals("10001", row.get("iuid"));
		assertEquals(LATITUDE, Double.parseDouble((String) row.get("latitude")), 1e-6);
		String picurl = (String) row.get("picurl");
		assertTrue(picurl, picurl.endsWith(".jpg"));
		// uploaded refuses the placeholder, so this proves the JPEG taken above reached the server
		// under the row's picurl.
		assertTrue(uploaded("/trafficreports/" + picurl));
		assertNull(shadowOf(notifications()).getNotification(R.string.report_img_uploading));
		waitForToast(app().getString(R.string.report_success));

		// A picture the server refuses with an error status is told as failed, and its notice goes.
		HttpServer down = downServer(new AtomicInteger());
		try {
			// Calls the upload directly with an 8×8 bitmap and no screen; the failure must still
			// raise the fail toast and remove the notice.
			new ReportManager(app()).uploadImage("refused.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
			waitForToast(app().getString(R.string.report_fail));
			assertNull(shadowOf(notifications()).getNotification(R.string.report_img_uploading));
		} finally {
			// stop(0) shuts the failing server at once, even when an assert above throws.
			down.stop(0);
		}
	}

	@Test
	public void eachReportScreenChecksItsTextAndSendsItsType() throws Exception {
		// No location service runs here, so the report position is set straight into the static
		// fields.
		Variable.latitude = LATITUDE;
		Variable.longitude = LONGITUDE;

		// Empty text: accident, construction and violation send their default text, sign its own.
		AccidentActivity accident = launch(AccidentActivity.class, new Intent(app(), AccidentActivity.class));
		// submit returns the count before the click; assertReport then checks the row at that
		// index: type "2", empty tlevel, the default accident text as remark and no picture.
		assertReport(submit(accident), "2", "", app().getString(R.string.report_traffic_accident));

		ConstructionActivity construction = launch(ConstructionActivity.class, new Intent(app(), ConstructionActivity.class));
		assertReport(submit(construction), "3", "", app().getString(R.string.report_traffic_construct));

		SignActivity sign = launch(SignActivity.class, new Intent(app(), SignActivity.class));
		assertReport(submit(sign), "4", "", app().getString(R.string.report_btsign));

		ViolateActivity violate = launch(ViolateActivity.class, new Intent(app(), ViolateActivity.class));
		((EditText) violate.findViewById(R.id.et_remark)).setText("占用应急车道");
		// With text typed, the violation screen sends it as remark unchanged, type "5".
		assertReport(submit(violate), "5", "", "占用应急车道");

		// Congestion: blank text is refused and nothing is sent; a level sets its text and tlevel.
		CrowdActivity crowd = launch(CrowdActivity.class, new Intent(app(), CrowdActivity.class));
		int before = reports().size();
		((EditText) crowd.findViewById(R.id.et_crowd)).setText("  ");
		// Spaces alone count as blank: the screen toasts its notice and stays open.
		crowd.findViewById(R.id.btn_right).performClick();
		assertEquals(app().getString(R.string.report_crowd_notice), ShadowToast.getTextOfLatestToast());
		assertFalse(crowd.isFinishing());
		// A second of looper time gives any stray request the chance to land, so the unchanged
		// count shows nothing was sent.
		idleFor(1000);
		assertEquals(before, reports().size());
		// The first level button fills the text with crowd_type1; the submitted row then carries
		// type "1" and tlevel "11".
		crowd.findViewById(R.id.radio0).performClick();
		assertEquals(app().getString(R.string.crowd_type1), ((EditText) crowd.findViewById(R.id.et_crowd)).getText().toString());
		assertReport(submit(crowd), "1", "11", app().getString(R.string.crowd_type1));
	}

	@Test
	public void blackTailReportSendsPlateAndPhoto() throws Exception {
		Variable.latitude = LATITUDE;
		Variable.longitude = LONGITUDE;
		BlackTailActivity screen = launch(BlackTailActivity.class, new Intent(app(), BlackTailActivity.class));
		// This screen's photo button and report button differ from the other screens' ids; the
		// photo still answers request code 2.
		screen.findViewById(R.id.btn_take_photo).performClick();
		takePhoto(screen, 2);
		((EditText) screen.findViewById(R.id.et_carnum)).setText("苏A12345");
		((EditText) screen.findViewById(R.id.et_username)).setText("张三");
		((EditText) screen.findViewById(R.id.et_iccard)).setText("320102199001011234");
		int before = reports().size();
		screen.findViewById(R.id.btn_report).performClick();
		// The picture travels through UploadImgService, which only runs once hosted here.
		hostStartedService();
		idleFor(300);
		waitForReports(before + 1);
		// The row at index before is the one this report added.
		Map<String, Object> row = reports().get(before);
		assertEquals(BlackTailActivity.TYPE_BLACK_TAIL, row.get("type"));
		assertEquals("苏A12345", row.get("carnum"));
		final String picurl = (String) row.get("picurl");
		// The picture is waited on separately, since it may reach the server after the row.
		waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return uploaded("/trafficreports/" + picurl);
			}
		});
	}

	// ---- report detail ----

	@Test
	public void reportDetailLikesAndOpensThePicture() throws Exception {
		// Logged in so that opening the detail counts a visit for this user.
		login(USER, PASSWORD);
		// The seeded accident (ID 1, 3 likes) with a picture kept by the server.
		Map<String, Object> stored = reports().get(0);
		server().getStore().putPicture("/trafficreports/r1.jpg", jpegBytes());
		stored.put("picurl", "r1.jpg");

		// Builds the map the detail screen gets as its Serializable extra, filled from the stored
		// row so the screen's requests hit report 1.
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("ID", String.valueOf(stored.get("ID")));
		item.put("TYPE", stored.get("type"));
		item.put("TLEVEL", stored.get("tlevel"));
		item.put("userName", "路况达人");
		item.put("picURL", stored.get("picurl"));
		item.put("hook", String.valueOf(stored.get("hook")));
		item.put("roadName", stored.get("roadname"));
		item.put("reportText", stored.get("remark"));
		// This fixed time comes back on the full view, joined to the user name with one space.
		item.put("reportTime", "2024-05-20 07:42:10");
		item.put("geoPoint_la", stored.get("latitude"));
		item.put("geoPoint_lo", stored.get("longitude"));
		Intent intent = new Intent(app(), ReportDetailNewActivity.class);
		intent.putExtra("reportItemizedOverlay", (Serializable) item);
		Variable.latitude = LATITUDE;
		Variable.longitude = LONGITUDE;
		// Read before launch, so the wait below proves the screen added exactly one visit.
		final int visits = ((Number) stored.get("visit")).intValue();
		ReportDetailNewActivity detail = launch(ReportDetailNewActivity.class, intent);
		// The logged-in user's visit is counted.
		waitFor("the visit", new Callable<Boolean>() {
			public Boolean call() {
				return ((Number) reports().get(0).get("visit")).intValue() == visits + 1;
			}
		});
		assertEquals("汉中路", text(detail, R.id.tv_location));
		assertEquals("3", text(detail, R.id.tv_goodnum));
		// Variable.latitude and longitude are set above so a distance can be worked out; it is
		// shown in metres.
		assertTrue(text(detail, R.id.tv_distance).endsWith("米"));

		final TextView count = (TextView) detail.findViewById(R.id.tv_goodnum);
		// One like: the seeded 3 becomes 4 on screen and in the store, hookHashMap keeps "4" under
		// the report's ID, and the button is disabled.
		detail.findViewById(R.id.btn_good).performClick();
		waitFor("the like", new Callable<Boolean>() {
			public Boolean call() {
				return "4".equals(count.getText().toString());
			}
		});
		assertEquals(4, ((Number) stored.get("hook")).intValue());
		assertEquals("4", Variable.hookHashMap.get(String.valueOf(stored.get("ID"))));
		assertFalse(detail.findViewById(R.id.btn_good).isEnabled());

		// The picture opens the full view, which loads it from the server.
		detail.findViewById(R.id.iv_pic).performClick();
		Intent next = nextStarted();
		assertEquals(ReportDetailActivity.class.getName(), next.getComponent().getClassName());
		final ReportDetailActivity full = launch(ReportDetailActivity.class, next);
		// The full view shows the remark as content and loads the picture put in the store above.
		assertEquals(stored.get("remark"), text(full, R.id.tv_content));
		assertEquals("路况达人 2024-05-20 07:42:10", text(full, R.id.tv_name_time));
		waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) full.findViewById(R.id.img_pic)).getDrawable() != null;
			}
		});
	}

	// ---- traffic map ----

	@Test
	public void mapPostsReportWithPictureThatShowsAsMarker() throws Exception {
		login(USER, PASSWORD);
		// Waits for the data service's three sticky broadcasts, from which the map draws its four
		// report markers.
		startTrafficData();
		final TrafficMapActivity map = launch(TrafficMapActivity.class, new Intent(app(), TrafficMapActivity.class));
		final MapView mapView = (MapView) map.findViewById(R.id.baiduMapView);
		waitForMarkers(mapView, 4);

		map.findViewById(R.id.report_btn).performClick();
		// The report dialog is the latest dialog shown; choosing the jam icon fills the input with
		// report_type1.
		final ReportDialog dialog = (ReportDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.jam_iv).performClick();
		assertEquals(app().getString(R.string.report_type1), ((EditText) dialog.findViewById(R.id.input_et)).getText().toString());
		// Opens the photo dialog on top of the report dialog; the camera result goes back to the
		// map activity with request code 2.
		dialog.findViewById(R.id.upload_iv).performClick();
		// The photo dialog: camera; the host's camera writes the file the report dialog named.
		takePhoto(map, 2);
		// 100 is the type the jam choice set; the stored row carries it as the string "100".
		assertEquals(100, dialog.getReportType());

		int before = trafficReports().size();
		dialog.findViewById(R.id.report_btn).performClick();
		// The dialog's picture also goes through UploadImgService.
		hostStartedService();
		idleFor(300);
		waitFor("the posted report", new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
		assertEquals(before + 1, trafficReports().size());
		Map<String, Object> row = trafficReports().get(before);
		assertEquals("100", row.get("reportType"));
		assertEquals("测试用户", row.get("nickName"));
		// The map's centre, though the map never moved.
		assertEquals(Variable.latitude != 0 ? Variable.latitude : 32.047962, Double.parseDouble((String) row.get("bLatitude")), 1e-6);
		final String picUrl = (String) row.get("picUrl");
		// The dialog names its picture with a report_ prefix; the same name is then looked for
		// under /trafficreports/.
		assertTrue(picUrl.startsWith("report_"));
		waitFor("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return uploaded("/trafficreports/" + picUrl);
			}
		});
		waitForToast("发布成功");

		// The new report shows as a marker.
		final String reportId = String.valueOf(row.get("reportId"));
		waitFor("the new marker", new Callable<Boolean>() {
			public Boolean call() {
				for (Marker marker : markers(mapView)) {
					if (reportId.equals(marker.getExtraInfo().getString("reportId"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void mapMarkerKindsAndTheirDialogs() throws Exception {
		login(USER, PASSWORD);
		startTrafficData();
		final TrafficMapActivity map = launch(TrafficMapActivity.class, new Intent(app(), TrafficMapActivity.class));
		final MapView mapView = (MapView) map.findViewById(R.id.baiduMapView);
		// Today's four reports; yesterday's is not asked for.
		List<Marker> markers = waitForMarkers(mapView, 4);
		// Maps reportId to marker so each seeded report's kind and icon can be checked by ID.
		Map<String, Marker> byId = new HashMap<String, Marker>();
		for (Marker marker : markers) {
			byId.put(marker.getExtraInfo().getString("reportId"), marker);
		}
		// Report 1 has three comments and is hot; report 4 is the official notice.
		assertEquals("1", byId.get("1").getExtraInfo().getString("isHot"));
		assertEquals("0", byId.get("2").getExtraInfo().getString("isHot"));
		assertEquals("105", byId.get("4").getExtraInfo().getString("reportType"));
		// assertSameIcon compares the shown bitmap with the decoded drawable pixel by pixel, so a
		// hot report must show the hot icon, not its type's.
		assertSameIcon(markerView(mapView, byId.get("1")), R.drawable.marker_hot);
		assertSameIcon(markerView(mapView, byId.get("2")), R.drawable.marker_accident);
		assertSameIcon(markerView(mapView, byId.get("3")), R.drawable.marker_construction);
		assertSameIcon(markerView(mapView, byId.get("4")), R.drawable.marker_official);

		// The official notice opens its own dialog.
		markerView(mapView, byId.get("4")).performClick();
		Dialog official = ShadowDialog.getLatestDialog();
		assertTrue(official instanceof OfficalReportDialog);
		// The official dialog shows only the time of day, hh:mm:ss.
		assertEquals("06:00:00", ((TextView) official.findViewById(R.id.time_tv)).getText().toString());
		official.dismiss();

		// A user's report opens its comments; a blank one is refused, a new one goes first.
		markerView(mapView, byId.get("2")).performClick();
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof ReportInfoDialog);
		assertEquals("汉中路两车追尾，占用一条车道", ((TextView) info.findViewById(R.id.content_tv)).getText().toString());
		final ListView comments = (ListView) info.findViewById(R.id.complain_lv);
		// Report 2 starts with one seeded comment; the count is polled because the list loads from
		// the server.
		waitFor("the comments", new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter().getCount() == 1;
			}
		});
		// Confirming with an empty input only toasts and posts nothing.
		info.findViewById(R.id.confirm_btn).performClick();
		assertEquals("吐槽内容不能为空哦", ShadowToast.getTextOfLatestToast());
		((EditText) info.findViewById(R.id.input_et)).setText("已经清理完毕");
		info.findViewById(R.id.confirm_btn).performClick();
		waitFor("the new comment", new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter().getCount() == 2;
			}
		});
		// The new comment is first in the list; commnetContent is the key spelled as the list and
		// store use it.
		assertEquals("已经清理完毕", ((Map<?, ?>) comments.getAdapter().getItem(0)).get("commnetContent"));
		Map<String, Object> stored = last(server().getStore().table("report", "comments"));
		// The stored comment points at the clicked report through commentFocus "2", with
		// commentType "101".
		assertEquals("2", stored.get("commentFocus"));
		assertEquals("101", stored.get("commentType"));
		assertEquals("已经清理完毕", stored.get("commnetContent"));
		info.dismiss();

		// The camera button swaps to camera points: those with a picture; "9…" ones are red.
		map.findViewById(R.id.video_btn).performClick();
		// The camera view replaces the report markers; twelve points with a picture are drawn.
		List<Marker> cameras = waitForMarkers(mapView, 12);
		for (Marker camera : cameras) {
			String pointNo = camera.getExtraInfo().getString("POINTNO");
			// Point numbers starting with 9 get the red icon, every other point the plain one.
			assertSameIcon(markerView(mapView, camera), pointNo.startsWith("9") ? R.drawable.monitor_red : R.drawable.monitor);
		}
		// Clicking a camera starts the point view with that camera's POINTNO.
		markerView(mapView, cameras.get(0)).performClick();
		Intent next = nextStarted();
		assertEquals(VideoPointViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(cameras.get(0).getExtraInfo().getString("POINTNO"), next.getStringExtra("POINTNO"));
	}

	// ---- cameras by district ----

	@Test
	public void cameraListByDistrictOpensTheDistrictsRoads() {
		// Static field, zeroed so a click time from an earlier test cannot carry into this list.
		FusionCode.videoListClickTime = 0;
		final VideoListActivity list = launch(VideoListActivity.class, new Intent(app(), VideoListActivity.class));
		final ListView listView = listView(list);
		waitFor("the districts", new Callable<Boolean>() {
			public Boolean call() {
				// Five rows; row 1 is the district with three cameras.
				return listView.getAdapter().getCount() == 5;
			}
		});
		// The title bar keeps its own height and leaves the screen to the districts.
		assertTrue(listView.getHeight() > list.findViewById(R.id.top_rl).getHeight());
		View row = row(listView, 1);
		assertEquals("玄武区", text(row, R.id.district_tv));
		assertEquals("3", text(row, R.id.number_tv));
		// Position 1 and id 1 match the row taken, so the inner list is asked for that district's
		// roads.
		listView.performItemClick(row, 1, 1);
		Intent next = nextStarted();
		assertEquals(VideoListInnerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("玄武区", next.getStringExtra("pointArea"));

		final VideoListInnerActivity inner = launch(VideoListInnerActivity.class, next);
		final ExpandableListView roads = (ExpandableListView) inner.findViewById(R.id.expandable_list_view);
		waitFor("the roads", new Callable<Boolean>() {
			public Boolean call() {
				// The district's roads load as three groups, the first being the one named below.
				return roads.getExpandableListAdapter().getGroupCount() == 3;
			}
		});
		assertEquals("北环路", roads.getExpandableListAdapter().getGroup(0));
	}

	// ---- traffic sketch ----

	@Test
	public void trafficSketchDrawsTheRoadsAndOpensTheMap() throws Exception {
		startTrafficData();
		// Deleting the file first means the exists check proves this screen saved its picture.
		final File saved = new File(FusionCode.SDCARD_FILE_PATH, "traffic.png");
		saved.delete();
		// The screen takes the sticky traffic broadcast as it comes up.
		TrafficActivityNew sketch = launch(TrafficActivityNew.class, new Intent(app(), TrafficActivityNew.class));
		ImageView picture = (ImageView) sketch.findViewById(R.id.image_traffic);
		assertTrue(saved.exists());
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// The drawn sketch is 1030 pixels wide.
		assertEquals(1030, bitmap.getWidth());

		// The map button finishes the sketch and opens the traffic map.
		sketch.findViewById(R.id.btnMap).performClick();
		assertTrue(sketch.isFinishing());
		assertEquals(TrafficMapActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	// ---- messages ----

	@Test
	public void messageBoxListsCategoriesAndTheUsersMessages() {
		login(USER, PASSWORD);
		MessageBoxActivity box = launch(MessageBoxActivity.class, new Intent(app(), MessageBoxActivity.class));
		final ListView categories = listView(box);
		waitFor("the categories", new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the first category's text and a count equal to the store's
				// categories table, so the list is fully loaded, not half.
				View first = row(categories, 0);
				return first != null && "个人消息".equals(text(first, R.id.my_message_txt))
						&& server().getStore().table("report", "messageCategories").size() == categories.getAdapter().getCount();
			}
		});
		// The click goes to the row's inner view, which starts the message list.
		row(categories, 0).findViewById(R.id.message_box_item).performClick();
		Intent next = nextStarted();
		assertEquals(MessageListActicity.class.getName(), next.getComponent().getClassName());

		MessageListActicity list = launch(MessageListActicity.class, next);
		final ListView messages = listView(list);
		waitFor("the messages", new Callable<Boolean>() {
			public Boolean call() {
				// Two messages belong to this user in this category.
				return messages.getAdapter().getCount() == 2;
			}
		});
		// Newest first; other users' messages and other categories are not listed.
		assertEquals("积分到账", text(row(messages, 0), R.id.tv_title));
		// The second row, the older message, opens its detail with its title and text.
		messages.performItemClick(row(messages, 1), 1, 1);
		next = nextStarted();
		assertEquals(MessageDetailActivity.class.getName(), next.getComponent().getClassName());
		MessageDetailActivity detail = launch(MessageDetailActivity.class, next);
		assertEquals("违章提醒", text(detail, R.id.tv_title));
		assertTrue(text(detail, R.id.tv_message).contains("苏A12345"));
	}

	// ---- driving guide ----

	@Test
	public void drivingGuideSpeaksNearbyTrafficUntilFinished() {
		// VoiceService is hosted so that the guide's text is spoken through TextToSpeech.
		hostService(VoiceService.class);
		DrivingGuideService guide = hostService(DrivingGuideService.class);
		Variable.latitude = LATITUDE;
		Variable.longitude = LONGITUDE;
		// start sets the working flag and posts an ongoing notice under the id R.string.app_name.
		guide.start();
		assertTrue(guide.isDrivingGuideWorking());
		assertNotNull(shadowOf(notifications()).getNotification(R.string.app_name));
		// Polls the last TextToSpeech instance Robolectric knows of until it has spoken something.
		waitFor("the spoken traffic", new Callable<Boolean>() {
			public Boolean call() {
				TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
				return tts != null && shadowOf(tts).getLastSpokenText() != null;
			}
		});
		String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
		// Around the position: the jammed camera point and jam, the accident and the works.
		assertTrue(spoken, spoken.startsWith("中山路新街口,中山路,"));
		assertTrue(spoken, spoken.contains("行车缓慢建议绕行"));
		assertTrue(spoken, spoken.contains("以下路段发生事故建议绕行:汉中路西向东,"));
		assertTrue(spoken, spoken.contains("以下路段正在施工建议绕行:珠江路东向西,"));
		// A road away from the position is left out of what is spoken.
		assertFalse(spoken, spoken.contains("仙林大道"));

		// Stopping removes the notice; the finish broadcast then makes the service stop itself.
		stopGuide(guide);
		assertNull(shadowOf(notifications()).getNotification(R.string.app_name));
		app().sendBroadcast(new Intent("gsmcc_finish"));
		idle();
		assertTrue(shadowOf(guide).isStoppedBySelf());
	}

	@Test
	public void drivingGuideRetriesAFailedRequestLaterAndAtMostThreeTimes() throws Exception {
		// Counts each request the failing server gets.
		AtomicInteger calls = new AtomicInteger();
		HttpServer down = downServer(calls);
		try {
			Variable.latitude = LATITUDE;
			Variable.longitude = LONGITUDE;
			DrivingGuideService guide = hostService(DrivingGuideService.class);
			guide.start();
			// The first request comes as soon as the guide starts.
			awaitCalls(calls, 1);
			// No new request at once: the retry comes 10 s later.
			assertEquals(1, calls.get());
			// Each 10 s of looper time brings one retry: request 1 plus retries 2, 3 and 4 make
			// four calls in all.
			for (int i = 2; i <= 4; i++) {
				idleFor(10000);
				awaitCalls(calls, i);
			}
			// A further minute of looper time, plus a short real wait and an idle, must bring no
			// fifth request.
			idleFor(60000);
			Thread.sleep(300);
			idle();
			assertEquals(4, calls.get());
			stopGuide(guide);
		} finally {
			down.stop(0);
		}
	}

	@Test
	public void guideTextNamesJamsAccidentsAndWorks() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Rows given as type, congestion level, point number, name and direction; the expected
		// text shows which of them are spoken.
		list.add(point("0", "A", "6294", "中山路珠江路口", "北向南"));
		list.add(point("0", "B", "6293", "广州路", "东向西"));
		list.add(point("0", "A", null, "无点位", ""));
		list.add(point("1", "B", null, "北京东路", "西向东"));
		list.add(point("2", "A", null, "汉中路", "西向东"));
		list.add(point("3", "C", null, "珠江路", "东向西"));
		// Of these six rows only the first camera row, the type-1 row, the accident and the works
		// are named; the fallback text is not used.
		assertEquals("中山路珠江路口,北京东路,行车缓慢建议绕行\n以下路段发生事故建议绕行:汉中路西向东,\n以下路段正在施工建议绕行:珠江路东向西,",
				TrafficInfoUtil.parseVoiceText(app(), list, "周边路况良好"));

		// Only accidents: the text starts with its line.
		List<Map<String, Object>> accidents = new ArrayList<Map<String, Object>>();
		accidents.add(point("2", "A", null, "汉中路", "西向东"));
		// With accidents only, the text is just the accident line, still led by its line break.
		assertEquals("\n以下路段发生事故建议绕行:汉中路西向东,", TrafficInfoUtil.parseVoiceText(app(), accidents, "周边路况良好"));

		// Nothing to say: smooth camera points, rows without a level, no rows.
		List<Map<String, Object>> smooth = new ArrayList<Map<String, Object>>();
		smooth.add(point("0", "C", "6295", "中山路新街口北", "南向北"));
		// A row with no level is skipped even when it is an accident, so only the fallback is
		// left.
		smooth.add(point("2", null, null, "汉中路", "西向东"));
		assertEquals("周边路况良好", TrafficInfoUtil.parseVoiceText(app(), smooth, "周边路况良好"));
		// An empty list returns whatever fallback is passed in.
		assertEquals("当前路况良好", TrafficInfoUtil.parseVoiceText(app(), new ArrayList<Map<String, Object>>(), "当前路况良好"));
	}

	// ---- traffic data ----

	@Test
	public void trafficDataServiceBroadcastsDataRefreshesTokenAndCars() throws Exception {
		login(USER, PASSWORD);
		// startTrafficData has already waited for all three sticky broadcasts.
		TrafficDataService service = startTrafficData();
		Intent monitor = sticky(TrafficMapActivity.ACTION_MONITOR_INFO);
		// The camera list sent equals the store's video points table in size; four reports and six
		// traffic entries follow.
		assertEquals(server().getStore().table("video", "points").size(), ((List<?>) monitor.getSerializableExtra("monitorList")).size());
		Intent report = sticky("com.norvitia.traffic.data.trafficReport");
		assertEquals(4, ((List<?>) report.getSerializableExtra("reportList")).size());
		Intent traffic = sticky(TrafficActivityNew.ACTION_TRAFFIC_INFO);
		assertEquals(6, ((List<?>) traffic.getSerializableExtra("trafficList")).size());

		// The single sign-on token, as the 24-hour timer refreshes it.
		Variable.token = "";
		service.getToken();
		waitFor("the token", new Callable<Boolean>() {
			public Boolean call() {
				return Variable.token != null && Variable.token.length() > 0;
			}
		});

		// The user's cars: kept in the prefs and announced.
		final List<Intent> heard = new ArrayList<Intent>();
		// Registered before the call so the announcement cannot be missed.
		app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter("com.norvitia.traffic.getLicenceInfo"));
		service.getLicenceInfo();
		waitFor("the car info", new Callable<Boolean>() {
			public Boolean call() {
				return !heard.isEmpty();
			}
		});
		// The announcement flags the cars as got, and the car numbers are kept in the prefs under
		// carNumberInfo.
		assertTrue(heard.get(0).getBooleanExtra("isGotLicence", false));
		assertTrue(SharePreferencesSettings.getStringValue(app(), "carNumberInfo").contains("苏A12345"));
	}

	@Test
	public void trafficDataPeriodIsFiveMinutesInDataSavingModeOffWifi() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The active network is mobile for the first two cases.
		shadowOf(cm).setActiveNetworkInfo(mobile);

		// Data saving on a mobile network sets the data period to 300000 ms, five minutes.
		SharePreferencesSettings.setIntValue(app(), "flowMode", 1);
		TrafficDataService service = hostService(TrafficDataService.class);
		assertEquals(300000, period(service));

		SharePreferencesSettings.setIntValue(app(), "flowMode", 0);
		// startService reads the mode again and resets the period; with saving off it is 120000
		// ms.
		service.startService();
		assertEquals(120000, period(service));

		// On Wi-Fi data saving does not count.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		SharePreferencesSettings.setIntValue(app(), "flowMode", 1);
		// On Wi-Fi the saving mode is ignored and the period stays 120000 ms.
		service.startService();
		assertEquals(120000, period(service));
	}

	// ---- helpers ----

	private static List<Map<String, Object>> reports() {
		// Returns the store's live rows, so a row seen here changes when the server changes it.
		return server().getStore().table("report", "reports");
	}

	private static List<Map<String, Object>> trafficReports() {
		return server().getStore().table("report", "trafficReports");
	}

	/** A server that answers every call with 503, counting the calls. */
	private static HttpServer downServer(final AtomicInteger calls) throws IOException {
		// Port 0 lets the system choose a free port; the real one is read back for the URL.
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		down.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				calls.incrementAndGet();
				// A length of -1 sends the 503 with no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
		});
		down.start();
		// Points the app's server URL at this port; callers rely on tearDown to restore it.
		Variable.SERVER_SOFT_URL = "http://127.0.0.1:" + down.getAddress().getPort();
		return down;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Whether the server keeps an uploaded picture (not its placeholder) under this path. */
	private static boolean uploaded(String path) {
		byte[] data = server().getStore().picture(path);
		// A byte 1..3 of P, N, G is the PNG signature, which marks the placeholder; a missing
		// picture or a PNG gives false, the test JPEGs true.
		return data != null && !(data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G');
	}

	private static void waitForReports(final int size) {
		waitFor(size + " reports", new Callable<Boolean>() {
			public Boolean call() {
				// At least, not exactly, so more rows still end the wait; callers check the exact
				// count themselves.
				return reports().size() >= size;
			}
		});
	}

	/** Clicks a report screen's report button; returns the number of reports before. */
	private static int submit(Activity screen) {
		int before = reports().size();
		screen.findViewById(R.id.btn_right).performClick();
		// Each report screen finishes as soon as the report button is clicked.
		assertTrue(screen.isFinishing());
		return before;
	}

	/** Waits for the report after the before first ones and checks its type, level and text. */
	private static void assertReport(int before, String type, String tlevel, String remark) {
		waitForReports(before + 1);
		assertEquals(before + 1, reports().size());
		Map<String, Object> row = reports().get(before);
		assertEquals(type, row.get("type"));
		assertEquals(tlevel, row.get("tlevel"));
		assertEquals(remark, row.get("remark"));
		// None of these screens took a photo, so the row carries an empty picurl.
		assertEquals("", row.get("picurl"));
	}

	/**
	 * The photo dialog is up: chooses the camera, and does the camera's part: writes a picture
	 * where the app asked and gives the result back.
	 */
	private static void takePhoto(Activity activity, int requestCode) throws IOException {
		Dialog photo = ShadowDialog.getLatestDialog();
		// first_btn is the camera choice; the app then starts the capture intent for a result.
		photo.findViewById(R.id.first_btn).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, forResult.requestCode);
		Intent camera = forResult.intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app named the output file itself; its folder may not exist yet, hence mkdirs.
		File file = new File(output.getPath());
		file.getParentFile().mkdirs();
		ImageIO.write(image(), "jpg", file);
		// RESULT_OK with null data: the app reads the picture from the file it named, not from the
		// result intent.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// Runs the app's result handling so the picture is shown before the caller goes on.
		idle();
	}

	private static BufferedImage image() {
		// A 64×48 image in one solid colour, enough to encode as a small JPEG.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, 0x3366CC);
			}
		}
		return image;
	}

	private static byte[] jpegBytes() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes the same image as JPEG bytes, for pictures put straight into the store.
		ImageIO.write(image(), "jpg", out);
		return out.toByteArray();
	}

	/** Does the host's part for the upload worker, if the app started it (others are left). */
	private void hostStartedService() {
		Intent started;
		// Drains every started service intent; only UploadImgService is created here, and the
		// other intents are dropped from the queue unhosted.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(UploadImgService.class.getName())) {
				// The controller joins services so tearDown destroys it.
				services.add(Robolectric.buildService(UploadImgService.class, started).create());
			}
		}
	}

	private <T extends Service> T hostService(Class<T> type) {
		// Creates the service without a start command; adding it to the list lets tearDown destroy
		// it.
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.add(controller);
		return controller.get();
	}

	/** Creates the traffic data service and waits for its three sticky broadcasts. */
	private TrafficDataService startTrafficData() {
		TrafficDataService service = hostService(TrafficDataService.class);
		waitFor("the traffic data", new Callable<Boolean>() {
			public Boolean call() {
				return sticky(TrafficMapActivity.ACTION_MONITOR_INFO) != null
						&& sticky("com.norvitia.traffic.data.trafficReport") != null
						&& sticky(TrafficActivityNew.ACTION_TRAFFIC_INFO) != null;
			}
		});
		return service;
	}

	/** Stops the guide and waits until its worker has stopped the timer and the wake lock. */
	private static void stopGuide(DrivingGuideService guide) {
		guide.stop();
		waitFor("the guide to stop", new Callable<Boolean>() {
			public Boolean call() {
				PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
				// Null means no wake lock was ever made; otherwise the latest lock must no longer
				// be held.
				return lock == null || !lock.isHeld();
			}
		});
	}

	private static Intent sticky(String action) {
		// Registering a null receiver returns the current sticky intent for the action, or null
		// when none was sent yet.
		return app().registerReceiver(null, new IntentFilter(action));
	}

	/** The data timer's period in ms. */
	private static int period(TrafficDataService service) throws Exception {
		// Reads the private dataTimerTask and its duration int through reflection, so renaming
		// either field breaks this helper.
		Field taskField = TrafficDataService.class.getDeclaredField("dataTimerTask");
		taskField.setAccessible(true);
		Object task = taskField.get(service);
		Field duration = task.getClass().getDeclaredField("duration");
		duration.setAccessible(true);
		return duration.getInt(task);
	}

	/** Waits for the failing server's count of requests, then lets the failure reach the app. */
	private static void awaitCalls(final AtomicInteger calls, final int count) throws InterruptedException {
		waitFor(count + " requests", new Callable<Boolean>() {
			public Boolean call() {
				return calls.get() >= count;
			}
		});
		// After the count is reached, the short real wait lets the 503 reach the app and idle runs
		// its failure handling; the exact check then rules out an extra request.
		Thread.sleep(300);
		idle();
		assertEquals(count, calls.get());
	}

	private static Map<String, Object> point(String type, String level, String pointNo, String name, String direction) {
		// Keys as parseVoiceText reads them; a null level or point number is stored as null.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("TYPE", type);
		m.put("CONG_LEVEL", level);
		m.put("POINT_NO", pointNo);
		m.put("DISPLAY_NAME", name);
		m.put("DIRECTION", direction);
		return m;
	}

	private static List<Marker> markers(MapView mapView) {
		List<Marker> markers = new ArrayList<Marker>();
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Marker views carry their Marker as the tag; other map children are skipped.
			Object tag = mapView.getChildAt(i).getTag();
			if (tag instanceof Marker) {
				markers.add((Marker) tag);
			}
		}
		return markers;
	}

	private static Map<String, Object> last(List<Map<String, Object>> rows) {
		// Throws on an empty list; callers use it only after something was posted.
		return rows.get(rows.size() - 1);
	}

	private static View markerView(MapView mapView, Marker marker) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Compares by identity, so only the view of this very marker matches; none gives an
			// AssertionError.
			if (mapView.getChildAt(i).getTag() == marker) {
				return mapView.getChildAt(i);
			}
		}
		throw new AssertionError("no view for the marker");
	}

	/** Waits until the map shows this many markers (drawn on worker threads) and returns them. */
	private static List<Marker> waitForMarkers(final MapView mapView, final int count) {
		waitFor(count + " markers", new Callable<Boolean>() {
			public Boolean call() {
				// Exact count, so the wait also ends only once no extra markers are drawn.
				return markers(mapView).size() == count;
			}
		});
		return markers(mapView);
	}

	private static void assertSameIcon(View markerView, int drawable) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) markerView).getDrawable()).getBitmap();
		Bitmap expected = BitmapFactory.decodeResource(app().getResources(), drawable);
		// sameAs compares size, pixel format and every pixel; a failure names the expected
		// drawable.
		assertTrue("marker icon " + app().getResources().getResourceEntryName(drawable), shown.sameAs(expected));
	}

	private static ListView listView(Activity activity) {
		// Screens without a view of that id fall back to the first ListView found in the window.
		View view = activity.findViewById(R.id.listView);
		if (view == null) {
			view = findList((ViewGroup) activity.getWindow().getDecorView());
		}
		return (ListView) view;
	}

	private static ListView findList(ViewGroup group) {
		// Depth-first over the children: the first ListView met is returned, and null when the
		// tree has none.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ListView) {
				return (ListView) child;
			}
			if (child instanceof ViewGroup) {
				ListView found = findList((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
