/*
 * Shows one web page in a WebView, configured from the launching intent's title, header, url and
 * allowShare extras, and exposes this activity to page scripts as javatojs so pages can clear the
 * session, read the SSO token, share, or open native login, binding and video screens. Each page
 * load shows a loading dialog and starts a 30-second timer. Finishing the load cancels the timer,
 * while an error or the timer firing swaps in the bundled exception page. Links to another host
 * open outside the app, and getInstance returns the most recently created instance.
 */
package com.norvitia.traffic.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.activity.bindcar.BindCarsActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description webView页面
 */
public class WebViewActivity extends BaseActivity{
	private static final String TAG = WebViewActivity.class.getSimpleName();
	private WebView webview = null;
	private Context mContext;
	private String title, url;
	private Button sharebtn;
	private boolean allowShare = false;
	/**
	 * Set in onCreate and never cleared here, so it may point at an activity that has already
	 * finished.
	 */
	private static WebViewActivity sInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		sInstance = this;
		setContentView(R.layout.webview_activity);
		webview = (WebView) findViewById (R.id.webview);
		// The launching intent must carry extras, since the bundle is read without a null check;
		// url may be missing, in which case nothing loads.
		Bundle bundle = getIntent().getExtras();
		allowShare = getIntent().getBooleanExtra("allowShare", false);
		title = bundle.getString("title");
		// header overrides title for the top bar, e.g. title "News" with no header gives a bar
		// reading News.
		activityTitle=bundle.getString("header");
		if(activityTitle==null){
			activityTitle=title;
		}
		url = bundle.getString("url");
		showTop(activityTitle, null);
		// The client and bridge are installed before the first loadUrl so the first page already
		// gets the dialog, the timer and javatojs.
		setWebview();
		if (url != null && !"".equals(url)) {
			Log.d(TAG, "---url is " + url);
			loadUrl(url);
		}
		sharebtn = (Button) findViewById (R.id.btnShare);
		if (allowShare) {
			sharebtn.setVisibility(View.VISIBLE);
			sharebtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					share();
				}
			});
		}

		Button backBtn = (Button) findViewById (R.id.btn_back);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through page history first and closes only when there is none; unlike
                // the hardware key, it does not skip the exception page.
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }

            }
        });
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setWebview() {
		webview.setWebViewClient(new webViewClient ());
		// 设置支持javascript
		webview.getSettings().setJavaScriptEnabled(true);
		// Every page is fetched from the network rather than the cache.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		// 设置数据库正常使用
		webview.getSettings().setDatabaseEnabled(true);

		// 设置支持Dom storage API
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setGeolocationEnabled (true);

		// Registers this activity itself, so each @JavascriptInterface method below is callable as
		// javatojs.name(...); such calls arrive off the main thread, which is why the methods
		// touching the WebView post to it.
		webview.addJavascriptInterface(this, "javatojs");

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(
					String origin, GeolocationPermissions.Callback callback) {
				// Grants location to the requesting origin without a prompt; false means the grant
				// is not remembered, so later requests call this again.
				callback.invoke(origin, true, false);
			}
		});

		webview.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// Consuming every long press suppresses the WebView's text selection and context
				// menu.
				return true;
			}
		});
		// 设置键盘不自动弹出覆盖输入框
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	private void loadUrl(String url){
		webview.loadUrl(url);
	}
	/** * 分享图片和文本 * **/
	private void share() {
		ShareContent picContent = new ShareContent();
		// Joins title, page url and a localized suggestion with single spaces; the image is a
		// local PNG under the app's SD card path.
		String shareText = title + " " + url + " "+getString(R.string.suggest_member_activity);
		picContent.setContent(shareText);
		picContent.setTitle(title);
		picContent.addImageByLocalUrl(FusionCode.SDCARD_FILE_PATH +"/zxnj_erweima.png");
		pic_share_theme_style(picContent);
		StatService.onEvent(mContext, "InfoShared", "新闻活动");
		StatService.onEvent(mContext, "ShareMemberActivity",
				Variable.DEVICE_ID);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// On the exception page the key moves two history entries back instead of one; if that
			// is not possible, nothing is consumed and the default handling runs.
			if ("file:///android_asset/exception.html".equals(webview.getUrl())) {
				if (webview.canGoBackOrForward(-2)) {
					webview.goBackOrForward(-2);
					return true;
				}
			}else if (webview.canGoBack()) {
				webview.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onResume() {
        super.onResume();
        /**
		 * 执行页面统计
		 * */
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs the page's own clearSession script on every pause.
        webview.loadUrl ("javascript:clearSession()");
        /**页面统计*/
        StatService.onPause(this);
    }

    /**
     * 主界面不存在时清除会话并重新打开主界面
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing this page reopens the main group as a new task only when no main group instance
        // exists.
        MainActivityGroup group  = MainActivityGroup.getInstance();
        if (group == null) {
            webview.loadUrl("javascript:clearSession()");
            Intent intent = new Intent();
            intent.setClass(this, MainActivityGroup.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

	class webViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			closeNetDialog();
			// A cancelled Timer cannot be reused, so onPageStarted creates a fresh one for each
			// load.
			timer.cancel();
			timer.purge();
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
			if (webview != null) {
				// The dialog is skipped while finishing, and a failure to show it is only logged,
				// so the load continues either way.
				if (mContext != null && !((Activity) mContext).isFinishing()) {
					try {
						showNetDialog(R.string.loading,R.string.net_work_request_str);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				// 30秒内未加载完成则显示异常页面
				timer = new Timer();
				final Runnable tt = new Runnable() {
					@Override
					public void run() {
						// At the deadline, progress below 100 counts as a stalled load, e.g. 80
						// redirects to the exception page; the URL check keeps that page from
						// reloading itself.
						int progress = webview.getProgress();
						if(progress < 100) {
							if(!"file:///android_asset/exception.html".equals(webview.getUrl())) {
								webview.stopLoading();
								webview.loadUrl("file:///android_asset/exception.html");
								Log.e ("timer", "load 404");
							}
							closeNetDialog();
						}
					}
				};
				// 计时器在后台线程，WebView只能在主线程调用
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(tt);
					}
				}, 30 * 1000);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		    // Same redirect as the timeout, guarded so an error on the exception page itself does
		    // not reload it again.
		    if(!"file:///android_asset/exception.html".equals(webview.getUrl())) {
                webview.stopLoading();
                webview.loadUrl("file:///android_asset/exception.html");
            }
			closeNetDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String mUrl) {
			// 只有打开的网站留在带javatojs接口的页面中，其他网站交给浏览器
			if (!TextUtils.equals(Uri.parse(mUrl).getHost(), Uri.parse(url).getHost())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			// Returning true in both branches means the WebView's default navigation is never
			// used; same-host links load here explicitly.
			view.loadUrl(mUrl);
			return true;
		}
	}
    public static WebViewActivity getInstance(){
        return sInstance;
    }
	//清除session
	@JavascriptInterface
	public void clearSession() {
		if (webview != null) {
			webview.post(new Runnable() {
				public void run() {
					webview.clearHistory();
					webview.clearCache(true);
                    // createInstance must run before getInstance; only session cookies are
                    // removed, and clearCache(true) also deletes disk files.
                    if (CookieSyncManager.createInstance(mContext) != null) {
                        CookieSyncManager.getInstance().startSync();
                        CookieManager.getInstance().removeSessionCookie();
                    }
				}
			});
		}
	}
	//跳转至登录页面
	@JavascriptInterface
	public void goToLogin(String url) {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, LoginActivity.class);
		// Passes the requested url and action code 4 to the login screen, then finishes so back
		// does not return here.
		mIntent.putExtra("com.norvitia.traffic.actionAfterLogin",4);
		mIntent.putExtra("url", url);
		startActivity(mIntent);
		finish();
	}
	//跳转至绑定页面
	@JavascriptInterface
	public void goToBrandPhone(String url){
		// The url argument is ignored; this page closes once the binding screen starts.
		startActivity(new Intent(mContext, BindMobileActivity.class));
		finish();
	}
	//绑定车牌
	@JavascriptInterface
	public void goToBrandCar(String url){
		// The url argument is ignored here as well.
		startActivity(new Intent(mContext, BindCarsActivity.class));
		finish();
	}
	// 结束WebViewActivity
	@JavascriptInterface
	public void finishWebView() {
		finish();
	}

	/**
	 * Sso跳转
	 */
	@JavascriptInterface
	public void SSofunction() {
		// The token is read on the calling thread and placed between single quotes in a
		// javascript: URL, so showMap receives it as a string.
		final String token = Variable.token;
		webview.post(new Runnable() {
			public void run() {
				webview.loadUrl("javascript:showMap('"+token+"')");
			}
		});
	}

	/**
	 * Sso跳转补充方法
	 * @return
	 */
	@JavascriptInterface
	public String getSSoToken(){
		// Synchronous alternative to SSofunction: the script receives the token as a return value.
		return Variable.token;
	}

	/**
	 * 跳转Android原生视频监控***
	 * @param DISPLAY_NAME
	 * @param imageUrl
	 * @param LATITUDE
	 * @param LONGITUDE
	 * @param DIRECTION
	 * @param SPEED
	 */
	@JavascriptInterface
	public void goToVideo(String DISPLAY_NAME,String imageUrl,String LATITUDE,String LONGITUDE,String DIRECTION,String SPEED){
		// Nothing happens unless all six values pass Util.isStringEmpty; imageUrl is relative and
		// gets SERVER_IMAGE_URL prepended, e.g. "a.jpg" becomes that prefix followed by a.jpg.
		if(!Util.isStringEmpty(DISPLAY_NAME)&&
			!Util.isStringEmpty(imageUrl)&&
			!Util.isStringEmpty(LATITUDE)&&
			!Util.isStringEmpty(LONGITUDE)&&
			!Util.isStringEmpty(DIRECTION)&&
			!Util.isStringEmpty(SPEED)){
			Intent mIntent = new Intent(mContext,VideoPointViewActivity.class);
			mIntent.putExtra("DISPLAY_NAME",DISPLAY_NAME);
			mIntent.putExtra("imageUrl",Variable.SERVER_IMAGE_URL+imageUrl);
			mIntent.putExtra("LONGITUDE",LONGITUDE);
			mIntent.putExtra("LATITUDE",LATITUDE);
			mIntent.putExtra("DIRECTION",DIRECTION);
			mIntent.putExtra("SPEED",SPEED);
			startActivity(mIntent);
		}
	}

	/**
	 * 跳转附近摄像头页面
	 * @param lat
	 * @param lng
	 */
	@JavascriptInterface
	public void goToNear(Double lat,Double lng){
		if(lat !=null && lng !=null){
			// Opens the same video screen as goToVideo, but in map mode centred on the given
			// coordinates.
			Intent mIntent = new Intent(mContext,VideoPointViewActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("launch_type", "map");
			mBundle.putDouble("lat", lat);
			mBundle.putDouble("lng", lng);
			mIntent.putExtras(mBundle);
			startActivity(mIntent);
		}
	}

	/**
	 * 跳转到分享
	 */
	@JavascriptInterface
	public void goToShare(String appType,String title, String content,
			String imgurl) {
		String appTypeName = "";
		// Only appType 1001 gets a named analytics label, other values log an empty one, and a
		// null appType throws here.
		if (appType.equals("1001")) {
			appTypeName = "聚车商分享";
		}
		ShareContent picContent = new ShareContent();
		picContent.setContent(content);
		picContent.setTitle(title);
		// Unlike share(), the image is a remote URL supplied by the page.
		picContent.addImageByRemoteUrl(imgurl);
		pic_share_theme_style(picContent);
		StatService.onEvent(this, "InfoShared", appTypeName);
	}

	@JavascriptInterface
	public void clearHistory(){
		webview.post(new Runnable() {
			public void run() {
				webview.clearHistory();
			}
		});
	}

	@JavascriptInterface
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts; no active network yields false.
		return ni != null && ni.isConnectedOrConnecting();
	}
	
	/**
	 * Initialized once so onPageFinished has a timer to cancel before any onPageStarted; each load
	 * replaces it.
	 */
	Timer timer = new Timer(); 
}
