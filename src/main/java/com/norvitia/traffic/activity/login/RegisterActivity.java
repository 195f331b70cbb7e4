/*
 * Runs phone-number registration in three chained server calls, each answered on a Handler. The
 * captcha button checks for an 11-digit number, starts a 60-second countdown that disables the
 * button, and asks the server to send an SMS code. The register button reads the phone number and
 * password, checks locally for a 4-character code and a password of at least 6 characters, and
 * asks the server to verify the code. A positive check triggers the register request; on success
 * the credentials are stored and an auto-login runs. The login reply fills the session, broadcasts
 * ACTION_REGISTER_SUCCESS and closes the screen. The telephone and password fields carry the
 * values from one step to the next, and one progress dialog spans the whole chain.
 */
package com.norvitia.traffic.activity.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.RegisterRequest;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.Util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * Broadcast once auto-login after registration has filled the session, just before this screen
	 * finishes.
	 */
	public static final String ACTION_REGISTER_SUCCESS = "com.norvitia.traffic.registerSuccess";

	private EditText telephone_et; // 电话号码
	private EditText captcha_et; // 验证码
	private TextView get_captcha_tv; // 获取验证码

	private EditText password_et; // 密码
	private ImageView password_visible_iv; // 是否显示密码
	private Button register_btn; // 注册
    /**
     * Set from the input fields when the captcha or register button is pressed, and read later by
     * the asynchronous handlers, which is why they are fields.
     */
    private String telephone = "";
    private String password = "";
    
    /**
     * Counts down 60000 ms with a tick each 1000 ms; it is started in getCaptcha and stopped early
     * by MyCount.finish on send failures, or by onDestroy.
     */
    private MyCount timeCount = new MyCount(60000, 1000);
	
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		mContext = this;
		
		initView();
	}
	
	private void initView() {
		showTop("注册", "");
		
		telephone_et = (EditText) findViewById(R.id.telephone_et);
		captcha_et = (EditText) findViewById(R.id.captcha_et);
		get_captcha_tv = (TextView) findViewById(R.id.get_captcha_tv);
		get_captcha_tv.setOnClickListener(this);
		password_et = (EditText) findViewById(R.id.password_et);
		password_visible_iv =  (ImageView) findViewById(R.id.password_visible_iv);
		// Flips the flag, swaps the input type and icon, then puts the cursor back at the end of
		// the text so typing resumes after the existing characters.
		password_visible_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				isPasswordVisible = !isPasswordVisible;
				if (isPasswordVisible) {
					setPasswordVisible(true);
				} else {
					setPasswordVisible(false);
				}
				Editable etable = password_et.getText();
				Spannable spanText = (Spannable) etable;
				Selection.setSelection(spanText, etable.length());
			}
		});
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
	}
	
	/**
	 * 页面列表监听
	 * @param v 当前页面中的view
	 */
    public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.get_captcha_tv) {
			getCaptcha();
		}
		// register only starts an asynchronous request, so the keyboard is hidden right away,
		// before any reply comes back.
		if (v.getId() == R.id.register_btn) {
			register();
			//收起软键盘
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
		}
	}
	
	private void register() {
		telephone = telephone_et.getText().toString().trim();
		password = password_et.getText().toString().trim();
		
		checkSmsForRegister();
	}
	
    /**
     * 验证手机号的所有信息是否正确
     */
	private void checkSmsForRegister() {
    	String captcha = captcha_et.getText().toString().trim();
		// Checks run before any network call, and only the first failing one shows a toast.
		if (captcha.length() != 4) {
			Toast.makeText(mContext, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (password.length() < 6) {
			Toast.makeText(mContext, "密码不能小于6位", Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog stays open if the code is accepted and the register request follows; each
		// failure path below closes it itself.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		RegisterRequest registerRequest = new RegisterRequest();
		registerRequest.checkSmsForRegister(telephone, captcha, new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				int statusCode = msg.what;
				Object response = msg.obj;
				switch (statusCode) {
				case 310:
				case 311:
					closeNetDialog();
					Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
					break;
				case 300:
					try {
						ObjectMapper objectMapper = new ObjectMapper();
						// The reply body arrives as a JSON string in msg.obj and is read into a
						// map; only the code field decides the outcome.
						Map<String, Object> statusMap = (Map<String, Object>) objectMapper.readValue((String) response, Map.class);
						if (statusMap != null && statusMap.get("code") != null) {
							String code = statusMap.get("code").toString();
							if ("1".equals(code)) { // 验证码正确
								
								// The nickname ends with everything after the seventh character of
								// the number, so an 11-digit 12345678901 gives the suffix 8901.
								String nickName = "手机用户" + telephone.substring(7);
								RegisterRequest registerRequest = new RegisterRequest();
								// The register reply goes to registerHandler, which shares the
								// telephone and password fields read in register.
								registerRequest.register(telephone, password, "", nickName, "mobile", registerHandler);
							} else {
								closeNetDialog();
								Toast.makeText(mContext, "验证码错误！", Toast.LENGTH_SHORT).show();
							}
						} else {
							closeNetDialog();
							Toast.makeText(mContext, "网络错误，注册失败，请重试！", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception exc) {
						closeNetDialog();
						exc.printStackTrace();
					}
				}
			}
		});
	}
	
    /**
     * 获取验证码
     */
    private void getCaptcha() {
    	telephone = telephone_et.getText().toString().trim();
		if (telephone.length() != 11) {
			Toast.makeText(mContext, "请正确输入11位手机号码", Toast.LENGTH_SHORT).show();
			return;
		} else {
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			// The countdown starts before the reply arrives; sendsmshandler stops it early when
			// sending fails so the button becomes usable again.
			timeCount.start();
			RegisterRequest registerRequest = new RegisterRequest();
			registerRequest.sendSmsForRegister(telephone, sendsmshandler);
		}
	}
	
    /**
     * 注册请求
     */
	@SuppressLint("HandlerLeak")
	private Handler registerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int statusCode = msg.what;
			switch (statusCode) {
			case 311:
			case 310:
				closeNetDialog();
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			case 300:
				try {
					Object object = msg.obj;
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> statusMap = (Map<String, Object>) objectMapper.readValue((String) object, Map.class);
					if (statusMap != null && statusMap.get("code") != null) {
						String code = statusMap.get("code").toString();
						String errormsg = statusMap.get("msg") == null ? "" : statusMap.get("msg").toString();
						if ("1".equals(code)) {// 注册成功
							ActivityUtil.showToast((Activity)mContext, R.string.registerSuccess, Toast.LENGTH_LONG);
							Log.v("--register-success--", code);
							
							LoginManager loginManager = new LoginManager(mContext);
							// Credentials are saved before needAutoLogin is consulted, so the
							// auto-login that follows can use this phone number and password.
							LoginManager.remeberPwd(telephone, password, "");
							if (loginManager.needAutoLogin()) {
								loginManager.autoLogin(loginHandler);
							}
							
							StatService.onEvent(mContext, "RegisterSuccess", telephone);
						} else if ("-1".equals(code)) {
							closeNetDialog();
							Toast.makeText(mContext, errormsg, Toast.LENGTH_LONG).show();
						} else {
							closeNetDialog();
							Toast.makeText(mContext, "网络错误，注册失败，请重试！", Toast.LENGTH_SHORT).show();
						}
					} else {
						closeNetDialog();
						Toast.makeText(mContext, "网络错误，注册失败，请重试！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					closeNetDialog();
					ex.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * 自动登录请求
	 */
	private Handler loginHandler = new Handler() {
		// Closes the dialog left open by the earlier steps before it looks at the result.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int statusCode = msg.what;
			Object object;
			ObjectMapper objectMapper;
			Map<String, Object> statusMap;
			String code;
			switch (statusCode) {
			// 310 has no body and falls through, so both codes show the same network-error toast.
			case 310:

			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			case 300:
				try {
					object = msg.obj;
					objectMapper = new ObjectMapper();
					statusMap = (Map<String, Object>) objectMapper.readValue((String) object, Map.class);
					if (statusMap == null || statusMap.get("code") == null) {
						ActivityUtil.showToast((Activity) mContext, R.string.loginFailure,Toast.LENGTH_SHORT);
						return;
					}
					code = statusMap.get("code").toString();
					if ("1".equals(code)) {
						// The reply nests user data under obj and experience data under in; each
						// listed key must be present, because toString is called on every value.
						Map<String, Object> userInfoMap = (Map<String, Object>) statusMap.get("obj");// 用户信息
						String nickName = userInfoMap.get("username").toString();
						String userId = userInfoMap.get("userid").toString();
						String mobile = userInfoMap.get("mobile").toString();
						String iuid = userInfoMap.get("iuid").toString();
						String recommend = userInfoMap.get("recommend").toString();
						String isfirst = userInfoMap.get("isfirst").toString();
						
						Map<String, Object> experienceInfoMap = (Map<String, Object>) statusMap.get("in");// 经验信息
						String availiableExperience = experienceInfoMap.get("INTEGRAL").toString();
						String totalExperience = experienceInfoMap.get("INTEGRALALL").toString();
						
						Variable.token = userInfoMap.get("token").toString();
						// Only non-empty values overwrite what LoginManager already holds; the
						// Application session fields below are set regardless.
						if (!Util.isStringEmpty(iuid))
							LoginManager.setMemberId(iuid);
						if (!Util.isStringEmpty(nickName))
							LoginManager.setNickName(nickName);
						if (!Util.isStringEmpty(mobile))
							LoginManager.setMobile(mobile);
						if (!Util.isStringEmpty(availiableExperience))
							LoginManager.setIntegral(availiableExperience);
						if (!Util.isStringEmpty(totalExperience))
							LoginManager.setExperience(totalExperience);
						
						// The session is kept on the Application object, so it outlives this
						// activity after finish.
						Main trafficApplacation = (Main) getApplication();
						trafficApplacation.setSession_recommend(recommend);
						trafficApplacation.setSession_username(nickName);
						trafficApplacation.setSession_userid(userId);
						trafficApplacation.setSession_mobile(mobile);
						trafficApplacation.setSession_iuid(iuid);
						trafficApplacation.setSession_isfirst(isfirst);
						trafficApplacation.setSession_islogin(true);
						
						Intent favoriteIntent = new Intent("com.norvitia.traffic.FavoriteAdded");
						sendBroadcast(favoriteIntent);
						
						// The service is started when no instance exists; a running one fetches the
						// licence info.
						if (TrafficDataService.getInstance() == null) {
							startService(new Intent(mContext, TrafficDataService.class));
						} else {
							TrafficDataService.getInstance().getLicenceInfo();
						}
						
						// The broadcast goes out before finish, so listeners learn of the login
						// while this screen closes.
						Intent intent = new Intent(ACTION_REGISTER_SUCCESS);
						sendBroadcast(intent);
						
						finish();
					} else {
						String errorcode = (String) statusMap.get("msg");
						Toast.makeText(mContext, errorcode, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				break;
			}
		}
	};

	// 计时器判断是否可以点击
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			get_captcha_tv.setClickable(true);
			get_captcha_tv.setTextColor(getResources().getColor(R.color.green));
			get_captcha_tv.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			get_captcha_tv.setClickable(false);
			get_captcha_tv.setTextColor(getResources().getColor(R.color.light_gray));
			// Integer division drops the remainder, so 59999 ms left shows as 59s.
			get_captcha_tv.setText(millisUntilFinished / 1000 + "s");
		}

		/**
		 * Cancels the countdown and resets the button at once, the same as onFinish, so a failed
		 * send can be retried without waiting out the 60 seconds.
		 */
		public void finish() {
			cancel();
			get_captcha_tv.setClickable(true);
			get_captcha_tv.setTextColor(getResources().getColor(R.color.green));
			get_captcha_tv.setText("重新获取");
		}
	}

	/**
	 * 请求服务器发送验证码
	 */
	@SuppressLint("HandlerLeak")
	private Handler sendsmshandler = new Handler() {
		// Closes the dialog on every reply; a successful send only shows a toast and leaves the
		// countdown running, while failures also stop it through finish.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int statusCode = msg.what;
			Object object = msg.obj;
			closeNetDialog();
			switch (statusCode) {
			case 311:
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
				timeCount.finish();
				break;
			case 310:
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT)
						.show();
				timeCount.finish();
				break;
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> statusMap = (Map<String, Object>) objectMapper
							.readValue(object.toString(), Map.class);
					// A reply without a code ends here with the countdown still running.
					if (statusMap == null || statusMap.get("code") == null)
						return;
					String code = statusMap.get("code").toString();
					String msg1 = statusMap.get("msg") == null ? "" : statusMap.get("msg").toString();
					if ("1".equals(code)) {
						ActivityUtil.showToast((Activity) mContext,
								R.string.toast_sms_sucess, Toast.LENGTH_SHORT);
					} else {
						timeCount.finish();
						Toast.makeText(mContext, msg1, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}

				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from touching the button's views after the activity is
		// destroyed.
		timeCount.cancel();
		super.onDestroy();
	}
	
    /**
     * Starts false, so the first tap on the eye icon shows the password as plain text.
     */
    private boolean isPasswordVisible = false;
    /**
     * Switches between plain text and masked password input and sets the icon to match the new
     * state.
     */
    private void setPasswordVisible(boolean isVisible) {
		if (isVisible) {
			password_et.setInputType(InputType.TYPE_CLASS_TEXT);
			password_visible_iv.setImageResource(R.drawable.password_invisible);
		} else {
			password_et.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			password_visible_iv.setImageResource(R.drawable.password_visible);
		}
	}

}
