/*
 * An activity that shows a fixed partner layout under a title, with no other logic, and reports
 * each resume and pause to the StatService analytics library.
 */
package com.norvitia.traffic.pay;

import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;

/**
 * 合作伙伴（设置界面打开的说明页面）
 */
public class ExternalPartner extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.external_partner);
		activityTitle = getString(R.string.extern_partner);
		showTop(activityTitle, null);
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
