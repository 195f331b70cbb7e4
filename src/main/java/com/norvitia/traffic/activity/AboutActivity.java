/*
 * Shows the app name with its version number and offers two actions: one sends the user to an
 * installed mail app, and the other opens the official site inside WebViewActivity. onCreate must
 * set the layout before initView so that findViewById can find the views. showTop, inherited from
 * BaseActivity, fills in the title bar. Both buttons route their clicks through onClick, which
 * first passes the click to BaseActivity's back-button handling.
 */
package com.norvitia.traffic.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.util.ApplicationUtil;

/**
 * 关于我们
 * 显示软件名称、版本和联系方式；客服邮箱发邮件，官方网站在应用内打开。
 */
public class AboutActivity extends BaseActivity {

	/**
	 * 客服邮箱
	 */
	private static final String SERVICE_EMAIL = "service@citytraffic.example";

	/**
	 * 官方网站
	 */
	private static final String WEB_URL = "http://www.citytraffic.example/zxnj/";

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		mContext = this;
		activityTitle = getString(R.string.about);
		showTop(activityTitle, null);
		initView();
	}

	private void initView() {
		// The version line is built as the app name plus " V" plus the version name. For example,
		// a version name of 2.1 gives "<app name> V2.1".
		TextView versionTextView = (TextView) findViewById(R.id.TextView01);
		versionTextView.setText(getString(R.string.app_name) + " V"
				+ ApplicationUtil.getVersionName(mContext));

		Button btn_email = (Button) findViewById(R.id.btn_email);
		btn_email.setOnClickListener(this);
		Button btn_url = (Button) findViewById(R.id.btn_url);
		btn_url.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_email) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
					+ SERVICE_EMAIL));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			// If no app can handle a mailto intent, ACTION_SENDTO throws. The catch keeps this
			// screen open and shows a toast instead of crashing.
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, "没有可以发送邮件的应用", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btn_url) {
			// The page title and address travel to WebViewActivity as bundle extras under the keys
			// "title" and "url".
			Intent intent = new Intent(mContext, WebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", getString(R.string.app_name));
			bundle.putString("url", WEB_URL);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Statistics are reported here and in onPause because BaseActivity leaves the StatService
	 * calls to each subclass.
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
}
