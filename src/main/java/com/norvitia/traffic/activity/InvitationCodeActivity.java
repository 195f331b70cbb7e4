/*
 * Lets the user enter a numeric invitation code or open a web page of point rules. Both listeners
 * are set in setListener once initView has found the views. Confirm sends a trimmed, non-empty
 * code to UserInfoManager, and an empty field closes the screen.
 */
package com.norvitia.traffic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.UserInfoManager;
import com.norvitia.traffic.util.Util;

public class InvitationCodeActivity extends BaseActivity{
	private Button btn_confirm;
	private EditText invitation_code;
	private TextView tv_learn_more;
	
	private Context mContext;
	UserInfoManager userInfoManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_invitation_code);
		String titleStr = getString(R.string.invitation_code);
        showTop(titleStr, null);
		initView();
		setListener();
		// userInfoManager is assigned after the listeners are set; this works because no click can
		// arrive before onCreate returns.
		userInfoManager = new UserInfoManager(this);
	}
	
	private void initView() {
		invitation_code = (EditText) findViewById(R.id.invitation_code);
		// Number-only input limits the keyboard, but the text is still trimmed and checked for
		// emptiness on confirm.
		invitation_code.setInputType(InputType.TYPE_CLASS_NUMBER);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		tv_learn_more = (TextView) findViewById(R.id.tv_learn_more);
	}
	
	private void setListener() {
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String code = InvitationCodeActivity.this.invitation_code.getText().toString().trim();
				// Whitespace-only input trims to empty and is treated like an empty field.
				if (!Util.isStringEmpty(code)) {
					userInfoManager.validateInvitationCode(code);
				} else {
					InvitationCodeActivity.this.finish();
				}
			}
		});
		
		tv_learn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A timestamp to the second is appended as the t query value, so each open
				// requests a different URL.
				String date = Util.getDate("yyyyMMddHHmmss");
				Intent intent = new Intent();
                Bundle bundle = new Bundle();                
                bundle.putString("title", getString(R.string.point_rules));
                bundle.putString("url", "http://www.traffic-portal.example/zxnj/?page_id=909&t=" + date);
                intent.putExtras(bundle);
                // allowShare is passed as its own extra rather than in the bundle; both are read
                // from the same intent extras.
                intent.putExtra("allowShare", true);
                intent.setClass(mContext, WebViewActivity.class);
                InvitationCodeActivity.this.startActivity(intent);
			}
		});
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
