/*
 * Robolectric tests drive the car-related screens through taps, typed text, dialog buttons and
 * camera results, then check what the screens show and the rows that requests leave in the
 * server's Store tables. Each test starts from a reset Store. tearDown resets it again, destroys
 * the data service if a test started one, and zeroes the shared position statics in Variable.
 * Helpers at the bottom build the longer flows: openMyCars for the car pager, locate and
 * shopIntent for the nearby lists, takePhoto for the camera round trip and drag for the date
 * wheels. Results that come after a server request are awaited with waitFor-based polling, while
 * checks that follow a local validation read the latest toast at once.
 */
package com.norvitia.traffic;

import static com.norvitia.traffic.TestSupport.app;
import static com.norvitia.traffic.TestSupport.fill;
import static com.norvitia.traffic.TestSupport.finished;
import static com.norvitia.traffic.TestSupport.idle;
import static com.norvitia.traffic.TestSupport.item;
import static com.norvitia.traffic.TestSupport.launch;
import static com.norvitia.traffic.TestSupport.nextStarted;
import static com.norvitia.traffic.TestSupport.server;
import static com.norvitia.traffic.TestSupport.text;
import static com.norvitia.traffic.TestSupport.waitFor;
import static com.norvitia.traffic.TestSupport.waitForRows;
import static com.norvitia.traffic.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.bindcar.BindCarsActivity;
import com.norvitia.traffic.activity.bindcar.UploadLicenseActivity;
import com.norvitia.traffic.activity.business.BusinessDetailActivity;
import com.norvitia.traffic.activity.carmarker.CarAuthActivity;
import com.norvitia.traffic.activity.carmarker.CarMarkerActivity;
import com.norvitia.traffic.activity.carmarker.CarMarkerMapActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.maintain.CarFileActivity;
import com.norvitia.traffic.activity.maintain.InsurancePriceActivity;
import com.norvitia.traffic.activity.maintain.MaintainActivity;
import com.norvitia.traffic.activity.maintain.OilPriceActivity;
import com.norvitia.traffic.activity.movecar.MoveCarActivity;
import com.norvitia.traffic.activity.near.MaintainShopActivity;
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.near.TrafficDetailActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.BusinessManager;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.MainManager;
import com.norvitia.traffic.server.CarApi;
import com.norvitia.traffic.server.Store;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;
import com.norvitia.traffic.widget.wheelview.area.WheelView;
import com.norvitia.traffic.widget.xlist.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Car area: the user's cars and tracks, car authentication, binding, car care, move car, the
 * vehicle-guard purchase, nearby places and their details, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CarTest {

	/**
	 * The assertions treat the account logged in with these credentials as the one whose rows
	 * carry the user id 10001, and the BusinessManager calls pass the same pair.
	 */
	private static final String USER = "13912345678", PASSWORD = "123456";

	/**
	 * Assigned in setUp from the shared server, so every test reads the same tables that the app's
	 * requests write to.
	 */
	private Store store;
	/**
	 * Only openMyCars assigns this. JUnit builds a new instance for each test, so the field is
	 * null in every other test, and tearDown checks for that before destroying.
	 */
	private ServiceController<TrafficDataService> service;

	@Before
	public void setUp() {
		// Resetting before each test keeps rows written by an earlier test, such as added cars,
		// favourites or records, from changing the counts asserted here.
		store = server().getStore();
		store.reset();
	}

	@After
	public void tearDown() {
		// The service is destroyed only when openMyCars created it.
		if (service != null) {
			service.destroy();
		}
		// The position is kept in statics: leave it as other tests find it at the start.
		Variable.latitude = 0;
		Variable.longitude = 0;
		Variable.last_latitude = 0;
		Variable.last_longitude = 0;
		// The car-file test sets an address, so it is cleared here along with the coordinates.
		Variable.address = null;
		// Resetting here as well as in setUp leaves the store seeded after this class's last test.
		store.reset();
	}

	// ---- my cars and their tracks ----

	@Test
	public void carsShowTheirTracksAndAReviewedCarIsWatched() {
		// openMyCars waits for exactly three cars, and the pager starts with the first of them in
		// the centre slot.
		CarMarkerActivity cars = openMyCars();
		assertEquals("苏A12345", text(cars, R.id.center_licence_txt));
		// Before the watch is switched on, the first car's guard label shows the off text.
		assertEquals("监控未开启", text(cars, R.id.vehicleguard_txt));

		// The last three days of the first car, grouped by day, newest first.
		final ExpandableListView list = trackList(cars, 0);
		// Polls until the list has an adapter, because the group and child reads below need one.
		waitFor("the track list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != null;
			}
		});
		ExpandableListAdapter days = list.getExpandableListAdapter();
		assertEquals(3, days.getGroupCount());
		// day(0) formats today as yyyy-MM-dd while the header shows dots, so the dashes are
		// swapped before comparing.
		assertEquals(day(0).replace("-", "."), groupDate(list, 0));
		assertEquals(3, days.getChildrenCount(0));

		// A row opens that day's track on the map, at that point.
		View row = days.getChildView(0, 1, false, null, list);
		assertEquals("北京东路与太平北路路口", ((TextView) row.findViewById(R.id.point_name_txt)).getText().toString());
		row.findViewById(R.id.car_marker_child_ll).performClick();
		Intent map = nextStarted();
		assertEquals(CarMarkerMapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the tapped point's position and the whole day's list, which has the three
		// children counted above.
		assertEquals(1, map.getIntExtra("index", -1));
		assertEquals(3, ((List<?>) map.getSerializableExtra("carMarkerList")).size());

		// A tapped point shows its time and place, and so does the next one tapped.
		CarMarkerMapActivity track = launch(CarMarkerMapActivity.class, map);
		// Lets the map screen finish adding its marker views before they are searched.
		idle();
		ViewGroup mapView = (ViewGroup) track.findViewById(R.id.baiduMapView);
		// Every map child tagged with a Marker is clicked in turn. After each click the time label
		// must hold that marker's DISPLAY_NAME extra, so the later taps prove the label moves to
		// the new point. If no child carries a Marker tag, the loop asserts nothing.
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i).getTag() instanceof Marker) {
				mapView.getChildAt(i).performClick();
				Marker marker = (Marker) mapView.getChildAt(i).getTag();
				assertEquals(marker.getExtraInfo().getString("DISPLAY_NAME"), text(track, R.id.tv_crossTime));
			}
		}

		// Watching the reviewed car: asked first, then switched on at the server.
		cars.findViewById(R.id.vehicleguard_ll).performClick();
		// The latest dialog is the confirmation that the guard tap raised. Its confirm button
		// sends the request.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.confirm_btn).performClick();
		// The label change is polled because it follows the server reply. Then the car row's
		// isEnable must read "1".
		waitForText(cars, R.id.vehicleguard_txt, "监控启用中");
		assertEquals("1", car("苏A12345").get("isEnable"));
		assertEquals("车辆监控已开启", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyAReviewedCarCanBeWatched() {
		CarMarkerActivity cars = openMyCars();

		// The second car is still being reviewed: no question, no request.
		cars.findViewById(R.id.right_licence_ll).performClick();
		assertEquals("苏A6B789", text(cars, R.id.center_licence_txt));
		// Holding the dialog from before the tap lets the identity check below prove that no new
		// dialog was opened.
		Dialog before = ShadowDialog.getLatestDialog();
		cars.findViewById(R.id.vehicleguard_ll).performClick();
		assertEquals("该车辆正在审核中，暂时无法开启监控", ShadowToast.getTextOfLatestToast());
		// The same object means no question was asked. The unchanged isEnable values checked at
		// the end of this test show that no switch-on request reached the server.
		assertTrue(ShadowDialog.getLatestDialog() == before);

		// The third was refused.
		cars.findViewById(R.id.right_licence_ll).performClick();
		assertEquals("苏AC3456", text(cars, R.id.center_licence_txt));
		cars.findViewById(R.id.vehicleguard_ll).performClick();
		assertEquals("该车辆未通过审核，无法开启监控", ShadowToast.getTextOfLatestToast());
		// The track query is refused with its own message for a refused car, before any date
		// picker opens.
		cars.findViewById(R.id.his_query_ll).performClick();
		assertEquals("该车辆未通过审核，无法查询行车轨迹", ShadowToast.getTextOfLatestToast());
		// Neither the reviewed-in-progress car nor the refused car has its watch switched on at
		// the server.
		assertEquals("0", car("苏A6B789").get("isEnable"));
		assertEquals("0", car("苏AC3456").get("isEnable"));
	}

	@Test
	public void aDaysTrackIsAskedForByDateAndNoFutureDate() {
		CarMarkerActivity cars = openMyCars();

		// Next year: refused on the phone.
		cars.findViewById(R.id.his_query_ll).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Dragging the year wheel one item later selects next year, which is refused on the phone
		// without a request.
		drag((WheelView) picker.findViewById(R.id.year), 1);
		picker.findViewById(R.id.confirm_btn).performClick();
		assertEquals("只能查询今天及以前的行车轨迹！", ShadowToast.getTextOfLatestToast());
		// No screen was started, so the refusal stopped the flow before the map.
		assertNull(nextStarted());

		// Four days ago the car passed two points: the map opens with them.
		pickDay(cars, -4);
		// The map opens only after the track reply, so the started intent is polled rather than
		// read once.
		Intent map = waitForStarted();
		assertEquals(CarMarkerMapActivity.class.getName(), map.getComponent().getClassName());
		List<?> points = (List<?>) map.getSerializableExtra("carMarkerList");
		assertEquals(2, points.size());
		// Each point's acrossTime starts with its day in yyyy-MM-dd form, so this prefix ties the
		// point to the picked date.
		assertTrue(((Map<?, ?>) points.get(0)).get("acrossTime").toString().startsWith(day(-4)));

		// Three days ago it did not drive.
		pickDay(cars, -3);
		// A day without points gives a toast and no map, and the toast arrives after the request,
		// so it is polled.
		waitForToast("所选日期无行车轨迹");
	}

	// ---- car authentication ----

	@Test
	public void aCarIsSubmittedWithALicencePhotoForReview() {
		CarMarkerActivity cars = openMyCars();
		// The add button on My cars opens the authentication form, which is launched from the
		// intent it started.
		cars.findViewById(R.id.voice_btn).performClick();
		CarAuthActivity auth = launch(CarAuthActivity.class, nextStarted());

		// Validation runs in order: a plate too short is refused first. Then a valid plate without
		// a photo is refused for the missing photo.
		fill(auth, R.id.licence_edt, "苏A999");
		auth.findViewById(R.id.btnFavorite).performClick();
		assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());
		fill(auth, R.id.licence_edt, "苏A99999");
		auth.findViewById(R.id.btnFavorite).performClick();
		assertEquals(auth.getString(R.string.report_photo_notice), ShadowToast.getTextOfLatestToast());

		// takePhoto writes the file that the form reads back and feeds it the camera result.
		takePhoto(auth, auth.findViewById(R.id.add_photo_rl), "car_auth.jpg");
		auth.findViewById(R.id.btnFavorite).performClick();
		// The form closes itself once the submission succeeds, so its finishing is the signal to
		// check the server.
		waitFor("the submitted car", finished(auth));
		assertEquals("车辆认证已提交！", ShadowToast.getTextOfLatestToast());
		Map<String, Object> car = car("苏A99999");
		// The new row belongs to the logged-in user, starts in review state "0", and its licence
		// URL must name a picture the store holds.
		assertEquals("10001", car.get("iuId"));
		assertEquals("0", car.get("icStatus"));
		assertNotNull(store.picture(car.get("icDrivingLicenseUrl").toString()));

		// My cars takes the new car in front and stays on the car it showed.
		idle();
		assertEquals("苏A99999", text(cars, R.id.left_licence_txt));
		assertEquals("苏A12345", text(cars, R.id.center_licence_txt));
	}

	@Test
	public void aFailedUploadClosesTheProgressDialog() {
		CarMarkerActivity cars = openMyCars();
		cars.findViewById(R.id.voice_btn).performClick();
		CarAuthActivity auth = launch(CarAuthActivity.class, nextStarted());
		fill(auth, R.id.licence_edt, "苏A99999");
		takePhoto(auth, auth.findViewById(R.id.add_photo_rl), "car_auth.jpg");

		// The server cannot be reached.
		Variable.SERVER_SOFT_URL = "http://127.0.0.1:1";
		try {
			auth.findViewById(R.id.btnFavorite).performClick();
			// The progress dialog must be showing right after the tap. The wait then proves that
			// it is dismissed on failure and not left open.
			final Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			waitFor("the progress dialog to close", new Callable<Boolean>() {
				public Boolean call() {
					return !progress.isShowing();
				}
			});
		} finally {
			MainManager.initServerUrl(app());
		}
		// A failed upload leaves the form open for another try and writes no car row.
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
		assertFalse(auth.isFinishing());
		assertNull(car("苏A99999"));
	}

	@Test
	public void aRefusedCarIsReappliedForAndAReviewedOneDeleted() {
		CarMarkerActivity cars = openMyCars();

		// The refused car shows why and can be sent again.
		cars.findViewById(R.id.right_licence_ll).performClick();
		cars.findViewById(R.id.right_licence_ll).performClick();
		cars.findViewById(R.id.center_licence_txt).performClick();
		CarAuthActivity refused = launch(CarAuthActivity.class, nextStarted());
		assertEquals("苏AC3456", text(refused, R.id.licence_edt));
		// The refused car's screen shows the reviewer's remark from the seeded row.
		assertEquals("行驶证照片不清晰，请重新拍照上传", text(refused, R.id.auth_remark_txt));
		// Choosing to apply again shows the apply form and resets the plate field to the province
		// prefix, so the plate is typed in full again.
		refused.findViewById(R.id.to_auth_ll).performClick();
		assertEquals(View.VISIBLE, refused.findViewById(R.id.apply_auth_ll).getVisibility());
		assertEquals("苏A", text(refused, R.id.licence_edt));
		fill(refused, R.id.licence_edt, "苏AC3456");
		takePhoto(refused, refused.findViewById(R.id.add_photo_rl), "car_auth.jpg");
		refused.findViewById(R.id.btnFavorite).performClick();
		waitFor("the car sent again", finished(refused));
		// Sending again puts the car back into review state "0".
		assertEquals("0", car("苏AC3456").get("icStatus"));

		// The reviewed car is deleted after a question.
		cars.findViewById(R.id.left_licence_ll).performClick();
		// Steps left until the first car is centred again. The number of steps depends on where
		// the resubmitted car now sits in the order.
		while (!"苏A12345".equals(text(cars, R.id.center_licence_txt))) {
			cars.findViewById(R.id.left_licence_ll).performClick();
		}
		cars.findViewById(R.id.center_licence_txt).performClick();
		CarAuthActivity reviewed = launch(CarAuthActivity.class, nextStarted());
		// A reviewed car's screen offers deletion instead of submission, and deletion asks for
		// confirmation first.
		assertEquals("删除", text(reviewed, R.id.btnFavorite));
		reviewed.findViewById(R.id.btnFavorite).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		waitFor("the deleted car", finished(reviewed));
		assertEquals("车辆认证已删除！", ShadowToast.getTextOfLatestToast());
		assertNull(car("苏A12345"));
		idle();
		// After the delete, My cars no longer centres on the removed plate.
		assertFalse("苏A12345".equals(text(cars, R.id.center_licence_txt)));
	}

	// ---- binding and the manual review ----

	@Test
	public void carsAreBoundAgainstTheRegistryAndARefusalLeadsToAManualReview() {
		CarMarkerActivity cars = openMyCars();
		// The pager holds one page per car, so its count follows every bind and unbind below.
		ViewPager pages = (ViewPager) cars.findViewById(R.id.vPager);
		assertEquals(3, pages.getAdapter().getCount());
		BindCarsActivity bind = launch(BindCarsActivity.class, new Intent(app(), BindCarsActivity.class));
		ListView list = (ListView) bind.findViewById(R.id.listview);
		// The bind screen lists the three seeded cars once its request returns.
		waitForRows(list, 3);

		// Plate, code and engine number must match a registry entry not bound to anyone for the
		// bind to succeed.
		fill(bind, R.id.iclicense_edittext, "苏A7E512");
		fill(bind, R.id.icauthcode_edittext, "E7512000");
		fill(bind, R.id.icengine_edittext, "LFV2A21K5D3000005");
		bind.findViewById(R.id.bindcars).performClick();
		waitForToast(bind.getString(R.string.bindcar_success));
		waitForRows(list, 4);
		// The bound car is stored for the logged-in user, and the bind screen's list grows to four
		// rows.
		assertEquals("10001", car("苏A7E512").get("iuId"));
		// My cars is told: the new car comes first.
		assertEquals(4, pages.getAdapter().getCount());
		assertEquals("苏A7E512", new LoginManager(app()).getCarNumberInfo().get(0).get("icLicense"));
		// Tapping a car unbinds it after a question.
		list.performItemClick(null, 3, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("已解除绑定");
		waitForRows(list, 3);
		assertNull(car("苏A7E512"));
		assertEquals(3, pages.getAdapter().getCount());

		// A car someone else has bound is refused; the manual review is offered.
		fill(bind, R.id.iclicense_edittext, "苏A88D21");
		fill(bind, R.id.icauthcode_edittext, "E8821000");
		fill(bind, R.id.icengine_edittext, "LFV2A21K5D3000004");
		bind.findViewById(R.id.bindcars).performClick();
		// The refusal comes in an alert dialog after the request. The poll matches the message
		// prefix, so a stale dialog with other text does not satisfy it.
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing()
						&& shadowOf(dialog).getMessage().toString().startsWith("该车辆已被其他用户绑定");
			}
		});
		// Accepting the offer starts the manual review screen. Its intent carries the typed plate,
		// the frame number and the colour code "3".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent review = nextStarted();
		assertEquals("苏A88D21", review.getStringExtra("carnum"));
		assertEquals("LFV2A21K5D3000004", review.getStringExtra("framenumber"));
		assertEquals("3", review.getStringExtra("color"));

		UploadLicenseActivity upload = launch(UploadLicenseActivity.class, review);
		// The review screen checks the photo first, then the description, each with its own toast.
		upload.findViewById(R.id.btn_report).performClick();
		assertEquals(upload.getString(R.string.report_photo_notice), ShadowToast.getTextOfLatestToast());
		takePhoto(upload, upload.findViewById(R.id.img_take_photo), "mypicture.jpg");
		upload.findViewById(R.id.btn_report).performClick();
		assertEquals("申请描述不能为空", ShadowToast.getTextOfLatestToast());
		fill(upload, R.id.et_des, "车辆已过户，请人工审核");
		upload.findViewById(R.id.btn_report).performClick();
		// The screen closes at once. The request lands later, so the report table is polled for a
		// type "6" row with this plate.
		assertTrue(upload.isFinishing());
		waitFor("the review request", new Callable<Boolean>() {
			public Boolean call() {
				// The first row matching type and plate decides the result: it must carry the
				// typed remark, or the poll goes on.
				for (Map<String, Object> row : store.table("report", "reports")) {
					if ("6".equals(row.get("type")) && "苏A88D21".equals(row.get("carnum"))) {
						return "车辆已过户，请人工审核".equals(row.get("remark"));
					}
				}
				return false;
			}
		});
	}

	// ---- car care ----

	@Test
	public void carCareShowsOilPricesAndKeepsCarFileAndOilRecords() {
		MaintainActivity care = launch(MaintainActivity.class, new Intent(app(), MaintainActivity.class));
		// The 92# label appears once the oil prices arrive. Its price is the unit price that the
		// oil records screen receives later.
		waitForText(care, R.id.oil_type2, "92#");
		assertEquals("7.65", text(care, R.id.oil_price2));

		// The car file asks for a login first.
		menu(care, 3).performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(5, login.getIntExtra("com.norvitia.traffic.actionAfterLogin", 0));
		TestSupport.login(USER, PASSWORD);

		// Where the location service has placed the user.
		Variable.latitude = TestSupport.LATITUDE;
		Variable.longitude = TestSupport.LONGITUDE;
		Variable.address = "江苏省南京市鼓楼区汉中路1号";
		menu(care, 3).performClick();
		CarFileActivity file = launch(CarFileActivity.class, nextStarted());
		// The location field shows the address without its province and city, so the full address
		// set above appears from the district onwards.
		assertEquals("鼓楼区汉中路1号", text(file, R.id.loc_edt));
		XListView records = (XListView) file.findViewById(R.id.listview);
		// Two seeded maintenance records are listed before anything is added.
		waitForRecords(records, 2);
		fill(file, R.id.loc_edt, "汉中路汽车维修中心");
		fill(file, R.id.use_edt, "更换轮胎");
		fill(file, R.id.cost_edt, "800");
		// Location, use and cost alone are refused: the kilometre field is required.
		file.findViewById(R.id.add_btn).performClick();
		assertEquals("公里数不能为空", ShadowToast.getTextOfLatestToast());
		fill(file, R.id.km_edt, "16000");
		file.findViewById(R.id.add_btn).performClick();
		waitForToast("添加成功");
		waitForRecords(records, 3);
		// Adapter position 1 is read as the newest record's row, and the cost is shown with its
		// currency suffix.
		View first = records.getAdapter().getView(1, null, records);
		assertEquals("更换轮胎", ((TextView) first.findViewById(R.id.use_txt)).getText().toString());
		assertEquals("800元", ((TextView) first.findViewById(R.id.cost_txt)).getText().toString());
		// The typed place differs from the located address, so no latitude is sent and the stored
		// value is empty.
		assertEquals("", newest("maintainRecords").get("ADDRESSLAT"));
		// The located address, as shown, is sent with its position.
		fill(file, R.id.loc_edt, "鼓楼区汉中路1号");
		file.findViewById(R.id.add_btn).performClick();
		waitForRecords(records, 4);
		assertEquals(String.valueOf(TestSupport.LATITUDE), newest("maintainRecords").get("ADDRESSLAT"));
		assertEquals(String.valueOf(TestSupport.LONGITUDE), newest("maintainRecords").get("ADDRESSLNG"));

		// Oil records: the 92# price is the unit price; a record is added and one deleted.
		menu(care, 4).performClick();
		Intent oilIntent = nextStarted();
		assertEquals("7.65", oilIntent.getStringExtra("oil_price"));
		OilPriceActivity oil = launch(OilPriceActivity.class, oilIntent);
		assertEquals("7.65", text(oil, R.id.unit_price_edt));
		XListView oilRecords = (XListView) oil.findViewById(R.id.listview);
		waitForRecords(oilRecords, 2);
		fill(oil, R.id.loc_edt, "汉中门加油站");
		fill(oil, R.id.cost_edt, "300");
		fill(oil, R.id.km_edt, "16100");
		oil.findViewById(R.id.add_btn).performClick();
		waitForToast("添加成功");
		waitForRecords(oilRecords, 3);
		// The new oil record is stored with the prefilled unit price, and its RECORDID is kept to
		// check the delete.
		assertEquals("7.65", newest("oilRecords").get("OILPRICE"));
		String deleted = newest("oilRecords").get("RECORDID").toString();
		// A long press on adapter position 1 asks to delete the newest record. The positive button
		// confirms it.
		oilRecords.getOnItemLongClickListener().onItemLongClick(oilRecords, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功");
		// Only data rows are counted: header and footer views are subtracted, as in
		// waitForRecords.
		assertEquals(2, oilRecords.getAdapter().getCount() - oilRecords.getHeaderViewsCount() - oilRecords.getFooterViewsCount());
		// No remaining oil record may carry the deleted id.
		for (Map<String, Object> row : store.table("car", "oilRecords")) {
			assertFalse(deleted.equals(row.get("RECORDID")));
		}

		// The fuel-cost page is opened for this user.
		oil.findViewById(R.id.btnMap).performClick();
		Intent page = nextStarted();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("油耗计算", page.getStringExtra("title"));
		// The fuel-cost page URL carries the user as a username query parameter.
		assertTrue(page.getStringExtra("url").contains("?username="));
	}

	@Test
	public void anInsuranceQuoteChecksPlateAndPhoneAndIsKept() {
		TestSupport.login(USER, PASSWORD);
		MaintainActivity care = launch(MaintainActivity.class, new Intent(app(), MaintainActivity.class));
		menu(care, 0).performClick();
		InsurancePriceActivity quote = launch(InsurancePriceActivity.class, nextStarted());
		// The banner is fetched and kept for the next visit.
		waitFor("the banner", new Callable<Boolean>() {
			public Boolean call() {
				// The banner JSON is written to CacheOpt under this key, so polling the cache
				// shows the fetch finished.
				String banner = new CacheOpt().getValue("insuranceBannerJson", app());
				return banner != null && banner.contains("车险询价享优惠");
			}
		});

		// "A12" is refused as a plate. "a1234" passes the plate check and is then refused for the
		// empty phone, so plate validation runs first.
		fill(quote, R.id.iclicense_edt, "A12");
		quote.findViewById(R.id.btn_consult).performClick();
		assertEquals("车牌号输入不正确，请重新输入！", ShadowToast.getTextOfLatestToast());
		fill(quote, R.id.iclicense_edt, "a1234");
		quote.findViewById(R.id.btn_consult).performClick();
		assertEquals("联系电话不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		// Neither refusal sends an inquiry.
		assertTrue(store.table("car", "insuranceInquiries").isEmpty());

		fill(quote, R.id.mobile_value, "13912345678");
		fill(quote, R.id.company_value, "人保");
		quote.findViewById(R.id.btn_consult).performClick();
		waitFor("the quote request", finished(quote));
		assertEquals("工作日24小时内会有工作人员和您联系！", ShadowToast.getTextOfLatestToast());
		Map<String, Object> inquiry = store.table("car", "insuranceInquiries").get(0);
		// The lowercase plate is sent upper-cased behind the province prefix: "a1234" becomes
		// "苏AA1234".
		assertEquals("苏AA1234", inquiry.get("PLATE"));
		assertEquals("10001", inquiry.get("IUID"));
		assertEquals("人保", inquiry.get("COMPANYNAME"));
	}

	// ---- move car ----

	@Test
	public void moveCarTextsTheOwnerTheRegistryNames() {
		MoveCarActivity move = launch(MoveCarActivity.class, new Intent(app(), MoveCarActivity.class));
		fill(move, R.id.enter_address, "汉中路1号");
		fill(move, R.id.enter_phonenum, "13912345678");

		// A car nobody registered cannot be reached: the server says so.
		fill(move, R.id.enter_carnum, "99Z99");
		move.findViewById(R.id.btn_submit).performClick();
		waitForToast("该车辆未登记车主手机号，无法发送移车短信");
		assertFalse(move.isFinishing());

		// The lowercase entry is stored upper-cased with the prefix, as "苏A88D21". The owner's
		// mobile comes from the registry, not from the form.
		fill(move, R.id.enter_carnum, "88d21");
		move.findViewById(R.id.btn_submit).performClick();
		waitFor("the move-car text", finished(move));
		assertEquals("移车短信已发送", ShadowToast.getTextOfLatestToast());
		Map<String, Object> request = store.table("car", "moveCarRequests").get(0);
		assertEquals("苏A88D21", request.get("CARNUM"));
		assertEquals("13800001111", request.get("OWNERMOBILE"));
		assertEquals("13912345678", request.get("MOBILE"));
		assertEquals("3", request.get("COLOR"));
	}

	@Test
	public void moveCarChecksPlatePhoneAndAddressFirst() {
		MoveCarActivity move = launch(MoveCarActivity.class, new Intent(app(), MoveCarActivity.class));
		fill(move, R.id.enter_address, "汉中路1号");
		// Four characters are refused as a plate before the phone or address is looked at.
		fill(move, R.id.enter_carnum, "88D2");
		fill(move, R.id.enter_phonenum, "13912345678");
		move.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入正确的车牌号", ShadowToast.getTextOfLatestToast());

		fill(move, R.id.enter_carnum, "88D21");
		// Ten digits are refused as a mobile number.
		fill(move, R.id.enter_phonenum, "1391234567");
		move.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		fill(move, R.id.enter_phonenum, "13912345678");
		// With plate and phone valid, an empty address is the last refusal.
		fill(move, R.id.enter_address, "");
		move.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());

		// Waiting a second gives any stray request time to arrive before the table is checked for
		// emptiness.
		TestSupport.idleFor(1000);
		assertTrue(store.table("car", "moveCarRequests").isEmpty());
		assertFalse(move.isFinishing());
	}

	// ---- the vehicle-guard business ----

	@Test
	public void theVehicleGuardAnswersUnpaidUntilBoughtAndThenOpensWithPoints() {
		TestSupport.login(USER, PASSWORD);
		MaintainActivity host = launch(MaintainActivity.class, new Intent(app(), MaintainActivity.class));

		// A business not opened leads to its page, which waits for its figures.
		BusinessManager manager = new BusinessManager(host);
		// For a business not opened, the state check starts its detail page. waitForStarted polls
		// for it because it follows the server reply.
		manager.checkBusinessState("1", USER, PASSWORD);
		BusinessDetailActivity notOpened = launch(BusinessDetailActivity.class, waitForStarted());
		assertEquals(host.getString(R.string.vehicleguard_title), ((TextView) notOpened.findViewById(R.id.top_title)).getText().toString());
		// The page started from the state check shows no account yet.
		assertEquals("", text(notOpened, R.id.tv_account));

		// Setting the alarm of a business not bought leads to the business's page.
		new BusinessManager(host).settingBurglarproof(new Button(host), new Button(host), 0, "202401010800",
				"202401011800", "0", USER, PASSWORD);
		// The refusal to set the alarm of a business not bought also ends in a started detail
		// page, polled in the same way.
		Intent intent = waitForStarted();
		assertEquals(host.getString(R.string.burglarproof_unBuy), ShadowToast.getTextOfLatestToast());
		assertEquals(BusinessDetailActivity.class.getName(), intent.getComponent().getClassName());
		BusinessDetailActivity detail = launch(BusinessDetailActivity.class, intent);
		// This detail page shows the account, the user's 120 points and the business's cost of 100
		// points.
		assertEquals(USER, text(detail, R.id.tv_account));
		assertEquals("120", text(detail, R.id.tv_INTEGRAL));
		assertEquals("100", text(detail, R.id.tv_BUSINESSINTEGRAL));

		// Not paid: the server refuses to open it and keeps the points.
		final Button open = (Button) detail.findViewById(R.id.btn_open);
		// buy taps open and accepts the purchase question.
		buy(open);
		// The refusal is over once the latest dialog is no longer a showing progress dialog.
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals("积分开通", open.getText().toString());
		// The refused purchase leaves the seeded 120 points and opens no business.
		assertEquals("120", user().get("INTEGRAL"));
		assertTrue(store.table("car", "openedBusinesses").isEmpty());

		// Once paid (this test's own call), it opens and the cost is taken from the points.
		store.setPaid(CarApi.VEHICLE_GUARD + "10001", true);
		buy(open);
		waitFor("the opened business", new Callable<Boolean>() {
			public Boolean call() {
				return "已开通".equals(open.getText().toString());
			}
		});
		assertFalse(open.isClickable());
		// The cost is taken from the points: 120 minus 100 leaves 20. The opened business row
		// carries id "1".
		assertEquals("20", user().get("INTEGRAL"));
		assertEquals("1", store.table("car", "openedBusinesses").get(0).get("BUSINESSID"));

		// Opened: its state asks for nothing more, and the alarm set now is what its detail shows.
		host.showNetDialog();
		manager.checkBusinessState("1", USER, PASSWORD);
		waitFor("the state", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// An opened business starts no page.
		assertNull(nextStarted());
		// Setting the alarm of a bought business now answers with the opened message.
		manager.settingBurglarproof(new Button(host), new Button(host), 0, "202401010800", "202401011800", "0", USER, PASSWORD);
		waitForToast(host.getString(R.string.burglarproof_opened));
		final Button start = new Button(host), stop = new Button(host);
		// The stop button starts hidden, so seeing it become visible shows that the detail reply
		// was applied.
		stop.setVisibility(View.GONE);
		TextView startDay = new TextView(host), startTime = new TextView(host), endDay = new TextView(host), endTime = new TextView(host);
		new BusinessManager(host).checkBurglarproofDetail(start, stop, startDay, startTime, endDay, endTime, USER, PASSWORD);
		waitFor("the alarm's detail", new Callable<Boolean>() {
			public Boolean call() {
				return stop.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, start.getVisibility());
		// The end time passed above ends in 1800, shown here as 18 hours 00 minutes. The start-day
		// field is no longer clickable once the alarm is on.
		assertEquals("18时00分", endTime.getText().toString());
		assertFalse(startDay.isClickable());
	}

	// ---- nearby places ----

	@Test
	public void nearbyShowsTrafficShopsParkingAndStationsAroundThePosition() {
		// The voice service is created so a TextToSpeech instance exists to be checked. It is
		// destroyed in finally even when an assertion fails.
		ServiceController<VoiceService> voice = Robolectric.buildService(VoiceService.class).create();
		try {
			// locate must come before opening nearby, since the lists are built around Variable's
			// position.
			locate();
			NearActivity near = openNearby();
			ListView list = nearList(near);
			waitForRows(list, 4);
			// Camera points and road events near the position, nearest first.
			assertEquals("汉中路", item(list, 0).get("ROADNAME"));
			// indexOf finds the row by road name, so this check does not depend on its place in
			// the order.
			assertEquals("1", item(list, indexOf(list, "ROADNAME", "中山路新街口")).get("TYPE"));
			// idle lets the spoken summary run before the last TextToSpeech instance is read. The
			// spoken text must name both nearby events.
			idle();
			String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
			assertTrue(spoken, spoken.contains("中山路新街口"));
			assertTrue(spoken, spoken.contains("汉中路由西向东道路施工"));

			// An event opens its detail.
			int event = indexOf(list, "ROADNAME", "中山南路");
			// The view argument is null because the listener reads the row from its position.
			list.performItemClick(null, event, event);
			Intent detail = nextStarted();
			assertEquals(TrafficDetailActivity.class.getName(), detail.getComponent().getClassName());
			TrafficDetailActivity traffic = launch(TrafficDetailActivity.class, detail);
			assertEquals("中山南路由北向南", text(traffic, R.id.title_txt));
			assertEquals("本周六 8:00-12:00", text(traffic, R.id.tip_txt));
			assertEquals("中山南路举办活动，实行临时交通管制。", text(traffic, R.id.detail_txt));

			// Repair shops in reach, nearest first; the far one is left out.
			near.findViewById(R.id.text2).performClick();
			waitForRows(list, 2);
			assertEquals("新街口快修店", item(list, 0).get("STORENAME"));
			list.performItemClick(null, 1, 1);
			Intent shop = nextStarted();
			assertEquals(MaintainShopActivity.class.getName(), shop.getComponent().getClassName());
			// Row 1 is passed on as the "data" extra map, with store id "501".
			assertEquals("501", ((Map<?, ?>) shop.getSerializableExtra("data")).get("STOREID"));

			// The third and fourth tabs list parking and stations. The station row shows its price
			// with a per-litre suffix.
			near.findViewById(R.id.text3).performClick();
			waitForRows(list, 2);
			assertEquals("汉中门停车场", item(list, 0).get("STORENAME"));
			near.findViewById(R.id.text4).performClick();
			waitForRows(list, 2);
			View station = list.getAdapter().getView(0, null, list);
			assertEquals("汉中门加油站", ((TextView) station.findViewById(R.id.name_value)).getText().toString());
			assertEquals("7.58元/升", ((TextView) station.findViewById(R.id.oil_price_value)).getText().toString());
		} finally {
			voice.destroy();
		}
	}

	@Test
	public void nearbyListsLoadAgainOnASecondVisit() {
		locate();
		// Building through a controller keeps it, so the first visit can be taken through pause,
		// stop and destroy before the second visit opens.
		ActivityController<NearActivity> first = Robolectric.buildActivity(NearActivity.class, nearIntent()).setup();
		waitForRows(nearList(first.get()), 4);
		first.get().findViewById(R.id.text2).performClick();
		waitForRows(nearList(first.get()), 2);
		// The second visit runs after the first screen is fully destroyed, and its lists must load
		// again as on a first visit.
		first.pause().stop().destroy();

		NearActivity second = openNearby();
		waitForRows(nearList(second), 4);
		second.findViewById(R.id.text2).performClick();
		waitForRows(nearList(second), 2);
	}

	@Test
	public void aShopIsFavouritedRatedAndUnfavourited() {
		TestSupport.login(USER, PASSWORD);
		// shopIntent goes through the nearby repair list, so the shop screen gets the extras that
		// tapping a row gives.
		Intent intent = shopIntent("501");
		MaintainShopActivity shop = openShop(intent);
		assertEquals("汉中路汽车维修中心", text(shop, R.id.shop_name_txt));
		assertEquals("收藏", text(shop, R.id.favor_txt));

		shop.findViewById(R.id.favor_btn).performClick();
		waitForToast("收藏成功");
		// The page reads the favourites again for the new entry's id.
		waitForText(shop, R.id.favor_txt, "取消收藏");
		// The store must now hold a favourite of type "2" for this user with store id 501.
		assertTrue(favouriteShops().contains("501"));

		// Rating: nothing chosen is refused, three stars are kept.
		shop.findViewById(R.id.assess_ll).performClick();
		assertEquals(View.VISIBLE, shop.findViewById(R.id.assess_rl).getVisibility());
		// Confirming with no star chosen is refused. Tapping star8_img and confirming stores an
		// EVALUATE value of "3".
		shop.findViewById(R.id.confirm_btn).performClick();
		waitForToast("评价失败");
		shop.findViewById(R.id.star8_img).performClick();
		shop.findViewById(R.id.confirm_btn).performClick();
		waitForToast("评价成功");
		assertEquals("3", store.table("car", "evaluations").get(0).get("EVALUATE"));

		// The coupon row, labelled, opens the coupon page.
		assertEquals("查看优惠信息", text(shop, R.id.preferential_value));
		shop.findViewById(R.id.preferential_value).performClick();
		Intent coupon = nextStarted();
		assertEquals(WebViewActivity.class.getName(), coupon.getComponent().getClassName());
		// The coupon URL is built from the store id, 501 here.
		assertEquals("http://www.traffic-portal.example/coupon/501.html", coupon.getStringExtra("url"));

		// Opened again, the shop shows as a favourite and can be taken out.
		final MaintainShopActivity again = openShop(intent);
		waitForText(again, R.id.favor_txt, "取消收藏");
		again.findViewById(R.id.favor_btn).performClick();
		// Removing a favourite asks first. After the delete, the label and the store both drop the
		// favourite.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功");
		assertEquals("收藏", text(again, R.id.favor_txt));
		assertFalse(favouriteShops().contains("501"));
	}

	// ---- helpers ----

	private static View menu(MaintainActivity care, int position) {
		// Returns a freshly made item view for the grid position. Clicks on it reach the listeners
		// that the adapter set on that view.
		GridView grid = (GridView) care.findViewById(R.id.gv_menu);
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * Waits until the adapter holds exactly the given number of data rows, leaving out the
	 * XListView's header and footer views.
	 */
	private static void waitForRecords(final XListView list, final int rows) {
		waitFor(rows + " records", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null
						&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		});
	}

	/** The row of a records table entered last. */
	private Map<String, Object> newest(String table) {
		// Takes the last row, so it relies on the table keeping insertion order. An empty table
		// throws instead of returning null.
		List<Map<String, Object>> rows = store.table("car", table);
		return rows.get(rows.size() - 1);
	}

	private Map<String, Object> user() {
		// The first users row is taken as the logged-in account, whose INTEGRAL points the
		// purchase checks read.
		return store.table("account", "users").get(0);
	}

	/** Taps the open button and confirms the purchase question. */
	private static void buy(Button open) {
		// The question is an AlertDialog, and its positive button confirms the purchase.
		open.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Starts the app's location client, as the app's start does, and gives the host a fix. */
	private static void locate() {
		((Main) app()).startLocationService();
		// The wait relies on latitude starting at 0, which tearDown restores after every test.
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		waitFor("the position", new Callable<Boolean>() {
			public Boolean call() {
				return Variable.latitude != 0;
			}
		});
	}

	/** Nearby as the home screen opens it. */
	private static Intent nearIntent() {
		Intent intent = new Intent(app(), NearActivity.class);
		// The "near" launch type is what the home screen passes.
		intent.putExtra("launch_type", "near");
		return intent;
	}

	private static NearActivity openNearby() {
		return launch(NearActivity.class, nearIntent());
	}

	private static ListView nearList(NearActivity near) {
		// The pull-to-refresh wrapper holds the ListView whose adapter rows the tests read.
		return ((PullToRefreshListView) near.findViewById(R.id.listview_near)).getRefreshableView();
	}

	private static int indexOf(ListView list, String key, String value) {
		// Scans every adapter row and matches the key's value with equals. A missing row fails the
		// test with the key and value named.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(item(list, i).get(key))) {
				return i;
			}
		}
		throw new AssertionError("no row with " + key + " " + value);
	}

	/** A shop as the nearby repair list hands it on (tapping its row). */
	private static Intent shopIntent(String storeId) {
		// Needs a located position and the repair tab loaded, which shows two rows. The tapped
		// row's intent is then returned without launching the shop.
		locate();
		NearActivity near = openNearby();
		near.findViewById(R.id.text2).performClick();
		ListView list = nearList(near);
		waitForRows(list, 2);
		int index = indexOf(list, "STOREID", storeId);
		list.performItemClick(null, index, index);
		return nextStarted();
	}

	private static MaintainShopActivity openShop(Intent intent) {
		final MaintainShopActivity shop = launch(MaintainShopActivity.class, intent);
		// idle lets the shop screen finish its first requests before the caller checks labels.
		idle();
		return shop;
	}

	private List<String> favouriteShops() {
		// Collects the store ids of this user's favourites of type "2", the type that shop
		// favourites are stored with.
		List<String> ids = new java.util.ArrayList<String>();
		for (Map<String, Object> fav : store.table("account", "favorites")) {
			if ("10001".equals(fav.get("IUID")) && "2".equals(fav.get("TYPE"))) {
				ids.add(String.valueOf(fav.get("STOREID")));
			}
		}
		return ids;
	}

	/** Gives the host a photo where the camera app would save it and goes through the app's photo dialog. */
	private static void takePhoto(Activity screen, View photoButton, String fileName) {
		try {
			// Writes a 320 by 240 PNG under external storage with the given name. The name must be
			// the file that the screen reads back after the camera, which is why callers pass
			// different names.
			File dir = Environment.getExternalStorageDirectory();
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			out.write(Store.placeholderPng(320, 240, 0x3366CC));
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		photoButton.performClick();
		// first_btn in the photo dialog starts the capture intent. The result is fed back as OK
		// with null data, so the screen reads the file written above.
		ShadowDialog.getLatestDialog().findViewById(R.id.first_btn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** Logs the seeded user in (the host runs the data service, as at the app's start) and opens My cars as the home screen does. */
	private CarMarkerActivity openMyCars() {
		// The data service is created before login.
		service = Robolectric.buildService(TrafficDataService.class).create();
		TestSupport.login(USER, PASSWORD);
		waitFor("the user's cars", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the cached car list holds the three seeded cars, so the pager starts
				// with all of them.
				return new LoginManager(app()).getCarNumberInfo().size() == 3;
			}
		});
		CarMarkerActivity cars = launch(CarMarkerActivity.class, new Intent(app(), CarMarkerActivity.class));
		idle();
		return cars;
	}

	private static ExpandableListView trackList(CarMarkerActivity cars, int page) {
		ViewPager pager = (ViewPager) cars.findViewById(R.id.vPager);
		// Reaches into the adapter's page list for the view at the given page, then its inner
		// ExpandableListView.
		View view = ((CarMarkerActivity.VpagerAdapter) pager.getAdapter()).mListViews.get(page);
		return ((PullToRefreshExpandableListView) view.findViewById(R.id.listview)).getRefreshableView();
	}

	private static String groupDate(ExpandableListView list, int group) {
		// Builds the group header view afresh and reads its date label.
		View header = list.getExpandableListAdapter().getGroupView(group, true, null, list);
		return ((TextView) header.findViewById(R.id.date_txt)).getText().toString();
	}

	/** Picks today plus the given days in the track date dialog and confirms. */
	private static void pickDay(CarMarkerActivity cars, int days) {
		// Each wheel is moved by the difference of one calendar field. On the 2nd of a month that
		// follows a 31-day month, -4 days gives the 29th, so the year moves 0, the month -1 and
		// the day +27.
		Calendar target = Calendar.getInstance();
		target.add(Calendar.DAY_OF_MONTH, days);
		Calendar now = Calendar.getInstance();
		cars.findViewById(R.id.his_query_ll).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		drag((WheelView) picker.findViewById(R.id.year), target.get(Calendar.YEAR) - now.get(Calendar.YEAR));
		drag((WheelView) picker.findViewById(R.id.month), target.get(Calendar.MONTH) - now.get(Calendar.MONTH));
		drag((WheelView) picker.findViewById(R.id.day), target.get(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.confirm_btn).performClick();
	}

	/** Drags a wheel by so many items (up = later), as a finger would, and lets go. */
	private static void drag(WheelView wheel, int items) {
		// A zero move sends no touch events at all.
		if (items == 0) {
			return;
		}
		// The target item is fixed before dragging, and the final assertion fails if the wheel
		// stopped elsewhere.
		int target = wheel.getCurrentItem() + items;
		long t = SystemClock.uptimeMillis();
		float y = 0;
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		// Moves 5 pixels per step with 100 ms between events until the wheel reaches the target or
		// 100000 steps pass. CANCEL then ends the gesture.
		for (int i = 0; i < 100000 && wheel.getCurrentItem() != target; i++) {
			// A finger moving up, to negative y, turns the wheel to later items.
			y += items > 0 ? -5 : 5;
			t += 100;
			wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y, 0));
		}
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0, y, 0));
		assertEquals(target, wheel.getCurrentItem());
	}

	private Map<String, Object> car(String licence) {
		// Returns the first car row with this licence, or null when none matches, which the delete
		// and failure checks rely on.
		for (Map<String, Object> car : store.table("car", "cars")) {
			if (licence.equals(car.get("icLicense"))) {
				return car;
			}
		}
		return null;
	}

	private static String day(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		// The yyyy-MM-dd pattern is the one the track times begin with. The list headers use dots
		// instead.
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
	}

	private static void waitForText(final Activity activity, final int id, final String text) {
		// Polls until the view with the given id shows exactly this text, so a label updated by a
		// later reply can be checked.
		waitFor("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		});
	}

	private static Intent waitForStarted() {
		// A one-element array lets the callable hand the polled intent back, since the anonymous
		// class can capture only final locals.
		final Intent[] started = new Intent[1];
		waitFor("a started screen", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted();
				return started[0] != null;
			}
		});
		return started[0];
	}
}
