/*
 * Shows the signed-in member's card number and opens a web page when the confirm image is tapped.
 * onCreate reads the member id once from LoginManager and formats it, then initView puts it on
 * screen. Page resume and pause are reported to Baidu Mobile Stats.
 */
package com.norvitia.traffic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.util.Util;

public class EcardActivity extends BaseActivity {

	String membershipId = "";
	Context mContext;
	
	private TextView membershipIdTextView;
	private ImageView confirmButton;

	private Button backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecard);
		
		mContext = this;
		showTop("会员卡", "");
		
		LoginManager loginManager = new LoginManager(mContext);
		
		// With no member id, membershipId stays empty and the card shows a blank number; otherwise
		// an id of 123 becomes NO.ZXNJ123.
		if(!Util.isStringEmpty(loginManager.getMemberId())){
			membershipId = 
					"NO.ZXNJ"+
					loginManager.getMemberId();
		}
		
		// initView must run after membershipId is set, because it copies the string into the text
		// view only once.
		initView();
 
	}

	private void initView() { 
		confirmButton = (ImageView) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);
		
		membershipIdTextView = (TextView) findViewById(R.id.membership_id);
		membershipIdTextView.setText(membershipId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.confirm:
			Intent intent=new Intent();
			Bundle bd = new Bundle();
			bd.putString("title", "会员卡");
			bd.putString("url", "http://shop.example/index.php?app=jcs_discount");
			
			intent.putExtras(bd);
			// The title and url travel in a bundle, and allowShare is passed as a separate boolean
			// set to false for this page.
			intent.putExtra("allowShare", false);
			intent.setClass(mContext, WebViewActivity.class);
			startActivity(intent);
			break; 

		default:
			break;
		}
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

}
