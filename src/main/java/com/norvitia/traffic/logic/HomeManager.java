/*
 * Drives the home screen: a banner carousel, a flipping headline strip and a nearby-video list,
 * and it also builds the menu grid data. Banner JSON is read first from a cache entry under
 * BANNERJSONKEY. It is then requested from the server, whose reply overwrites the cache. A worker
 * thread fetches one bitmap per banner and hands the list back through loadAdvImageHandler under
 * code 11111 for display. Network replies arrive on Handlers: code 300 carries a response string,
 * and its "code" field must equal "1" before "objlist" is used. Every Handler uses the no-argument
 * constructor, so it binds to the Looper of the thread that builds this manager.
 */
package com.norvitia.traffic.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.bus.LineDetailActivity;
import com.norvitia.traffic.activity.movecar.MoveCarActivity;
import com.norvitia.traffic.activity.near.VideoAdapter;
import com.norvitia.traffic.activity.near.VideoOnItemClickListener;
import com.norvitia.traffic.activity.regularbus.RegularBusActivity;
import com.norvitia.traffic.activity.report.BlackTailActivity;
import com.norvitia.traffic.activity.report.TrafficReportActivity;
import com.norvitia.traffic.activity.traffic.TrafficMapActivity;
import com.norvitia.traffic.activity.voice.VoiceSearchActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.download.GetServerImageProcessor;
import com.norvitia.traffic.service.download.ImageObj;
import com.norvitia.traffic.service.request.BannerRequest;
import com.norvitia.traffic.service.request.HeadLinesRequest;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.MarqueeTextView;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;
import com.norvitia.traffic.widget.scrollImage.ScrollImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 首页功能逻辑管理类
 * 
 */
public class HomeManager {
	private String TAG = HomeManager.class.getSimpleName();

	/**
	 * Must be an Activity: the banner code and initVideo cast it to Activity, and any other
	 * Context type fails there with ClassCastException.
	 */
	private Context context;
	private ScrollImage scrollImage;
	private ViewFlipper viewFlipper;
	private PullToRefreshListView pListView;
	private ListView listView;
	private LinearLayout headline_ll;
	/**
	 * Replaced wholesale by hlhandler on each successful reply; headline click listeners read it
	 * at click time.
	 */
	List<Map<String, Object>> hlList = new ArrayList<Map<String, Object>>();// 头条list
	/**
	 * Empty means "not loaded yet" to getHomeVideo; hvhandler swaps in the server list, while
	 * queryPointByHotHandler clears and refills this same object.
	 */
	List<Map<String, Object>> videoList = new ArrayList<Map<String, Object>>();// 首页视频list
	/**
	 * One key shared by the cache read in initBannerData and the cache writes in both banner
	 * handlers.
	 */
	private String BANNERJSONKEY = "bannerJson";// banner缓存

	/**
	 * Only stores references; nothing is requested or drawn until one of the show/get methods
	 * runs.
	 */
	public HomeManager(Context context, ScrollImage scrollImage,
			ViewFlipper viewFlipper, LinearLayout headline_ll,
			ListView listView, PullToRefreshListView pListView) {
		this.context = context;
		this.scrollImage = scrollImage;
		this.viewFlipper = viewFlipper;
		this.headline_ll = headline_ll;
		this.listView = listView;
		this.pListView = pListView;
	}

	/**
	 * 打开广告相关内容
	 * 
	 */
	public void setBannerAction(int Position) {
		// Position indexes bannerList, which lines up with the carousel bitmaps because the loader
		// adds one bitmap per banner in order; a bad index or a missing URL/TITLE key throws and
		// ends in the catch below.
		try {
			// showDefaultBanner empties bannerList, so tapping the bundled default image opens
			// nothing.
			if (bannerList.size() != 0) {
				Map<String, Object> map = bannerList.get(Position);
				// Timestamp in yyyyMMddHHmmss form, 14 digits, sent as the t parameter.
				String timeNow = Util.getDate("yyyyMMddHHmmss");

				if (!Util.isStringEmpty(map.get("URL").toString())) {
					String url = map.get("URL").toString();

					Intent intent8 = new Intent();
					Bundle bundleV = new Bundle();
					bundleV.putString("title", map.get("TITLE").toString());

					// Picks the separator by whether a query string exists: "…/page?id=3" gets
					// "&username=…&t=…", while "…/page" gets "?username=…&t=…".
					if (url.contains("?")) {
						bundleV.putString("url", url + "&username="
								+ LoginManager.getEncryptingCodeUserIUID()
								+ "&t=" + timeNow);
					} else {
						bundleV.putString("url", url + "?username="
								+ LoginManager.getEncryptingCodeUserIUID()
								+ "&t=" + timeNow);
						Log.e(TAG, url + "?username="
								+ LoginManager.getEncryptingCodeUserIUID()
								+ "&t=" + timeNow);
					}
					intent8.putExtras(bundleV);
					intent8.setClass(context, WebViewActivity.class);
					context.startActivity(intent8);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "---setBannerAction error---");
			e.printStackTrace();
		}
	}

	// 轮播图
	/** 轮播图数据 */
	private List<Map<String, Object>> bannerList = new ArrayList<Map<String, Object>>();

	/**
	 * Bitmaps currently shown by scrollImage; loadAdvImageHandler replaces it with the worker's
	 * list, and showDefaultBanner refills it in place.
	 */
	private List<Bitmap> bitmapsList = new ArrayList<Bitmap>();

	/**
	 * Public entry point for the carousel; all the work is in initBannerData.
	 */
	public void showBannerByScrollImage() {
		initBannerData();
	}

	/**
	 * 加载广告图片
	 */
	private void initScrollImageData() {
		/** 加载banner图片 */
		Thread loadAdvDataThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 先清除
				List<Bitmap> loadedList = new ArrayList<Bitmap>();

				Bitmap bitmap;
				// The worker builds its own list instead of writing bitmapsList, and the result
				// reaches the UI thread only through the message below; each banner adds exactly
				// one entry so positions match bannerList.
				if (bannerList != null && !bannerList.isEmpty()) {
					for (Map<String, Object> banner : bannerList) {
						bitmap = GetServerImageProcessor.getInstance()
								.getBannerImage(context,
										banner.get("PIC").toString(),
										banner.get("ID").toString(),
										advertImageHandler);
						loadedList.add(bitmap);
					}
				}

				// Sent even when no banners exist, so the handler still invalidates the view with
				// an empty result.
				Message message = new Message();
				// 11111 is the only code loadAdvImageHandler acts on.
				message.what = 11111;
				message.obj = loadedList;
				loadAdvImageHandler.sendMessage(message);
			}
		});
		loadAdvDataThread.start();

	}

	/** 广告图片下载回调 */
	private Handler advertImageHandler = new Handler() {
		// Passed to getBannerImage as its per-image callback; on code 11111 it only reads the
		// image name.
		@Override
		public void handleMessage(Message msg) {

			// 用到的msg参数说明：
			int actionID; // 用于识别所要执行的功能
			ImageObj imageObj;

			// 获取业务ID 和 结果
			actionID = msg.what;
			imageObj = (ImageObj) msg.obj;

			switch (actionID) {
			case 11111:
				imageObj.getName();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 轮播图异步 */
	private Handler loadAdvImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 获取业务ID
			int actionID = msg.what;
			switch (actionID) {
			case 11111: // 加载图片成功
				try {
					// The worker's list becomes the field, so later code sees the freshly loaded
					// bitmaps.
					bitmapsList = (List<Bitmap>) msg.obj;
					int width = ((Activity) context).getWindowManager()
							.getDefaultDisplay().getWidth();
					if (bitmapsList != null && !bitmapsList.isEmpty()) {
						// Height keeps the first image's aspect ratio at screen width: width 1080
						// with a 640x200 image gives 1080*200/640 = 337.5, cast to 337; the 1.0
						// makes the arithmetic floating point before the division.
						if (bitmapsList.get(0) != null) {
							// 根据图片宽高设置新高度
							scrollImage
									.setHeight((int) ((1.0) * width
											* bitmapsList.get(0).getHeight() / bitmapsList
											.get(0).getWidth()));
						}

						scrollImage.setBitmapList(bitmapsList);
					}

					// Runs even for an empty list, so the view redraws with whatever it already
					// held.
					scrollImage.invalidate();
					scrollImage.refreshDrawableState();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * 显示默认的轮播图
	 */
	public void showDefaultBanner() {
		// Bundled image shown while no cached banner JSON exists.
		Bitmap bitmap_banner0 = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.banner);

		// bitmapsList is cleared first, so the default image appears only once.
		bitmapsList.clear();
		bitmapsList.add(bitmap_banner0);

		int width = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();
		// 根据图片宽高设置新高度
		scrollImage.setHeight((int) ((1.0) * width * bitmapsList.get(0)
				.getHeight() / bitmapsList.get(0).getWidth()));
		scrollImage.setBitmapList(bitmapsList);
		// 开启轮播效果自动滚动banner
		scrollImage.start(5000);

		// 先清除
		if (!bannerList.isEmpty()) {
			bannerList.clear();
		}

	}

	/**
	 * 初始化轮播图数据
	 */
	public void initBannerData() {
		/** querykey bannerJson */

		CacheOpt cacheOpt = new CacheOpt();
		// Null means no cache entry; otherwise the cached string goes through the same parse as a
		// live reply.
		String bannerJsonString = cacheOpt.getValue(BANNERJSONKEY, context);
		if (bannerJsonString != null) {
			Map<String, Object> resultMap = ResponsePaseUtil.getInstance()
					.parseResponse(bannerJsonString);
			// This return also skips the server request at the end of the method.
			if (resultMap == null || resultMap.get("code") == null) {
				return;
			}
			String result = resultMap.get("code").toString();
			// When the cached code is not "1", nothing from the cache is shown, but the server is
			// still asked below.
			if ("1".equals(result)) {

				bannerList = (List<Map<String, Object>>) resultMap
						.get("objlist");
				// 加载广告图片
				initScrollImageData();
			}
		} else {
			// First run without cache: the placeholder stays up until the server reply arrives.
			showDefaultBanner();
		}

		/** 从服务端获取 */
		BannerRequest bRequest = new BannerRequest();
		// The reply goes to getBannerHandler, which rewrites the cache and reloads the carousel,
		// replacing what the cached data showed.
		bRequest.getBanner(getBannerHandler);
	}

	/**
	 * Requests banners for the welcome path; the reply only updates the cache and bitmapsList, not
	 * the carousel display.
	 */
	public void getBannerDataWelcome() {
		BannerRequest bRequest = new BannerRequest();
		bRequest.getBanner(getBannerHandlerWelcome);

	}

	/**
	 * 初始化轮播图数据
	 */
	private Handler getBannerHandlerWelcome = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 获取业务ID 和 返回结果
			int actionID = msg.what;
			Object returnObj = msg.obj;
			// Logs the raw reply object before parsing.
			Log.d(TAG, "---getBannerHandlerWelcome msg is" + returnObj);

			switch (actionID) {
			case 300: // 网络响应成功的处理
				try {
					// 1.获取原始数据
					String resultObject = (String) returnObj;

					// 2.解析返回数据
					Map<String, Object> resultMap = ResponsePaseUtil
							.getInstance().parseResponse(resultObject);

					if (resultMap == null || resultMap.get("code") == null) {
						return;
					}
					String result = resultMap.get("code").toString();
					if ("1".equals(result)) { // 调用成功，则取调用成功后的内容

						// 更新缓存
						CacheOpt cacheOpt = new CacheOpt();
						String bannerJsonString = cacheOpt.getValue(
								BANNERJSONKEY, context);
						// save is used for the first write and update afterwards, keyed on whether
						// a value already exists.
						if (bannerJsonString == null) {
							cacheOpt.save(BANNERJSONKEY, (String) returnObj,
									context);
						} else {
							cacheOpt.update(BANNERJSONKEY, (String) returnObj,
									context);
						}

						bannerList = (List<Map<String, Object>>) resultMap
								.get("objlist");

						// Welcome variant: fills bitmapsList on a worker thread without posting to
						// loadAdvImageHandler.
						initScrollImageDataWeclcome();
					} else {
						Log.e(TAG, "---get banner data error---");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 310: // 任务执行时异常错误
			case 311: // 业务异常错误
				Log.e(TAG, "--- NET error---");
				break;

			default:

				break;
			}
		}
	};

	/**
	 * Same parsing and cache update as getBannerHandlerWelcome, but it ends by loading and
	 * displaying the carousel.
	 */
	private Handler getBannerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 获取业务ID 和 返回结果
			int actionID = msg.what;
			Object returnObj = msg.obj;

			switch (actionID) {
			case 300: // 网络响应成功的处理
				try {
					// 1.获取原始数据
					String resultObject = (String) returnObj;

					// 2.解析返回数据
					Map<String, Object> resultMap = ResponsePaseUtil
							.getInstance().parseResponse(resultObject);

					if (resultMap == null || resultMap.get("code") == null) {
						return;
					}
					String result = resultMap.get("code").toString();
					if ("1".equals(result)) { // 调用成功，则取调用成功后的内容

						// 更新缓存
						CacheOpt cacheOpt = new CacheOpt();
						String bannerJsonString = cacheOpt.getValue(
								BANNERJSONKEY, context);
						if (bannerJsonString == null) {
							cacheOpt.save(BANNERJSONKEY, (String) returnObj,
									context);
						} else {
							cacheOpt.update(BANNERJSONKEY, (String) returnObj,
									context);
						}

						bannerList = (List<Map<String, Object>>) resultMap
								.get("objlist");

						// The new bannerList is already set, so the worker fetches images for the
						// server data.
						initScrollImageData();
					} else {
						Log.e(TAG, "---get banner data error---");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 310: // 任务执行时异常错误
			case 311: // 业务异常错误
				Log.e(TAG, "--- NET error---");
				break;

			default:

				break;
			}
		}
	};

	/**
	 * Fills bitmapsList directly on the worker thread and sends no message, so scrollImage is not
	 * redrawn from here; images still go through getBannerImage with advertImageHandler as
	 * callback.
	 */
	private void initScrollImageDataWeclcome() {
		/** 加载banner图片 */
		Thread loadAdvDataThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 先清除
				if (!bitmapsList.isEmpty()) {
					bitmapsList.clear();
				}

				Bitmap bitmap;
				if (bannerList != null && !bannerList.isEmpty()) {
					for (Map<String, Object> banner : bannerList) {
						bitmap = GetServerImageProcessor.getInstance()
								.getBannerImage(context,
										banner.get("PIC").toString(),
										banner.get("ID").toString(),
										advertImageHandler);
						bitmapsList.add(bitmap);
					}
				} else {
					// With no banners the list stays cleared and the thread ends.
					return;
				}
			}
		});
		loadAdvDataThread.start();

	}

	// 以上为轮播图

	// 滚动头条
	/**
	 * 获取头条
	 */
	public void getHeadLines() {
		// The reply is handled by hlhandler, which rebuilds the flipper.
		HeadLinesRequest headLinesRequest = new HeadLinesRequest();
		headLinesRequest.getHeadLines(hlhandler);
	}

	@SuppressWarnings("unchecked")
	private Handler hlhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 获取业务ID 和 返回结果
			int actionID = msg.what;
			Object returnObj = msg.obj;

			switch (actionID) {
			case 300: // 网络响应成功的处理
				try {
					// 1.获取原始数据
					String resultObject = (String) returnObj;

					// 2.解析返回数据
					ObjectMapper mapper = new ObjectMapper();
					// Parsed with Jackson directly instead of ResponsePaseUtil.
					Map<String, Object> resultMap = (Map<String, Object>) mapper
							.readValue(resultObject, Map.class);

					if (resultMap != null) {
						// A reply without "code" makes toString throw NullPointerException, which
						// the catch below absorbs; the video handlers behave the same way.
						String result = resultMap.get("code").toString();
						if ("1".equals(result)) { // 调用成功，则取调用成功后的内容
							hlList = (List<Map<String, Object>>) resultMap
									.get("objlist");
							initHeadLines();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 310: // 任务执行时异常错误
			case 311: // 业务异常错误
				// Failure codes show a toast here, while the banner handlers only log them.
				Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

		// Runs inside hlhandler, on the thread its Looper belongs to, after hlList has been
		// replaced.
		private void initHeadLines() {
			/**
			 * 头条item点击事件
			 */
			if (hlList.size() > 0) {
				// Only ever made visible in this class, so a later empty result leaves the strip
				// shown with an empty flipper.
				headline_ll.setVisibility(View.VISIBLE);
			}

			// Earlier views are removed first, so each successful call shows one set of
			// headlines.
			viewFlipper.removeAllViews();
			// One MarqueeTextView per headline, added in list order.
			int flag = 0;
			for (flag = 0; flag < hlList.size(); flag++) {
				MarqueeTextView headlineView = addTextView((String) hlList
						.get(flag).get("TITLE"));
				viewFlipper.addView(headlineView);
				// Autostart and interval are set again on every pass; the same block after the
				// loop also runs when hlList is empty.
				viewFlipper.setAutoStart(true);
				viewFlipper.setFlipInterval(5000);
				if (viewFlipper.isAutoStart() && !viewFlipper.isFlipping()) {
					viewFlipper.startFlipping();
				}

				// index is captured per view; the click reads hlList.get(index) when tapped, so it
				// uses whatever list hlList holds at that moment.
				final int index = flag;
				// The listener is set directly on the view just added for this headline.
				headlineView
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								Util.getDate("yyyyMMddHHmmss");
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// Fixed page title; the headline URL is passed as given, without
								// the username and t parameters that banner links get.
								bundle.putString("title", "今日头条");
								bundle.putString("url", (String) hlList
										.get(index).get("URL"));
								intent.putExtras(bundle);
								// Set on the Intent itself, outside the bundle built above.
								intent.putExtra("allowShare", true);
								intent.setClass(context, WebViewActivity.class);
								context.startActivity(intent);
							}
						});
			}

			viewFlipper.setAutoStart(true);
			viewFlipper.setFlipInterval(5000);
			if (viewFlipper.isAutoStart() && !viewFlipper.isFlipping()) {
				viewFlipper.startFlipping();
			}
		}

	};

	/**
	 * 动态添加滚动头条
	 * 
	 * @param text
	 * @return
	 */
	private MarqueeTextView addTextView(String text) {
		// Builds one headline row: single line with marquee ellipsizing, 16dip text, gray color.
		MarqueeTextView tv = new MarqueeTextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setSingleLine(true);
		// 支持跑马灯效果
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setTextColor(context.getResources().getColor(R.color.gray));
		// The tag holds the headline title.
		tv.setTag(text);
		return tv;
	}

	// 以上为头条

	// 以下为周边路况视频

	/**
	 * 获取视频list
	 */
	public void getHomeVideo() {
		// Requests only when latitude is not exactly 0 and no videos are loaded; once loaded,
		// repeat calls do nothing, while refreshHomeVideo always requests.
		if (Variable.latitude != 0d && videoList.size() == 0) {
			refreshHomeVideo();
		}
	}

	/**
	 * 刷新视频列表
	 */
	public void refreshHomeVideo() {
		// Sends the stored login email and password with the current coordinates as strings and
		// the fixed value "0.01"; hvhandler receives the reply.
		StoreRequest homeVideoRequest = new StoreRequest();
		LoginManager loginManager = new LoginManager(context);
		homeVideoRequest.getPeripheryRoadInfoByHome(
				loginManager.getLoginEmail(), loginManager.getloginPWD(),
				String.valueOf(Variable.latitude),
				String.valueOf(Variable.longitude), "0.01", hvhandler);
	}

	/**
	 * 获取热门视频
	 */
	public void getHotHomeVideo() {
		// Hot-video query with no location or login; queryPointByHotHandler receives the reply.
		StoreRequest homeVideoRequest = new StoreRequest();
		homeVideoRequest.queryPointByHot(queryPointByHotHandler);
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("HandlerLeak")
	private Handler queryPointByHotHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 获取业务ID 和 返回结果
			int actionID = msg.what;
			Object returnObj = msg.obj;

			switch (actionID) {
			case 300: // 网络响应成功的处理
				try {
					// 1.获取原始数据
					String resultObject = (String) returnObj;

					// 2.解析返回数据
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> resultMap = (Map<String, Object>) mapper
							.readValue(resultObject, Map.class);

					if (resultMap != null) {
						String result = resultMap.get("code").toString();
						if ("1".equals(result)) { // 调用成功，则取调用成功后的内容

							// 查询到的位置代码为小写
							List<Map<String, Object>> LowerCaseVideoList = (List<Map<String, Object>>) resultMap
									.get("objlist");
							// Cleared in place rather than replaced, so the previous adapter and
							// click listener keep the same list object until initVideo installs
							// new ones.
							videoList.clear();

							// Keys from this query come back lower or camel case and are
							// upper-cased with the default locale, e.g. "pointName" becomes
							// "POINTNAME", except visitCount and commentCount, which keep their
							// spelling.
							for (Map<String, Object> mapArray : LowerCaseVideoList) {
								Map<String, Object> upperCaseVideoMap = new HashMap<String, Object>();
								Iterator iter = mapArray.keySet().iterator();
								while (iter.hasNext()) {
									String key = (String) iter.next();
									if (key.equals("visitCount")
											|| key.equals("commentCount")) {
										upperCaseVideoMap.put(key,
												mapArray.get(key));
									} else {
										upperCaseVideoMap.put(
												key.toUpperCase(Locale
														.getDefault()),
												mapArray.get(key));
									}
								}
								videoList.add(upperCaseVideoMap);
							}

							initVideo();
						}
					} else {
						// Leaves the switch, so onRefreshComplete below still runs.
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 310: // 任务执行时异常错误
			case 311: // 业务异常错误
				break;
			default:
				break;
			}

			// Reached for every message code, success or failure, so the pull-to-refresh indicator
			// always stops.
			pListView.onRefreshComplete();
		}
	};

	private Handler hvhandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 获取业务ID 和 返回结果
			int actionID = msg.what;
			Object returnObj = msg.obj;

			switch (actionID) {
			case 300: // 网络响应成功的处理
				try {
					// 1.获取原始数据
					String resultObject = (String) returnObj;

					// 2.解析返回数据
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> resultMap = (Map<String, Object>) mapper
							.readValue(resultObject, Map.class);

					if (resultMap != null) {
						String result = resultMap.get("code").toString();
						if ("1".equals(result)) { // 调用成功，则取调用成功后的内容
							// Takes the server list as returned, keys unchanged, replacing the
							// reference instead of refilling it.
							videoList = (List<Map<String, Object>>) resultMap
									.get("objlist");
							initVideo();
						}
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 310: // 任务执行时异常错误
			case 311: // 业务异常错误
				break;
			default:
				break;
			}

			pListView.onRefreshComplete();
		}
	};

	/**
	 * Each call makes a new adapter over the current videoList and gives the click listener the
	 * same list, so a tapped row maps to the same item.
	 */
	private void initVideo() {
		VideoAdapter videoAdapter = new VideoAdapter(context, videoList,
				listView);
		listView.setAdapter(videoAdapter);
		listView.setOnItemClickListener(new VideoOnItemClickListener(
				(Activity) context, videoList));

	}

	// 以上为视频

	/**
	 * 初始化菜单栏的数据
	 * 
	 * @return
	 */
	public List<Map<String, Object>> initMenuData() {
		// Each entry is a map with menuID, bitmap, menuName, menuDesc and actionType, plus usually
		// an action string such as "BlackTailActivity.class"; bitmaps are decoded again on every
		// call.
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();

		Map<String, Object> menuMap = null;
		Bitmap bitmap;

		// 黑尾巴
		menuMap = new HashMap<String, Object>();
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_blacktail);
		menuMap.put("menuID", 1);
		menuMap.put("bitmap", bitmap);
		menuMap.put("menuName", "黑尾巴");
		menuMap.put("menuDesc", "举报不环保的车辆");
		menuMap.put("actionType", 1);// 0:不操作 1:操作本程序 2:启动其他程序
		menuMap.put("action",
				BlackTailActivity.class.getSimpleName() + ".class");
		// 语音搜索
		Map<String, Object> menuMap2 = new HashMap<String, Object>();
		Bitmap voice = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_voice);
		menuMap2.put("menuID", 2);
		menuMap2.put("bitmap", voice);
		menuMap2.put("menuName", "路况搜索");
		menuMap2.put("menuDesc", "搜索路况");
		menuMap2.put("actionType", 1);
		menuMap2.put("action", VoiceSearchActivity.class + ".class");
		// 路况上报
		Map<String, Object> menuMap3 = new HashMap<String, Object>();
		Bitmap report = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_report);
		menuMap3.put("menuID", 3);
		menuMap3.put("bitmap", report);
		menuMap3.put("menuName", "路况上报");
		menuMap3.put("menuDesc", "路况上报");
		menuMap3.put("actionType", 1);
		menuMap3.put("action", TrafficReportActivity.class.getSimpleName()
				+ ".class");
		// 实时路况
		Map<String, Object> menuMap4 = new HashMap<String, Object>();
		Bitmap marker = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_marker);
		menuMap4.put("menuID", 4);
		menuMap4.put("bitmap", marker);
		menuMap4.put("menuName", "行车轨迹");
		menuMap4.put("menuDesc", "全市实时路况地图");
		menuMap4.put("actionType", 1);
		menuMap4.put("action", TrafficMapActivity.class.getSimpleName()
				+ ".class");
		// 摇一摇功能
		Map<String, Object> menuMap5 = new HashMap<String, Object>();
		Bitmap shake = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_shake);
		menuMap5.put("menuID", 5);
		menuMap5.put("bitmap", shake);
		menuMap5.put("menuName", "摇一摇");
		menuMap5.put("menuDesc", "摇一摇搜索");
		menuMap5.put("actionType", 1);
		menuMap5.put("action", TrafficMapActivity.class.getSimpleName()
				+ ".class");
		// 新闻资讯
		Map<String, Object> menuMap6 = new HashMap<String, Object>();
		Bitmap news = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_news);
		menuMap6.put("menuID", 6);
		menuMap6.put("bitmap", news);
		menuMap6.put("menuName", "新闻资讯");
		menuMap6.put("menuDesc", "新闻资讯");
		menuMap6.put("actionType", 2);
		menuMap6.put("action", WebViewActivity.class.getSimpleName() + ".class");

		Map<String, Object> menuMap7 = new HashMap<String, Object>();
		Bitmap bus = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_bus);
		menuMap7.put("menuID", 7);
		menuMap7.put("bitmap", bus);
		menuMap7.put("menuName", "实时公交");
		menuMap7.put("menuDesc", "实时公交");
		menuMap7.put("actionType", 1);
		menuMap7.put("action",
				LineDetailActivity.class.getSimpleName() + ".class");
		// 积分商城
		Map<String, Object> menuMap8 = new HashMap<String, Object>();
		Bitmap store = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_store);
		menuMap8.put("menuID", 8);
		menuMap8.put("bitmap", store);
		menuMap8.put("menuName", "积分商城");
		menuMap8.put("menuDesc", "积分商城");
		menuMap8.put("actionType", 2);
		menuMap8.put("action", WebViewActivity.class.getSimpleName() + ".class");
		// 车辆监控
		Map<String, Object> menuMap9 = new HashMap<String, Object>();
		Bitmap guard = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.menu_vehicleguard);
		menuMap9.put("menuID", 9);
		menuMap9.put("bitmap", guard);
		menuMap9.put("menuName", "车辆监控");
		menuMap9.put("menuDesc", "车辆监控");
		// No "action" key is put for this entry, so a lookup of it returns null.
		menuMap9.put("actionType", 1);
		// 智行班车
		Map<String, Object> menuMapBus = new HashMap<String, Object>();
		Bitmap bitmapBus = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.menu_regularbus);
		menuMapBus.put("menuID", 10);
		menuMapBus.put("bitmap", bitmapBus);
		menuMapBus.put("menuName", "智行班车");
		menuMapBus.put("menuDesc", "智行班车");
		menuMapBus.put("actionType", 1);
		menuMapBus.put("action",
				RegularBusActivity.class.getSimpleName() + ".class");

		// 自助移车
		Map<String, Object> menuMapMoveCar = new HashMap<String, Object>();
		Bitmap bitmapMoveCar = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.menu_movecar);
		menuMapMoveCar.put("menuID", 11);
		menuMapMoveCar.put("bitmap", bitmapMoveCar);
		menuMapMoveCar.put("menuName", "自助移车");
		menuMapMoveCar.put("menuDesc", "自助移车");
		menuMapMoveCar.put("actionType", 1);
		menuMapMoveCar.put("action",
				MoveCarActivity.class.getSimpleName() + ".class");

		// 语音播报
		Map<String, Object> menuMapVoice = new HashMap<String, Object>();
		Bitmap bitmapVoice = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.menu_voice_off);
		menuMapVoice.put("menuID", 12);
		menuMapVoice.put("bitmap", bitmapVoice);
		menuMapVoice.put("menuName", "语音播报");
		menuMapVoice.put("menuDesc", "语音播报");
		// actionType 0, and no action key.
		menuMapVoice.put("actionType", 0);

		// 将同类型数据对象保存List中
		menuList.add(menuMap6);// 1
		menuList.add(menuMap4);// 2
		menuList.add(menuMap3);// 3
		menuList.add(menuMapVoice);// 4
		menuList.add(menuMap5);// 5
		menuList.add(menuMap9);// 6
		menuList.add(menuMapBus);// 7
		menuList.add(menuMap);// 8

		return menuList;
	}

}
