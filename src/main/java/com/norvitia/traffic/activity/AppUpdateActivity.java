/*
 * Shows an update prompt driven entirely by intent extras read in onCreate: a download address, a
 * version label, a description and the isCompatible flag. When isCompatible is true the update is
 * forced. In that case the second button, the back key and even the update button all end in
 * exit(), which broadcasts BaseActivity's finish action to close every screen. When it is false,
 * both buttons only close this dialog. The download itself is handed to Installer and guarded by
 * the shared Variable.Session.IS_DOWNLOADING flag.
 */
package com.norvitia.traffic.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.appupdate.Installer;
import com.norvitia.traffic.util.Util;

/**
 * 版本更新提示框（由AppUpdateManager打开）
 * Intent参数：newUrl 下载地址，versionName 新版本说明，isCompatible 为true时当前版本已不能使用（强制更新），des 更新内容。
 * 立即更新：在通知栏下载安装包，下载完成后安装；强制更新时不能跳过，只能更新或退出程序。
 */
public class AppUpdateActivity extends BaseActivity {

	private String newUrl;
	private String versionName;
	private boolean isCompatible;
	private String des;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog);
		mContext = this;
		// Touching outside the dialog-style window does not dismiss it, so the user has to pick
		// one of the two buttons.
		setFinishOnTouchOutside(false);

		newUrl = getIntent().getStringExtra("newUrl");
		versionName = getIntent().getStringExtra("versionName");
		// A missing extra reads as false, so an intent without isCompatible is treated as an
		// optional update.
		isCompatible = getIntent().getBooleanExtra("isCompatible", false);
		des = getIntent().getStringExtra("des");

		initView();
	}

	private void initView() {
		TextView alertTitle = (TextView) findViewById(R.id.alertTitle);
		alertTitle.setText(R.string.update_title);
		TextView app_version = (TextView) findViewById(R.id.app_version);
		// Null extras are shown as empty text rather than passed to setText.
		app_version.setText(versionName == null ? "" : versionName);
		TextView app_version_content = (TextView) findViewById(R.id.app_version_content);
		app_version_content.setText(des == null ? "" : des);

		Button button1 = (Button) findViewById(R.id.button1);
		button1.setText(R.string.update_now);
		button1.setOnClickListener(this);
		Button button2 = (Button) findViewById(R.id.button2);
		// 强制更新时第二个按钮是退出程序
		button2.setText(isCompatible ? R.string.update_exit : R.string.update_later);
		button2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.button1) {
			// download() runs before the screen closes. If it returns early with a toast (empty
			// address, or a download already running), the dialog still closes, and in the forced
			// case the app still exits.
			download();
			if (isCompatible) {
				exit();
			} else {
				finish();
			}
		} else if (v.getId() == R.id.button2) {
			if (isCompatible) {
				exit();
			} else {
				finish();
			}
		}
	}

	/**
	 * 在通知栏下载新版本
	 */
	private void download() {
		if (Util.isStringEmpty(newUrl)) {
			Toast.makeText(mContext, "下载地址无效", Toast.LENGTH_SHORT).show();
			return;
		}
		// 正在下载时不再重复下载
		if (Variable.Session.IS_DOWNLOADING) {
			Toast.makeText(mContext, "新版本正在下载中", Toast.LENGTH_SHORT).show();
			return;
		}
		// 界面关闭后下载还要继续，用Application的Context
		Installer installer = new Installer(getApplicationContext());
		installer.downloadWidthNotify(newUrl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 强制更新时返回键等于退出程序
		if (keyCode == KeyEvent.KEYCODE_BACK && isCompatible) {
			// Returning true consumes the key, so the default back handling never just closes this
			// dialog.
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
