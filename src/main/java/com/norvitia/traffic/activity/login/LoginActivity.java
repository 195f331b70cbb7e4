/*
 * Signs a user in with account and password, either as a standalone screen or embedded as a tab of
 * MainActivityGroup. A click on the login button checks the two fields and hands them to
 * LoginManager.login, whose reply arrives in loginHandler. On success, saveLoginInfo stores the
 * session in LoginManager, in the static Variable fields and in the Main application object.
 * doActionAfterLogin then opens the follow-up screen chosen by the launching intent, and closes or
 * swaps out this screen. A successful registration reaches the same follow-up step through a
 * broadcast receiver, registered in onCreate and removed in onDestroy.
 */
package com.norvitia.traffic.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.IntroductionActivity;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.activity.carmarker.CarMarkerActivity;
import com.norvitia.traffic.activity.maintain.CarFileActivity;
import com.norvitia.traffic.activity.maintain.OilPriceActivity;
import com.norvitia.traffic.activity.traffic.TrafficMapActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.DialogOtherLogin;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 登录界面
 * 也作为MainActivityGroup的第4个tab（"我的"，未登录时）嵌入显示。
 * 登录成功后按 actionAfterLogin 继续：
 * 1 返回（收藏）；3 引导页之后，显示首页蒙板；4 重新打开网页 url；5 爱车档案；6 油价贴士；
 * 7 tab中登录，切换到个人中心；8 车辆轨迹；9 路况地图；其它（-1 或没有）只关闭登录界面。
 */
public class LoginActivity extends BaseActivity {

	private EditText username_et; // 账号
	private EditText password_et; // 密码
	private ImageView password_visible_iv; // 是否显示密码
	private Button login_btn; // 登录
	private TextView other_login_tv; // 其他方式登录
	private Button register_btn; // 注册

	/**
	 * Trimmed copies of the two fields, taken in login(). saveLoginInfo later passes these same
	 * values to LoginManager.remeberPwd, so they must be set before the request is sent.
	 */
	private String username = "";
	private String password = "";

	/**
	 * 登录后要执行的动作
	 */
	private int actionAfterLogin = -1;

	/**
	 * Current masking state. It is flipped on each tap of the eye icon and applied through
	 * setPasswordVisible.
	 */
	private boolean isPasswordVisible = false;

	private Context mContext;

	/**
	 * 注册成功（注册界面已自动登录）后同样执行登录后的动作
	 */
	private BroadcastReceiver registerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The registration screen has already logged in, so only the follow-up step runs here.
			// saveLoginInfo is not called on this path.
			doActionAfterLogin();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this;
		// Stays -1 when the launcher gave no action, and doActionAfterLogin then only closes or
		// swaps out this screen.
		actionAfterLogin = getIntent().getIntExtra(EXTRA_ACTION_AFTER_LOGIN, -1);

		initView();

		// Registered for the whole lifetime of the screen. onDestroy unregisters it inside a try,
		// so a failed unregister does not stop destruction.
		registerReceiver(registerReceiver, new IntentFilter(
				RegisterActivity.ACTION_REGISTER_SUCCESS));
	}

	private void initView() {
		showTop(getString(R.string.title_login), "");
		// 作为tab显示时没有返回按钮
		if (getParent() != null) {
			findViewById(R.id.btn_back).setVisibility(View.GONE);
		}

		username_et = (EditText) findViewById(R.id.username_et);
		password_et = (EditText) findViewById(R.id.password_et);
		// 上次登录的账号
		new LoginManager(mContext);
		// Prefills the account name saved under the preference key loginUserName. When the lookup
		// returns null, the field keeps what the layout gave it.
		String lastUserName = SharePreferencesSettings.getStringValue(mContext,
				"loginUserName");
		if (lastUserName != null) {
			username_et.setText(lastUserName);
		}

		password_visible_iv = (ImageView) findViewById(R.id.password_visible_iv);
		password_visible_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The flag is flipped first, so setPasswordVisible receives the new state.
				isPasswordVisible = !isPasswordVisible;
				setPasswordVisible(isPasswordVisible);
				Editable etable = password_et.getText();
				// Changing the input type can move the cursor, so it is put back at the end of the
				// text.
				Selection.setSelection(etable, etable.length());
			}
		});

		login_btn = (Button) findViewById(R.id.login_btn);
		// The login button, the other-login text and the register button share this activity's
		// onClick, which dispatches by view id.
		login_btn.setOnClickListener(this);
		other_login_tv = (TextView) findViewById(R.id.other_login_tv);
		other_login_tv.setOnClickListener(this);
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class's handling runs before the dispatch below.
		super.onClick(v);
		if (v.getId() == R.id.login_btn) {
			// 收起软键盘
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			login();
		} else if (v.getId() == R.id.register_btn) {
			startActivity(new Intent(mContext, RegisterActivity.class));
		} else if (v.getId() == R.id.other_login_tv) {
			showOtherLogin();
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		username = username_et.getText().toString().trim();
		password = password_et.getText().toString().trim();
		// The account is checked before the password. The first empty one shows its toast, and no
		// request is sent. Because of the trim, a field holding only spaces counts as empty.
		if (username.length() == 0) {
			Toast.makeText(mContext, R.string.login_account_not_null,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.length() == 0) {
			Toast.makeText(mContext, R.string.login_password_not_null,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress dialog stays up until loginHandler closes it, which it does first for every
		// message it receives.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		new LoginManager(mContext);
		// The reply comes back as a Message on loginHandler, which switches on its what code.
		LoginManager.login(username, password, "", loginHandler);
	}

	/**
	 * 登录请求
	 */
	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			switch (msg.what) {
			// Codes 310 and 311 both count as a network failure, and no login state changes.
			case 310:
			case 311:
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
				break;
			// Code 300 carries the response body as a JSON string in msg.obj.
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// Jackson parses the body into a map. A body that is not a JSON object, or obj
					// and in entries that are not objects, throw and end in the catch below with
					// the generic failure toast.
					Map<String, Object> statusMap = (Map<String, Object>) objectMapper
							.readValue((String) msg.obj, Map.class);
					if (statusMap == null || statusMap.get("code") == null) {
						Toast.makeText(mContext, R.string.loginFailure,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// toString lets both a numeric 1 and a string "1" match. For example,
					// {"code":1,"obj":{...},"in":{...}} takes the success branch.
					String code = statusMap.get("code").toString();
					if ("1".equals(code)) {
						saveLoginInfo((Map<String, Object>) statusMap.get("obj"),
								(Map<String, Object>) statusMap.get("in"));
						Toast.makeText(mContext, R.string.loginSuccess,
								Toast.LENGTH_SHORT).show();
						doActionAfterLogin();
					} else {
						// The server's msg is shown first. A missing or empty msg falls back to
						// the generic failure text.
						String errorMsg = stringOf(statusMap, "msg");
						if (errorMsg.length() == 0) {
							errorMsg = getString(R.string.loginFailure);
						}
						Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					Toast.makeText(mContext, R.string.loginFailure,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * 保存登录信息：账号密码、用户信息、会话
	 * 
	 * @param userInfoMap
	 *            用户信息 obj
	 * @param experienceInfoMap
	 *            积分信息 in
	 */
	private void saveLoginInfo(Map<String, Object> userInfoMap,
			Map<String, Object> experienceInfoMap) {
		// Every field goes through stringOf, so a missing obj or in map yields empty strings
		// instead of a NullPointerException.
		String nickName = stringOf(userInfoMap, "username");
		String userId = stringOf(userInfoMap, "userid");
		String mobile = stringOf(userInfoMap, "mobile");
		String iuid = stringOf(userInfoMap, "iuid");
		String email = stringOf(userInfoMap, "email");
		String recommend = stringOf(userInfoMap, "recommend");
		String isfirst = stringOf(userInfoMap, "isfirst");
		String availiableExperience = stringOf(experienceInfoMap, "INTEGRAL");
		String totalExperience = stringOf(experienceInfoMap, "INTEGRALALL");

		// 记住账号密码，下次启动自动登录
		LoginManager.remeberPwd(username, password, "");
		// The token and the login flag are static fields, shared across the process.
		Variable.token = stringOf(userInfoMap, "token");
		Variable.Session.IS_LOGIN = true;
		// Empty values are not passed to the LoginManager setters; only non-empty ones are
		// written.
		if (iuid.length() > 0)
			LoginManager.setMemberId(iuid);
		if (nickName.length() > 0)
			LoginManager.setNickName(nickName);
		if (mobile.length() > 0)
			LoginManager.setMobile(mobile);
		if (availiableExperience.length() > 0)
			LoginManager.setIntegral(availiableExperience);
		if (totalExperience.length() > 0)
			LoginManager.setExperience(totalExperience);

		// Unlike the setters above, the application session receives every value, empty strings
		// included.
		Main trafficApplacation = (Main) getApplication();
		trafficApplacation.setSession_username(nickName);
		trafficApplacation.setSession_email(email);
		trafficApplacation.setSession_userid(userId);
		trafficApplacation.setSession_mobile(mobile);
		trafficApplacation.setSession_iuid(iuid);
		trafficApplacation.setSession_recommend(recommend);
		trafficApplacation.setSession_isfirst(isfirst);
		trafficApplacation.setSession_islogin(true);

		// 刷新收藏
		sendBroadcast(new Intent("com.norvitia.traffic.FavoriteAdded"));

		// 获取车牌信息；服务还没有启动时先启动
		TrafficDataService trafficDataService = TrafficDataService.getInstance();
		// When the service is not running, starting it is the only step taken here. When it is
		// running, it is asked for licence info directly.
		if (trafficDataService == null) {
			startService(new Intent(mContext, TrafficDataService.class));
		} else {
			trafficDataService.getLicenceInfo();
		}
	}

	/**
	 * 登录成功后的动作
	 */
	private void doActionAfterLogin() {
		// One shared Intent is used. Each case sets its own target class and extras before
		// starting it.
		Intent intent = new Intent();
		switch (actionAfterLogin) {
		// Case 3 opens no screen. It only sets the static flag and sends the broadcast.
		case 3:
			// 首次进入：登录后在首页显示蒙板
			IntroductionActivity.needShowHomeMask = true;
			sendBroadcast(new Intent("com.norvitia.traffic.actionShowHomeMask"));
			break;
		case 4:
			// When the url extra is missing or empty, nothing opens, but the screen is still
			// closed below.
			String url = getIntent().getStringExtra("url");
			if (url != null && url.length() > 0) {
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				intent.putExtras(bundle);
				intent.setClass(mContext, WebViewActivity.class);
				startActivity(intent);
			}
			break;
		case 5:
			intent.setClass(mContext, CarFileActivity.class);
			startActivity(intent);
			break;
		case 6:
			Bundle oilBundle = new Bundle();
			// The oil_price extra is forwarded unchanged, null included.
			oilBundle.putString("oil_price", getIntent().getStringExtra("oil_price"));
			intent.putExtras(oilBundle);
			intent.setClass(mContext, OilPriceActivity.class);
			startActivity(intent);
			break;
		case 8:
			intent.setClass(mContext, CarMarkerActivity.class);
			startActivity(intent);
			break;
		case 9:
			intent.setClass(mContext, TrafficMapActivity.class);
			startActivity(intent);
			break;
		// Any other value, -1 included, opens nothing and goes straight to the close step below.
		default:
			break;
		}

		// The close step runs after every case. This instance is compared by identity with the
		// group's "login" sub-activity to tell the embedded case from the standalone one.
		MainActivityGroup mainActivityGroup = MainActivityGroup.getInstance();
		if (mainActivityGroup != null
				&& mainActivityGroup.getLocalActivityManager().getActivity("login") == this) {
			// 作为tab嵌入时不能finish（会关闭整个MainActivityGroup），换成个人中心
			mainActivityGroup.switchPage(3);
			MainActivityGroup.destroySubActivity(mainActivityGroup, "login");
		} else {
			finish();
		}
	}

	/**
	 * 其他方式登录（QQ、新浪微博），暂不提供
	 */
	private void showOtherLogin() {
		// When embedded in a tab, the dialog is attached to the parent activity; otherwise it is
		// attached to this one.
		final DialogOtherLogin dialog = new DialogOtherLogin(
				getParent() != null ? getParent() : this, R.style.AlertDialog);
		// Both buttons only dismiss the dialog and show a toast; no third-party sign-in is
		// started.
		dialog.setQQBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Toast.makeText(mContext, "暂不支持QQ登录，请使用账号登录",
						Toast.LENGTH_SHORT).show();
			}
		});
		dialog.setSinaBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Toast.makeText(mContext, "暂不支持新浪微博登录，请使用账号登录",
						Toast.LENGTH_SHORT).show();
			}
		});
		dialog.show();
	}

	/**
	 * 清除新浪微博登录信息（退出账号时调用）
	 * 只记录了上次登录方式，清除它
	 * 
	 * @param activity
	 */
	public static void clearSinaLoginInfo(Activity activity) {
		// Writes an empty string under lastLogin; nothing else is cleared.
		SharePreferencesSettings.setStringValue(activity, "lastLogin", "");
	}

	private void setPasswordVisible(boolean isVisible) {
		if (isVisible) {
			// The plain text class without the password variation shows the characters, and the
			// icon is swapped to match.
			password_et.setInputType(InputType.TYPE_CLASS_TEXT);
			password_visible_iv.setImageResource(R.drawable.password_invisible);
		} else {
			password_et.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			password_visible_iv.setImageResource(R.drawable.password_visible);
		}
	}

	/**
	 * 取map中的文字，没有时为""
	 */
	private static String stringOf(Map<String, Object> map, String key) {
		// Example: with key "email" absent or mapped to null, the result is ""; with a number 12
		// stored, the result is "12".
		if (map == null || map.get(key) == null) {
			return "";
		}
		return map.get(key).toString();
	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped so that an exception from unregistering does not keep super.onDestroy from
			// running.
			unregisterReceiver(registerReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page statistics calls are paired: onResume here and onPause below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
