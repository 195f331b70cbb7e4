/*
 * Sends vehicle-guard business requests through BusinessRequest and applies each reply on the UI,
 * using one Handler per request kind. Every public method first stores the views or flag its reply
 * will need in fields, then sends the request with the matching Handler. Each Handler closes the
 * activity's network dialog, parses the String reply into a map whose "code" picks the branch, and
 * updates buttons, time labels or opens the detail screen. Replies to settingBurglarproof use the
 * time labels stored by checkBurglarproofDetail, so that call must come first on the same
 * instance. The what codes are 300 for success and 310 or 311 for failure.
 */
package com.norvitia.traffic.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.business.BusinessDetailActivity;
import com.norvitia.traffic.service.request.BusinessRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.DateTimeUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @describe 业务服务Logic操作类
 */
public class BusinessManager {
	
    private String TAG = BusinessManager.class.getSimpleName();
    
    /**
     * Every handler casts this to BaseActivity to close its dialog, so the activity passed in must
     * be a BaseActivity.
     */
    private Activity activity;
    private Button btnOpen = null;      // 开通业务按钮
	private Button btnStart = null;     // 开启盗车报警
	private Button btnStop = null;      // 关闭盗车报警
	private TextView tv_starttime_yyyyMMdd=null, tv_starttime_hhMM = null, tv_endtime_yyyyMMdd=null, tv_endtime_hhMM=null, tv_integral=null;	// 详情时间显示
    private String username = "";
    
	/**
	 * 99 matches neither 0 nor 1, so a success reply that arrives before settingBurglarproof sets
	 * a flag changes no views.
	 */
	private int opearationFlag = 99;    // 操作标识码
    /**
     * Replaced by the "objlist" of each success reply in burglarproofDetailHandler and
     * checkEnableHandler; the two handlers share it.
     */
    private List<Map<String, Object>> businessList = new ArrayList<Map<String, Object>>();
	
    /**
     * The Handler fields are built with the no-argument constructor during construction, so they
     * bind to the Looper of the constructing thread, which must have one.
     */
    public BusinessManager(Activity activity) {
		this.activity = activity;
	}
    

    /**
     * @describe 查询业务状态
     */
    public void checkBusinessState(String businessID,String username,String password){
    	// A new BusinessRequest is made for each call; the reply is handled by checkEnableHandler.
    	BusinessRequest businessRequest = new BusinessRequest();
        businessRequest.checkBusinessState(checkEnableHandler, businessID,username,password);
    }
    
    /**
     * @describe 查询汽车防盗源信息
     */
    public void checkBurglarproofDetail(Button btn_start, Button btn_stop, TextView tv_starttime_yyyyMMdd, TextView tv_starttime_hhMM, 
    		TextView tv_endtime_yyyyMMdd, TextView tv_endtime_hhMM, String username, String password){
    	// The reply comes later through burglarproofDetailHandler, which reads these fields and
    	// matches the stored username against each entry's "USERNAME".
    	this.btnStart = btn_start;
    	this.btnStop = btn_stop;
    	this.tv_starttime_yyyyMMdd = tv_starttime_yyyyMMdd;
    	this.tv_starttime_hhMM = tv_starttime_hhMM;
    	this.tv_endtime_yyyyMMdd = tv_endtime_yyyyMMdd;
    	this.tv_endtime_hhMM = tv_endtime_hhMM;
    	this.username = username;
    	
    	BusinessRequest businessRequest = new BusinessRequest();
    	businessRequest.checkBusinessDetail(burglarproofDetailHandler, username, password);
    }
    
    /**
     * @describe 开通业务
     */
    public void openBusiness(Button button,String businessID,String username,String password){
    	// Kept so openBusinessHandler can relabel and disable this button on success.
    	this.btnOpen = button;
    	
    	BusinessRequest businessRequest = new BusinessRequest();
        businessRequest.openBusiness(openBusinessHandler, businessID,username,password);
    }
    
    /**
     * @describe 操作汽车防盗
     */
    public void settingBurglarproof(Button btnStart, Button btnStop, int opearationFlag, String starttime, String endtime, 
    		String type, String username, String password) {
    	this.btnStart = btnStart;
    	this.btnStop = btnStop;
    	// settingHandler reads this when the reply comes: 0 switches to the stop button, 1
    	// switches back to the start button.
    	this.opearationFlag = opearationFlag;
    	
    	BusinessRequest businessRequest = new BusinessRequest();
    	businessRequest.operateBurglarproof(settingHandler, starttime, endtime, type, username, password);
    }
    
    
    
    /**
     * @describe 获取操作汽车防盗返回结果
     */
    private Handler settingHandler = new Handler() {
        @SuppressLint("ResourceAsColor")
		@Override
        public void handleMessage(Message msg) {
            // The dialog is closed before the what code is checked, so it closes for success,
            // failure and unknown codes alike.
            super.handleMessage(msg);
            ((BaseActivity) activity).closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            // The raw reply is logged for every what code, before any parsing.
            Log.e(TAG, "---settingHandler info is---" + object.toString());
			switch (what) {
				case 300: { // 请求成功
					try {
						ResponsePaseUtil response = ResponsePaseUtil.getInstance();
						Map<String, Object> map = response.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							// A reply that has "code" but no "msg" reads it as empty.
							String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
							// Only read for codes "-10" and "-9", where it is handed to the detail
							// screen.
							Map<String, Object> integralMap = (Map<String, Object>) map.get("obj");
							// Code "1" is a success; the stored flag decides whether the alarm was
							// turned on (stop button shown, time labels locked and gray) or off
							// (start button shown, labels editable and black).
							if ("1".equals(code)) {
								if (opearationFlag==0) {
									ActivityUtil.showToast(activity, R.string.burglarproof_opened, Toast.LENGTH_LONG);
									btnStart.setVisibility(View.GONE);
									btnStop.setVisibility(View.VISIBLE);
									
									tv_starttime_hhMM.setClickable(false);
									tv_starttime_yyyyMMdd.setClickable(false);
									tv_endtime_hhMM.setClickable(false);
									tv_endtime_yyyyMMdd.setClickable(false);
	                    			tv_starttime_hhMM.setTextColor(activity.getResources().getColor(R.color.gray));
	                    			tv_starttime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.gray));
	                    			tv_endtime_hhMM.setTextColor(activity.getResources().getColor(R.color.gray));
	                    			tv_endtime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.gray));
	                    			
	                    			StatService.onEvent(activity, "CarTracking", "START");
								}
								if (opearationFlag==1) {
									ActivityUtil.showToast(activity, R.string.burglarproof_closed, Toast.LENGTH_LONG);
									btnStart.setVisibility(View.VISIBLE);
									btnStop.setVisibility(View.GONE);
									
									tv_starttime_hhMM.setClickable(true);
	                				tv_starttime_yyyyMMdd.setClickable(true);
	                				tv_endtime_hhMM.setClickable(true);
	                				tv_endtime_yyyyMMdd.setClickable(true);
	                    			tv_starttime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
	                    			tv_starttime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
	                    			tv_endtime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
	                    			tv_endtime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
	                    			
	                    			StatService.onEvent(activity, "CarTracking", "STOP");
								}
							}else if("-10".equals(code)){
								ActivityUtil.showToast(activity, R.string.burglarproof_timeout, Toast.LENGTH_SHORT);
								jumpToBusinessDetail(integralMap);
							}else if("-9".equals(code)){
								ActivityUtil.showToast(activity, R.string.burglarproof_unBuy, Toast.LENGTH_SHORT);
								jumpToBusinessDetail(integralMap);
							}else if("0".equals(code)){
								// Code "0" shows the server's own "msg" text; any other code shows
								// nothing.
								Toast.makeText(activity, msgStr, Toast.LENGTH_LONG).show();
							}
						} else {
							ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				// Both failure codes share one toast.
				case 310: // 请求失败
				case 311: {
					ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
				}
					break;
				default:
					break;
			}
			 
		}
    };
    
    /**
     * @describe 获取汽车防盗业务详情
     */
    private Handler burglarproofDetailHandler = new Handler() {
        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ((BaseActivity) activity).closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            Log.e(TAG, "---businessDetailHandler info is---" + object.toString());
			// Only what 300 is handled; on 310 or 311 this handler just closes the dialog and
			// shows no toast.
			switch (what) {
				case 300: { // 请求成功
					try {
						ResponsePaseUtil response = ResponsePaseUtil.getInstance();
						Map<String, Object> map = response.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if("1".equals(code)){
								businessList = (List<Map<String, Object>>) map.get("objlist");
								// No entries means no alarm record, so the screen is set to start
								// mode with editable labels.
								if (businessList.isEmpty()) {
									btnStart.setVisibility(View.VISIBLE);
									btnStop.setVisibility(View.GONE);
									
									tv_starttime_hhMM.setClickable(true);
	                				tv_starttime_yyyyMMdd.setClickable(true);
	                				tv_endtime_hhMM.setClickable(true);
	                				tv_endtime_yyyyMMdd.setClickable(true);

	                    			tv_starttime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
	                    			tv_starttime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
	                    			tv_endtime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
	                    			tv_endtime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
								}else{
									// 根据传回的用户名查找对应的详情
									for (int i = 0; i < businessList.size(); i++) {
										// Each entry whose "USERNAME" differs resets start mode;
										// the first matching entry fills the labels and sets the
										// mode, then the loop stops. For entries A, B with
										// username B, A resets start mode and B then sets the
										// times and its mode; with no match the screen ends in
										// start mode and the labels keep their old text.
										Map<String, Object> businessMap = businessList.get(i);
										if(username.equals(businessMap.get("USERNAME").toString())){
											// "STARTTIME" and "ENDTIME" are 12-digit strings of
											// year, month, day, hour and minute; a value that does
											// not parse throws into the catch below, leaving the
											// labels set so far in place.
											SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
											String syyyyMMdd = DateTimeUtil.formateYyyyMMdd(sdf.parse(businessMap.get("STARTTIME").toString()));
											String sHHmm = DateTimeUtil.formateHHmm(sdf.parse(businessMap.get("STARTTIME").toString()));
											tv_starttime_yyyyMMdd.setText(syyyyMMdd);
											tv_starttime_hhMM.setText(sHHmm);
											
											String eyyyyMMdd = DateTimeUtil.formateYyyyMMdd(sdf.parse(businessMap.get("ENDTIME").toString()));
											String eHHmm = DateTimeUtil.formateHHmm(sdf.parse(businessMap.get("ENDTIME").toString()));
											tv_endtime_yyyyMMdd.setText(eyyyyMMdd);
											tv_endtime_hhMM.setText(eHHmm);
											
											// 判断报警服务是否开启
											String flagString = businessMap.get("FLAG").toString();
											// FLAG "0" means the alarm is running: stop button
											// shown, labels locked and gray; "1" shows the start
											// button with editable labels; any other value leaves
											// the buttons as they were.
											if ("0".equals(flagString)) {
												btnStop.setVisibility(View.VISIBLE);
												btnStart.setVisibility(View.GONE);
												
												tv_starttime_hhMM.setClickable(false);
                								tv_starttime_yyyyMMdd.setClickable(false);
                								tv_endtime_hhMM.setClickable(false);
                								tv_endtime_yyyyMMdd.setClickable(false);
                								
                    							tv_starttime_hhMM.setTextColor(activity.getResources().getColor(R.color.gray));
                    							tv_starttime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.gray));
                    							tv_endtime_hhMM.setTextColor(activity.getResources().getColor(R.color.gray));
                    							tv_endtime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.gray));
											}else if("1".equals(flagString)){
												btnStart.setVisibility(View.VISIBLE);
												btnStop.setVisibility(View.GONE);
											
												tv_starttime_hhMM.setClickable(true);
												tv_starttime_yyyyMMdd.setClickable(true);
												tv_endtime_hhMM.setClickable(true);
												tv_endtime_yyyyMMdd.setClickable(true);
												
												tv_starttime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
                    							tv_starttime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
                    							tv_endtime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
                    							tv_endtime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
											}
											// Later entries are never checked once a match is
											// found.
											break;
										}else{
											btnStart.setVisibility(View.VISIBLE);
											btnStop.setVisibility(View.GONE);
											
											tv_starttime_hhMM.setClickable(true);
	                						tv_starttime_yyyyMMdd.setClickable(true);
	                						tv_endtime_hhMM.setClickable(true);
	                						tv_endtime_yyyyMMdd.setClickable(true);
	                						tv_starttime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
	                    					tv_starttime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
	                    					tv_endtime_hhMM.setTextColor(activity.getResources().getColor(R.color.black));
	                    					tv_endtime_yyyyMMdd.setTextColor(activity.getResources().getColor(R.color.black));
										}
									}
								}
							}
							
						} else {
							ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				default:
					break;
			}
        }
    };
    
    /**
     * @describe 获取开通业务返回结果
     */
    private Handler openBusinessHandler = new Handler() {
        @SuppressLint("ResourceAsColor")
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ((BaseActivity) activity).closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            Log.e(TAG, "---openBusinessHandler info is---" + object.toString());
			switch (what) {
				case 300: { // 请求成功
					try {
						ResponsePaseUtil response = ResponsePaseUtil.getInstance();
						Map<String, Object> map = response.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							// Only code "1" changes the button; other codes give no feedback.
							if ("1".equals(code)) {
								// The fixed text marks the business as already opened; the button
								// is grayed and made not clickable so it cannot be sent again.
								btnOpen.setText("已开通");
								btnOpen.setTextColor(activity.getResources().getColor(R.color.gray));
								btnOpen.setClickable(false);
							}
						} else {
							ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				case 310: // 请求失败
				case 311: {
					ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
				}
					break;
				default:
					break;
			}
		}
    };
    
    /**
     * @describe 获取查看业务状态信息数据
     */
    private Handler checkEnableHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ((BaseActivity) activity).closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
			// Unlike the other handlers this one does not log the reply.
			switch (what) {
				case 300: { // 请求成功
					try {
						ResponsePaseUtil response = ResponsePaseUtil.getInstance();
						Map<String, Object> map = response.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if("1".equals(code)){
								// An empty list means no business is opened, so the detail screen
								// is opened without extra data.
								businessList = (List<Map<String, Object>>) map.get("objlist");
								if (businessList.isEmpty()) {
									jumpToBusinessDetail(null);
								}else{
									boolean opened = false;
									// The loop scans every entry without stopping early; only the
									// final value of opened matters.
									for (int i = 0; i < businessList.size(); i++) {
										Map<String, Object> businessMap = businessList.get(i);
										// The detail screen is started once if no entry passes
										// this test. Only a String value "1" passes, because
										// the match uses String.equals.
										if("1".equals(businessMap.get("BUSINESSID"))){
											opened = true;
										}
									}
									if (!opened) {
										jumpToBusinessDetail(null);
									}
								}
							}
							
						} else {
							// A reply without "code" is treated like a network error.
							ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				case 310: // 请求失败
				case 311: {
					ActivityUtil.showToast(activity, R.string.net_error_short, Toast.LENGTH_SHORT);
				}
					break;
				default:
					break;
			}
		}
    };
    

    /**
     * @Describe 跳转到业务详情
     * @param integralMap  业务详情信息
     */
    private void jumpToBusinessDetail(Map<String, Object> integralMap){
    	// Opens the detail screen for business ID "1", the same ID checkEnableHandler looks for,
    	// with the vehicle-guard title as its name.
    	Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(activity, BusinessDetailActivity.class);
		bundle.putString("businessName", activity.getString(R.string.vehicleguard_title));
		bundle.putString("businessID", "1");
		// Callers from checkEnableHandler pass null, so the detail screen then gets only the name
		// and ID.
		if (integralMap!=null) {
			bundle.putSerializable("integralMap", (Serializable) integralMap);
		}
		intent.putExtras(bundle);
		// Started from the stored activity, which stays open beneath the detail screen.
		activity.startActivity(intent);
    }
    
}
