package com.norvitia.traffic.fusion;

import android.os.Environment;

import java.io.File;

/**
 * 全局常量与路径
 */
public class FusionCode {

	/** SD卡保存路径，末尾带 "/"；WelcomeActivity 启动时会重新设置 */
	public static String SDCARD_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/norvitia/smartTraffic/";

	/** 图片缓存目录，末尾带 "/"；Main 按包名设置为应用的 files 目录，此处为其他情况下的默认值 */
	public static String ECMC_FILE_PATH = new File(System.getProperty("java.io.tmpdir"), "norvitia_files").getPath() + "/";

	/** 屏幕宽度（像素） */
	public static int deviceWidth = 0;

	/** 屏幕高度（像素） */
	public static int deviceHeight = 0;

	/** 视频列表点击次数 */
	public static int videoListClickTime = 0;
}
