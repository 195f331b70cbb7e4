/*
 * Static helpers that read this app's package version through PackageManager and use
 * ActivityManager's task list to check whether the app is in front or has any task. They also
 * decide whether data-saving mode applies, from the network state and a stored preference. Each
 * method takes a Context and keeps no state.
 */
package com.norvitia.traffic.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * 程序辅助类
 */
public class ApplicationUtil {
	/**
	 * 获取版本号
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 if the package lookup fails.
		int versioncode = 0;
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = context.getPackageManager();
			// getPackageName()是你当前类的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versioncode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versioncode;
	}

	/*
	 * 获取软件版本名
	 */
	public static String getVersionName(Context context) {
		// Returned as "" if the lookup throws; otherwise the method returns the package's
		// versionName as stored.
		String softName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(

			context.getPackageName(),

			0

			);
			softName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return softName;
	}
	/**
     * 判断 user app 处于前台还是后台
     */ 
    public static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName(); 
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for only the most recent task, so the result is true only when that task's top
		// activity belongs to this package; an empty list gives false.
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if(!tasksInfo.isEmpty()) {
			if(packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
				Log.i("ApplicationUtil", "--- isTopActivity true---");
				return true;
			}
		} 
		Log.i("ApplicationUtil", "--- isTopActivity false ---");
		return false;
	}		

	public static boolean isApplicationRunning(Context context) {  
		 final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		 // Scans up to 100 tasks and stops at the first whose top or base activity is in the fixed
		 // package name, so a task that has this app at its base counts even when another app's
		 // activity is on top.
		 final List<RunningTaskInfo> procInfos = activityManager.getRunningTasks(100);
		 boolean isAppRunning = false;
		 final String MY_PKG_NAME = "com.norvitia.traffic";
		    for (RunningTaskInfo info : procInfos) {
		        if (info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
		            isAppRunning = true;
					Log.i("ApplicationUtil", info.topActivity.getPackageName() + " info.baseActivity.getPackageName()=" + info.baseActivity.getPackageName());
		            break;
		        }
		    }
		    return isAppRunning;
	}  
	
/**
	 * 获取是否开启了流量节省模式
	 */
	public static boolean isDataSavingModeEnabled(Context context) {
		// On Wi-Fi the result is always false; otherwise any nonzero flowMode, such as 1 or 2,
		// turns saving on, while 0, which is also the default passed when unset, turns it off.
		if (!NetWorkUtil.isWiFiConntected(context)) {
			// 流量节省标志
			int derate_graph_type = 0;
			derate_graph_type = SharePreferencesSettings.getIntValue(context, "flowMode", derate_graph_type);

			if (derate_graph_type != 0)
				return true;
		}
		
		return false;
	}	
}
