/*
 * Keeps the logged-in user's credentials, profile values and UI flags in shared preferences
 * through SharePreferencesSettings under fixed string keys. It also starts login and payment
 * requests through LoginRequest, handing each a Handler for the reply. The Context is a static
 * field set by the constructor, so the static methods work only after an instance exists, and
 * every call uses the context of the last instance built. String getters turn a missing value into
 * an empty string. clearLoginInfo resets the stored credentials and the in-memory session held on
 * the Main application object.
 */
package com.norvitia.traffic.logic;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.LoginRequest;
import com.norvitia.traffic.util.AESEncryptor;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * LoginManager:登录信息逻辑管理类
 *
 */
public class LoginManager {

    long uid = 0;
    private static Context context;

    public LoginManager(Context context) {
    	LoginManager.context = context;
    }

    /**
     * 自动登录
     */
    public boolean autoLogin(Handler loginHandler) {
        // Returns true once the request is sent, not when login succeeds, since the outcome goes
        // to loginHandler. A missing handler or an empty stored user name or password returns
        // false without a request, and the nickname is sent as an empty string.
        if (loginHandler == null) {
            return false;
        }
        String loginUserName = getLoginEmail();
        String loginPWD = getloginPWD();
        if (loginUserName.length() == 0 || loginPWD.length() == 0) {
            return false;
        }
        LoginRequest request = new LoginRequest();
        String deviceid = getClientId();
        request.login(loginUserName, loginPWD, deviceid,
                "", ApplicationUtil.getVersionName(context), loginHandler);
        return true;
    }

    /**
     * 用户登录
     *
     * @param loginUserName 登录邮箱
     * @param loginPWD      登录密码
     * @param nickName      用户昵称
     * @param loginHandler  Handler
     */
    public static void login(String loginUserName, String loginPWD, String nickName, Handler loginHandler) {
        // Only null arguments are rejected; empty strings are sent as they are, and the caller is
        // not told whether a request was made.
        if (loginUserName == null || loginPWD == null || loginHandler == null) {
            return;
        }
        LoginRequest request = new LoginRequest();
        String deviceid = getClientId();
        request.login(loginUserName, loginPWD, deviceid,
                nickName, ApplicationUtil.getVersionName(context), loginHandler);
    }

    /**
     * 设置登录用户信息
     *
     * @param loginUserName 登录邮箱
     * @param pwd           登录密码
     * @param lastLogin     上次登录方式
     */
    public static void remeberPwd(String loginUserName, String pwd, String lastLogin) {
        // Setting autoLogin to true makes needAutoLogin return true on a later start, and
        // autoLogin reads the name and password back from these same keys.
        SharePreferencesSettings.setBooleanValue(context, "autoLogin", true);
        SharePreferencesSettings.setStringValue(context, "loginUserName", loginUserName);
        SharePreferencesSettings.setStringValue(context, "loginPWD", pwd);
        SharePreferencesSettings.setStringValue(context, "lastLogin", lastLogin);
    }

    public static void setCarNumberInfo(List<Map<String, Object>> carNumberInfo) {
        // Stores the whole list as one JSON string; if serialization fails the exception is
        // printed and the previously stored value stays.
        ObjectMapper mapper = new ObjectMapper();
        try {
            String strJson = mapper.writeValueAsString(carNumberInfo);
            SharePreferencesSettings.setStringValue(context, "carNumberInfo", strJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setMobile(String mobile) {
        SharePreferencesSettings.setStringValue(context, "mobile", mobile);
    }
    
    /**
     * 设置用户积分
     */
    public static void setIntegral(String integral) {
        SharePreferencesSettings.setStringValue(context, "integral", integral);
    }
    
    /**
     * 设置用户经验值
     */
    public static void setExperience(String experience) {
        SharePreferencesSettings.setStringValue(context, "experience", experience);
    }
    
    /**
     * @describe 设置信息反馈栏目红点是否可见
     * @param isVisible 是否可见
     */
    public void setFeedBackRedPointVisible(boolean isVisible) {
    	SharePreferencesSettings.setBooleanValue(context,
                "isFeedBackRedPointVisible", isVisible);
    }
    
    /**
     * @describe 获取信息反馈栏目红点是否可见
     * @return boolean
     */
    public boolean  getFeedBackRedPointVisible() {
    	// Defaults to true when never set, so a new install shows the point until
    	// setFeedBackRedPointVisible(false) runs.
    	return SharePreferencesSettings.getBooleanValue(context, 
                "isFeedBackRedPointVisible",true);
    }
    
    /**
     * @describe 设置信息分享中“新”按钮是否可见
     * @param isVisible 是否可见
     */
    public void setShareRedPointVisible(boolean isVisible) {
    	SharePreferencesSettings.setBooleanValue(context,
                "isShareRedPointVisible", isVisible);
    }
    
    /**
     * @describe 获取信息分享中“新”按钮是否可见
     * @return boolean
     */
    public boolean  getShareRedPointVisible() {
    	// Same default of true as the feedback point, so the new marker shows until it is turned
    	// off.
    	return SharePreferencesSettings.getBooleanValue(context, 
                "isShareRedPointVisible",true);
    }
    
    /**
     * @describe 设置app端报警推送中是否有报警信息
     * @param isVisible 是否有报警信息
     */
    public void setHaveNews(boolean isVisible) {
    	SharePreferencesSettings.setBooleanValue(context,
                "isHaveNews", isVisible);
    }
    
    /**
     * @describe 获取app端报警推送中是否有报警信息
     * @return boolean
     */
    public boolean getHaveNews() {
    	// Also defaults to true, so a key never written reports that news is present.
    	return SharePreferencesSettings.getBooleanValue(context, 
                "isHaveNews",true);
    }
    
    /**
     * @describe将用户iuid加密
     */
    public static String getEncryptingCodeUserIUID(){
    	// Returns an empty string when the session iuid is empty or encryption throws; otherwise
    	// it returns the AES output as hex. The application context must be Main for the cast to
    	// succeed.
    	String encryptingCode = "";
		Main trafficApplacation = (Main)context.getApplicationContext();
		String iuid = trafficApplacation.getSession_iuid();
		try{
			if(!"".equals(iuid)){
				AESEncryptor aes = new AESEncryptor();
				encryptingCode = AESEncryptor.bytesToHex(aes.encrypt(iuid));
			}
		}catch(Exception e){
			Log.e("LoginManager", "---getEncryptingCodeUserIUID  error---");
			e.printStackTrace();
		}
		return encryptingCode;
    }
    
    /**
     * 设置用户id
     *
     * @param UId
     */
    public static void setMemberId(String UId) {
        SharePreferencesSettings.setStringValue(context, "memberId", UId);
    }

    /**
     * 设置用户昵称
     *
     * @param nickName
     */
    public static void setNickName(String nickName) {
        SharePreferencesSettings.setStringValue(context, "nickName", nickName);
    }
    
    /**
     * 设置用户客户端id
     *
     * @param clientId
     */
    public static void setClientId(String clientId) {
        SharePreferencesSettings.setStringValue(context, "clientId", clientId);
    }

    /**
     * 判断是否有自动登录状态
     */
    public boolean needAutoLogin() {
        // Defaults to false; remeberPwd sets it to true and clearLoginInfo sets it back to false.
        return SharePreferencesSettings.getBooleanValue(context, "autoLogin", false);
    }

    /**
     * 获取本地用户的登录邮箱
     */
    public String getLoginEmail() {
        // A null from preferences becomes an empty string, which autoLogin treats as no stored
        // user; the other string getters below follow the same rule.
        String loginUserEmail = SharePreferencesSettings.getStringValue(context, "loginUserName");
        if (loginUserEmail == null) {
            loginUserEmail = "";
        }
        return loginUserEmail;
    }

    /**
     * 获取登录密码
     */
    public String getloginPWD() {
        String loginPWD = SharePreferencesSettings.getStringValue(context, "loginPWD");
        if (loginPWD == null) {
            loginPWD = "";
        }
        return loginPWD;

    }

    /**
     * 获取本地存在的车牌号信息
     */
    public List<Map<String, Object>> getCarNumberInfo() {
        ObjectMapper mapper = new ObjectMapper();
    	String carNumberInfo = SharePreferencesSettings.getStringValue(context, "carNumberInfo");
        List<Map<String, Object>> fleetList=new ArrayList<Map<String, Object>>();
        if (carNumberInfo != null) {
        	try {
        		// Parses into raw maps via List.class; a missing value or any parse failure,
        		// including the empty string clearLoginInfo stores, leaves the empty list.
        		fleetList = mapper.readValue(carNumberInfo,List.class);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        return fleetList;
    }
    
    /**
     * 获取用户手机号
     */
    public String getMobile() {
        String mobile = SharePreferencesSettings.getStringValue(context, "mobile");
        if (mobile == null) {
            mobile = "";
        }
        return mobile;
    }

    /**
     * 获取用户积分
     */
    public String getIntegral() {
        String integral = SharePreferencesSettings.getStringValue(context, "integral");
        if (integral == null) {
            integral = "";
        }
        return integral;
    }

    /**
     * 获取用户经验值
     */
    public String getExperience() {
        String experience = SharePreferencesSettings.getStringValue(context, "experience");
        if (experience == null) {
            experience = "";
        }
        return experience;
    }
    
    /**
     * 获取用户id
     */
    public String getMemberId() {
        String UId = SharePreferencesSettings.getStringValue(context, "memberId");
        if (UId == null) {
            UId = "";
        }
        return UId;
    }

    /**
     * 获取用户昵称
     */
    public static String getNickName() {
        String nickName = SharePreferencesSettings.getStringValue(context, "nickName");
        if (nickName == null) {
            nickName = "";
        }
        return nickName;
    }
    
    /**
     * 获取用户客户端id
     */
    public static String getClientId() {
        // Sent as the device id by both login paths; clearLoginInfo does not reset it.
        String clientId = SharePreferencesSettings.getStringValue(context, "clientId");
        if (clientId == null) {
            clientId = "";
        }
        return clientId;
    }
    
    /**
     * 获取上次登录方式
     */
    public  String getLastLoginType() {
        // Holds the third argument of remeberPwd; clearLoginInfo leaves it in place.
        String lastLogin = SharePreferencesSettings.getStringValue(context, "lastLogin");
        if (lastLogin == null) {
            lastLogin = "";
        }
        return lastLogin;
    }
    
    /**
     * 清除用户登录信息
     *
     * @param activity
     */
    public void clearLoginInfo(final Activity activity) {
        // 不自动登录
        SharePreferencesSettings.setBooleanValue(context,
                "autoLogin", false);
        // 清除登录邮箱及密码
        SharePreferencesSettings.setStringValue(context,
                "loginUserName", "");
        SharePreferencesSettings.setStringValue(context, "loginPWD", "");
        SharePreferencesSettings.setStringValue(context,
                "mobile", "");
        SharePreferencesSettings.setStringValue(context,
                "memberId", "");
        // 清除本地存储用户昵称
        SharePreferencesSettings.setStringValue(context,
                "nickName", "");
        // clientId, lastLogin, integral, experience and the red-point flags are not touched by
        // this reset.
        SharePreferencesSettings.setStringValue(context,
                "carNumberInfo", "");
        // The cast needs the activity's application to be Main; its session fields are in-memory
        // state, so they are cleared here apart from the preference keys.
        Main trafficApplacation = (Main) activity.getApplication();
        trafficApplacation.setSession_username("");
		trafficApplacation.setSession_email("");
		trafficApplacation.setSession_userid("");
		trafficApplacation.setSession_mobile("");
		trafficApplacation.setSession_iuid("");
		trafficApplacation.setSession_islogin(false);
		// Also resets the global login flag and token so code reading Variable sees the logged-out
		// state.
		Variable.Session.IS_LOGIN = false;
		Variable.token = "";
		//清除WebView的会话信息
		if(WebViewActivity.getInstance() != null){
			WebViewActivity.getInstance().clearSession();
		}
    }
    
    
    /*************************支付接口*************************************************/
    
    /**
     * 支付
     *
     * @param iuid
     * @param creditnum
     * @param credittype
     * @param remark
     * @param orderstype
     * @param payHandler
     */
    public static void pay(String iuid, String creditnum,String credittype,String remark,String orderstype,Handler payHandler) {
    	// Passes every argument unchecked to LoginRequest.pay and hands payHandler on for the
    	// reply.
    	LoginRequest request = new LoginRequest();
        request.pay(iuid, creditnum, credittype, remark, orderstype,payHandler);
    }
    
}
