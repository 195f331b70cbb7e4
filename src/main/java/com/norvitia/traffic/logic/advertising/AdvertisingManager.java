/*
 * Shows server-provided advertisement images in an Activity's views, using the ad entry whose
 * PLACE matches a requested place ID. Ad data is the JSON reply of AdRequest, kept in CacheOpt
 * under the key "adJson". showAd first shows what is cached, then asks for fresh data, rewrites
 * the cache and binds the image and click target again. Image files come through
 * GetServerImageProcessor and are decoded from FusionCode.ECMC_FILE_PATH, and a click opens
 * WebViewActivity with the ad's URL and TITLE. adList is shared: each parsed reply replaces it,
 * and the thread in getAdImage reads it.
 */
package com.norvitia.traffic.logic.advertising;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.download.GetServerImageProcessor;
import com.norvitia.traffic.service.download.ImageObj;
import com.norvitia.traffic.service.request.AdRequest;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 广告逻辑处理 通过广告ID来判断 广告在那个界面显示
 */
public class AdvertisingManager {

	private String TAG = AdvertisingManager.class.getSimpleName();
	private Activity activity = null;
	/**
	 * Holds "objlist" from the last parsed reply; each entry is read for PIC, PLACE, URL and
	 * TITLE.
	 */
	private List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();
	@SuppressWarnings("unused")
	private AsyncImageLoader asyncImageLoader ;
	private ImageView iv_ad = null ;
	
	public AdvertisingManager(Activity activity) {
		this.activity = activity;
	}

	//广告跳转webview 跳转到url 标题
	private void jumpToWebview(String url, String title) {
		// No navigation happens when either the url or the title is empty.
		if (Util.isStringEmpty(url) || Util.isStringEmpty(title)) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		String timeNow = Util.getDate("yyyyMMddHHmmss");
		// The query is appended with "?", or "&" when the url has one, e.g. ".../ad" becomes
		// ".../ad?username=U&t=T", where T is the current time as 14 digits (yyyyMMddHHmmss).
		bundle.putString("url", url + (url.contains("?") ? "&" : "?") + "username="
				+ LoginManager.getEncryptingCodeUserIUID() + "&t=" + timeNow);
		// Passed to WebViewActivity as a false "allowShare" extra.
		intent.putExtra("allowShare", false);
		intent.putExtras(bundle);
		intent.setClass(activity, WebViewActivity.class);
		activity.startActivity(intent);
	}
	
	
	/**
	 * 根据ID 显示该放置的广告
	 * @param placeID 广告放置位置的ID
	 * @param rl_ad  该放置广告位置 
	 */
	public void showAdByPlaceID(int placeID ,RelativeLayout rl_ad,ImageView iv_ad) {
		// Delegates to the private three-argument showAd, which reads the cache first and then the
		// network.
		showAd(placeID,rl_ad,iv_ad);
	}
	
	
	/**
	 * 关闭广告
	 */
	private void hideAd(RelativeLayout rl_ad) {
		if(rl_ad == null ){
			return ;
		}
		if (!rl_ad.isShown()) {
			rl_ad.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示广告
	 */
	private void showAd(RelativeLayout rl_ad) {
		if (rl_ad == null) {
			return;
		}
		// isShown() is also false when the view or an ancestor is hidden or detached, so the view
		// is set VISIBLE in those cases too.
		if (!rl_ad.isShown()) {
			rl_ad.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 打开广告开关
	 */
	private void openAd() {
		// Variable.ADSWITCH is a shared static flag; these two methods only set it.
		Variable.ADSWITCH = true; 
	}
	
	/**
	 * 关闭广告开关
	 */
	private void closeAd() {
		Variable.ADSWITCH = false; 
	}
	
	/**
	 * 显示欢迎广告
	 * @param adID
	 * @param rl_ad
	 */
	public void showWelcomeAd(int adID,RelativeLayout rl_ad){
		
		// Reads only the cached reply and sends no request; getAdDataWelcome is what fills the
		// cache.
		CacheOpt cacheOpt = new CacheOpt();
		String resposneInfo = cacheOpt.getValue(ADJSONKEY,activity);
		Map<String, Object> resposneMap = ResponsePaseUtil.getInstance().parseResponse(resposneInfo);
		
		if (resposneMap == null || resposneMap.get("code") == null) {
			return;
		}
		String respCode = resposneMap.get("code").toString();
		Drawable drawable = null;
		if ("1".equals(respCode)) {
			adList = (List<Map<String, Object>>) resposneMap.get("objlist");
			if (adList == null || adList.isEmpty()) {
				return;
			}
			for (Map<String, Object> map : adList) {
				String tempPic = map.get("PIC").toString();
				String ImageName = map.get("PIC").toString();
				// Keeps the last path segment without its extension, e.g. ".../img/a12.jpg" gives
				// "a12". A PIC with no "." after the last "/" is skipped.
				if (tempPic.lastIndexOf(".") <= tempPic.lastIndexOf("/")) {
					continue;
				}
				ImageName = ImageName.substring(tempPic.lastIndexOf("/") + 1,
						tempPic.lastIndexOf("."));
				// PLACE is compared as a string, e.g. adID 3 matches "3"; only the first matching
				// entry is used.
				if (map.get("PLACE").equals(String.valueOf(adID))) {
					// A name like "a12" becomes "ad_a12.png", read from FusionCode.ECMC_FILE_PATH.
					ImageName = "ad_" + ImageName + ".png";
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// inPurgeable lets the system reclaim the decoded pixels when memory runs low.
					opts.inPurgeable = true;
					Bitmap adBitmap = BitmapFactory.decodeFile(FusionCode.ECMC_FILE_PATH+ImageName, opts);
					// decodeFile gives null when the file is absent or unreadable; the background
					// is then left as it was.
					drawable = adBitmap == null ? null : new BitmapDrawable(adBitmap);
					if (drawable!=null) {
						rl_ad.setBackgroundDrawable(drawable);
					}
					break;
				}
			}
		}
		
	}
	
	/**
	 * 显示广告
	 * @param adID 广告ID
	 * @param rl_ad 广告放置的位置
	 * @param iv_ad 广告
	 */
	private void showAd(int adID,RelativeLayout rl_ad,ImageView iv_ad) {
		try {
			asyncImageLoader  = new AsyncImageLoader() ;
			//广告信息策略 : 每次从本地取出广告信息显示在界面上 然后取更新广告数据 ，再次把广告信息更新到 本地中
			CacheOpt cacheOpt = new CacheOpt();
			String resposneInfo = cacheOpt.getValue(ADJSONKEY,activity);
			
			// The container is made visible before the cache is checked, so it shows even when no
			// ad matches.
			showAd(rl_ad);
			Map<String, Object> resposneMap = ResponsePaseUtil.getInstance().parseResponse(resposneInfo);
			if (resposneMap == null || resposneMap.get("code") == null) {
				return;
			}
			String respCode = resposneMap.get("code").toString();
			if ("1".equals(respCode)) {
				adList = (List<Map<String, Object>>) resposneMap.get("objlist");
				if (adList == null || adList.isEmpty()) {
					return;
				}
				String tempPic = null;
				for (Map<String, Object> map : adList) {
					tempPic = map.get("PIC").toString();
					String ImageName = map.get("PIC").toString();
					ImageName = ImageName.substring(tempPic.lastIndexOf("/") + 1,tempPic.lastIndexOf("."));

					if (map.get("PLACE").equals(String.valueOf(adID))) {
						// Whatever bitmap getAdImage returns is set right away; advertImageHandler
						// only logs downloads.
						Bitmap bitmap = GetServerImageProcessor.getInstance()
								.getAdImage(activity, tempPic, ImageName,
										advertImageHandler);
						iv_ad.setImageBitmap(bitmap);
						final Map<String, Object> mTempMap = map;
						iv_ad.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								jumpToWebview(mTempMap.get("URL").toString(),
										mTempMap.get("TITLE").toString());
							}
						});
						break; //找到该放置位置的广告后 跳出循环
					}
				}
			}
			// Runs after the cached ad is shown; its reply rewrites the cache and binds iv_ad
			// again. An exception before this line skips the request.
			getAdData(adID,rl_ad,iv_ad);
		} catch (Exception e) {
			Log.e(TAG, "---showAd ERROR---");
			e.printStackTrace();
		} 
	}
	
	/**
	 * The CacheOpt key under which the raw ad reply string is stored.
	 */
	private String ADJSONKEY = "adJson";
	
	/**
	 * 获取广告信息 欢迎界面
	 */
	public void getAdDataWelcome() {
		// The reply goes to adWelcomeHandler, which caches it and starts downloading every ad
		// image.
		AdRequest adRequest = new AdRequest();
		adRequest.getAdData(adWelcomeHandler);
	}
	
	private Handler adWelcomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			Log.d(TAG, "---adWelcomeHandler msg is"+object);
			switch (what) {
			case 300:
				try {
					String resposneStr = (String) object;
					Map<String, Object> resposneMap = ResponsePaseUtil
							.getInstance().parseResponse(resposneStr);
					if (resposneMap == null || resposneMap.get("code") == null) {
						return;
					}
					String code = resposneMap.get("code").toString();
					String respmsg = resposneMap.get("msg") == null ? "" : resposneMap.get("msg").toString();
					if ("1".equals(code)) {
						//广告信息策略 : 每次从本地取出广告信息显示在界面上 然后取更新广告数据 ，再次把广告信息更新到 本地中
						CacheOpt cacheOpt = new CacheOpt();
						String resposneInfo = cacheOpt.getValue(ADJSONKEY,activity);
						// save is used when nothing is cached yet, update otherwise, so the key
						// holds exactly the newest successful reply.
						if(resposneInfo == null ){
							//保存广告信息
							cacheOpt.save(ADJSONKEY, resposneStr,activity);
						}else{
							//更新广告信息
							cacheOpt.update(ADJSONKEY, resposneStr,activity);
						}
						//广告数据处理  重置当前广告 
						adList = (List<Map<String, Object>>) resposneMap.get("objlist");
						// Downloads the images for all entries, not just one place, on a
						// background thread.
						getAdImage();//下载广告图片
					}
				} catch (Exception e) {
					Log.e(TAG, "---adWelcomeHandler error---");
					e.printStackTrace();
				}
				break;

			case 310:
			case 311:
				Log.e(TAG, "--- NET error---");
				break;
			}

		}
	};

	/**
	 * 获取广告信息
	 */
	public void getAdData(final int adID, final RelativeLayout rl_ad,final ImageView iv_ad) {
		AdRequest adRequest = new AdRequest();
		// The anonymous Handler keeps adID and iv_ad for the reply; rl_ad is captured but not used
		// in it.
		adRequest.getAdData(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				Object object = msg.obj;
				Log.d(TAG, "---adHandler msg is"+object);
				switch (what) {
				case 300:
					try {
						String resposneStr = (String) object;
						Map<String, Object> resposneMap = ResponsePaseUtil
								.getInstance().parseResponse(resposneStr);
						if (resposneMap == null || resposneMap.get("code") == null) {
							return;
						}
						String code = resposneMap.get("code").toString();
						String respmsg = resposneMap.get("msg") == null ? "" : resposneMap.get("msg").toString();
						if ("1".equals(code)) {
							//广告信息策略 : 每次从本地取出广告信息显示在界面上 然后取更新广告数据 ，再次把广告信息更新到 本地中
							CacheOpt cacheOpt = new CacheOpt();
							String resposneInfo = cacheOpt.getValue(ADJSONKEY,activity);
							if(resposneInfo == null ){
								//保存广告信息
								cacheOpt.save(ADJSONKEY, resposneStr,activity);
							}else{
								//更新广告信息
								cacheOpt.update(ADJSONKEY, resposneStr,activity);
							}
							//广告数据处理  重置当前广告 
							adList = (List<Map<String, Object>>) resposneMap.get("objlist");
							// An empty list returns after the cache has already been rewritten,
							// leaving the earlier image and listener on iv_ad.
							if (adList == null || adList.isEmpty()) {
								return;
							}
							String tempPic = null;
							for (Map<String, Object> map : adList) {
								tempPic = map.get("PIC").toString();
								String ImageName = map.get("PIC").toString();
								ImageName = ImageName.substring(tempPic.lastIndexOf("/") + 1,tempPic.lastIndexOf("."));
								if(map.get("PLACE").equals(String.valueOf(adID))){
									GetServerImageProcessor.getInstance().getAdImage(activity, tempPic, ImageName, new Handler() {
										public void handleMessage(Message msg) {
											int what = msg.what;
											ImageObj img = (ImageObj) msg.obj;
											switch (what) {
											// 11111 signals a finished download; the ImageObj name
											// is used as the file name under ECMC_FILE_PATH.
											case 11111:
												String tag = img.getName();
												BitmapFactory.Options opts = new BitmapFactory.Options();
												opts.inPurgeable = true;
												Bitmap bitmap = BitmapFactory.decodeFile(FusionCode.ECMC_FILE_PATH+tag, opts);  
												iv_ad.setImageBitmap(bitmap);
												break;
											default:
												break;
											}
											super.handleMessage(msg);
										};
										});
									// Replacing the listener makes clicks follow the fresh entry
									// rather than the cached one.
									final Map<String, Object> mTempMap = map;
									//广告点击事件
									iv_ad.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											jumpToWebview(mTempMap.get("URL")
															.toString(), mTempMap
															.get("TITLE")
															.toString());
										}
									});
									break; //找到该放置位置的广告后 跳出循环
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "---adHandler error---");
						e.printStackTrace();
					}
					break;

				case 310:
				case 311:
					Log.e(TAG, "--- NET error---");
					break;
				}

			}
		});
	}

	/**
	 * 广告图片处理 加载放在线程中进行
	 */
	private Handler loadAdvImageHandler = new Handler() {
		// Only logs the 11111 message sent after the download loop in getAdImage.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11111:
				try {
					Log.e(TAG, "---all ad download image ok---");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};

	/**
	 * 广告图片下载处理 加载广告图片 : 为了更好的用户体验 广告的图片放在线程中进行下载
	 */
	private Handler advertImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			ImageObj img = (ImageObj) msg.obj; 
			switch (what) {
			case 11111:
				String tag = img.getName();
				Log.i(TAG, "---ad image "+tag+" downloaded ok---");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * 获取广告图片 通过获取广告的数据 解析广告图片url 通过url获取广告图片 更新 进UI
	 */
	public void getAdImage() {
		Thread loadAdvDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread while the Handlers may replace adList; PIC values without
				// a "." after the last "/" are skipped.
				if (adList != null && !adList.isEmpty()) {
					for (Map<String, Object> map : adList) {
						String tempPic = map.get("PIC").toString();
						String ImageName = map.get("PIC").toString();
						if (tempPic.lastIndexOf(".") <= tempPic.lastIndexOf("/")) {
							continue;
						}
						ImageName = ImageName.substring(
								tempPic.lastIndexOf("/") + 1,tempPic.lastIndexOf("."));
						GetServerImageProcessor.getInstance().getAdImage(activity, tempPic, ImageName,
										advertImageHandler);
					}
				}
				// A Handler made with its no-argument constructor posts to the Looper of the
				// thread that created it, so this message is handled there rather than on the
				// download thread.
				Message message = new Message();
				message.what = 11111;
				loadAdvImageHandler.sendMessage(message);
			}
		});
		loadAdvDataThread.start();
	}

}
