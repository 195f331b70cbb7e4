/*
 * Robolectric tests that drive the app's bus, shuttle, travel, search and voice screens against
 * the test server reached through TestSupport's server(). Each test seeds or reads the server
 * store's tables, launches activities, clicks their views and polls with waitFor until
 * asynchronous replies arrive. It then checks the started intents, their extras, list rows and the
 * store's contents. Two pieces of state span the tests: the details list, whose controllers
 * tearDown destroys, and the server store, which tearDown resets to its seed after every test.
 */
package com.norvitia.traffic;

import static com.norvitia.traffic.TestSupport.app;
import static com.norvitia.traffic.TestSupport.confirm;
import static com.norvitia.traffic.TestSupport.idle;
import static com.norvitia.traffic.TestSupport.launch;
import static com.norvitia.traffic.TestSupport.nextStarted;
import static com.norvitia.traffic.TestSupport.row;
import static com.norvitia.traffic.TestSupport.server;
import static com.norvitia.traffic.TestSupport.text;
import static com.norvitia.traffic.TestSupport.waitFor;
import static com.norvitia.traffic.TestSupport.waitForRows;
import static com.norvitia.traffic.TestSupport.waitForStarted;
import static com.norvitia.traffic.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.activity.ActivityGuide;
import com.norvitia.traffic.activity.HomeActivity;
import com.norvitia.traffic.activity.bus.BusActivity;
import com.norvitia.traffic.activity.bus.BusLineActivity;
import com.norvitia.traffic.activity.bus.LineDetailActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.regularbus.RegularBusActivity;
import com.norvitia.traffic.activity.regularbus.RegularBusEditActivity;
import com.norvitia.traffic.activity.regularbus.RegularBusSearchActivity;
import com.norvitia.traffic.activity.search.SearchDao;
import com.norvitia.traffic.activity.search.WritingSearchActivity;
import com.norvitia.traffic.activity.travel.LineCustomResultActivity;
import com.norvitia.traffic.activity.travel.TimeMachineActivity;
import com.norvitia.traffic.activity.travel.TimeMachineResultActivity;
import com.norvitia.traffic.activity.video.VideoPointPreviewActivity;
import com.norvitia.traffic.activity.voice.VoiceSearchActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.advertising.AdvertisingManager;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.bus.StationSplitLine;
import com.norvitia.traffic.widget.bus.StationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Bus area: real-time bus lines, line detail and arrival board, shuttles, time machine, commute
 * traffic, keyword and voice search, the voice service; each through the app's screens and the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

	/**
	 * hasFavourite matches favourites by USERNAME against USER, so every login in these tests must
	 * use this same account for those checks to hold.
	 */
	private static final String USER = "13912345678", PASSWORD = "123456";

	/** Line details opened, destroyed afterwards so that their timers stop. */
	private final List<ActivityController<LineDetailActivity>> details = new ArrayList<ActivityController<LineDetailActivity>>();

	/**
	 * Runs before each test so that server() has been called before any screen sends a request.
	 */
	@Before
	public void setUp() {
		// Only the call matters here; the result is dropped, and later code fetches it again
		// through server().
		server();
	}

	@After
	public void tearDown() {
		// Holds only the details that openLine or detail() built; activities started through
		// launch are not tracked here.
		for (ActivityController<LineDetailActivity> detail : details) {
			// setup() left each controller resumed, so the lifecycle is walked back through pause
			// and stop before destroy.
			detail.pause().stop().destroy();
		}
		// What the tests posted (buses, shuttles, favourites) goes; the seed comes back.
		server().getStore().reset();
	}

	// ---- real-time bus ----

	@Test
	public void busLineSearchOpensStationsAndArrivalBoard() throws Exception {
		// Two buses of line 15 towards 科技园: one at the first station (sort 1), one 30 s past
		// 大学城, the fourth station.
		addBus("苏A·T0001", "15", "0", 10);
		addBus("苏A·T0002", "15", "0", 180 + 140 + 200 + 30);

		// The notice preference is not set at this point, so this launch shows the first-visit
		// notice that confirm() answers.
		BusLineActivity lines = launch(BusLineActivity.class, new Intent(app(), BusLineActivity.class));
		// The first visit shows the notice until 确定.
		confirm();
		// Once stored, this flag keeps the notice away; other tests set it to true before
		// launching so that no dialog blocks them.
		assertTrue(SharePreferencesSettings.getBooleanValue(app(), "notice_BusLineActivity_line", false));

		((EditText) lines.findViewById(R.id.bus_line_search)).setText("15");
		lines.findViewById(R.id.button_search).performClick();
		final ListView list = (ListView) lines.findViewById(R.id.list_search);
		// Before the reply arrives, the list can hold another adapter, such as the history's
		// HisAdapter, so the test polls until the results adapter replaces it.
		waitFor("line results", new Callable<Boolean>() {
			public Boolean call() {
				// Checking the adapter type, not the row count, tells search results apart from
				// history rows in the same ListView.
				return list.getAdapter() instanceof BusLineActivity.BusLineAdapter;
			}
		});
		// "15" finds lines 15 and 152, both directions each.
		assertEquals(4, list.getAdapter().getCount());
		// row() returns the view the adapter makes for that position, so the texts inside it can
		// be read.
		View first = row(list, 0);
		assertEquals("15路 火车东站～科技园", text(first, R.id.search_item));

		// Passes the row view, its position and an id equal to that position, the same as a real
		// tap on the row.
		list.performItemClick(first, 0, 0);
		// waitForStarted yields the intent of the started detail, and detail() builds the activity
		// and records its controller for tearDown.
		Intent detailIntent = waitForStarted(LineDetailActivity.class);
		LineDetailActivity detail = detail(detailIntent);
		// 6 stations shown in order, the rest hidden.
		StationView[] stations = stations(detail);
		assertEquals("火车东站", stations[0].getStationName());
		assertEquals("科技园", stations[5].getStationName());
		assertEquals(View.VISIBLE, stations[5].getVisibility());
		assertEquals(View.GONE, stations[6].getVisibility());
		// The split lines follow the same count: line_5 is shown and line_6 is hidden.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.line_5).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.line_6).getVisibility());
		// The turn at a row's right end takes the line colour.
		((StationSplitLine) detail.findViewById(R.id.line_5)).setLineColor(Color.RED);
		// Reads the colour back from the ColorDrawable that setLineColor left as the background of
		// view_line_right.
		assertEquals(Color.RED, ((ColorDrawable) detail.findViewById(R.id.line_5).findViewById(R.id.view_line_right).getBackground()).getColor());

		// A tap on the last station once the buses have come: both test buses are on their way.
		Intent board = tapUntilStarted(stations[5]);
		// "waitBus" marks a board with buses on the way, and "noBus" the empty case checked
		// further down.
		assertEquals("waitBus", board.getStringExtra("actionType"));
		assertEquals("科技园", board.getStringExtra("stationName"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> buses = (List<Map<String, Object>>) board.getSerializableExtra("busLineList");
		// The buses are told apart by plate: T0001 set out 10 s ago and is still at the first
		// station.
		Map<String, Object> far = bus(buses, "苏A·T0001");
		Map<String, Object> near = bus(buses, "苏A·T0002");
		// The bus that last reached station 4 (sort 4) counts the stretches from index 2 on.
		assertEquals(4, near.get("sort"));
		// For sort 4 the expected wait is 140 + 200 + 120 + 100 = 560 s less TIMEDTM. If TIMEDTM
		// were 30, the wait would be 530 s.
		assertEquals(140 + 200 + 120 + 100 - (Integer) near.get("TIMEDTM"), near.get("waitTime"));
		// 860 + 1300 + 720 + 560 = 3440 m, the distance the board row shows for this bus further
		// down.
		assertEquals(860 + 1300 + 720 + 560, near.get("waitLength"));
		assertEquals(1, far.get("sort"));
		// At sort 1 all five stretches count: 180 + 140 + 200 + 120 + 100 = 740 s, less TIMEDTM.
		assertEquals(180 + 140 + 200 + 120 + 100 - (Integer) far.get("TIMEDTM"), far.get("waitTime"));

		// The board is launched with the same intent the station tap produced, so it gets the same
		// bus list.
		BusActivity boardScreen = launch(BusActivity.class, board);
		assertEquals("科技园", text(boardScreen.getWindow().getDecorView(), R.id.title));
		// The board lists its buses in this ListView and tags each row with its plate.
		ListView rows = (ListView) boardScreen.findViewById(R.id.lv_bus);
		int wait = (Integer) near.get("waitTime");
		View shown = null;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// The car-number text carries a trailing space after the plate, so the match must
			// include it.
			if ("苏A·T0002 ".equals(text(row(rows, i), R.id.tv_carNum))) {
				shown = row(rows, i);
			}
		}
		// Null here means no row carried T0002's plate.
		assertNotNull(shown);
		// Minutes rounded up.
		assertEquals(" 约" + (wait + 59) / 60 + "分钟到达", text(shown, R.id.tv_time));
		// 3440 is the sum of the four distances checked above.
		assertTrue(text(shown, R.id.tv_station).endsWith("距本站约 3440 米"));

		// No bus can be on its way to the first station.
		stations[0].performClick();
		Intent none = waitForStarted(BusActivity.class);
		// The first station has no earlier station for a bus to come from, so the board opens in
		// its empty mode.
		assertEquals("noBus", none.getStringExtra("actionType"));
		BusActivity noneScreen = launch(BusActivity.class, none);
		// In the empty mode the board shows txt_nobus and the general title 公交信息 instead of a
		// station name.
		assertEquals(View.VISIBLE, noneScreen.findViewById(R.id.txt_nobus).getVisibility());
		assertEquals("公交信息", text(noneScreen.getWindow().getDecorView(), R.id.title));
	}

	/**
	 * With six buses on one line, the board must drop one, which shows both how waits are computed
	 * and how the board trims and orders its list.
	 */
	@Test
	public void arrivalBoardKeepsTheFiveNearestInOrder() throws Exception {
		// Six buses on line 152 towards 中山门 (stretches 240, 210, 160, 150 s), one per position.
		int[] runs = { 20, 250, 460, 470, 620, 700 };
		// Plates 苏A·R0000 to 苏A·R0005, one for each entry in runs.
		for (int i = 0; i < runs.length; i++) {
			addBus("苏A·R000" + i, "152", "0", runs[i]);
		}
		// Direction 0 is the even row among the results for "152", which openLine picks by parity.
		LineDetailActivity detail = openLine("152", "0");
		// Index 4 is the fifth station, the end of the four stretches listed below.
		Intent board = tapUntilStarted(stations(detail)[4]);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> buses = (List<Map<String, Object>>) board.getSerializableExtra("busLineList");
		// Each wait: the stretches from index sort-2 (at least 0) to the tapped station, less the
		// seconds since the bus reached its station.
		int[] stretches = { 0, 240, 210, 160, 150 };
		for (Map<String, Object> bus : buses) {
			int sort = (Integer) bus.get("sort");
			int sum = 0;
			// Math.max keeps sort 1 from starting at index -1. Sorts 1, 2 and 3 all sum 240 + 210
			// + 160 + 150 = 760 s.
			for (int k = Math.max(sort - 2, 0); k <= 4; k++) {
				sum += stretches[k];
			}
			// The int difference is boxed to Integer, so it compares equal to the Integer waitTime
			// in the map.
			assertEquals(sum - (Integer) bus.get("TIMEDTM"), bus.get("waitTime"));
		}

		// The board lists the five shortest waits, shortest first.
		List<Integer> waits = new ArrayList<Integer>();
		for (Map<String, Object> bus : buses) {
			waits.add((Integer) bus.get("waitTime"));
		}
		// The ascending sort gives the order the board is expected to show.
		java.util.Collections.sort(waits);
		// More than five buses must come back; otherwise the cut to five is never exercised.
		assertTrue(waits.size() > 5);
		BusActivity screen = launch(BusActivity.class, board);
		ListAdapter rows = ((ListView) screen.findViewById(R.id.lv_bus)).getAdapter();
		// Six buses arrived, but the board keeps only five rows.
		assertEquals(5, rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> bus = (Map<String, Object>) rows.getItem(i);
			// Row i must carry the i-th smallest wait. Equal waits still pass, because only the
			// values are compared.
			assertEquals(waits.get(i), bus.get("waitTime"));
		}
	}

	/**
	 * Covers the empty-input toast, the not-found dialog, and how an opened line enters the
	 * history and leaves it again.
	 */
	@Test
	public void lineSearchChecksInputAndKeepsHistory() throws Exception {
		// The flag is set before launch, so no notice dialog appears, as the next assert confirms.
		SharePreferencesSettings.setBooleanValue(app(), "notice_BusLineActivity_line", true);
		BusLineActivity lines = launch(BusLineActivity.class, new Intent(app(), BusLineActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		EditText box = (EditText) lines.findViewById(R.id.bus_line_search);

		// With an empty box the search is refused by a toast, before any request is sent.
		lines.findViewById(R.id.button_search).performClick();
		assertEquals(app().getString(R.string.searchtextcantbenull), ShadowToast.getTextOfLatestToast());

		box.setText("99");
		lines.findViewById(R.id.button_search).performClick();
		final String notFoundTitle = app().getString(R.string.bus_line_notfound);
		// The dialog appears only after the reply, so the test polls for a latest dialog whose
		// title is the not-found title.
		waitFor("not-found dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && notFoundTitle.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		// The message names the number that was searched.
		assertEquals("没有找到99路公交线路", shadowOf(notFound).getMessage().toString());
		// Dismissed before the next search, so that the delete question further down is the latest
		// dialog.
		notFound.dismiss();

		// A line opened from the results goes into the history (busline.db).
		box.setText("152");
		lines.findViewById(R.id.button_search).performClick();
		final ListView list = (ListView) lines.findViewById(R.id.list_search);
		waitFor("line results", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() instanceof BusLineActivity.BusLineAdapter;
			}
		});
		list.performItemClick(row(list, 1), 1, 1);
		// The detail's intent is only awaited, not built; opening it is what writes the history
		// entry.
		waitForStarted(LineDetailActivity.class);

		// Emptying the box shows the history; its delete button asks first.
		lines.findViewById(R.id.search_delete).performClick();
		assertTrue(list.getAdapter() instanceof BusLineActivity.HisAdapter);
		// Only the line opened from the results is kept; the "99" search added nothing.
		assertEquals(1, list.getAdapter().getCount());
		View entry = row(list, 0);
		assertEquals("152路 中山门->新港码头", text(entry, R.id.search_item));
		// The row's delete button asks before removing; confirm() answers the latest dialog.
		entry.findViewById(R.id.btn_del).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除152吗？", shadowOf(ask).getMessage().toString());
		confirm();
		// Deleting the last entry empties the adapter and hides the history's container.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.GONE, lines.findViewById(R.id.linearlayout).getVisibility());
	}

	/**
	 * The guide shows only once, on the first detail that is opened.
	 */
	@Test
	public void lineDetailShowsItsGuideOnce() throws Exception {
		LineDetailActivity detail = openLine("5", "1");
		assertEquals("莫愁湖", stations(detail)[1].getStationName());
		assertEquals("新街口(中山路)", stations(detail)[3].getStationName());
		// The guide's intent is queued after the detail's, which openLine has already taken, so it
		// is the next one started.
		Intent guide = nextStarted();
		assertEquals(ActivityGuide.class.getName(), guide.getComponent().getClassName());
		ActivityGuide shown = launch(ActivityGuide.class, guide);
		// A tap on the guide image finishes the guide screen.
		shown.findViewById(R.id.img_guide).performClick();
		assertTrue(shown.isFinishing());

		// The guide has been seen: the next detail does not start it.
		openLine("5", "0");
		// Null means nothing was started after the second detail, so the guide was not shown
		// again.
		assertNull(nextStarted());
	}

	// ---- shuttles ----

	@Test
	public void shuttlesOfALoggedInUser() throws Exception {
		// Logs in with the account whose favourites the seed holds.
		TestSupport.login(USER, PASSWORD);
		RegularBusActivity favourites = launch(RegularBusActivity.class, new Intent(app(), RegularBusActivity.class));
		final ListView list = (ListView) favourites.findViewById(R.id.listView);
		// The seed keeps one favourite for USER, so the list waits for that row.
		waitForRows(list, 1);
		View kept = row(list, 0);
		assertEquals("软件园通勤车", text(kept, R.id.tv_busname));
		assertEquals("苏AC7716", text(kept, R.id.tv_busnum));
		assertEquals("07:40通过", text(kept, R.id.tv_time));
		assertEquals("龙蟠路中山门", text(kept, R.id.tv_cross));
		// Someone else's shuttle: delete, but no edit.
		assertEquals(View.VISIBLE, kept.findViewById(R.id.ll_btn_delete).getVisibility());
		assertEquals(View.GONE, kept.findViewById(R.id.ll_btn_edit).getVisibility());

		// Search, and keep 大学城校车 as a favourite.
		favourites.findViewById(R.id.btnFavorite).performClick();
		// The search screen is built from the intent the favourites screen started.
		RegularBusSearchActivity search = launch(RegularBusSearchActivity.class, waitForStarted(RegularBusSearchActivity.class));
		ListView found = (ListView) search.findViewById(R.id.listView);
		// Without a keyword, all three seeded shuttles are listed.
		waitForRows(found, 3);
		((EditText) search.findViewById(R.id.et_search)).setText("校车");
		search.findViewById(R.id.btn_search).performClick();
		// "校车" leaves a single match.
		waitForRows(found, 1);
		assertEquals(View.VISIBLE, search.findViewById(R.id.btn_create).getVisibility());
		View school = row(found, 0);
		assertEquals("大学城校车", text(school, R.id.tv_busname));
		// This shuttle has no position, so its crossing shows the placeholder text.
		assertEquals("暂无位置信息", text(school, R.id.tv_cross));
		school.findViewById(R.id.ll_btn_favorite).performClick();
		waitForToast("收藏成功");
		// Keeping a favourite ends the search screen, and the store then holds id 3 for USER.
		assertTrue(search.isFinishing());
		assertTrue(hasFavourite("3"));

		// Create one, then edit it from the favourites list's search.
		RegularBusSearchActivity again = launch(RegularBusSearchActivity.class, new Intent(app(), RegularBusSearchActivity.class));
		waitForRows((ListView) again.findViewById(R.id.listView), 3);
		again.findViewById(R.id.btn_create).performClick();
		Intent createIntent = waitForStarted(RegularBusEditActivity.class);
		assertEquals(app().getString(R.string.regularbus_createNew), createIntent.getStringExtra("title"));
		RegularBusEditActivity create = launch(RegularBusEditActivity.class, createIntent);
		((EditText) create.findViewById(R.id.ev_name)).setText("夜班车");
		((EditText) create.findViewById(R.id.ev_unm)).setText("ab123");
		create.findViewById(R.id.btn_operation).performClick();
		waitForToast("创建成功");
		// shuttleByPlate fails the test if no stored shuttle has that CARNUM.
		Map<String, Object> made = shuttleByPlate("苏AAB123");
		assertEquals("夜班车", made.get("NAME"));
		assertEquals("测试用户", made.get("CREATEUSER"));

		RegularBusSearchActivity mine = launch(RegularBusSearchActivity.class, new Intent(app(), RegularBusSearchActivity.class));
		ListView mineList = (ListView) mine.findViewById(R.id.listView);
		// The new shuttle joins the three seeded ones, making four rows.
		waitForRows(mineList, 4);
		((EditText) mine.findViewById(R.id.et_search)).setText("AB123");
		mine.findViewById(R.id.btn_search).performClick();
		waitForRows(mineList, 1);
		View own = row(mineList, 0);
		// The creator's own shuttle shows the edit button, unlike the kept one seen above.
		assertEquals(View.VISIBLE, own.findViewById(R.id.ll_btn_edit).getVisibility());
		own.findViewById(R.id.ll_btn_edit).performClick();
		RegularBusEditActivity edit = launch(RegularBusEditActivity.class, waitForStarted(RegularBusEditActivity.class));
		// The edit form shows the plate without the 苏A prefix that the store adds.
		assertEquals("AB123", ((EditText) edit.findViewById(R.id.ev_unm)).getText().toString());
		((EditText) edit.findViewById(R.id.ev_name)).setText("夜班车二号");
		edit.findViewById(R.id.btn_operation).performClick();
		waitForToast("修改成功");
		// The edit changes the stored shuttle in place, found under the same plate.
		assertEquals("夜班车二号", shuttleByPlate("苏AAB123").get("NAME"));

		// Delete a favourite from the list, after confirming.
		RegularBusActivity list2 = launch(RegularBusActivity.class, new Intent(app(), RegularBusActivity.class));
		ListView favs = (ListView) list2.findViewById(R.id.listView);
		// Two favourites remain: the seeded one and 大学城校车 kept above.
		waitForRows(favs, 2);
		// The row is found by name, so the test does not rely on the list's order.
		int at = rowWithName(favs, "软件园通勤车");
		row(favs, at).findViewById(R.id.ll_btn_delete).performClick();
		confirm();
		waitForToast("删除成功");
		// Id 2 is the favourite that was removed, and the list drops to one row.
		assertFalse(hasFavourite("2"));
		assertEquals(1, favs.getAdapter().getCount());
	}

	/**
	 * Checks the login requirement first, then the edit form's checks, which run locally before
	 * anything reaches the server.
	 */
	@Test
	public void shuttleInputsAndLoginAreChecked() throws Exception {
		// Logged out: the favourites list only shows its hint, creating asks for a login.
		RegularBusActivity favourites = launch(RegularBusActivity.class, new Intent(app(), RegularBusActivity.class));
		// Logged out, the favourites screen shows only its hint.
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.hint).getVisibility());
		RegularBusSearchActivity search = launch(RegularBusSearchActivity.class, new Intent(app(), RegularBusSearchActivity.class));
		waitForRows((ListView) search.findViewById(R.id.listView), 3);
		search.findViewById(R.id.btn_create).performClick();
		// Creating while logged out starts LoginActivity and shows the need-login toast.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(app().getString(R.string.regularbus_createNeedLogin), ShadowToast.getTextOfLatestToast());

		TestSupport.login(USER, PASSWORD);
		RegularBusEditActivity create = launch(RegularBusEditActivity.class, new Intent(app(), RegularBusEditActivity.class));
		// The count of stored shuttles is taken before the refused attempts, to prove that none of
		// them posted anything.
		int shuttles = server().getStore().table("bus", "shuttles").size();
		EditText name = (EditText) create.findViewById(R.id.ev_name);
		EditText plate = (EditText) create.findViewById(R.id.ev_unm);
		// With a valid plate but no name, the name check answers first.
		plate.setText("A1234");
		create.findViewById(R.id.btn_operation).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("班车");
		// Each of these is refused: four characters, a hyphen, six characters. The plates accepted
		// in these tests are five letters or digits.
		for (String bad : new String[] { "A123", "A-123", "A12345" }) {
			plate.setText(bad);
			create.findViewById(R.id.btn_operation).performClick();
			assertEquals(app().getString(R.string.iclicense_null), ShadowToast.getTextOfLatestToast());
		}
		// The pause and idle give any stray request time to reach the server before the count is
		// compared.
		Thread.sleep(300);
		idle();
		assertEquals(shuttles, server().getStore().table("bus", "shuttles").size());

		// A plate another shuttle has is refused by the server, with its message.
		plate.setText("C7716");
		create.findViewById(R.id.btn_operation).performClick();
		waitForToast("该车牌的班车已存在");
		// After the refusal the form stays open.
		assertFalse(create.isFinishing());
	}

	// ---- travel ----

	@Test
	public void timeMachineShowsADayAndSteps() throws Exception {
		TimeMachineActivity machine = launch(TimeMachineActivity.class, new Intent(app(), TimeMachineActivity.class));
		machine.findViewById(R.id.img_btn).performClick();
		// Without a road name the search is refused by a toast.
		assertEquals("请输入道路名称！", ShadowToast.getTextOfLatestToast());

		((EditText) machine.findViewById(R.id.add_edt)).setText("中山路");
		// Moves the shown date one year back through the date picker.
		pickDate(machine, Calendar.YEAR, -1);
		String date = text(machine.getWindow().getDecorView(), R.id.date_txt);
		machine.findViewById(R.id.img_btn).performClick();
		Intent result = waitForStarted(TimeMachineResultActivity.class);
		assertEquals("中山路", result.getStringExtra("key"));
		// The request carries the shown yyyy-MM-dd date with its hyphens removed, so as yyyyMMdd.
		assertEquals(date.replace("-", ""), result.getStringExtra("date"));

		TimeMachineResultActivity day = launch(TimeMachineResultActivity.class, result);
		assertEquals("中山路", text(day.getWindow().getDecorView(), R.id.top_title));
		final ListView rows = (ListView) day.findViewById(R.id.listview);
		// The day is shown as eight rows, and row 1 is the 08:00 reading.
		assertEquals(8, rows.getAdapter().getCount());
		View morning = row(rows, 1);
		assertEquals("08:00", text(morning, R.id.time_value));
		assertTrue(text(morning, R.id.speed_value).endsWith("km/h"));
		// The regex requires a one-decimal percentage such as "道路饱和度 85.3%".
		assertTrue(text(morning, R.id.baohedu_txt).matches("道路饱和度 \\d+\\.\\d%"));
		// stamp reads TSTAMP from the adapter's item, the shown date followed by the row's time.
		assertEquals(date + " 08:00:00", stamp(rows, 1));

		// A day back, then a year on: each shows and fetches that date.
		day.findViewById(R.id.yes_btn).performClick();
		final String dayBefore = shift(date, Calendar.DATE, -1);
		assertEquals(dayBefore, text(day.getWindow().getDecorView(), R.id.date_txt));
		// Polls until row 0 is stamped with the new date, which shows the list was refetched.
		waitFor("the day before", new Callable<Boolean>() {
			public Boolean call() {
				return stamp(rows, 0).startsWith(dayBefore);
			}
		});
		// The year step starts from the date the day step just set.
		day.findViewById(R.id.next_year_btn).performClick();
		final String yearOn = shift(dayBefore, Calendar.YEAR, 1);
		assertEquals(yearOn, text(day.getWindow().getDecorView(), R.id.date_txt));
		waitFor("a year on", new Callable<Boolean>() {
			public Boolean call() {
				return stamp(rows, 0).startsWith(yearOn);
			}
		});
	}

	/**
	 * The picker accepts dates up to three years either side of today and resets to today when a
	 * date falls outside that range.
	 */
	@Test
	public void timeMachineTakesDatesWithinThreeYears() {
		TimeMachineActivity machine = launch(TimeMachineActivity.class, new Intent(app(), TimeMachineActivity.class));
		// The screen opens on today, in the same yyyy-MM-dd format that shift uses.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		assertEquals(today, text(machine.getWindow().getDecorView(), R.id.date_txt));

		// Exactly three years back is accepted.
		pickDate(machine, Calendar.YEAR, -3);
		assertEquals(shift(today, Calendar.YEAR, -3), text(machine.getWindow().getDecorView(), R.id.date_txt));
		// +6 from three years back lands exactly three years ahead, the other limit.
		pickDate(machine, Calendar.YEAR, 6);
		assertEquals(shift(today, Calendar.YEAR, 3), text(machine.getWindow().getDecorView(), R.id.date_txt));

		// One day further either way is refused, and the date goes back to today.
		pickDate(machine, Calendar.DATE, 1);
		assertEquals("请选择前后三年内的日期", ShadowToast.getTextOfLatestToast());
		assertEquals(today, text(machine.getWindow().getDecorView(), R.id.date_txt));
		// The picker starts from today after the reset. With 1095 days to three years back, this
		// moves -1096, one day beyond the lower limit.
		pickDate(machine, Calendar.DATE, -(int) daysBetween(today, shift(today, Calendar.YEAR, -3)) - 1);
		assertEquals("请选择前后三年内的日期", ShadowToast.getTextOfLatestToast());
		assertEquals(today, text(machine.getWindow().getDecorView(), R.id.date_txt));
	}

	/**
	 * Covers the commute roads of the logged-in user and what happens when a later reply holds no
	 * roads.
	 */
	@Test
	public void commuteTrafficOfTheUser() throws Exception {
		TestSupport.login(USER, PASSWORD);
		LineCustomResultActivity commute = launch(LineCustomResultActivity.class,
				new Intent(app(), LineCustomResultActivity.class));
		final ListView list = (ListView) commute.findViewById(R.id.listView);
		// The seeded commute gives five road rows.
		waitForRows(list, 5);
		View decor = commute.getWindow().getDecorView();
		assertEquals("龙湾小区", text(decor, R.id.home_value));
		assertEquals("科技园", text(decor, R.id.company_value));
		assertEquals("家", text(decor, R.id.home_txt));
		// With roads present, the hint stays hidden.
		assertEquals(View.GONE, commute.findViewById(R.id.hint).getVisibility());
		// Home to company: 汉中路, 中山路 and its roadworks, 北京东路, 龙蟠路.
		assertEquals("汉中路", text(row(list, 0), R.id.add_value));
		assertEquals("中山路", text(row(list, 1), R.id.add_value));
		View works = row(list, 2);
		assertEquals("中山路", text(works, R.id.add_value));
		// Row 2 is the same road as row 1 but marks its roadworks.
		assertEquals("施工", text(works, R.id.yes_speed_txt));
		assertEquals("龙蟠路", text(row(list, 4), R.id.add_value));
		assertTrue(text(row(list, 4), R.id.speed_value).endsWith("km/h"));

		// A later reply without roads (no commute kept any more) empties the list and shows the hint.
		server().getStore().table("bus", "commutes").clear();
		// Asks the screen to refetch directly instead of going through the UI.
		commute.changeLineResult();
		waitFor("the hint", new Callable<Boolean>() {
			public Boolean call() {
				return commute.findViewById(R.id.hint).getVisibility() == View.VISIBLE;
			}
		});
		// The list is emptied as well as the hint being shown.
		assertEquals(0, list.getCount());

	}

	// ---- keyword and voice search ----

	@Test
	public void keywordSearchOpensNearbyAndKeepsHistory() throws Exception {
		// The controller is kept so that the screen can be paused and resumed later, as on return
		// from another screen.
		ActivityController<WritingSearchActivity> screen = Robolectric.buildActivity(WritingSearchActivity.class,
				new Intent(app(), WritingSearchActivity.class)).setup();
		WritingSearchActivity search = screen.get();
		EditText box = (EditText) search.findViewById(R.id.et_text);
		// With no history yet, the history container is hidden.
		assertEquals(View.GONE, search.findViewById(R.id.linearlayout).getVisibility());

		search.findViewById(R.id.tv_search).performClick();
		assertEquals(app().getString(R.string.searchtextcantbenull), ShadowToast.getTextOfLatestToast());
		// An empty key starts nothing.
		assertNull(nextStarted());

		box.setText("新街口");
		// The voice button hides once the box has text.
		assertEquals(View.GONE, search.findViewById(R.id.img_voice).getVisibility());
		search.findViewById(R.id.tv_search).performClick();
		Intent near = nextStarted();
		assertEquals(NearActivity.class.getName(), near.getComponent().getClassName());
		assertEquals("search", near.getStringExtra("launch_type"));
		// The key is passed through the static Variable.searchKey, not through the intent.
		assertEquals("新街口", Variable.searchKey);

		// The history keeps the last 8 keys, newest first; searching a kept key again moves it up.
		for (int i = 1; i <= 8; i++) {
			box.setText("路" + i);
			search.findViewById(R.id.tv_search).performClick();
			// Each started intent is drained, so that later nextStarted calls see only newer ones.
			nextStarted();
		}
		List<String> kept = new SearchDao(app()).query();
		assertEquals(8, kept.size());
		assertFalse(kept.contains("新街口"));
		// Searching a kept key again moves it to the top without adding an entry.
		box.setText("路3");
		search.findViewById(R.id.tv_search).performClick();
		nextStarted();
		// Back from the nearby screen, the history shows again.
		screen.pause().resume();
		ListView list = (ListView) search.findViewById(R.id.list_search);
		assertEquals("", box.getText().toString());
		assertEquals(8, list.getAdapter().getCount());
		// Order after the repeat: 路3, 路8, 路7 and so on, newest first.
		assertEquals("路3", text(row(list, 0), R.id.search_item));
		assertEquals("路8", text(row(list, 1), R.id.search_item));

		// Tap a kept key: it is searched again.
		row(list, 2).findViewById(R.id.search_item).performClick();
		assertEquals("路7", Variable.searchKey);
		assertEquals(NearActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Clear one after confirming.
		row(list, 0).findViewById(R.id.btn_del).performClick();
		confirm();
		assertEquals(7, list.getAdapter().getCount());
		assertFalse(new SearchDao(app()).query().contains("路7"));
	}

	/**
	 * Covers voice input on the keyword screen and the ad shown there after the ads are cached.
	 */
	@Test
	public void keywordSearchTakesVoiceAndShowsItsAd() throws Exception {
		ActivityController<WritingSearchActivity> screen = Robolectric.buildActivity(WritingSearchActivity.class,
				new Intent(app(), WritingSearchActivity.class)).setup();
		WritingSearchActivity search = screen.get();
		// With the box empty, the voice button is visible and opens the speech dialog that say()
		// answers.
		search.findViewById(R.id.img_voice).performClick();
		say("汉中路");
		Intent near = nextStarted();
		assertEquals(NearActivity.class.getName(), near.getComponent().getClassName());
		assertEquals("search", near.getStringExtra("launch_type"));
		assertEquals("汉中路", Variable.searchKey);
		// Spoken keys are not kept.
		assertTrue(new SearchDao(app()).query().isEmpty());

		// The ads the welcome screen keeps at the start: back on this screen, place 4's shows and
		// opens its page.
		new AdvertisingManager(search).getAdDataWelcome();
		waitFor("the kept ads", new Callable<Boolean>() {
			public Boolean call() {
				return new CacheOpt().getValue("adJson", app()) != null;
			}
		});
		// The ad is read on resume, so the screen is cycled once the cache holds the ads.
		screen.pause().resume();
		final ImageView ad = (ImageView) search.findViewById(R.id.iv_ad);
		// Polls until a decoded bitmap is set on the ad's ImageView.
		waitFor("the ad picture", new Callable<Boolean>() {
			public Boolean call() {
				return ad.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ad.getDrawable()).getBitmap() != null;
			}
		});
		assertEquals(View.VISIBLE, search.findViewById(R.id.ad_layout).getVisibility());
		// The click listener is what opens the ad's page.
		assertTrue(ad.hasOnClickListeners());
	}

	/**
	 * Covers a spoken road leading to the camera-point preview, an unknown phrase, and the home
	 * screen's voice button.
	 */
	@Test
	public void voiceSearchFindsCameraPoints() throws Exception {
		VoiceSearchActivity voice = launch(VoiceSearchActivity.class, new Intent(app(), VoiceSearchActivity.class));
		assertEquals("智行助手", text(voice.getWindow().getDecorView(), R.id.top_title));
		// The voice button opens the speech dialog.
		voice.findViewById(R.id.voicepic).performClick();
		say("中山路");
		Intent preview = waitForStarted(VideoPointPreviewActivity.class);
		// Mode 2 and searchBy "VR" mark a preview started by voice.
		assertEquals(2, preview.getIntExtra("com.norvitia.traffic.videopreviewmode", -1));
		assertEquals("VR", preview.getStringExtra("com.norvitia.traffic.searchBy"));
		assertEquals("中山路", preview.getStringExtra("com.norvitia.traffic.searchText"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> points = (List<Map<String, Object>>) preview.getSerializableExtra("allList");
		assertFalse(points.isEmpty());
		// Every point returned has the road in its display name or its keys, and has a point
		// number.
		for (Map<String, Object> point : points) {
			assertTrue(String.valueOf(point.get("DISPLAY_NAME")).contains("中山路")
					|| String.valueOf(point.get("KEYS")).contains("中山路"));
			assertNotNull(point.get("POINT_NO"));
		}

		voice.findViewById(R.id.voicepic).performClick();
		// An unmatched phrase ends in a toast, with no preview started.
		say("没有这条路");
		waitForToast("未找到路况！");

		// The home screen's voice button: the phrase searches the nearby traffic.
		HomeActivity home = launch(HomeActivity.class, new Intent(app(), HomeActivity.class));
		home.findViewById(R.id.img_voice).performClick();
		say("新街口");
		Intent near = waitForStarted(NearActivity.class);
		assertEquals("search", near.getStringExtra("launch_type"));
		assertEquals("新街口", Variable.searchKey);
	}

	/**
	 * Covers the voice-mode gate on speech, the pre-empting override, stopping speech, and how the
	 * service shuts down on a broadcast.
	 */
	@Test
	public void voiceServiceSpeaksWhenVoiceIsOnAndStops() {
		// Only create() runs, which is enough for getInstance to return the service.
		ServiceController<VoiceService> controller = Robolectric.buildService(VoiceService.class).create();
		VoiceService service = VoiceService.getInstance();
		assertNotNull(service);

		// Mode 1 switches voice on, so a plain call speaks.
		SharePreferencesSettings.setIntValue(app(), "voiceSpeechMode", 1);
		assertTrue(service.startBackgroudPlayBack(app(), "中山路畅通"));
		// Speech happens on the looper, so the queued work must run before it can be checked.
		idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("中山路畅通", shadowOf(tts).getLastSpokenText());

		service.stopPlayBack();
		assertTrue(shadowOf(tts).isStopped());

		// Voice off: only a pre-empting text is read.
		SharePreferencesSettings.setIntValue(app(), "voiceSpeechMode", 0);
		// Clearing first makes the null check below mean that nothing new was spoken.
		shadowOf(tts).clearLastSpokenText();
		assertFalse(service.startBackgroudPlayBack(app(), "北京东路缓行"));
		idle();
		assertNull(shadowOf(tts).getLastSpokenText());
		// The extra true argument gets the text spoken even with voice off.
		assertTrue(service.startBackgroudPlayBack(app(), "前方事故", true));
		idle();
		assertEquals("前方事故", shadowOf(tts).getLastSpokenText());

		// "gsmcc_finish" stops the service.
		app().sendBroadcast(new Intent("gsmcc_finish"));
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Destroying the service clears the static instance.
		controller.destroy();
		assertNull(VoiceService.getInstance());
	}

	// ---- helpers ----

	/** Adds a bus on a line that set out this many seconds ago. */
	private void addBus(String plate, String line, String direction, int secondsAgo) {
		// A LinkedHashMap keeps the fields in insertion order.
		Map<String, Object> bus = new java.util.LinkedHashMap<String, Object>();
		bus.put("VEH_PLATE", plate);
		bus.put("buslinenum", line);
		bus.put("direction", direction);
		// START is in epoch seconds: secondsAgo 550 gives a start 550 s before the current clock.
		bus.put("START", Long.valueOf(System.currentTimeMillis() / 1000 - secondsAgo));
		// The row is added to the live table; tearDown's reset removes it again.
		server().getStore().table("bus", "buses").add(bus);
	}

	/** Opens a line's detail the way BusLineActivity does: search it, tap the result. */
	private LineDetailActivity openLine(String line, String direction) throws Exception {
		// Setting the notice flag first keeps the first-visit dialog from blocking the search.
		SharePreferencesSettings.setBooleanValue(app(), "notice_BusLineActivity_line", true);
		BusLineActivity lines = launch(BusLineActivity.class, new Intent(app(), BusLineActivity.class));
		((EditText) lines.findViewById(R.id.bus_line_search)).setText(line);
		lines.findViewById(R.id.button_search).performClick();
		final ListView list = (ListView) lines.findViewById(R.id.list_search);
		waitFor("line results", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() instanceof BusLineActivity.BusLineAdapter;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			String text = text(row, R.id.search_item);
			// The trailing space after 路 keeps "15" from matching a "152路" row.
			String start = line + "路 ";
			// Results come in direction pairs, so parity picks the direction. For "15", row 2 is
			// 152 in direction 0, because 2 % 2 = 0.
			if (text.startsWith(start) && i % 2 == Integer.parseInt(direction)) {
				list.performItemClick(row, i, i);
				return detail(waitForStarted(LineDetailActivity.class));
			}
		}
		// Reached when no row matches both the line and the direction.
		throw new AssertionError("no line " + line);
	}

	/**
	 * setup() runs create, start and resume; the controller is kept so that tearDown can destroy
	 * the screen.
	 */
	private LineDetailActivity detail(Intent intent) {
		ActivityController<LineDetailActivity> controller = Robolectric.buildActivity(LineDetailActivity.class, intent).setup();
		details.add(controller);
		return controller.get();
	}

	private static StationView[] stations(LineDetailActivity detail) {
		// Station views are looked up by the ids station_1 to station_40 and cast to StationView.
		StationView[] stations = new StationView[40];
		for (int i = 0; i < 40; i++) {
			int id = detail.getResources().getIdentifier("station_" + (i + 1), "id", detail.getPackageName());
			stations[i] = (StationView) detail.findViewById(id);
		}
		return stations;
	}

	/** Taps a station until the bus positions have come and it opens the arrival board. */
	private static Intent tapUntilStarted(final StationView station) {
		// A one-element array lets the callback hand the intent back out.
		final Intent[] started = new Intent[1];
		waitFor("the arrival board", new Callable<Boolean>() {
			public Boolean call() {
				// Each poll taps again, since a tap before the data arrives starts nothing.
				station.performClick();
				started[0] = nextStarted();
				return started[0] != null;
			}
		});
		// Fails if the tap started something other than the arrival board.
		assertEquals(BusActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/**
	 * Finds a bus by VEH_PLATE and fails with the whole list if no bus has that plate.
	 */
	private static Map<String, Object> bus(List<Map<String, Object>> buses, String plate) {
		for (Map<String, Object> bus : buses) {
			if (plate.equals(bus.get("VEH_PLATE"))) {
				return bus;
			}
		}
		throw new AssertionError("no bus " + plate + " in " + buses);
	}

	/**
	 * Returns the position of the first row whose shuttle name matches, or fails.
	 */
	private static int rowWithName(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(row(list, i), R.id.tv_busname))) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * The cast is unchecked; String.valueOf turns a missing TSTAMP into the text "null", which
	 * fails the caller's checks.
	 */
	@SuppressWarnings("unchecked")
	private static String stamp(ListView rows, int position) {
		return String.valueOf(((Map<String, Object>) rows.getAdapter().getItem(position)).get("TSTAMP"));
	}

	/**
	 * ID goes through String.valueOf, so numeric and text ids both match the given string.
	 */
	private static boolean hasFavourite(String shuttleId) {
		for (Map<String, Object> favorite : server().getStore().table("bus", "shuttleFavorites")) {
			if (USER.equals(favorite.get("USERNAME")) && shuttleId.equals(String.valueOf(favorite.get("ID")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds a stored shuttle by CARNUM, which holds the full prefixed plate.
	 */
	private static Map<String, Object> shuttleByPlate(String plate) {
		for (Map<String, Object> shuttle : server().getStore().table("bus", "shuttles")) {
			if (plate.equals(shuttle.get("CARNUM"))) {
				return shuttle;
			}
		}
		throw new AssertionError("no shuttle " + plate);
	}

	/** Opens the date picker of the time machine and picks the shown date moved by amount. */
	private static void pickDate(TimeMachineActivity machine, int field, int amount) {
		machine.findViewById(R.id.date_txt).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Only the date fields are set; DatePicker and Calendar both count months from 0.
		Calendar calendar = Calendar.getInstance();
		calendar.set(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(),
				picker.getDatePicker().getDayOfMonth());
		// Calendar.add carries over into months and years, so -1 day on the first of a month gives
		// the previous month's last day.
		calendar.add(field, amount);
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// Clicking the positive button is what makes the screen take the date or refuse it.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the screen's posted work so that its label and toast are updated before the checks.
		idle();
	}

	/**
	 * Parses a yyyy-MM-dd date, moves it with Calendar.add and formats it back in the same
	 * pattern.
	 */
	private static String shift(String date, int field, int amount) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(format.parse(date));
			calendar.add(field, amount);
			return format.format(calendar.getTime());
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(date, e);
		}
	}

	private static long daysBetween(String from, String to) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// Dividing by 86400000 and rounding absorbs days of 23 or 25 hours. 1095.96 days
			// rounds to 1096.
			return Math.round((format.parse(from).getTime() - format.parse(to).getTime()) / 86400000.0);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(from, e);
		}
	}

	/** Says a phrase into the shown speech dialog (the stand-in takes it typed) and confirms it. */
	private static void say(String phrase) {
		waitFor("the speech dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		// Searches the dialog's decor view for its first EditText and its 确定 button.
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) find(root, EditText.class, null)).setText(phrase);
		find(root, Button.class, "确定").performClick();
		idle();
	}

	/**
	 * Searches depth-first and returns the first view of the given type whose text matches, or any
	 * view of that type when text is null; returns null if none matches.
	 */
	private static View find(View view, Class<?> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
