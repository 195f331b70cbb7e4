/*
 * Collects a feedback message and a contact email, then uploads them with the member id and app
 * version through FeedBackRequest. onCreate loads the layout. initView then finds the views, fills
 * the contact field from the login email and schedules the soft keyboard. setListener wires the
 * send button, the back button and the text watcher. A send click checks both fields, shows a
 * progress dialog and starts the upload; feedBackHandler later closes the dialog and reports the
 * result.
 */
package com.norvitia.traffic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.FeedBackRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{

	private String TAG = FeedBackActivity.class.getSimpleName();
	
	private EditText feedback_content = null;
	private EditText feedback_contact_content = null;
	private TextView share_word_counter = null;
	private Button btn_back = null;
	private Button send_feedback = null;
	InputMethodManager imm = null;
	private LoginManager loginManager;
	
	private Context mContext;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityTitle = getString(R.string.feedback);
		mContext = this;
		
		setContentView(R.layout.feedback_activity);
		loginManager = new LoginManager(mContext);
		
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
		// imm is set only once the delayed keyboard task has run, so a pause before then skips the
		// toggle.
		if(imm != null){
			imm.toggleSoftInput(0, 0);
		}
		
		StatService.onPause(this);
	}
	
	private void initView(){ 
			
		showTop(getString(R.string.feedback_title), null);
		send_feedback = (Button) findViewById(R.id.send_feedback);
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		feedback_contact_content = (EditText) findViewById(R.id.feedback_contact_content);
		share_word_counter = (TextView) findViewById(R.id.share_word_counter);
		feedback_content.requestFocus();
		
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		
		LoginManager loginManager = new LoginManager(mContext);
		String loginUserName = loginManager.getLoginEmail();
		// Only a login name containing @ is copied into the contact field, matching the check that
		// send applies to contacts.
		if(!Util.isStringEmpty(loginUserName) && loginUserName.contains("@")){
			feedback_contact_content.setText(loginUserName);
		}
		
		// show the soft keyboard shortly after the layout is up
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
	    public void run() {
	      timer.cancel();
	      // This runs on the Timer's own thread 300 ms after initView; the timer cancels itself,
	      // so the task fires only once.
	      imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		  imm.showSoftInput(feedback_content, InputMethodManager.SHOW_FORCED);
		  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		  }
			}, 300);
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	 // Adds two menu items with ids 3 and 6 in positions 1 and 2.
	 menu.add(0, 3, 1,getString(R.string.cars_menu_1_str));
	 menu.add(0, 6, 2, getString(R.string.cars_menu_4_str));
	 return true;
	 }
	
	private void setListener(){
		send_feedback.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		
		feedback_content.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send_feedback) {
			// Checks run in order: trimmed-empty content gets one toast, then a contact that is
			// empty or lacks @ gets another, and only when both pass does the upload start.
			if (feedback_content.getText().toString().trim().length() == 0) { 
				ActivityUtil.showToast((Activity) mContext, R.string.feedback_content_empty, Toast.LENGTH_SHORT);
			} else if (feedback_contact_content.getText().toString().trim().length() == 0 
					|| !feedback_contact_content.getText().toString().trim().contains("@")) {  
				ActivityUtil.showToast((Activity) mContext, R.string.feedback_email_wrong, Toast.LENGTH_SHORT);
			} else {
				ActivityUtil.showNetDialog((Activity) mContext, R.string.feedback_upload, R.string.feedback_info);
				String username = "";
				// Without a member id, the username sent is an empty string.
				if(!Util.isStringEmpty(loginManager.getMemberId())){
					username = loginManager.getMemberId();
				}
				
				PackageInfo info = null;
				
				PackageManager manager = this.getPackageManager();
				try {
					// The version name of this app's own package is sent along with the feedback.
					info = manager.getPackageInfo(this.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				FeedBackRequest feedBackRequest = new FeedBackRequest();
				if(feedback_content.getText()!=null && !feedback_content.getText().equals(""))
					feedBackRequest.uploadFeedBackInfo(feedBackHandler,
							feedback_content.getText().toString(), feedback_contact_content
									.getText().toString(), username,
							info.versionName);
			}
		} else if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
	
	private void setTextCount() {
		// The remaining count can go below zero: 205 characters give -5 drawn in red, while 150
		// give 50 in black.
		int maxInputWordCounter = 200;
		String textContent = feedback_content.getText().toString();
		int currentLength = textContent.length();
		if (currentLength <= maxInputWordCounter) {
			share_word_counter.setTextColor(Color.BLACK);
			share_word_counter.setText(String
					.valueOf(maxInputWordCounter - currentLength));
		} else {
			share_word_counter.setTextColor(Color.RED);
			share_word_counter.setText(String
					.valueOf(maxInputWordCounter - currentLength));
		}
	}
	
	
	/**
	 * All three callbacks recount from the field's current text, so after each edit the counter
	 * matches the text.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			setTextCount();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			setTextCount();
		}

		@Override
		public void afterTextChanged(Editable s) {
			setTextCount();
		}
	};
	
	
	private Handler feedBackHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The progress dialog opened on send is closed first, whatever message arrives.
			ActivityUtil.closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			// Message 300 carries the response string. A parsed code of "1" shows success and
			// closes the screen, any other code shows failure, and a missing map or code shows
			// nothing.
			case 300:
				try {
					Map<String, Object> map = ResponsePaseUtil
							.getInstance().parseResponse((String) object);
					if (map != null && map.get("code") != null ) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							ActivityUtil.showToast((Activity) mContext, R.string.feedback_success, Toast.LENGTH_LONG);
							((Activity) mContext).finish();
						} else {
							ActivityUtil.showToast((Activity) mContext, R.string.feedback_fail, Toast.LENGTH_LONG);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// request failed
			case 310:
			// Both failure codes give the same short network-error toast, and the screen stays
			// open for another try.
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show(); 
				break;
			default:
				break;
			}

		}
	};
}
