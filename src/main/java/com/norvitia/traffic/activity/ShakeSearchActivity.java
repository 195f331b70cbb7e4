/*
 * Shows a shake hint dialog that publishes itself through a static reference. sInstance is set in
 * onCreate and cleared in onDestroy, so getInstance() tells other code whether the dialog is
 * currently alive. The cancel button simply finishes it.
 */
package com.norvitia.traffic.activity;

import android.os.Bundle;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;

/**
 * 摇一摇提示框
 * 首页菜单"摇一摇"打开，提示用户摇动手机。摇动由MainActivityGroup的传感器监听处理：
 * 本界面存在时（getInstance()不为null）降低摇动的阈值；回到MainActivityGroup时由它关闭本界面。
 */
public class ShakeSearchActivity extends BaseActivity {

	/**
	 * 当前实例，onCreate到onDestroy之间不为null
	 */
	private static ShakeSearchActivity sInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_search_dialog);
		sInstance = this;
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.cancel_btn) {
			finish();
		}
	}

	/**
	 * 获取ShakeSearchActivity的实例
	 * 
	 * @return 界面存在时返回实例，否则返回null
	 */
	public static ShakeSearchActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only while it still points at this object. A newer instance created
		// before an older one is destroyed therefore keeps its reference.
		if (sInstance == this) {
			sInstance = null;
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
