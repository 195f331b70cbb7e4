package com.norvitia.traffic;

import static com.norvitia.traffic.TestSupport.app;
import static com.norvitia.traffic.TestSupport.confirm;
import static com.norvitia.traffic.TestSupport.idle;
import static com.norvitia.traffic.TestSupport.item;
import static com.norvitia.traffic.TestSupport.launch;
import static com.norvitia.traffic.TestSupport.nextStarted;
import static com.norvitia.traffic.TestSupport.server;
import static com.norvitia.traffic.TestSupport.text;
import static com.norvitia.traffic.TestSupport.waitFor;
import static com.norvitia.traffic.TestSupport.waitForRows;
import static com.norvitia.traffic.TestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.video.SeeInMapActivity;
import com.norvitia.traffic.activity.video.VideoPointListActivity;
import com.norvitia.traffic.activity.video.VideoPointPreviewActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.QuickAlphabeticBar;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

import dorvaza.pem.sdk.PEMInfo;
import dorvaza.pem.sdk.PEMUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Video area: traffic cameras (traffic push, favourites and search lists, the A–Z picker, the
 * camera page with snapshot, counts, comments and favourite, the map page) and their live video
 * through PEMVideoView, PEMSDK and the native stand-in; each through the app's screens and the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * The seeded account that TestSupport.login fills into the login screen; isFavourite's IUID
	 * 10001 and the nickname on posted comments belong to it.
	 */
	private static final String USER = "13912345678", PASSWORD = "123456";

	/** Camera pages opened, paused and destroyed afterwards so that their videos and timers stop. */
	private final List<ActivityController<VideoPointViewActivity>> pages = new ArrayList<ActivityController<VideoPointViewActivity>>();

	@Before
	public void setUp() {
		server();
	}

	@After
	public void tearDown() {
		// Walks each kept page back down its lifecycle, in that order, so its video and timers
		// stop before the store is reset and cannot write into the next test's data.
		for (ActivityController<VideoPointViewActivity> page : pages) {
			// The chain runs pause, then stop, then destroy, mirroring how the platform would
			// leave a resumed Activity.
			page.pause().stop().destroy();
		}
		// What the tests posted (comments, visits, favourites) goes; the seed comes back.
		server().getStore().reset();
	}

	// ---- jobs ----

	@Test
	public void trafficPushRowOpensCameraPageWithCountsCommentsAndFavourite() {
		// Logs in first: the camera page's favourite button, comment posting and the per-user
		// favourite lookups need the seeded user.
		TestSupport.login(USER, PASSWORD);
		// Mode 0 of the preview screen is the traffic push list, as the title check below
		// confirms.
		VideoPointPreviewActivity push = launch(VideoPointPreviewActivity.class,
				new Intent(app(), VideoPointPreviewActivity.class).putExtra("com.norvitia.traffic.videopreviewmode", 0));
		assertEquals("路况推送", text(push, R.id.top_title));
		final ListView list = (ListView) push.findViewById(R.id.listview_sub);
		// Re-evaluated on every looper pass in waitFor, so it turns true once the reply from the
		// worker thread has filled the adapter.
		Callable<Boolean> jammed = new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		};
		// The jammed points are asked for on opening, and again on refresh.
		waitFor("jammed points", jammed);
		// The refresh button asks for the points again; waiting on the same condition checks that
		// the list comes back filled.
		push.findViewById(R.id.refreshBtn).performClick();
		waitFor("jammed points", jammed);
		// Jammed (A) before slow (B); clear points are not pushed.
		String last = "A";
		// Checks that the levels never go down and that no C appears. For example, the sequence A,
		// A, B passes, while B followed by A fails at the A because "A".compareTo("B") is below
		// zero.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String level = String.valueOf(item(list, i).get("CONG_LEVEL"));
			assertTrue(level, level.compareTo(last) >= 0 && !"C".equals(level));
			last = level;
		}
		// 6301 is expected in first place; its row label is drawn through the adapter's own
		// getView, with no list layout needed.
		assertEquals("6301", item(list, 0).get("POINT_NO"));
		assertEquals("拥 堵", text(list.getAdapter().getView(0, null, list), R.id.txt_conglevel));

		// Clicks with the view the adapter makes; the app then starts the camera page, and
		// waitForStarted skips any other started Activities to find it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = waitForStarted(VideoPointViewActivity.class);
		// The seed's visit count travels as a string extra; the page adds this visit on top of it.
		assertEquals("118", detail.getStringExtra("visitCount"));
		assertEquals("1", detail.getStringExtra("TRAFFIC_TYPE"));
		// Built through page() so tearDown stops its video and timers.
		VideoPointViewActivity page = page(detail);
		waitForSnapshot(page);
		// This visit counts: on the page at once, on the server when its record arrives.
		assertEquals("119", text(page, R.id.read_num_tv));
		waitFor("the visit record", new Callable<Boolean>() {
			public Boolean call() {
				// The store keeps the count as an Integer, so the check compares with
				// Integer.valueOf(119) rather than the string shown on the page.
				return Integer.valueOf(119).equals(point("6301").get("visitCount"));
			}
		});

		// "See on map" shows the point's speed.
		page.findViewById(R.id.map_tv).performClick();
		// No host follows started Activities here, so the map page's Intent is taken from the
		// started list and launched by hand.
		SeeInMapActivity map = launch(SeeInMapActivity.class, waitForStarted(SeeInMapActivity.class));
		assertEquals("9km/h", text(map, R.id.speed_value));

		// Share: the time, the place and its average speed.
		page.findViewById(R.id.btnShare).performClick();
		// Sharing starts a chooser whose EXTRA_INTENT carries the text; the chooser itself is the
		// most recent start.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The hour and minute vary with the clock, so only the shape is matched. The pattern
		// allows, for example, "[9时5分,北环大桥,平均车速:12km/h] " followed by any text.
		assertTrue(shared, shared.matches("\\[\\d+时\\d+分,北环大桥,平均车速:12km/h\\] .*"));

		// A comment goes to the server and to the top of the list.
		((EditText) page.findViewById(R.id.input_et)).setText("下桥匝道排队");
		page.findViewById(R.id.commit_btn).performClick();
		// Comments live in the inner ListView of the pull-to-refresh wrapper, which
		// getRefreshableView returns.
		final ListView comments = ((PullToRefreshListView) page
				.findViewById(R.id.video_listview)).getRefreshableView();
		// Passes only when the new comment is row 0, which checks that it goes to the top and not
		// merely into the list.
		waitFor("the comment listed", new Callable<Boolean>() {
			public Boolean call() {
				return comments.getAdapter().getCount() > 0
						&& "下桥匝道排队".equals(text(comments.getAdapter().getView(0, null, comments), R.id.evaluate_tv));
			}
		});
		// The nickname comes from the seeded account.
		assertEquals("测试用户", text(comments.getAdapter().getView(0, null, comments), R.id.nickname_tv));
		// Exactly one stored comment with this focus and text, so a second post of the same
		// comment would fail the test.
		assertEquals(1, cameraComments("6301", "下桥匝道排队"));

		// 6301 is a favourite of the seeded user: un-favourite, then favourite again.
		final Button fav = (Button) page.findViewById(R.id.btn_addFav);
		assertEquals(View.VISIBLE, fav.getVisibility());
		// The label starts as 取消收藏 because 6301 is already in the seeded user's favourites; the
		// wait covers the favourite state arriving from the server.
		waitForText(fav, "取消收藏");
		fav.performClick();
		// Removing asks for confirmation first, so the positive button is tapped before the label
		// can change; adding again below needs no dialog.
		confirm();
		waitForText(fav, "收藏");
		assertFalse(isFavourite("6301"));
		fav.performClick();
		waitForText(fav, "取消收藏");
		assertTrue(isFavourite("6301"));
	}

	@Test
	public void liveVideoShowsRateAndStopsWithThePage() {
		TestSupport.login(USER, PASSWORD);
		// Opens 6305 the way a map marker does, with no visit count extra.
		final VideoPointViewActivity page = page(mapMarkerIntent("6305", "中山路新街口"));
		waitForSnapshot(page);
		play(page);
		final TextView rate = (TextView) page.findViewById(R.id.speed_text);
		waitFor("the per-second rate", new Callable<Boolean>() {
			public Boolean call() {
				// Matches texts such as "12.50k/s" or ".25k/s": any digits, a point, exactly two
				// decimals, then k/s.
				return rate.getText().toString().matches("\\d*\\.\\d\\dk/s");
			}
		});
		assertEquals(View.VISIBLE, page.findViewById(R.id.pEMVideoView1).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.msgimg).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
		// The loading dialog closed with the first picture size.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitForViewers(1);

		// Leaving the page stops the video and gives the snapshot back.
		pages.remove(0).pause().stop().destroy();
		assertEquals(View.GONE, page.findViewById(R.id.pEMVideoView1).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.msgimg).getVisibility());
		// After destruction the stream closes and the server's viewer count falls back to 0.
		waitForViewers(0);
	}

	@Test
	public void seeInMapShowsThePointsFiguresAndMapPage() {
		TestSupport.login(USER, PASSWORD);
		VideoPointViewActivity page = page(mapMarkerIntent("6293", "广州路中山路以西"));
		waitForSnapshot(page);
		page.findViewById(R.id.map_tv).performClick();
		Intent intent = waitForStarted(SeeInMapActivity.class);
		SeeInMapActivity map = launch(SeeInMapActivity.class, intent);

		assertEquals("广州路中山路以西", text(map, R.id.top_title));
		assertEquals("26km/h", text(map, R.id.speed_value));
		assertEquals("31km/h", text(map, R.id.yes_speed_value));
		assertEquals("860辆", text(map, R.id.vehicle_value));
		assertEquals("72.0%", text(map, R.id.baohedu_value));
		assertEquals("+5.0%", text(map, R.id.grow_value));
		// The speed panel's background is a plain ColorDrawable; its colour is compared with the
		// parsed hex value.
		assertEquals(Color.parseColor("#fe870f"), ((ColorDrawable) map.findViewById(R.id.speed_ll).getBackground()).getColor());
		waitForText((Button) map.findViewById(R.id.btn_addFav), "取消收藏");

		// The page asks for the point once loaded; the point goes east to west (3).
		WebView web = (WebView) map.findViewById(R.id.locationview);
		assertEquals("file:///android_asset/monitormap/index.html", shadowOf(web).getLastLoadedUrl());
		// Called by hand in place of the loaded page asking for the point; idle then runs what it
		// posted, which is the javascript load checked next.
		map.Callfunction();
		idle();
		// The expected call carries the direction 3, then longitude, then latitude.
		assertEquals("javascript:showMap(3,118.782334,32.050251)", shadowOf(web).getLastLoadedUrl());

		// Ratios with four decimals are rounded to one.
		@SuppressWarnings("unchecked")
		Map<String, Object> figures = (Map<String, Object>) intent.getSerializableExtra("map");
		// The figures map from the original Intent is changed and passed to a second page built
		// from a copy of that Intent; the first page is not touched.
		figures.put("VEHICLESATURATION", "0.72345");
		figures.put("RATEOFVEHGROWTH", "-0.05129");
		SeeInMapActivity rounded = launch(SeeInMapActivity.class, new Intent(intent).putExtra("map", (Serializable) figures));
		// 0.72345 × 100 = 72.345, shown as 72.3%. -0.05129 gives -5.129, shown as -5.1%, with the
		// minus sign kept in place of the "+" seen above.
		assertEquals("72.3%", text(rounded, R.id.baohedu_value));
		assertEquals("-5.1%", text(rounded, R.id.grow_value));
	}

	@Test
	public void favouritesListAddsFromTheAToZPickerAndDeletesOnLongPress() {
		TestSupport.login(USER, PASSWORD);
		final VideoPointPreviewActivity favourites = launch(VideoPointPreviewActivity.class,
				new Intent(app(), VideoPointPreviewActivity.class).putExtra("com.norvitia.traffic.videopreviewmode", 1));
		final ListView list = (ListView) favourites.findViewById(R.id.listview_sub);
		waitForRows(list, 2);

		favourites.findViewById(R.id.btnFavorite).performClick();
		Intent pick = waitForStarted(VideoPointListActivity.class);
		// Reading with a default of -1 makes a missing launch mode fail the comparison.
		assertEquals(VideoPointListActivity.ADD_FAVORITE, pick.getIntExtra(VideoPointListActivity.LAUNCH_MODE_KEY, -1));
		final VideoPointListActivity picker = launch(VideoPointListActivity.class, pick);
		final ListView points = (ListView) picker.findViewById(R.id.listView);
		// Every point with a picture, A–Z; 江东中路集庆门 has none.
		waitForRows(points, 12);
		// Neighbouring sort keys must never decrease, which checks the A–Z order of the whole
		// list.
		for (int i = 1; i < points.getAdapter().getCount(); i++) {
			assertTrue(sortKey(points, i - 1).compareTo(sortKey(points, i)) <= 0);
		}

		// Touching Y on the bar shows the letter and moves the list to the first Y point.
		QuickAlphabeticBar bar = (QuickAlphabeticBar) picker.findViewById(R.id.mQuickAlphabeticBar);
		// Gives the bar a fixed 48×540 size, so a touch at a known y lands at a known point of the
		// bar.
		bar.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 48, 540);
		// The touch is at x 24, the middle of the 48-wide bar, and y = 540 × 25.5 / 27 = 510; the
		// test expects Y to be picked there.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 24, 540f * 25.5f / 27, 0));
		assertEquals("Y", text(picker, R.id.tvLetter));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.tvLetter).getVisibility());
		int firstY = -1;
		for (int i = 0; i < points.getAdapter().getCount() && firstY < 0; i++) {
			if (sortKey(points, i).startsWith("Y")) {
				firstY = i;
			}
		}
		idle();
		// The first point whose sort key starts with Y is at position 5, and the list must have
		// scrolled to it after the looper ran.
		assertEquals(5, firstY);
		assertEquals(firstY, points.getFirstVisiblePosition());

		// A tap adds 雨花路长干桥 and goes back with RESULT_OK.
		int row = rowNamed(points, "雨花路长干桥");
		// A row view from the adapter carries the adapter's click listener, so performClick on it
		// adds the point just as a tap would.
		points.getAdapter().getView(row, null, points).performClick();
		waitFor("the picker to close", new Callable<Boolean>() {
			public Boolean call() {
				return picker.isFinishing();
			}
		});
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Both the toast and RESULT_OK are set before the picker finishes; 6327 is the stored
		// point number of 雨花路长干桥.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(isFavourite("6327"));
		// Delivers the picker's result to the favourites screen by hand, which makes it reload;
		// the list then grows from 2 to 3 rows.
		shadowOf(favourites).receiveResult(pick, Activity.RESULT_OK, null);
		waitForRows(list, 3);

		// A long press deletes it again.
		int added = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("6327".equals(item(list, i).get("POINT_NO"))) {
				added = i;
			}
		}
		// Named as the point is, not by its road.
		assertEquals("雨花路长干桥", item(list, added).get("DISPLAY_NAME"));
		// The long-click listener is called directly with an adapter-made view, since this list is
		// never laid out on a screen.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(added, null, list), added, added);
		confirm();
		waitFor("the favourite deleted", new Callable<Boolean>() {
			public Boolean call() {
				return !isFavourite("6327");
			}
		});
		// The row leaves the list once the server's answer is handled.
		waitForRows(list, 2);
	}

	// ---- rules ----

	@Test
	public void searchResultsAreSortedByDistanceAndSpoken() {
		// The voice service is created directly, and voiceSpeechMode is set to 1, before the
		// results screen opens; the summary checked at the end is read from the last TextToSpeech
		// instance.
		Robolectric.buildService(VoiceService.class).create();
		SharePreferencesSettings.setIntValue(app(), "voiceSpeechMode", 1);
		// The jammed and slow points as the server sends them, listed as the location search
		// lists them: near 雨花路长干桥.
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The request replies on a worker thread, and this Handler receives the reply on the main
		// looper, which waitFor keeps running.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Only the objlist rows of the parsed reply are kept; they become the allList
				// extra below.
				rows.addAll((List<Map<String, Object>>) ResponsePaseUtil.getInstance().parseResponse((String) msg.obj).get("objlist"));
			}
		};
		new StoreRequest().pointdetail("A", handler);
		waitFor("the points", new Callable<Boolean>() {
			public Boolean call() {
				return !rows.isEmpty();
			}
		});
		Intent intent = new Intent(app(), VideoPointPreviewActivity.class);
		intent.putExtra("com.norvitia.traffic.videopreviewmode", 2);
		intent.putExtra("com.norvitia.traffic.searchBy", "MyLocation");
		Bundle bundle = new Bundle();
		bundle.putSerializable("allList", (Serializable) rows);
		// The point is "latitude,longitude", the same pair passed to distanceBetween in the check
		// below.
		bundle.putString("point", "32.0206,118.781");
		intent.putExtras(bundle);
		VideoPointPreviewActivity results = launch(VideoPointPreviewActivity.class, intent);

		assertEquals("我的周边", text(results, R.id.top_title));
		ListView list = (ListView) results.findViewById(R.id.listview_sub);
		// Every row sent in is listed; only its order changes.
		assertEquals(rows.size(), list.getAdapter().getCount());
		assertEquals("雨花路长干桥", item(list, 0).get("DISPLAY_NAME"));
		float before = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			float[] d = new float[1];
			// distanceBetween writes metres into d[0]; each row's figure must be at least the one
			// before, so the list runs nearest first.
			Location.distanceBetween(32.0206, 118.781, Double.parseDouble((String) item(list, i).get("LATITUDE")),
					Double.parseDouble((String) item(list, i).get("LONGITUDE")), d);
			assertTrue(d[0] >= before);
			before = d[0];
		}
		// The summary names the points, nearest first.
		idle();
		String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
		assertTrue(spoken, spoken.startsWith("雨花路长干桥,") && spoken.endsWith("行车缓慢建议绕行"));
	}

	@Test
	public void commentNeedsTextAndALogin() {
		TestSupport.login(USER, PASSWORD);
		VideoPointViewActivity page = page(mapMarkerIntent("6293", "广州路中山路以西"));
		waitForSnapshot(page);
		// Taken before any attempt, so the last check proves that neither attempt stored a
		// comment.
		int before = server().getStore().table("report", "comments").size();

		((EditText) page.findViewById(R.id.input_et)).setText("   ");
		page.findViewById(R.id.commit_btn).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		// After the blank-text refusal the commit button still accepts taps.
		assertTrue(page.findViewById(R.id.commit_btn).isClickable());

		// A guest is sent to the login screen instead.
		new LoginManager(page).clearLoginInfo(page);
		((EditText) page.findViewById(R.id.input_et)).setText("路口有积水");
		page.findViewById(R.id.commit_btn).performClick();
		Intent login = waitForStarted(LoginActivity.class);
		// The default of 0 makes an absent extra fail; -1 is the value the comment button puts on
		// the login Intent.
		assertEquals(-1, login.getIntExtra("com.norvitia.traffic.actionAfterLogin", 0));
		idle();
		// idle runs anything still queued before the store is counted again.
		assertEquals(before, server().getStore().table("report", "comments").size());
	}

	@Test
	public void guestVideoStopsAfterTenSeconds() {
		TestSupport.login(USER, PASSWORD);
		final VideoPointViewActivity page = page(mapMarkerIntent("6293", "广州路中山路以西"));
		waitForSnapshot(page);
		// Wall-clock start, taken before play, for the ten-second check below.
		long start = System.currentTimeMillis();
		play(page);
		final TextView rate = (TextView) page.findViewById(R.id.speed_text);
		waitFor("the per-second rate", new Callable<Boolean>() {
			public Boolean call() {
				return rate.getText().length() > 0;
			}
		});
		// Logged out while watching: the guest limit applies.
		new LoginManager(page).clearLoginInfo(page);
		// The guest notice is the alert titled 提示; waitFor keeps the looper running, and its 15 s
		// limit leaves room for the 10 s limit.
		waitFor("the guest notice", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && "提示".equals(shadowOf(dialog).getTitle().toString());
			}
		});
		// The timer counts real seconds from the first picture.
		assertTrue(System.currentTimeMillis() - start >= 10000);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("未登陆用户每次播放10秒"));
		// Once stopped, the video view is hidden and the play button and snapshot are shown again,
		// as before play.
		assertEquals(View.GONE, page.findViewById(R.id.pEMVideoView1).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.msgimg).getVisibility());
	}

	@Test
	public void streamAddressDecodesInPlainAndBase64Forms() throws Exception {
		// The plain form user@password:address:port/device?v=channel splits into these fields; the
		// channel is the value of v.
		PEMInfo plain = PEMUrl.Decode("PEM://viewer@bh6301:127.0.0.1:7001/cam6301?v=1&q=hd").info;
		assertEquals("127.0.0.1", plain.addr);
		assertEquals(7001, plain.port);
		assertEquals("viewer", plain.userName);
		assertEquals("bh6301", plain.passWord);
		assertEquals("cam6301", plain.devName);
		assertEquals("1", plain.chaName);

		// The same address in URL-safe Base64, as a camera with an account of its own is given.
		String body = "viewer@bh6301:127.0.0.1:7001/cam6301?v=1&q=hd";
		PEMUrl encoded = PEMUrl.Decode("pem://" + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(body.getBytes(StandardCharsets.UTF_8)));
		assertEquals("bh6301", encoded.info.passWord);
		assertEquals(7001, encoded.info.port);
		// Query parameters other than v are kept in params.
		assertEquals("hd", encoded.params.get("q"));
		assertEquals("PEM://viewer@bh6301:127.0.0.1:7001/cam6301?v=1&q=hd", encoded.toString());

		// A short address keeps the stream server's defaults; the channel is URL-decoded.
		PEMInfo shortForm = PEMUrl.Decode("PEM://127.0.0.1/cam6305?v=%E4%B8%BB%E7%A0%81%E6%B5%81").info;
		assertEquals("主码流", shortForm.chaName);
		assertEquals(6888, shortForm.port);
		assertEquals("admin", shortForm.userName);

		// Ports above 32767, with and without an account, decode and encode back unchanged.
		assertEquals("PEM://127.0.0.1:40000/cam6305?v=1", PEMUrl.Decode("PEM://127.0.0.1:40000/cam6305?v=1").toString());
		assertEquals("PEM://viewer@bh6301:127.0.0.1:65535/cam6301?v=1",
				PEMUrl.Decode("PEM://viewer@bh6301:127.0.0.1:65535/cam6301?v=1").toString());

		// Each bad form fails with its own message: too short, a scheme other than PEM, no v
		// parameter, no device name, or an account without a password.
		assertDecodeFails("PEM://", "url too short");
		assertDecodeFails("RTSP://127.0.0.1/cam?v=1", "unsupport format");
		assertDecodeFails("PEM://127.0.0.1/cam?q=1", "without channel name");
		assertDecodeFails("PEM://127.0.0.1?v=1", "without device name");
		assertDecodeFails("PEM://viewer:127.0.0.1:7001/cam?v=1", "error authorization info");
	}

	// ---- helpers ----

	/** The Intent a camera marker of the traffic map opens the camera page with. */
	private static Intent mapMarkerIntent(String pointNo, String name) {
		// The same extras a map marker sets: the point number, its display name and the
		// isFromVideoList flag.
		Intent intent = new Intent(app(), VideoPointViewActivity.class);
		intent.putExtra("isFromVideoList", true);
		intent.putExtra("POINTNO", pointNo);
		intent.putExtra("DISPLAY_NAME", name);
		return intent;
	}

	private VideoPointViewActivity page(Intent intent) {
		// setup runs create, start and resume; the controller is kept in pages so tearDown can
		// stop the page.
		ActivityController<VideoPointViewActivity> controller = Robolectric.buildActivity(VideoPointViewActivity.class, intent).setup();
		pages.add(controller);
		return controller.get();
	}

	private static void waitForSnapshot(final VideoPointViewActivity page) {
		waitFor("the snapshot", new Callable<Boolean>() {
			public Boolean call() {
				// The snapshot counts as loaded only when the image view has a bitmap background
				// and the play button is visible.
				return page.findViewById(R.id.msgimg).getBackground() instanceof BitmapDrawable
						&& page.findViewById(R.id.play).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Taps play; off Wi-Fi the data warning comes first, and 播放 goes on. */
	private static void play(VideoPointViewActivity page) {
		// The data warning is expected on every call here, since the host reports no Wi-Fi.
		page.findViewById(R.id.play).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(warning);
		assertEquals("流量警告!", shadowOf(warning).getTitle().toString());
		// The negative button is the one that goes on to play; it also stores 0 under liulang.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Read with a default of 1, so the check fails if the value was never stored.
		assertEquals(0, SharePreferencesSettings.getIntValue(app(), "liulang", 1));
	}

	private static void waitForViewers(final int viewers) {
		waitFor(viewers + " viewers", new Callable<Boolean>() {
			public Boolean call() {
				// The viewer count lives in the store's video area as an Integer, so it is
				// compared boxed.
				return Integer.valueOf(viewers).equals(server().getStore().area("video").get("viewers"));
			}
		});
	}

	private static void waitForText(final TextView view, final String text) {
		waitFor("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	private static void assertDecodeFails(String url, String message) {
		try {
			// fail throws AssertionError, which is an Error and not an Exception, so a decode that
			// succeeds escapes the catch and fails the test.
			PEMUrl.Decode(url);
			fail(url);
		} catch (Exception e) {
			// Only the message is compared, so the exception type does not matter.
			assertEquals(message, e.getMessage());
		}
	}

	private static String sortKey(ListView list, int position) {
		// The picker's items are ContentValues, unlike the preview lists' maps.
		return ((ContentValues) list.getAdapter().getItem(position)).getAsString("sort_key");
	}

	private static int rowNamed(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((ContentValues) list.getAdapter().getItem(i)).getAsString("DISPLAY_NAME"))) {
				return i;
			}
		}
		// A missing name fails the test at once rather than returning -1.
		throw new AssertionError("no row " + name);
	}

	private static Map<String, Object> point(String pointNo) {
		for (Map<String, Object> point : server().getStore().table("video", "points")) {
			if (pointNo.equals(point.get("POINT_NO"))) {
				return point;
			}
		}
		// A missing point fails the test instead of returning null.
		throw new AssertionError("no point " + pointNo);
	}

	private static int cameraComments(String pointNo, String content) {
		int count = 0;
		for (Map<String, Object> comment : server().getStore().table("report", "comments")) {
			if ("100".equals(comment.get("commentType")) && pointNo.equals(comment.get("commentFocus"))
					&& content.equals(comment.get("commnetContent"))) {
				count++;
			}
		}
		return count;
	}

	/** Whether the seeded user (iuid 10001) keeps this camera point as a favourite. */
	private static boolean isFavourite(String pointNo) {
		for (Map<String, Object> fav : server().getStore().table("account", "favorites")) {
			// POINTNO goes through String.valueOf, so it matches whether it was stored as a number
			// or as text.
			if ("10001".equals(fav.get("IUID")) && "1".equals(fav.get("TYPE")) && pointNo.equals(String.valueOf(fav.get("POINTNO")))) {
				return true;
			}
		}
		return false;
	}
}
