package com.norvitia.traffic.fusion;

import java.util.HashMap;

/**
 * 全局变量
 */
public class Variable {

	/** 业务服务器地址，由 MainManager.initServerUrl 从 res/raw/serverurl 读入，末尾不带 "/" */
	public static String SERVER_SOFT_URL = null;

	/** 图片服务器地址，由 MainManager.initServerUrl 从 res/raw/serverurl 读入，末尾不带 "/" */
	public static String SERVER_IMAGE_URL = null;

	/** 视频链接服务器地址，由 MainManager.initServerUrl 从 res/raw/serverurl 读入，末尾不带 "/" */
	public static String SERVER_VIDEO_URL = null;

	/** 消息数查询服务器地址，由 MainManager.initServerUrl 从 res/raw/serverurl 读入，末尾不带 "/" */
	public static String SERVER_MESSAGE_URL = null;

	/** 请求超时（毫秒）。Request 把它当作请求标识传给 ConnectionTask.setTimeStamp */
	public static int HTTP_TIMEOUT = 30000;

	/** 语音服务 appid（设置项，传给语音 SDK 的 "appid=" 参数） */
	public static String App_id = "00000000";

	/** 网页参数（用户标识）加密用的 AES 密钥，16 字节，设置项，须与网页一方一致 */
	public static String AES_KEY = "norvitia-traffic";

	/** 设备标识，由 MainManager.init 设置 */
	public static String DEVICE_ID = "";

	/** 当前软件版本号 */
	public static String SOFT_VERSION = "";

	/** 广告开关 */
	public static boolean ADSWITCH = false;

	/** 本次运行是否已检查过更新 */
	public static boolean isCheckUpdate = false;

	/** 是否已显示公告 */
	public static boolean isShowNotice = false;

	/** 当前位置，0 表示还没有定位 */
	public static double latitude = 0;
	public static double longitude = 0;

	/** 上一次位置 */
	public static double last_latitude = 0;
	public static double last_longitude = 0;

	/** 报料位置，0 表示未设置 */
	public static double report_latitude = 0;
	public static double report_longitude = 0;

	/** 当前地址，可能为 null */
	public static String address = null;

	/** 报料地址 */
	public static String report_address = "";

	/** 搜索关键字 */
	public static String searchKey = "";

	/** 登录令牌，未登录时为 "" */
	public static String token = "";

	/** 报料 ID -> 点赞数 */
	public static HashMap<String, String> hookHashMap = new HashMap<String, String>();

	/**
	 * 会话状态
	 */
	public static class Session {
		/** 是否已登录 */
		public static boolean IS_LOGIN = false;

		/** 是否正在下载新版本 */
		public static boolean IS_DOWNLOADING = false;
	}

	/**
	 * 屏幕尺寸
	 */
	public static class Size {
		/** 屏幕宽度（像素），由 MainManager.init 设置 */
		public static int SCREEN_WIDTH = 0;

		/** 屏幕高度（像素），由 MainManager.init 设置 */
		public static int SCREEN_HEIGHT = 0;

		/** 状态栏高度 */
		public static int STATUS_HEIGHT = 0;

		/** 内容区高度 */
		public static int CONTENT_HEIGHT = 0;

		/** 屏幕尺寸分类 1-5，0 表示未知 */
		public static int SCREEN_SIZE = 0;
	}
}
