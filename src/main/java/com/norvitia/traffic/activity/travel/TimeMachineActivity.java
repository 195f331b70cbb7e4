/*
 * Lets the user choose a road name and a day, queries traffic for them through
 * TravelManager.timeMachineSearch, and opens TimeMachineResultActivity with the returned rows.
 * initView writes today's date into date_txt as yyyy-MM-dd, and that text is the only place the
 * chosen day is kept. showDateDialog reads it back to seed the picker, and onClick reads it to
 * build the yyyyMMdd query. The reply arrives on searchHandler, which closes the progress dialog
 * and, on code "1", passes the rows, key and date on, so the result screen can re-query nearby
 * days.
 */
package com.norvitia.traffic.activity.travel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.TravelManager;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class TimeMachineActivity extends BaseActivity {
	
	private TextView tip_txt;
	private TextView date_txt;
	private ImageButton img_btn;
	private EditText add_edt;
	
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_machine);
		mContext = this;
		
		initView();
	}
	
	private void initView(){
		tip_txt = (TextView) findViewById(R.id.tip_txt);
		tip_txt.setText(Html.fromHtml(
				"<html><p>这……是一个穿越机器，"
						+ "是一个让你知道某年某月某日在某某地"
						+ "穿越了某时间的某机器。"
						+ "<font color=\"#5bbb56\"><i>"
						+ "一起穿越吧！O(∩_∩)O" + "</i></font>"
						+ " </p></html>"));
		
		date_txt = (TextView) findViewById(R.id.date_txt);
		
		Calendar calendar = Calendar.getInstance();
		
		// This yyyy-MM-dd layout must match the split in showDateDialog and the dash stripping in
		// onClick.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String str = formatter.format(calendar.getTime());
		
		date_txt.setText(str);
		date_txt.setOnClickListener(this);
		
		img_btn = (ImageButton) findViewById(R.id.img_btn);
		img_btn.setOnClickListener(this);
		
		add_edt = (EditText) findViewById(R.id.add_edt);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.date_txt){
			showDateDialog();
		}else if(v.getId() == R.id.img_btn){
			// The text is trimmed before the check, so a name made only of spaces is tested as an
			// empty string and no request is sent.
			if(Util.isStringEmpty(add_edt.getText().toString().trim())){
				Toast.makeText(mContext, "请输入道路名称！",Toast.LENGTH_LONG).show();
			}else{
				showNetDialog(R.string.tips_str,
						R.string.net_work_request_str);
						// Removing the dashes turns the yyyy-MM-dd text into the yyyyMMdd form
						// that the query and the result screen expect.
						search(add_edt.getText().toString().trim(),date_txt.getText().toString().replace("-", "").trim());
			}
		}
	}
	
	private void search(String key,String t){
		TravelManager travelManager = new TravelManager(this);
		showNetDialog(R.string.tips_str,
				R.string.net_work_request_str);
		travelManager.timeMachineSearch(key,t, searchHandler);
	}
	
	/**
	 * Created without a Looper while the activity is being constructed, so it is bound to the main
	 * thread's looper, and handleMessage may touch views and show toasts.
	 */
	private Handler searchHandler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closed before the code is inspected, so every reply, whatever its code, dismisses
			// the progress dialog.
			closeNetDialog();
			final int RESULT_CASE = 300;
			final int RESULT_ERROR = 310;
			final int NETWORK_ERROR = 311;
			int msgCode = msg.what;
			Object msgObject = msg.obj;
			switch (msgCode) {
			case RESULT_CASE:
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance()
							.parseResponse((String) msgObject);
					// A null map, a missing code or any code other than "1" opens nothing; the
					// user only sees the dialog close.
					if (null != map && null != map.get("code")) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
													
							Intent intent = new Intent();
							intent.setClass(TimeMachineActivity.this.mContext, TimeMachineResultActivity.class);
							Bundle bundle = new Bundle();
							
							// objlist must be Serializable and is cast back to List<Map<String,
							// Object>> by the result screen; a failed cast here is caught below.
							bundle.putSerializable("data", (Serializable) map.get("objlist")); 
							bundle.putString("key",add_edt.getText().toString().trim());
							bundle.putString("date", date_txt.getText().toString().replace("-", "").trim());
							
							intent.putExtras(bundle);
							
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					// Parse and cast failures are printed and dropped, so the user stays on this
					// screen with no message.
					e.printStackTrace();
				}
				break;
			case RESULT_ERROR:
			case NETWORK_ERROR:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	
	// 选择时间
	private void showDateDialog() {
		
		// Expects exactly three dash-separated numbers; date_txt is written only by initView and
		// onDateSet, both using yyyy-MM-dd.
		String[] dateS = date_txt.getText().toString().trim().split("-");
		
		int year = Integer.parseInt(dateS[0]);
		// DatePickerDialog and Calendar count months from 0, so January is 0.
		int month = Integer.parseInt(dateS[1]) - 1;
		int day = Integer.parseInt(dateS[2]);
		
		
		Dialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						Date date = calendar.getTime();
						// The deprecated Date constructor takes the year minus 1900 and a 0-based
						// month, which matches what the picker delivers. The 15:00:01 time places
						// the pick between the bound hours set below.
						date = new Date(year - 1900, month, dayOfMonth);
						date.setHours(15);
						date.setMinutes(0);
						date.setSeconds(1);
						
						// only dates within three years before or after today are accepted
						calendar.add(Calendar.YEAR, -3);
						// Only the hour of each bound is changed; minutes and seconds stay those
						// of now. The lower bound sits at 12:mm:ss and the upper at 18:mm:ss, so a
						// pick at 15:00:01 on either edge day passes. For example, the same day
						// three years ahead is not after 18:mm:ss, so it is accepted.
						Date affterYear = calendar.getTime();
						affterYear.setHours(12);
						calendar.add(Calendar.YEAR, 6);
						Date prevseYear = calendar.getTime();
						prevseYear.setHours(18);
						// The net shift is -3 + 6 - 3 = 0, which brings the calendar back to now;
						// the reset below then writes today's date.
						calendar.add(Calendar.YEAR, -3);
						
						if(date.after(prevseYear) || date.before(affterYear)){
							Toast.makeText(mContext, "请选择前后三年内的日期", Toast.LENGTH_SHORT).show();
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
							String str = formatter.format(calendar.getTime());
							
							date_txt.setText(str);
						}else{
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
							String dateStr1 = formatter.format(date.getTime());
							
							date_txt.setText(dateStr1);
						}
					}
					
				},year,month,day);
		dateDialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Baidu StatService page tracking; each onResume call is paired with the onPause call
		// below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
}
