/*
 * Shows two groups of four selectable rows, loads the member's saved push-time choices from the
 * server, and lets the user change and submit them. onCreate binds the views and then calls
 * getData, whose list request replies to guhandler; guhandler copies the reply into the shared am
 * and pm fields and marks the matching box images. Row clicks rewrite the same fields and boxes,
 * and the confirm button sends am and pm through setUserRoadCustomizePush, whose reply goes to
 * suhandler. A reply that arrives after the user has clicked rows overwrites their choice, because
 * both paths write the same fields.
 */
package com.norvitia.traffic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.TravelRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.List;
import java.util.Map;

/**
 * setOnClickListener(this) is called on every row and on the confirm button, so BaseActivity must
 * implement View.OnClickListener; all clicks are dispatched to the onClick override below.
 */
public class PushTimeSettingActivity extends BaseActivity {
	
    /**
     * Assigned to this in onCreate and used for toasts, the login intent and LoginManager; it is
     * null until onCreate runs.
     */
    Context mContext;
    
    private Button confirm_btn;
    
    /**
     * The first four rows set am and the last four set pm; each row pairs with the box image of
     * the same position (six_rl with box_1, no_push_rl2 with box_8).
     */
    private RelativeLayout six_rl;
    private RelativeLayout seven_rl;
    private RelativeLayout eight_rl;
    private RelativeLayout no_push_rl1;
    private RelativeLayout sixteen_rl;
    private RelativeLayout seventeen_rl;
    private RelativeLayout eighteen_rl;
    private RelativeLayout no_push_rl2;
    
    /**
     * Every branch that touches a group marks exactly one of its four boxes selected and the other
     * three unselected.
     */
    private ImageView box_1;
    private ImageView box_2;
    private ImageView box_3;
    private ImageView box_4;
    
    private ImageView box_5;
    private ImageView box_6;
    private ImageView box_7;
    private ImageView box_8;
    
    /**
     * Both start at "0", the value the no-push rows assign, so confirming before any load or click
     * sends "0" for both. From clicks am is one of "0" to "3" and pm one of "0", "4", "5", "6";
     * from the server they take whatever PUSHTIME string arrives.
     */
    private String am = "0";
    private String pm = "0";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The layout must be set before initView, since findViewById only finds views in the
        // inflated content.
        setContentView(R.layout.push_time_setting);
        initView();
        // Runs after initView because guhandler writes into the box views, which must already be
        // bound when the reply arrives.
        getData();
    }
    
    private void initView() {
    	showTop("推送时间设置","");
		// The header's btnFavorite button is reused as the confirm button: it is made visible and
		// relabelled here, and onClick recognises it by this id.
		confirm_btn = (Button) findViewById(R.id.btnFavorite);
		confirm_btn.setVisibility(View.VISIBLE);
		confirm_btn.setText("确认");
		confirm_btn.setOnClickListener(this);
		
		six_rl = (RelativeLayout) findViewById(R.id.six_rl);
		six_rl.setOnClickListener(this);
		seven_rl = (RelativeLayout) findViewById(R.id.seven_rl);
		seven_rl.setOnClickListener(this);
		eight_rl = (RelativeLayout) findViewById(R.id.eight_rl);
		eight_rl.setOnClickListener(this);
		no_push_rl1 = (RelativeLayout) findViewById(R.id.no_push_rl1);
		no_push_rl1.setOnClickListener(this);
		sixteen_rl = (RelativeLayout) findViewById(R.id.sixteen_rl);
		sixteen_rl.setOnClickListener(this);
		seventeen_rl = (RelativeLayout) findViewById(R.id.seventeen_rl);
		seventeen_rl.setOnClickListener(this);
		eighteen_rl = (RelativeLayout) findViewById(R.id.eighteen_rl);
		eighteen_rl.setOnClickListener(this);
		no_push_rl2 = (RelativeLayout) findViewById(R.id.no_push_rl2);
		no_push_rl2.setOnClickListener(this);
		
		box_1 = (ImageView) findViewById(R.id.box_1);
		box_2 = (ImageView) findViewById(R.id.box_2);
		box_3 = (ImageView) findViewById(R.id.box_3);
		box_4 = (ImageView) findViewById(R.id.box_4);
		box_5 = (ImageView) findViewById(R.id.box_5);
		box_6 = (ImageView) findViewById(R.id.box_6);
		box_7 = (ImageView) findViewById(R.id.box_7);
		box_8 = (ImageView) findViewById(R.id.box_8);
    }
    
    private void getData() {
    	// Unlike the confirm path, this request is sent without checking the login email; only the
    	// member id from LoginManager is passed.
    	LoginManager lm = new LoginManager(mContext);
    	TravelRequest travelRequest = new TravelRequest();
    	// The progress dialog opened here is closed by guhandler for every message it receives.
    	showNetDialog(R.string.tips_str, R.string.net_work_request_str);
    	travelRequest.getUserRoadCustomizePushList(lm.getMemberId(), guhandler);
    }
    
    @Override
    public void onClick(View v) {
        // Each row branch rewrites all four boxes of its group and stores that group's code;
        // nothing is sent yet. For example, tapping seventeen_rl marks box_6, clears box_5, box_7
        // and box_8, and sets pm to "5", leaving am unchanged.
        if(v.getId() == R.id.six_rl) {
        	box_1.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	box_2.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_3.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_4.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	am = "1";
        } else if(v.getId() == R.id.seven_rl) {
        	box_1.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_2.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	box_3.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_4.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	am = "2";
        } else if(v.getId() == R.id.eight_rl) {
        	box_1.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_2.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_3.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	box_4.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	am = "3";
        } else if(v.getId() == R.id.no_push_rl1) {
        	box_1.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_2.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_3.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_4.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	am = "0";
        } else if(v.getId() == R.id.sixteen_rl) {
        	box_5.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	box_6.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_7.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_8.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	pm = "4";
        } else if(v.getId() == R.id.seventeen_rl) {
        	box_5.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_6.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	box_7.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_8.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	pm = "5";
        } else if(v.getId() == R.id.eighteen_rl) {
        	box_5.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_6.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_7.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	box_8.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	pm = "6";
        } else if(v.getId() == R.id.no_push_rl2) {
        	box_5.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_6.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_7.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
        	box_8.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
        	pm = "0";
        } else if (v.getId() == R.id.btnFavorite) {
			TravelRequest travelQuery = new TravelRequest();
	        LoginManager lm = new LoginManager(mContext);
	        if (Util.isStringEmpty(lm.getLoginEmail())) {
	            Intent intent = new Intent();
	            intent.setClass(mContext, LoginActivity.class);
	            startActivity(intent);
	            Toast.makeText(mContext, R.string.needlogin, Toast.LENGTH_LONG).show();
	        } else {
	            showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	            travelQuery.setUserRoadCustomizePush(lm.getMemberId(), am, pm, suhandler);
	        }
        }
    }
    
    /**
     * onResume and onPause forward to StatService in pairs so each visible period of this page is
     * counted.
     */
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
    
    /**
     * Receives the reply to setUserRoadCustomizePush. The no-argument Handler binds to the Looper
     * of the thread that constructs the activity, so handleMessage runs there and may touch views
     * and show toasts.
     */
    private Handler suhandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closing the dialog first ensures it goes away for every what value, including ones
            // that fall to default.
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            Map<String, Object> resultMap = null;
            switch (what) {
                case 300:
                    try {
                        // The cast assumes obj is a String; if it is not, the ClassCastException
                        // is caught below, printed and no toast is shown.
                        resultMap = ResponsePaseUtil.getInstance().parseResponse((String)object);
                        // A missing map or missing code is reported as a network error and the
                        // method returns early.
                        if (resultMap == null || resultMap.get("code") == null) {
                            Toast.makeText(mContext, "网络错误！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String code = resultMap.get("code").toString();
                        if ("1".equals(code)) {
                        	Toast.makeText(mContext, "设置成功！", Toast.LENGTH_LONG).show();
                        	// Only a code of "1" closes the page; any other code shows the failure
                        	// toast and leaves the page open so the user can confirm again.
                        	finish();
                        } else {
                        	Toast.makeText(mContext, "设置失败，请稍后重试！", Toast.LENGTH_LONG) .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Both 310 and 311 share the same network error toast.
                case 310:
                case 311:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Receives the reply to the list request sent by getData. Only a code of "1" with a non-null
     * objlist changes anything; any other code is ignored without a toast. For example, entries
     * ROADTYPE "1" PUSHTIME "2" and ROADTYPE "2" PUSHTIME "0" give am "2" with box_2 marked and pm
     * "0" with box_8 marked.
     */
    private Handler guhandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            Map<String, Object> resultMap = null;
            switch (what) {
                case 300:
                    try {
                        resultMap = ResponsePaseUtil.getInstance().parseResponse((String)object);
                        if (resultMap == null || resultMap.get("code") == null) {
                            Toast.makeText(mContext, "网络错误！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String code = resultMap.get("code").toString();
                        if ("1".equals(code)) {
                        	if(resultMap.get("objlist") != null) {
                        		// An unchecked cast; if objlist is not a list of maps, the
                        		// resulting exception is caught and printed below.
                        		List<Map<String, Object>> pushList = (List<Map<String, Object>>)resultMap.get("objlist");
                            	for (Map<String, Object> entityMap : pushList) {
		                			// A null ROADTYPE or PUSHTIME throws here and the catch below
		                			// ends the loop, keeping the entries already applied. Entries
		                			// whose ROADTYPE is neither "1" nor "2" are skipped, and a
		                			// later entry of the same type overwrites an earlier one.
		                			if(entityMap.get("ROADTYPE").toString().equals("1")) {
		                				// The value is stored even when it matches none of the
		                				// branches below; in that case the boxes keep their
		                				// previous marks and the shown selection can differ from
		                				// the am value that confirm will send.
		                				am = entityMap.get("PUSHTIME").toString();
		                				if(am.equals("0")) {
		                					box_1.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_2.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_3.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_4.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                				} else if(am.equals("1")) {
		                					box_1.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                					box_2.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_3.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_4.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                				} else if(am.equals("2")) {
		                					box_1.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_2.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                					box_3.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_4.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                				}  else if(am.equals("3")) {
		                					box_1.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_2.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_3.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                					box_4.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                				} 
		                			} else if(entityMap.get("ROADTYPE").toString().equals("2")) {
		                				// As with am, an unrecognised PUSHTIME is still stored in
		                				// pm but leaves box_5 to box_8 unchanged.
		                				pm = entityMap.get("PUSHTIME").toString();
		                				if(pm.equals("0")) {
		                					box_5.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_6.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_7.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_8.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                				} else if(pm.equals("4")) {
		                					box_5.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                					box_6.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_7.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_8.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                				} else if(pm.equals("5")) {
		                					box_5.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_6.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                					box_7.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_8.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                				} else if(pm.equals("6")) {
		                					box_5.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_6.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                					box_7.setImageDrawable(getResources().getDrawable(R.drawable.selected_box));
		                					box_8.setImageDrawable(getResources().getDrawable(R.drawable.unselected_box));
		                				}
		                			}
                            	}
                        	}
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // These codes show the same network error toast as suhandler and leave am, pm and
                // the boxes as they were.
                case 310:
                case 311:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
