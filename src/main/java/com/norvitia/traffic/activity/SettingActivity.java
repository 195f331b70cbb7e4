/*
 * Builds the settings screen: onCreate inflates the layout, creates a LoginManager, then calls
 * initView and setListener. initView binds the views, draws the flow-saving and voice switches
 * from their stored int preferences, and shows the current and newest version names. setListener
 * wires the switches, each of which reads its preference again, flips it between 0 and 1 and
 * redraws its image. The remaining rows go through onClick, which chooses by view id between the
 * manual update check, the about and introduction screens, and WebViewActivity pages. onResume and
 * onPause report the activity lifecycle to StatService.
 */
package com.norvitia.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.appupdate.AppUpdateManager;
import com.norvitia.traffic.pay.ExternalPartner;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.util.Map;

public class SettingActivity extends BaseActivity implements OnClickListener {
	
	public static final String ACTION_FLOW_MODE_CHANGED = "com.norvitia.traffic.flowmode";
	private RelativeLayout msg_relativelayout,check_update,aboutus_relativelayout,intro_relativelayout,frq_relativelayout;
	private String TAG = SettingActivity.class.getSimpleName();
	private TextView txt_visioninfo;
	private ImageView button_flow, button_voice;
	private TextView titleTextView = null;
	private Context mContext;
	private Button btn_back;
	private LoginManager loginManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityTitle = getString(R.string.more_title);
		setContentView(R.layout.more);
		mContext = this;
		loginManager = new LoginManager(mContext);
		// initView must run before setListener, because setListener attaches listeners to the view
		// fields that initView assigns; in the other order those fields are still null.
		initView();
		setListener();
	}

	private void initView() {
		msg_relativelayout = (RelativeLayout) findViewById(R.id.more_msg_relativelayout);
		check_update = (RelativeLayout) findViewById(R.id.more_check_update);
		aboutus_relativelayout = (RelativeLayout) findViewById(R.id.more_aboutus_relativelayout);
		intro_relativelayout = (RelativeLayout) findViewById(R.id.more_intro_relativelayout);
		frq_relativelayout = (RelativeLayout) findViewById(R.id.more_frq_relativelayout);
		
		titleTextView = (TextView) findViewById(R.id.top_title);
		titleTextView.setText("设置");
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		button_flow = (ImageView)findViewById(R.id.button_flow);
		// With no stored value flowMode reads as 0, so the switch starts unchecked; any nonzero
		// value draws it checked.
		int flowMode = SharePreferencesSettings.getIntValue(mContext,
				"flowMode", 0);
		if (flowMode == 0) {
			button_flow.setImageResource(R.drawable.button_unchecked);
		} else {
			button_flow.setImageResource(R.drawable.button_checked);
		}
		
		button_voice = (ImageView)findViewById(R.id.button_voice);
		// The voice default is 1, the opposite of flowMode, so with nothing stored this switch
		// draws checked.
		int voiceSpeechMode = SharePreferencesSettings.getIntValue(mContext,
						"voiceSpeechMode", 1);
		if (voiceSpeechMode == 0) {
			button_voice.setImageResource(R.drawable.button_unchecked);
		} else {
			button_voice.setImageResource(R.drawable.button_checked);
		}	
		txt_visioninfo = (TextView)findViewById(R.id.txt_visioninfo);
		String currentVision = ApplicationUtil.getVersionName(this);
		// If no newer version name is stored, the newest version falls back to the current one, so
		// a stored-nothing install showing 2.1 displays 2.1 in both places.
		SharePreferencesSettings spSettings = new SharePreferencesSettings();
		String newVision = spSettings.getStringValue(mContext,"new_versioin_name");
		if(Util.isStringEmpty(newVision)){
			newVision = currentVision;
		}
		// Html.fromHtml turns the font tags into colored spans, so only the two version names show
		// in the accent color.
		txt_visioninfo.setText(Html.fromHtml("(当前版本<font color=\"#FE8710\">"+currentVision+"</font> 最新版<font color=\"#FE8710\">"+newVision+"</font>)"));
	}
	
	private void setListener() {
		check_update.setOnClickListener(this);
		aboutus_relativelayout.setOnClickListener(this);
		intro_relativelayout.setOnClickListener(this);
		frq_relativelayout.setOnClickListener(this);
		msg_relativelayout.setOnClickListener(this);
		
		button_flow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The preference is read again on each click rather than kept in a field, so
					// the stored value alone decides the flip: 0 becomes 1 and the image turns
					// checked, and anything else becomes 0 and the image turns unchecked.
					int flowMode = SharePreferencesSettings.getIntValue(
							mContext, "flowMode", 0);
					if (flowMode == 0) {
						button_flow.setImageResource(R.drawable.button_checked);
						SharePreferencesSettings.setIntValue(mContext,
								"flowMode", 1);
						// The dialog needs an Activity; mContext is this activity, so the cast
						// holds.
						ActivityUtil
								.showDialog(
										(Activity) mContext,
										"省流量模式开启",
										"使用2G/3G时:\n1.路况每五分钟更新\n2.快照默认不显示");
					} else {
						button_flow
								.setImageResource(R.drawable.button_unchecked);
						SharePreferencesSettings.setIntValue(mContext,
								"flowMode", 0);
						ActivityUtil
								.showDialog((Activity) mContext, "省流量模式关闭",
										"1.路况每两分钟更新\n2.自动显示快照");
					}
				}

			});
			
			button_voice.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// The default of 1 must match the one in initView, or the first click on a
					// fresh install would disagree with the switch image it drew.
					int voiceSpeechMode = SharePreferencesSettings.getIntValue(mContext,"voiceSpeechMode",1);
					if(voiceSpeechMode==0){
						button_voice.setImageResource(R.drawable.button_checked);
						SharePreferencesSettings.setIntValue(mContext,"voiceSpeechMode", 1);
						Toast.makeText(mContext, "语音播报模式开启", Toast.LENGTH_SHORT).show();
					}else{
						button_voice.setImageResource(R.drawable.button_unchecked);
						SharePreferencesSettings.setIntValue(mContext,"voiceSpeechMode", 0);
						Toast.makeText(mContext, "语音播报模式关闭", Toast.LENGTH_SHORT).show();
					}
				}
			});
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by view id, because every row registered this activity as its
		// listener.
		if(v.getId() == R.id.more_check_update){
			AppUpdateManager appUpdateManager = new AppUpdateManager(mContext);
			appUpdateManager.appCheckUpdateManually();			
		}else if(v.getId() == R.id.more_aboutus_relativelayout){
			startActivity(new Intent(mContext, AboutActivity.class));
		}else if(v.getId() == R.id.more_intro_relativelayout){
			startActivity(new Intent(mContext, IntroductionActivity.class));
		}else if(v.getId() == R.id.more_frq_relativelayout){
			// The 14-digit timestamp is appended as the t query parameter, so the page URL differs
			// from one second to the next.
			String timeNow = Util.getDate("yyyyMMddHHmmss");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", "常见问题");
			bundle.putString("url", "http://www.citytraffic.example/zxnj/?page_id=135&t=" + timeNow);
			// Only the FAQ page gets the allowShare extra; the message page sends just a title and
			// a URL.
			intent.putExtra("allowShare", true);
			intent.putExtras(bundle);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);

		}else if(v.getId() == R.id.more_msg_relativelayout){
			String timeNow = Util.getDate("yyyyMMddHHmmss");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", "消息通知");
			bundle.putString("url", "http://www.citytraffic.example/zxnj/?page_id=307&t=" + timeNow);
			intent.putExtras(bundle);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
			
		}else if(v.getId() == R.id.more_msg_relativelayout){
			startActivity(new Intent(mContext,ExternalPartner.class));
		}
	}
	
	
    @Override
	protected void onResume() {
		super.onResume();
		// StatService is told of each resume and pause so that it can measure time spent on this
		// screen.
		StatService.onResume(this); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

   /**
    * For what 300 the response text is parsed and the method returns early if the map or its code
    * is missing, or if the code is anything but "1". Results 310 and 311 show the network error
    * toast, and other codes are ignored.
    */
   private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			int resultCode = msg.what;
			Object object = msg.obj;
			switch (resultCode) {
			case 300:
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse(
							(String) object);
					if (map == null) {
						return;
					}
					if (map.get("code") == null) {
						return;
					}
					String code = map.get("code").toString();
					if ("1".equals(code)) {
						
					} else {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, R.string.net_error,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
