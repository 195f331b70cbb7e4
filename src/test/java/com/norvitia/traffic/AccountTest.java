/*
 * Each test launches activities through TestSupport, types with fill, clicks views directly, and
 * waits with waitFor, waitForToast or finished wherever a server reply is involved. Results are
 * checked on three sides: the screen or toast, the local login state in LoginManager, Main and
 * Variable, and the rows in the Store tables from server().getStore(). Checks that fail locally
 * are asserted at once after the click, without waiting. The Store is reset before and after each
 * test, so every test starts from the seeded account.
 */
package com.norvitia.traffic;

import static com.norvitia.traffic.TestSupport.app;
import static com.norvitia.traffic.TestSupport.fill;
import static com.norvitia.traffic.TestSupport.finished;
import static com.norvitia.traffic.TestSupport.idle;
import static com.norvitia.traffic.TestSupport.idleFor;
import static com.norvitia.traffic.TestSupport.launch;
import static com.norvitia.traffic.TestSupport.nextStarted;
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
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.activity.EcardActivity;
import com.norvitia.traffic.activity.FavoriteActivity;
import com.norvitia.traffic.activity.FeedBackActivity;
import com.norvitia.traffic.activity.FindActivity;
import com.norvitia.traffic.activity.InvitationCodeActivity;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.PushTimeSettingActivity;
import com.norvitia.traffic.activity.UserCenterActivity;
import com.norvitia.traffic.activity.BindMobileActivity;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.WelcomeActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.login.RegisterActivity;
import com.norvitia.traffic.activity.maintain.CarFileActivity;
import com.norvitia.traffic.activity.near.MaintainShopActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.server.Store;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.InputDialog;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Account area: log in (also as the "my" tab, and remembered at start), log out, register with an
 * SMS code, the user centre (nickname, phone binding), invitation code, feedback, push times, the
 * Favourites tab and the Discover tab, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The seeded account. Logging in with it gives member 10001 and the nickname, points and
	 * experience asserted below.
	 */
	private static final String USER = "13912345678", PASSWORD = "123456";

	/**
	 * Rows are read as store.table(area, name), a list of column-to-value maps.
	 */
	private Store store;

	@Before
	public void setUp() {
		store = server().getStore();
		// Rows that earlier tests added, such as users, codes or feedback, are cleared so that
		// they cannot affect this test.
		store.reset();
	}

	@After
	public void tearDown() {
		// Other areas' tests log in as the seeded user and expect it as seeded.
		store.reset();
	}

	// ---- log in / log out ----

	@Test
	public void loginChecksTheFieldsAndShowsTheServersRefusal() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		// An empty account is caught before the password is looked at, and the toast appears with
		// no server round trip.
		fill(login, R.id.username_et, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.login_account_not_null), ShadowToast.getTextOfLatestToast());

		fill(login, R.id.username_et, USER);
		fill(login, R.id.password_et, "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(login.getString(R.string.login_password_not_null), ShadowToast.getTextOfLatestToast());

		// A wrong password reaches the server, so the test waits for the toast; the member id must
		// stay empty.
		fill(login, R.id.password_et, "654321");
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("密码错误");
		assertFalse(login.isFinishing());
		assertTrue(new LoginManager(login).getMemberId().isEmpty());

		// An unknown phone is refused the same way, and the login screen stays open.
		fill(login, R.id.username_et, "13000000000");
		fill(login, R.id.password_et, PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		waitForToast("该用户不存在");
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginKeepsTheSessionAndReloadsFavouritesAndCars() {
		// The favourites tab is open, logged out.
		final FavoriteActivity favourites = launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class));
		// Logged out, the favourites tab shows only the login hint.
		assertEquals("请先登录", text(favourites, R.id.hint));
		// The host runs the traffic data service, as the app's start does.
		ServiceController<TrafficDataService> service = Robolectric.buildService(TrafficDataService.class).create();

		// TestSupport.login returns the LoginActivity it used; its context is enough to read the
		// saved login.
		LoginActivity login = TestSupport.login(USER, PASSWORD);

		// Login saves the credentials, turns on auto-login and stores the member's fields.
		LoginManager lm = new LoginManager(login);
		assertEquals(USER, lm.getLoginEmail());
		assertEquals(PASSWORD, lm.getloginPWD());
		assertTrue(lm.needAutoLogin());
		assertEquals("10001", lm.getMemberId());
		assertEquals("测试用户", LoginManager.getNickName());
		assertEquals("120", lm.getIntegral());
		assertEquals("360", lm.getExperience());
		// The application object's session fields and the Variable flags must agree with
		// LoginManager.
		Main main = (Main) app();
		assertEquals("10001", main.getSession_iuid());
		assertTrue(main.getSession_islogin());
		assertTrue(Variable.Session.IS_LOGIN);
		// The token held by the app must equal the one the server recorded as the first session
		// row.
		assertEquals(Variable.token, store.table("account", "sessions").get(0).get("token"));

		// The favourites sync: the open tab reloads the user's list.
		final ListView list = list(favourites);
		// The already open favourites tab reloads on its own once logged in, which shows the login
		// notifies it.
		waitFor("the favourites after login", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		assertEquals(View.GONE, favourites.findViewById(R.id.hint).getVisibility());
		// The car list refresh.
		waitFor("the car list", new Callable<Boolean>() {
			public Boolean call() {
				return SharePreferencesSettings.getStringValue(app(), "carNumberInfo") != null;
			}
		});
		List<Map<String, Object>> cars = new LoginManager(app()).getCarNumberInfo();
		// Compares, in order, the table's cars of member 10001 with the saved list: the k-th owned
		// car must be the k-th saved one.
		int owned = 0;
		for (Map<String, Object> car : store.table("car", "cars")) {
			if ("10001".equals(car.get("iuId"))) {
				assertEquals(car.get("icLicense"), cars.get(owned++).get("icLicense"));
			}
		}
		// owned > 0 stops the loop from passing with nothing compared; the size check catches
		// extra saved cars.
		assertTrue(owned > 0);
		assertEquals(owned, cars.size());
		// Destroying the service keeps it from running on into later tests.
		service.destroy();
	}

	@Test
	public void myTabShowsLoginThenUserCentreAndLogoutBringsLoginBack() {
		server();
		Intent intent = new Intent(app(), MainActivityGroup.class);
		// switchTo 3 opens the fourth tab, "my", the same index redPointOnMy reads.
		intent.putExtra("switchTo", 3);
		ActivityController<MainActivityGroup> controller = Robolectric.buildActivity(MainActivityGroup.class, intent).setup();
		final MainActivityGroup group = controller.get();
		// The tab group hosts child activities by id: "login" while logged out and "more", the
		// user centre, after login.
		final LoginActivity login = (LoginActivity) group.getLocalActivityManager().getActivity("login");
		assertNotNull(login);
		fill(login, R.id.username_et, USER);
		fill(login, R.id.password_et, PASSWORD);
		login.findViewById(R.id.login_btn).performClick();
		waitFor("the user centre", new Callable<Boolean>() {
			public Boolean call() {
				return MainActivityGroup.getInstance().getLocalActivityManager().getActivity("more") != null;
			}
		});
		UserCenterActivity centre = (UserCenterActivity) group.getLocalActivityManager().getActivity("more");
		// The user centre shows the member id with its "会员号" prefix, and the phone as telephone.
		assertEquals("测试用户", text(centre, R.id.nickname_tv));
		assertEquals("会员号 10001", text(centre, R.id.iuId_tv));
		assertEquals("360", text(centre, R.id.experience_tv));
		assertEquals("120", text(centre, R.id.integral_tv));
		assertEquals(USER, text(centre, R.id.telephone_tv));
		assertEquals(View.GONE, centre.findViewById(R.id.mail_rl).getVisibility());

		// The user's two messages: counted and marked in the user centre, and a red point on "my"
		// when the tab screen comes back; nobody's token counts none.
		final UserCenterActivity counted = centre;
		// The message count comes back from the server, so the test polls until it reads 2.
		waitFor("the message count", new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(text(counted, R.id.message_box_tv));
			}
		});
		assertEquals(View.VISIBLE, centre.findViewById(R.id.message_iv).getVisibility());
		// Pausing and resuming the group is what makes the tab screen check messages again and
		// show the red point.
		controller.pause().resume();
		waitFor("the red point", new Callable<Boolean>() {
			public Boolean call() {
				return redPointOnMy(group) == View.VISIBLE;
			}
		});
		// A token with no session counts 0 messages, and the marker becomes INVISIBLE rather than
		// GONE.
		Variable.token = "nobody";
		centre.notifyMessage();
		waitFor("no messages", new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(text(counted, R.id.message_box_tv));
			}
		});
		assertEquals(View.INVISIBLE, centre.findViewById(R.id.message_iv).getVisibility());

		// Member card.
		centre.findViewById(R.id.membership_rl).performClick();
		// nextStarted yields the intent the click started; launch then builds that activity from
		// it.
		Intent card = nextStarted();
		assertEquals(EcardActivity.class.getName(), card.getComponent().getClassName());
		EcardActivity ecard = launch(EcardActivity.class, card);
		// The card number is "NO.ZXNJ" followed by the member id 10001.
		assertEquals("NO.ZXNJ10001", text(ecard, R.id.membership_id));

		// Log out: asks first, then everything is forgotten and the tab shows the login again.
		centre.findViewById(R.id.logout_tv).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出账号吗？", shadowOf(confirm).getMessage().toString());
		// idle() runs the queued logout before its results are read.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		LoginManager lm = new LoginManager(app());
		// Logout sets the saved fields to empty strings, not null.
		assertEquals("", lm.getLoginEmail());
		assertEquals("", lm.getMemberId());
		assertFalse(lm.needAutoLogin());
		assertEquals("", Variable.token);
		assertFalse(((Main) app()).getSession_islogin());
		// The group swaps its current child back to the login screen.
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof LoginActivity);
	}

	/**
	 * Child 3 of the tab grid is the "my" tab; the grid must already have laid out its children.
	 */
	private static int redPointOnMy(MainActivityGroup group) {
		GridView tabs = (GridView) group.findViewById(R.id.tabGridView);
		return tabs.getChildAt(3).findViewById(R.id.menu_red_point).getVisibility();
	}

	@Test
	public void rememberedLoginIsRestoredAtStart() {
		server();
		new LoginManager(app());
		// Saves the account as remembered, as an earlier session with auto-login leaves it;
		// WelcomeActivity must then log in by itself.
		LoginManager.remeberPwd(USER, PASSWORD, "");

		launch(WelcomeActivity.class, new Intent(app(), WelcomeActivity.class));

		// A finished auto-login is seen through the member id that LoginManager stores.
		waitFor("the auto-login", new Callable<Boolean>() {
			public Boolean call() {
				return "10001".equals(new LoginManager(app()).getMemberId());
			}
		});
		assertEquals("测试用户", LoginManager.getNickName());
		assertEquals("10001", ((Main) app()).getSession_iuid());
		assertEquals(Variable.token, store.table("account", "sessions").get(0).get("token"));
	}

	// ---- register ----

	@Test
	public void registerFromTheLoginScreenThenLogsIn() {
		LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		login.findViewById(R.id.register_btn).performClick();
		// The register screen is built from the intent the login screen's button started.
		RegisterActivity register = launch(RegisterActivity.class, nextStarted());
		String phone = "13700001234";
		fill(register, R.id.telephone_et, phone);
		register.findViewById(R.id.get_captcha_tv).performClick();
		waitForToast(register.getString(R.string.toast_sms_sucess));
		// The code is read from the server's smsCodes table, as a phone would receive it.
		String code = smsCode(phone);

		fill(register, R.id.captcha_et, code);
		fill(register, R.id.password_et, "abc123");
		register.findViewById(R.id.register_btn).performClick();
		// Success is seen when the register screen finishes.
		waitFor("the login after registering", finished(register));

		Map<String, Object> user = user(phone);
		// The expected default nickname ends with the phone's last four digits, 1234.
		assertEquals("手机用户1234", user.get("nickname"));
		assertEquals("abc123", user.get("password"));
		LoginManager lm = new LoginManager(app());
		assertEquals(phone, lm.getLoginEmail());
		assertEquals(user.get("iuid"), lm.getMemberId());
		assertEquals("手机用户1234", LoginManager.getNickName());
		// A newly registered account is marked as first-time in the session.
		assertEquals("1", ((Main) app()).getSession_isfirst());
		// The login screen that opened it continues as after its own login.
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerChecksPhoneCodeAndPasswordAndLocksTheResendLink() {
		RegisterActivity register = launch(RegisterActivity.class, new Intent(app(), RegisterActivity.class));
		TextView getCode = (TextView) register.findViewById(R.id.get_captcha_tv);
		// Ten digits are refused locally, and no code row is created.
		fill(register, R.id.telephone_et, "1370000123");
		getCode.performClick();
		assertEquals("请正确输入11位手机号码", ShadowToast.getTextOfLatestToast());
		assertTrue(store.table("account", "smsCodes").isEmpty());

		String phone = "13700004321";
		fill(register, R.id.telephone_et, phone);
		getCode.performClick();
		waitForToast(register.getString(R.string.toast_sms_sucess));
		// Locked for 60 s.
		idleFor(1000);
		assertFalse(getCode.isClickable());
		assertTrue(text(register, R.id.get_captcha_tv).endsWith("s"));
		idleFor(60000);
		assertTrue(getCode.isClickable());
		assertEquals("重新获取", text(register, R.id.get_captcha_tv));

		// The real code is read once, before the failing attempts.
		String code = smsCode(phone);
		// A three-character code is refused locally.
		fill(register, R.id.captcha_et, "123");
		fill(register, R.id.password_et, "abc123");
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

		fill(register, R.id.captcha_et, code);
		// A five-character password is refused locally even with the right code.
		fill(register, R.id.password_et, "abc12");
		register.findViewById(R.id.register_btn).performClick();
		assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());

		// Picks a four-digit value sure to differ from the real code: "2222" when the code is
		// "1111", otherwise "1111".
		String wrong = code.equals("1111") ? "2222" : "1111";
		fill(register, R.id.captcha_et, wrong);
		fill(register, R.id.password_et, "abc123");
		register.findViewById(R.id.register_btn).performClick();
		waitForToast("验证码错误！");
		// A refused code must leave no user row and keep the screen open.
		assertNull(user(phone));
		assertFalse(register.isFinishing());

		// A registered phone gets no code.
		fill(register, R.id.telephone_et, USER);
		getCode.performClick();
		waitForToast("该手机号已注册");
	}

	// ---- user centre ----

	@Test
	public void nicknameIsCheckedThenChanged() {
		TestSupport.login(USER, PASSWORD);
		UserCenterActivity centre = launch(UserCenterActivity.class, new Intent(app(), UserCenterActivity.class));
		centre.findViewById(R.id.nickname_tv).performClick();
		// The dialog opens with the current nickname filled in.
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		EditText content = (EditText) dialog.findViewById(R.id.content_edt);
		assertEquals("测试用户", content.getText().toString());

		// Over 14 bytes (GB18030: 2 a Chinese character) is refused as it is typed.
		content.getText().append("路况达人");
		// "测试用户" is 4 characters, 8 bytes. Appending 4 more makes 16 > 14, so the edit is undone;
		// 3 more make exactly 14, which is kept.
		assertEquals("昵称不能超过14个字符", ShadowToast.getTextOfLatestToast());
		assertEquals("测试用户", content.getText().toString());
		content.getText().append("路况达");
		assertEquals("测试用户路况达", content.getText().toString());

		content.setText("");
		// An empty nickname is refused locally, and the dialog stays open.
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		content.setText("老司机");
		// The new name must appear on screen, in LoginManager and in the server's users table.
		dialog.findViewById(R.id.confirm_btn).performClick();
		waitForToast("昵称修改成功");
		assertEquals("老司机", text(centre, R.id.nickname_tv));
		assertEquals("老司机", LoginManager.getNickName());
		assertEquals("老司机", user(USER).get("nickname"));
	}

	@Test
	public void bindingAPhoneKeepsTheNickname() {
		TestSupport.login(USER, PASSWORD);
		UserCenterActivity centre = launch(UserCenterActivity.class, new Intent(app(), UserCenterActivity.class));
		centre.findViewById(R.id.telephone_rl).performClick();
		BindMobileActivity bind = launch(BindMobileActivity.class, nextStarted());
		String phone = "13655556666";
		fill(bind, R.id.telephone_et, phone);
		// After a code is sent, the send button stays locked.
		bind.findViewById(R.id.btn_checkcode).performClick();
		waitForToast(bind.getString(R.string.toast_sms_sucess));
		assertFalse(bind.findViewById(R.id.btn_checkcode).isClickable());

		// A wrong code must leave the account's mobile unchanged.
		fill(bind, R.id.captcha_et, smsCode(phone).equals("1111") ? "2222" : "1111");
		bind.findViewById(R.id.btn_bind).performClick();
		waitForToast("验证码错误");
		assertEquals(USER, user(USER).get("mobile"));

		fill(bind, R.id.captcha_et, smsCode(phone));
		bind.findViewById(R.id.btn_bind).performClick();
		waitFor("the binding", finished(bind));
		assertEquals(phone, new LoginManager(app()).getMobile());
		assertEquals(phone, ((Main) app()).getSession_mobile());
		Map<String, Object> user = user(USER);
		assertEquals(phone, user.get("mobile"));
		// Binding changes only the mobile; the nickname stays as seeded.
		assertEquals("测试用户", user.get("nickname"));
	}

	@Test
	public void invitationCodeIsCheckedAndKept() {
		TestSupport.login(USER, PASSWORD);
		InvitationCodeActivity invite = launch(InvitationCodeActivity.class,
				new Intent(app(), InvitationCodeActivity.class));
		// Invitation errors come back as alert dialogs, not toasts, so waitForDialog is used.
		fill(invite, R.id.invitation_code, "13000000000");
		invite.findViewById(R.id.btn_confirm).performClick();
		waitForDialog("邀请码不存在");
		fill(invite, R.id.invitation_code, USER);
		invite.findViewById(R.id.btn_confirm).performClick();
		waitForDialog("不能填写自己的邀请码");
		assertFalse(invite.isFinishing());

		// Another seeded account's phone is accepted and stored as the user's recommend value.
		fill(invite, R.id.invitation_code, "13812340002");
		invite.findViewById(R.id.btn_confirm).performClick();
		waitFor("the invitation code", finished(invite));
		assertEquals(invite.getString(R.string.invitation_code_success), ShadowToast.getTextOfLatestToast());
		assertEquals("13812340002", user(USER).get("recommend"));

		// Blank: the screen just closes.
		InvitationCodeActivity blank = launch(InvitationCodeActivity.class,
				new Intent(app(), InvitationCodeActivity.class));
		// A blank code finishes the screen at once, which is asserted without waiting.
		blank.findViewById(R.id.btn_confirm).performClick();
		assertTrue(blank.isFinishing());
	}

	@Test
	public void feedbackChecksContentAndMailThenIsKept() {
		TestSupport.login(USER, PASSWORD);
		FeedBackActivity feedback = launch(FeedBackActivity.class, new Intent(app(), FeedBackActivity.class));
		// Empty content is refused locally.
		feedback.findViewById(R.id.send_feedback).performClick();
		assertEquals(feedback.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());

		fill(feedback, R.id.feedback_content, "北环大桥的快照不更新了");
		// The counter shows 200 minus the typed length: 11 characters give "189".
		assertEquals(String.valueOf(200 - "北环大桥的快照不更新了".length()), text(feedback, R.id.share_word_counter));
		// A contact without "@" is refused as a mail address.
		fill(feedback, R.id.feedback_contact_content, "driver.example.com");
		feedback.findViewById(R.id.send_feedback).performClick();
		assertEquals(feedback.getString(R.string.feedback_email_wrong), ShadowToast.getTextOfLatestToast());

		fill(feedback, R.id.feedback_contact_content, "driver@example.com");
		feedback.findViewById(R.id.send_feedback).performClick();
		waitFor("the feedback", finished(feedback));
		Map<String, Object> kept = store.table("account", "feedback").get(0);
		assertEquals("北环大桥的快照不更新了", kept.get("DESC"));
		assertEquals("10001", kept.get("IUID"));
		// The server stores the contact prefixed with "(android)".
		assertEquals("(android)driver@example.com", kept.get("EMAIL"));
	}

	@Test
	public void pushTimesAreShownAndSaved() {
		TestSupport.login(USER, PASSWORD);
		final PushTimeSettingActivity push = launch(PushTimeSettingActivity.class,
				new Intent(app(), PushTimeSettingActivity.class));
		// Seeded: 7:00 and 17:00.
		waitFor("the push times", new Callable<Boolean>() {
			// box_2 turning selected shows that the seeded times have loaded.
			public Boolean call() {
				return drawableOf(push, R.id.box_2) == R.drawable.selected_box;
			}
		});
		assertEquals(R.drawable.selected_box, drawableOf(push, R.id.box_6));
		assertEquals(R.drawable.unselected_box, drawableOf(push, R.id.box_1));

		// eight_rl moves the selection to box_3; no_push_rl2 sets the second road type to no push.
		push.findViewById(R.id.eight_rl).performClick();
		push.findViewById(R.id.no_push_rl2).performClick();
		assertEquals(R.drawable.selected_box, drawableOf(push, R.id.box_3));
		assertEquals(R.drawable.unselected_box, drawableOf(push, R.id.box_2));
		push.findViewById(R.id.btnFavorite).performClick();
		waitFor("the saved push times", finished(push));
		assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
		// After saving, road type 1 must hold push time "3" and every other row "0", with exactly
		// 2 rows.
		for (Map<String, Object> row : store.table("account", "pushTimes")) {
			assertEquals("1".equals(row.get("ROADTYPE")) ? "3" : "0", row.get("PUSHTIME"));
		}
		assertEquals(2, store.table("account", "pushTimes").size());
	}

	// ---- favourites ----

	@Test
	public void favouritesOpenTheirPagesAndADeleteIsKept() {
		TestSupport.login(USER, PASSWORD);
		// Discards the intent left by the login, so that later nextStarted calls return the ones
		// this test's clicks start.
		nextStarted();
		FavoriteActivity favourites = launch(FavoriteActivity.class, new Intent(app(), FavoriteActivity.class));
		final ListView list = list(favourites);
		waitFor("the favourites", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		ListAdapter adapter = list.getAdapter();
		// The list may wrap its adapter for header and footer rows; rows are read from the inner
		// adapter.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		int camera = -1;
		int shop = -1;
		// Rows are found by POINTNO for the camera and STOREID for the shop rather than by
		// position.
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			if ("6293".equals(row.get("POINTNO"))) {
				camera = i;
			} else if ("2001".equals(row.get("STOREID"))) {
				shop = i;
			}
		}
		View cameraRow = adapter.getView(camera, null, list);
		assertEquals("广州路中山路以西东向西", ((TextView) cameraRow.findViewById(R.id.roadname_txt)).getText().toString());
		assertEquals("缓 行", ((TextView) cameraRow.findViewById(R.id.txt_conglevel)).getText().toString());
		View shopRow = adapter.getView(shop, null, list);
		assertEquals("城南汽车快修中心", ((TextView) shopRow.findViewById(R.id.name_value)).getText().toString());

		list.performItemClick(cameraRow, camera, camera);
		Intent video = nextStarted();
		assertEquals(VideoPointViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("6293", video.getStringExtra("POINTNO"));
		// The extra holds the road name without the direction text that the row shows after it.
		assertEquals("广州路中山路以西", video.getStringExtra("DISPLAY_NAME"));
		list.performItemClick(shopRow, shop, shop);
		Intent store2 = nextStarted();
		assertEquals(MaintainShopActivity.class.getName(), store2.getComponent().getClassName());
		assertEquals("2001", ((Map<?, ?>) store2.getSerializableExtra("data")).get("STOREID"));

		// A location fix reloads the list (here after the shop was removed on another phone).
		for (Map<String, Object> fav : store.table("account", "favorites")) {
			// Breaks right after removing, so the loop does not go on over the changed list.
			if ("2001".equals(fav.get("STOREID"))) {
				store.table("account", "favorites").remove(fav);
				break;
			}
		}
		((Main) app()).startLocationService();
		// A location fix makes the open list reload from the server.
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);
		final ListAdapter rows = adapter;
		waitFor("the favourites after a location fix", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == 2;
			}
		});
		// Nearest first.
		camera = 0;
		// With the shop gone and nearest first, the camera is row 0.
		assertEquals("6293", ((Map<?, ?>) adapter.getItem(camera)).get("POINTNO"));

		// Long press: asks, deletes on the server, and caches what is left as the list.
		cameraRow = adapter.getView(camera, null, list);
		// The long-click listener is called directly with the row view and its position.
		list.getOnItemLongClickListener().onItemLongClick(list, cameraRow, camera, camera);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要删除收藏吗？", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功");
		// The list must shrink to 1 row, the server must drop the pair and the cache must keep
		// only what is left.
		assertEquals(1, adapter.getCount());
		for (Map<String, Object> fav : store.table("account", "favorites")) {
			assertFalse("10001".equals(fav.get("IUID")) && "6293".equals(fav.get("POINTNO")));
		}
		// The cache key is the login phone followed by "FavoritesCatch"; it holds the list JSON
		// under "objlist".
		String cached = new CacheOpt().getValue(USER + "FavoritesCatch", app());
		assertTrue(cached.contains("\"objlist\""));
		assertTrue(cached.contains("6301"));
		assertFalse(cached.contains("6293"));
	}

	// ---- discover ----

	@Test
	public void discoverShowsOilPricesAndOpensItsTiles() {
		server();
		final FindActivity find = launch(FindActivity.class, new Intent(app(), FindActivity.class));
		// The prices come from the server, so the test waits for the 92 price.
		waitFor("the oil prices", new Callable<Boolean>() {
			public Boolean call() {
				return "7.65".equals(text(find, R.id.price_92_tv));
			}
		});
		assertEquals("7.12", text(find, R.id.price_89_tv));
		assertEquals("8.15", text(find, R.id.price_95_tv));
		assertEquals("7.22", text(find, R.id.price_diese_tv));
		// Each arrow is checked by the drawable resource it was created from.
		assertEquals(R.drawable.oil_same, drawableOf(find, R.id.change_89_iv));
		assertEquals(R.drawable.oil_up, drawableOf(find, R.id.change_92_iv));
		assertEquals(R.drawable.oil_down, drawableOf(find, R.id.change_diese_iv));
		assertTrue(text(find, R.id.oil_news_tv).startsWith("5月15日24时起"));

		find.findViewById(R.id.carpool_rl).performClick();
		Intent web = nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://zhixing.baopinche.cn/", web.getStringExtra("url"));
		// Logged out: the car file asks for a login first.
		find.findViewById(R.id.record_rl).performClick();
		// Logged out, the car-file tile opens the login screen instead.
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		TestSupport.login(USER, PASSWORD);
		// Discards the intent the login started, as in the favourites test.
		nextStarted();
		find.findViewById(R.id.record_rl).performClick();
		assertEquals(CarFileActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	// ---- helpers ----

	private static int drawableOf(Activity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		// Returns 0 when no drawable is set, and otherwise the resource id the shadow recorded for
		// it.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static ListView list(FavoriteActivity favourites) {
		// The favourites list sits inside a PullToRefreshListView, and the tests use its inner
		// ListView.
		return ((PullToRefreshListView) favourites.findViewById(R.id.favor_list)).getRefreshableView();
	}

	private static void waitForDialog(final String message) {
		waitFor("the dialog " + message, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Matches only the latest alert dialog, and only while it is showing with exactly
				// this message.
				return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
			}
		});
	}

	/**
	 * Returns the first code sent to the phone, and fails the test, naming the phone, when none
	 * was sent.
	 */
	private String smsCode(String mobile) {
		for (Map<String, Object> row : store.table("account", "smsCodes")) {
			if (mobile.equals(row.get("mobile"))) {
				return (String) row.get("code");
			}
		}
		throw new AssertionError("no code was sent to " + mobile);
	}

	/**
	 * Looks up an account by its userid, the phone. null means no account, which the register test
	 * asserts.
	 */
	private Map<String, Object> user(String userid) {
		for (Map<String, Object> user : store.table("account", "users")) {
			if (userid.equals(user.get("userid"))) {
				return user;
			}
		}
		return null;
	}
}
