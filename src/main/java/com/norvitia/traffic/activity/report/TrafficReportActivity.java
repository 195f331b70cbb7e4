/*
 * Menu of report kinds, opened from the app or from a home-screen widget: onCreate logs widget
 * launches and starts the application's location service, and each of the five rows opens its
 * report screen. Each row closes this menu before starting the next screen, so backing out of a
 * report form does not return here.
 */
package com.norvitia.traffic.activity.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;

/**
 * 上报页面
 * 
 */
public class TrafficReportActivity extends BaseActivity {
	
	String TAG = TrafficReportActivity.class.getSimpleName();
	
	private Context mContext;
	private RelativeLayout rl_crowd ;
	private RelativeLayout rl_construction;
	private RelativeLayout rl_violate ;
	private RelativeLayout rl_sign;
	private RelativeLayout rl_accident = null ;
	private Button btnCancle = null ;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// A widget launch carries a nonzero appWidgetId; a missing extra defaults to 0 and counts
		// as an in-app launch, so no event is logged.
		int appWidgetId = getIntent().getIntExtra("appWidgetId", 0);
		if(appWidgetId != 0){
			StatService.onEvent(mContext,"ReportFromWidget","");
		}
		

		// The application object is cast to Main, so this screen needs Main to be the app's
		// Application class; location starts before any report kind is picked.
		Main trafficApplacation = (Main) getApplication();
		trafficApplacation.startLocationService();
		
		setContentView(R.layout.report_traffic_dialog);
		
		initView();
		setListener();

		
		
	}
	
	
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
	
	private void initView() {
		btnCancle = (Button) findViewById(R.id.btn_left);
		rl_crowd = (RelativeLayout) findViewById(R.id.rl_crowd);
		rl_construction = (RelativeLayout)findViewById(R.id.rl_construction);
		rl_violate =  (RelativeLayout) findViewById(R.id.rl_violate);
		rl_sign= (RelativeLayout) findViewById(R.id.rl_sign);
		rl_accident = (RelativeLayout) findViewById(R.id.rl_accident);
	}
	
	private void setListener(){
		rl_crowd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// finish only marks this activity to close, so the startActivity call below still
				// runs from a live context.
				finish();
				startActivity(new Intent(TrafficReportActivity.this,CrowdActivity.class));
			}
		});
		
		rl_construction.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(TrafficReportActivity.this,ConstructionActivity.class));
			}
		});
		
		rl_violate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(TrafficReportActivity.this,ViolateActivity.class));
			}
		});
		
		rl_sign.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(TrafficReportActivity.this,SignActivity.class));
			
			}
			
		});
		
		rl_accident.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(TrafficReportActivity.this,AccidentActivity.class));
			}
		});
		
		btnCancle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Cancel closes the menu without opening any report screen.
				finish();
			}
		});
	}
}
