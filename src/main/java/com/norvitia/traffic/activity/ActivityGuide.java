/*
 * Shows a one-time guide overlay for the line detail screen. As soon as the overlay is created, it
 * stores true under GUIDE_LINE_DETAIL. The guide therefore counts as shown even if the user leaves
 * without tapping. Tapping the guide image closes the overlay.
 */
package com.norvitia.traffic.activity;

import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.util.SharePreferencesSettings;

/**
 * 公交线路详情的使用引导（盖在LineDetailActivity上面，只显示一次）
 * 打开时记下已引导，点击任意处关闭。
 */
public class ActivityGuide extends BaseActivity {

	/**
	 * 是否已显示过线路详情引导，LineDetailActivity读取
	 */
	public static final String GUIDE_LINE_DETAIL = "guide_LineDetialAcitivty";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		SharePreferencesSettings.setBooleanValue(this, GUIDE_LINE_DETAIL, true);
		findViewById(R.id.img_guide).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.img_guide) {
			finish();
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
