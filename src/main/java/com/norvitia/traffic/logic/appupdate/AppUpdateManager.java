/*
 * Checks the server for a newer app build and, when one is needed, opens AppUpdateActivity with
 * the download details. Both entry points store the installed version code in currentVersionCode
 * and Variable.SOFT_VERSION, then pass checkVersionHandler to UpdateRequest. The handler compares
 * that stored code with the server's VERSION and CVERSION fields. The automatic check runs only
 * while the shared Variable.isCheckUpdate flag is false. The manual check always runs and also
 * turns on toasts for "no update" and for failure.
 */
package com.norvitia.traffic.logic.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.AppUpdateActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.UpdateRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * 版本更新逻辑类
 * 
 */
public class AppUpdateManager {

	private String TAG = AppUpdateManager.class.getSimpleName();

	/**
	 * Once a manual check sets this, it stays true for the instance, so later replies to automatic
	 * checks also show toasts.
	 */
	private boolean isManuallyCheck = false; // 是否手动检测版本

	private Context context;

	/**
	 * Set before every request because the handler compares the server's versions against it; it
	 * must be read before checkUpdate is sent.
	 */
	private int currentVersionCode;

	LoginManager loginManager = null;

	public AppUpdateManager(Context context) {
		this.context = context;
	}

	/**
	 * 自动获得服务器软件版本信息
	 */
	public void appCheckUpdate() {

		// The flag is set before the request goes out and is never reset here, so only the first
		// automatic call while the flag is false reaches the server.
		if (Variable.isCheckUpdate == false) {
			Variable.isCheckUpdate = true;
			UpdateRequest updateRequest = new UpdateRequest();
			currentVersionCode = ApplicationUtil.getVersionCode(context);
			Variable.SOFT_VERSION = currentVersionCode + "";
			updateRequest.checkUpdate(checkVersionHandler, currentVersionCode);
		}

	}

	/**
	 * 手动获得服务器软件版本信息
	 */
	public void appCheckUpdateManually() {
		this.isManuallyCheck = true;
		UpdateRequest updateRequest = new UpdateRequest();
		currentVersionCode = ApplicationUtil.getVersionCode(context);
		Variable.SOFT_VERSION = currentVersionCode + "";
		updateRequest.checkUpdate(checkVersionHandler, currentVersionCode);
	}

	/**
	 * Handler，用于处理版本更新
	 */
	private Handler checkVersionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgId = msg.what;
			Object obj = msg.obj;
			switch (msgId) {
			// Only what 300 is handled; any other message code gets no log and no toast.
			case 300:
				try {
					Map<String, Object> resultMap = ResponsePaseUtil
							.getInstance().parseResponse((String) obj);
					if (resultMap != null) {
						HashMap<String, Object> versionMap = (HashMap<String, Object>) resultMap
								.get("obj");
						// An empty obj map is treated as "no newer version", as the log in the
						// else branch states.
						if (!versionMap.isEmpty()) {
							Log.i(TAG, "---VERSION---"
									+ versionMap.get("VERSION"));
							int version = (Integer) versionMap.get("VERSION");

							// 保存当前版本描述
							String versionDes = (String) versionMap
									.get("VERSIONDES");
							SharePreferencesSettings settings = new SharePreferencesSettings();
							settings.setStringValue(context,
									"new_versioin_name", versionDes);

							int cversion = (Integer) versionMap.get("CVERSION");
							String downloadUrl = (String) versionMap
									.get("DOWNURL");
							String des = (String) versionMap.get("DES");

							// 当前版本低于兼容版本
							if (currentVersionCode < cversion) {
								Intent intent = new Intent();
								intent.setClass(context,
										AppUpdateActivity.class);
								intent.putExtra("newUrl", downloadUrl);
								intent.putExtra("versionName", versionDes);
								intent.putExtra("isCompatible", true);
								intent.putExtra("des", des);
								context.startActivity(intent);
							} else {
								// 当前版本低于最新版本
								if (currentVersionCode < version) {
									Intent intent = new Intent();
									intent.setClass(context,
											AppUpdateActivity.class);
									intent.putExtra("newUrl", downloadUrl);
									intent.putExtra("versionName", versionDes);
									intent.putExtra("isCompatible", false);
									intent.putExtra("des", des);
									context.startActivity(intent);
								}
							}
						} else {
							// The cast needs the manager to have been built with an Activity; any
							// other Context throws, and the catch below shows the failure toast
							// instead.
							if (isManuallyCheck) {
								ActivityUtil.showToast((Activity) context,
										R.string.no_new_version_str,
										Toast.LENGTH_SHORT);
							}
							Log.i(TAG, "---版本检测更新，不需要更新...---");
						}
					}
				} catch (Exception e) {
					// Also reached on malformed replies, such as a missing VERSION or CVERSION
					// whose null unboxing throws NullPointerException, or an obj that is not a
					// HashMap.
					e.printStackTrace();
					if (isManuallyCheck) {
						Toast.makeText(context, "版本检测失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
		}
	};

}
