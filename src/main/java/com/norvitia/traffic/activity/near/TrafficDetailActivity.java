/*
 * Shows one traffic notice. It reads the road name, direction, coordinates, duration text and
 * content from the launching intent's extras, fills three text views and loads a bundled map page
 * into a WebView. The page calls back through the "javatojs" bridge. Callfunction then posts a
 * message, and the main-thread handler calls the page's showMap with level 0 and the two
 * coordinates. initView must run before initData, because initData writes into the views that
 * initView looks up. onDestroy destroys the WebView and nulls the field, so a handler message that
 * arrives later skips the map call.
 */
package com.norvitia.traffic.activity.near;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;

public class TrafficDetailActivity extends BaseActivity {
	private WebView webview;
	private TextView title_txt;
	private TextView tip_txt;
	private TextView detail_txt;
	/**
	 * These defaults survive only when there are no extras at all: with a bundle present,
	 * getString returns null for a missing key and replaces the default.
	 */
	private String roadName = "";
	private String direction = "";
	private String lng = "0";
	private String lat = "0";
	private String keepdate = "";
	private String content = "";

	Context mContext;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_detail);
		Bundle bundle = getIntent().getExtras();
		showTop("城市交通管制","");
		initView();
		// If getExtras returns null, the first getString throws a NullPointerException that is
		// caught here, so all defaults stay and initData still runs.
		try {
			roadName = bundle.getString("DISPLAY_NAME");
			direction = bundle.getString("DIRECTION");
			lng = bundle.getString("LONGITUDE");
			lat = bundle.getString("LATITUDE");
			keepdate = bundle.getString("KEEPDATEDES");
			content =  bundle.getString("CONTENT");
		} catch (Exception e) {
			e.printStackTrace();
		}
		initData();
		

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
	
	
	private void initView() {
		title_txt = (TextView) findViewById(R.id.title_txt);
		tip_txt = (TextView) findViewById(R.id.tip_txt);
		detail_txt = (TextView) findViewById(R.id.detail_txt);
		webview = (WebView) findViewById(R.id.locationview);
	}

	private void initData() {
		// String concatenation turns a null part into the text "null", so a missing direction
		// shows as a "null" suffix.
		title_txt.setText(roadName + direction);
		tip_txt.setText(keepdate);
		detail_txt.setText(content);
		// 可以使WebView支持JavaScript
		webview.getSettings().setJavaScriptEnabled(true);
		// 不支持放大
		webview.getSettings().setSupportZoom(false);
		// java与javascript交互
		webview.addJavascriptInterface(this, "javatojs");
		webview.loadUrl("file:///android_asset/monitormap/index.html");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webview != null) {
			webview.destroy();
			webview = null;
		}
	}

	/**
	 * Bridge calls arrive on a WebView background thread, and WebView methods must run on the main
	 * thread, so the work is handed to the handler instead of done here.
	 */
	@JavascriptInterface
	public void Callfunction() {

		webViewHandler.sendEmptyMessage(0);// 发送消息到消息队列中

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * handleMessage runs on the main thread.
	 */
	private Handler webViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 调用页面中的js方法显示地图
				if (webview != null) {
					String level = "0";
					String lngArg = toJsNumber(lng);
					String latArg = toJsNumber(lat);
					// Example: lng "116.40" and lat " 39.90 " give
					// javascript:showMap(0,116.4,39.9). If either value fails to parse, nothing is
					// loaded.
					if (lngArg != null && latArg != null) {
						webview.loadUrl("javascript:showMap(" + level + ","
								+ lngArg + "," + latArg + ")");
					}
				}
				break;
			}
		}
	};

	/**
	 * Returns a numeric literal for parsable input, the JavaScript literal null for a null input,
	 * and Java null for unparsable text, which makes the caller skip the call.
	 */
	private static String toJsNumber(String value) {
		if (value == null) {
			return "null";
		}
		try {
			// Parsing and then re-formatting means only a plain number reaches the script URL;
			// "abc" yields null.
			return String.valueOf(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Web视图
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
