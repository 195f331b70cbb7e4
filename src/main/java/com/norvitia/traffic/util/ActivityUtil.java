/*
 * Shows toasts, one-button alert dialogs and a single progress dialog for an activity.
 * showNetDialog and closeNetDialog share the static netDialog, so opening a progress dialog first
 * dismisses any earlier one. A dismiss that fails, as when the owning window is gone, is caught
 * and logged.
 */
package com.norvitia.traffic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

/**
 * 界面提示工具类：Toast、提示框、进度框
 */
public class ActivityUtil {
	private static final String TAG = "ActivityUtil";

	/** 当前显示的进度框，同一时间只有一个 */
	private static ProgressDialog netDialog = null;

	/**
	 * 显示 Toast
	 * @param activity
	 * @param resId 文字资源
	 * @param duration Toast.LENGTH_SHORT / Toast.LENGTH_LONG
	 */
	public static void showToast(Activity activity, int resId, int duration) {
		Toast.makeText(activity, resId, duration).show();
	}

	/**
	 * 显示只有“确定”按钮的提示框
	 */
	public static void showDialog(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * 显示进度框，已有进度框时先关闭
	 */
	public static void showNetDialog(Activity activity, int titleResId, int msgResId) {
		// Dismissing first keeps netDialog pointing at the only visible progress dialog; otherwise
		// the older one would stay on screen with no reference left to close it.
		closeNetDialog();
		// The two true flags make it indeterminate and cancelable with the back key. A cancel
		// leaves netDialog set, but the next closeNetDialog still clears it because isShowing is
		// then false.
		netDialog = ProgressDialog.show(activity, activity.getString(titleResId),
				activity.getString(msgResId), true, true);
	}

	/**
	 * 关闭进度框，没有进度框时什么也不做
	 */
	public static void closeNetDialog() {
		if (netDialog != null) {
			try {
				if (netDialog.isShowing()) {
					netDialog.dismiss();
				}
			} catch (Exception e) {
				// 所属界面已经关闭
				Log.e(TAG, "---closeNetDialog error---");
			}
			// The field is cleared even when dismiss threw, so a dialog tied to a destroyed
			// activity is not tried again.
			netDialog = null;
		}
	}
}
