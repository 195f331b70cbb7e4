/*
 * Sends SMS-code, mobile-binding and invitation-code requests for one Activity and reacts to their
 * replies on Handlers. Each public method builds a request object and hands it a Handler. In each
 * Handler, msg.what 300 carries a response string that ResponsePaseUtil turns into a map, where
 * "code" equal to "1" means success, while 310 and 311 show a network-error toast. sendSMSCode
 * must run before its reply arrives so btn_mms is set. updateUserMobile keeps the number in
 * mobileNum so the bind Handler can store it once the server accepts.
 */
package com.norvitia.traffic.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.service.request.InvitationCodeRequest;
import com.norvitia.traffic.service.request.MobileRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;

import java.util.Map;

/**
 * 用户信息信息管理
 */
public class UserInfoManager {
	/**
	 * 类名称
	 */
	private String TAG = UserInfoManager.class.getSimpleName();

	/**
	 * 手机号：绑定手机需要
	 */
	private String mobileNum = "";

	/**
	 * Set by sendSMSCode and greyed out by sendSMSHandler on success; it stays null until
	 * sendSMSCode has run.
	 */
	private TextView btn_mms;

	Context mcontext;

	private Activity activity = null;

	/**
	 * 构造方法
	 * 
	 * @param activity
	 */
	public UserInfoManager(Activity activity) {
		// The Activity is used for toasts, LoginManager, the application object and finish() after
		// a successful bind or invitation check.
		this.activity = activity;
	}

	/**
	 * 修改用户的手机号
	 * 
	 * @param mobile
	 *            用户手机号
	 * @param checkcode
	 *            短信验证码
	 */
	public void updateUserMobile(String mobile, String checkcode) {
		MobileRequest mobileRequest = new MobileRequest();
		ActivityUtil.showToast(activity, R.string.toast_bind_mobile,
				Toast.LENGTH_LONG);
		// Kept before the request so bindandler can read it when the reply comes; a later call
		// overwrites it, so the stored number is always the last one sent.
		mobileNum = mobile;
		String token="";
		// The logged-in account's email and password from LoginManager are sent along with the
		// empty token, the mobile and the code.
		LoginManager lm = new LoginManager(activity);
		String email = lm.getLoginEmail();
		String password = lm.getloginPWD();
		mobileRequest.updateUserMobileOrNickName(bindandler, token, mobile,
				checkcode, email, password);
	}

	/**
	 * 发送短信
	 * 
	 * @param mobile
	 * @param btn_mms
	 */
	public void sendSMSCode(String mobile, TextView btn_mms) {
		this.btn_mms = btn_mms; 
		MobileRequest mobileRequest = new MobileRequest();
		ActivityUtil.showToast(activity, R.string.toast_sms_sending,
				Toast.LENGTH_LONG);
		// The reply is delivered to sendSMSHandler.
		mobileRequest.sendSMSCode(sendSMSHandler, mobile);
	}

	/**
	 *  发送短信 状态嗯 Handler 
	 */
	private Handler sendSMSHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			try {
				String resposneStr = "";
				switch (what) {
				case 300:
					resposneStr = (String) object;
					Map<String, Object> resposneMap = ResponsePaseUtil
							.getInstance().parseResponse(resposneStr);
					// A null map or a missing "code" gets the same toast as a network failure and
					// returns at once.
					if (resposneMap == null || resposneMap.get("code") == null) {
						ActivityUtil.showToast(activity,
								R.string.net_error_short, Toast.LENGTH_SHORT);
						return;
					}
					String code = resposneMap.get("code").toString();
					// A missing "msg" becomes "", so the failure toast below can be blank.
					String respmsg = resposneMap.get("msg") == null ? "" : resposneMap.get("msg").toString();

					if ("1".equals(code)) {

						ActivityUtil.showToast(activity,
								R.string.toast_sms_sucess, Toast.LENGTH_SHORT);
						// The button stays unclickable and grey with the unclickable background;
						// no method in this class restores it.
						btn_mms.setClickable(false);
						btn_mms.setTextColor(Color.GRAY);
						btn_mms.setBackgroundResource(R.drawable.right_unclickable);
						// Zero padding is set after setBackgroundResource because a background
						// drawable can apply its own padding.
						btn_mms.setPadding(0, 0, 0, 0);
						
					} else {
						Toast.makeText(activity, respmsg, Toast.LENGTH_LONG)
								.show();
					}
					break;
				// 310 and 311 are the network-error codes; any other what value is ignored.
				case 310:
				case 311:
					ActivityUtil.showToast(activity, R.string.net_error_short,
							Toast.LENGTH_SHORT);
					break;
				}
			} catch (Exception e) {
				// Any exception is only printed, including a non-String obj.
				e.printStackTrace();
			}
		};
	};

	/**
	 * bindandler 绑定手机请求后
	 */
	private Handler bindandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			try {
				String resposneStr = "";
				switch (what) {
				case 300:
					resposneStr = (String) object;
					Map<String, Object> resposneMap = ResponsePaseUtil
							.getInstance().parseResponse(resposneStr);
					if (resposneMap == null || resposneMap.get("code") == null) {
						ActivityUtil.showToast(activity,
								R.string.net_error_short, Toast.LENGTH_SHORT);
						return;
					}
					String code = resposneMap.get("code").toString();
					String respmsg = resposneMap.get("msg") == null ? "" : resposneMap.get("msg").toString();
					if ("1".equals(code)) {
						// On success the number from the last updateUserMobile call goes into the
						// application session and LoginManager, then the Activity closes.
						String session_mobile = mobileNum;
						// The cast needs the application object to be Main; a failed cast lands in
						// the catch below and is only printed.
						Main trafficApplacation = (Main) activity.getApplication();
						trafficApplacation.setSession_mobile(session_mobile);
						ActivityUtil.showToast(activity,
								R.string.toast_bind_sucess, Toast.LENGTH_LONG);
						LoginManager.setMobile(mobileNum);
						activity.finish();
					} else {
						Toast.makeText(activity, respmsg, Toast.LENGTH_LONG)
								.show();
					}
					break;
				case 310:
				case 311:
					ActivityUtil.showToast(activity, R.string.net_error_short,
							Toast.LENGTH_SHORT);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 验证邀请码
	 * @param InvitationCode
	 */
     public void validateInvitationCode( String InvitationCode){
    	 InvitationCodeRequest invitationCodeRequest = new InvitationCodeRequest();
    	
 		LoginManager lm = new LoginManager(activity);
 		String email = lm.getLoginEmail();
 		String password = lm.getloginPWD();
    	 // The reply is delivered to invitationcodehandler, which closes the Activity on code "1".
    	 invitationCodeRequest.ValedateInvitationCode(invitationcodehandler, email, 
    			 password,InvitationCode);
     }
     
     private Handler invitationcodehandler = new Handler(){
	 		public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				Object object = msg.obj;
				try {
					String resposneStr = "";
					switch (what) {
					case 300:
						resposneStr = (String) object;
						Map<String, Object> resposneMap = ResponsePaseUtil.getInstance().parseResponse(resposneStr);
						if (resposneMap == null||resposneMap.get("code")==null) {
							ActivityUtil.showToast(activity,R.string.net_error_short, Toast.LENGTH_SHORT);
							return;
						}
						String code = resposneMap.get("code").toString();
						String respmsg = resposneMap.get("msg") == null ? "" : resposneMap.get("msg").toString();
						if("1".equals(code)){
							Toast.makeText(activity, R.string.invitation_code_success, Toast.LENGTH_LONG).show();
							activity.finish();
						}else {
							// Failure text is shown in a dialog instead of a toast; the empty
							// click listener leaves the neutral button to just dismiss it.
							new AlertDialog.Builder(activity).setTitle("提示").setMessage(respmsg)
							.setNeutralButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
						break;
					case 310:
					case 311:
					        ActivityUtil.showToast(activity,R.string.net_error_short, Toast.LENGTH_SHORT);
						break;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
}
