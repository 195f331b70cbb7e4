/*
 * Serves as the base for the app's screens. Each instance registers a receiver for ACTION_FINISH
 * in onCreate and unregisters it in onDestroy, so exit() closes every open subclass screen with
 * one broadcast sent after clearing cookies. Each screen holds at most one progress dialog (pdu).
 * The class also provides a title bar set up by showTop, a login check that redirects to
 * LoginActivity, and a static request map shared by all screens. Dialogs are built on the parent
 * activity when the screen is embedded in another, through getDialogContext.
 */
package com.norvitia.traffic.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.BaiduShareActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.http.cookie.CookieManager;
import com.norvitia.traffic.service.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * 界面基类
 * 标题栏、网络等待框、登录检查、退出广播等各界面共用的功能。
 * StatService.onResume/onPause 由各子类自己调用，这里不再调用。
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * 退出程序的广播，收到后关闭界面
	 */
	public static final String ACTION_FINISH = "gsmcc_finish";

	/**
	 * 登录后要执行的动作，传给LoginActivity
	 */
	public static final String EXTRA_ACTION_AFTER_LOGIN = "com.norvitia.traffic.actionAfterLogin";

	/**
	 * 网络等待框，没有显示时为null
	 */
	protected ProgressDialog pdu = null;

	/**
	 * 界面标题
	 */
	protected String activityTitle;

	/**
	 * 已发出的请求，以请求时间(分秒)为key
	 */
	private static Map<Integer, Request> requestMap = new HashMap<Integer, Request>();

	/**
	 * 收到退出广播时关闭当前界面
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This registration pairs with the unregister in onDestroy. A subclass that overrides
		// onCreate without calling super will not receive the finish broadcast.
		registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before teardown so that no dialog window stays attached
		// to a destroyed activity.
		closeNetDialog();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; the
			// catch only logs it.
			unregisterReceiver(finishReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * 显示标题栏
	 * 
	 * @param title
	 *            标题
	 * @param right
	 *            右侧按钮文字，为空时不显示右侧按钮
	 */
	public void showTop(String title, String right) {
		TextView topTitle = (TextView) findViewById(R.id.top_title);
		if (topTitle != null) {
			topTitle.setText(title);
		}
		View backBtn = findViewById(R.id.btn_back);
		if (backBtn != null) {
			backBtn.setVisibility(View.VISIBLE);
			// 不交给子类的onClick，很多子类的onClick不处理返回按钮
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		Button okBtn = (Button) findViewById(R.id.okBtn);
		// The right button appears only for non-empty text; null or "" leaves it as the layout
		// defines it. Its clicks go to this.onClick, which subclasses override.
		if (okBtn != null && !TextUtils.isEmpty(right)) {
			okBtn.setText(right);
			okBtn.setVisibility(View.VISIBLE);
			okBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	/**
	 * 显示网络等待框（默认文字）
	 */
	public void showNetDialog() {
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	}

	/**
	 * 显示网络等待框，同一时间只有一个
	 * 
	 * @param titleId
	 *            标题
	 * @param msgId
	 *            内容
	 */
	public void showNetDialog(int titleId, int msgId) {
		// An existing dialog is reused and only its title and message are updated, so repeated
		// calls keep showing one dialog. A user cancel sets pdu to null, so the next call builds a
		// fresh dialog.
		if (pdu == null) {
			pdu = new ProgressDialog(getDialogContext());
			pdu.setCancelable(true);
			pdu.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pdu = null;
				}
			});
		}
		pdu.setTitle(titleId);
		pdu.setMessage(getString(msgId));
		// Showing is skipped when the dialog is already visible or the activity is finishing,
		// because a dialog cannot be shown on a closing window.
		if (!pdu.isShowing() && !isFinishing()) {
			pdu.show();
		}
	}

	/**
	 * 关闭网络等待框，没有显示时什么也不做
	 */
	public void closeNetDialog() {
		// The field is copied and cleared before dismissing. This way pdu is null even if dismiss
		// throws, and a second call finds nothing to do.
		ProgressDialog dialog = pdu;
		pdu = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断是否已登录，未登录时打开登录界面
	 * 
	 * @param ctx
	 * @param actionAfterLogin
	 *            登录后要执行的动作
	 * @return 已登录返回true
	 */
	public boolean isLogin(Context ctx, int actionAfterLogin) {
		LoginManager loginManager = new LoginManager(ctx);
		// Login is judged only by a non-empty stored login email. Otherwise LoginActivity starts
		// with actionAfterLogin under EXTRA_ACTION_AFTER_LOGIN, and the caller receives false.
		if (!TextUtils.isEmpty(loginManager.getLoginEmail())) {
			return true;
		}
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.putExtra(EXTRA_ACTION_AFTER_LOGIN, actionAfterLogin);
		ctx.startActivity(intent);
		return false;
	}

	/**
	 * 清除Cookie并发送结束广播，以关闭所有界面
	 */
	public void exit() {
		// Cookies are cleared first, then the finish action is broadcast through the application
		// context so it reaches every registered screen.
		CookieManager.getInstance().removeAllCookie();
		getApplicationContext().sendBroadcast(new Intent(ACTION_FINISH));
	}

	/**
	 * dip转为px
	 */
	public int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3dp at density
		// 1.5 is 4.5 + 0.5 = 5.0, giving 5 instead of the truncated 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 获取AlertDialog.Builder
	 */
	protected AlertDialog.Builder getBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
		return builder;
	}

	/**
	 * 分享
	 * 
	 * @param shareContent
	 */
	public void pic_share_theme_style(ShareContent shareContent) {
		new BaiduShareActivity(this).pic_share_theme_style(shareContent);
	}

	/**
	 * 记录请求
	 * 
	 * @param key
	 *            请求时间(分秒)
	 * @param request
	 */
	public static void addRequest(int key, Request request) {
		// The map is static and shared by every screen, so each put synchronizes on it. A request
		// with a key already present replaces the earlier one.
		synchronized (requestMap) {
			requestMap.put(key, request);
		}
	}

	/**
	 * 嵌在MainActivityGroup里的界面用父界面显示对话框
	 */
	private Context getDialogContext() {
		// getParent() is non-null for a child activity hosted inside an activity group.
		if (getParent() != null) {
			return getParent();
		}
		return this;
	}
}
