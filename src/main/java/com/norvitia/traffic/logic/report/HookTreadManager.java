/*
 * Sends a like or a visit record for a report through HookAndTreadRequest and handles the reply in
 * handler. Only a like made through the four-argument constructor updates the screen. Success
 * increments the shown count and stores it in Variable.hookHashMap, and failure re-enables the
 * button. The handler reads actionType and text from the most recent hookAndTread call.
 */
package com.norvitia.traffic.logic.report;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.HookAndTreadRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.Map;

/**
 * HookTreadManager:上报信息的点赞（actiontype "1"）和浏览记录（actiontype "3"）。
 * 点赞成功后赞数加一，记入Variable.hookHashMap（上报ID → 赞数），再次打开详情时显示。
 */
public class HookTreadManager {
	private String TAG = HookTreadManager.class.getSimpleName();

	private static final String ACTION_HOOK = "1";

	private Activity mActivity;
	private Button likeBtn;
	private String reportId;
	private TextView countView;

	/**
	 * Overwritten by each hookAndTread call and read when the reply arrives.
	 */
	private String actionType = "";
	private String text;

	/**
	 * 只记录浏览，不更新界面
	 */
	public HookTreadManager() {
	}

	/**
	 * 点赞
	 * @param activity 所在界面
	 * @param likeBtn 点赞按钮，请求期间不可点，成功后保持不可点
	 * @param reportId 上报ID
	 * @param countView 显示赞数的控件
	 */
	public HookTreadManager(Activity activity, Button likeBtn, String reportId, TextView countView) {
		mActivity = activity;
		this.likeBtn = likeBtn;
		this.reportId = reportId;
		this.countView = countView;
	}

	/**
	 * @param reportid 上报ID
	 * @param username 用户（登录邮箱）
	 * @param actiontype "1"点赞，"3"浏览
	 * @param text 所赞的内容，成功时提示；浏览时为null
	 */
	public void hookAndTread(String reportid, String username, String actiontype, String text) {
		this.actionType = actiontype;
		this.text = text;
		// Only the button constructor sets likeBtn, so a visit-only manager touches no views.
		if (likeBtn != null) {
			likeBtn.setEnabled(false);
		}
		HookAndTreadRequest request = new HookAndTreadRequest();
		request.hookAndTread(handler, reportid, username, actiontype);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
				// Only code "1" counts as success. An unparsable reply or a missing code counts as
				// failure.
				boolean success = map != null && map.get("code") != null && "1".equals(map.get("code").toString());
				Log.d(TAG, "---hookAndTread " + actionType + "---" + success);
				// A visit record has no screen to update.
				if (mActivity == null || !ACTION_HOOK.equals(actionType)) {
					break;
				}
				if (success) {
					int count = 0;
					try {
						// The new count comes from the text on screen. "12" becomes 13, and an
						// empty or non-numeric text becomes 1.
						count = Integer.parseInt(countView.getText().toString().trim());
					} catch (NumberFormatException e) {
						// an empty count starts at 0
					}
					count++;
					countView.setText(String.valueOf(count));
					// The stored count is keyed by the constructor's reportId, not by the reportid
					// passed to hookAndTread.
					Variable.hookHashMap.put(reportId, String.valueOf(count));
					Toast.makeText(mActivity, Util.isStringEmpty(text) ? "点赞成功" : "您赞了：" + text,
							Toast.LENGTH_SHORT).show();
				} else {
					// On failure the button is enabled again so the user can retry. The server's
					// msg is shown when it is non-empty.
					likeBtn.setEnabled(true);
					String msgString = map == null ? "" : Util.stringProtect(map.get("msg"));
					Toast.makeText(mActivity, Util.isStringEmpty(msgString) ? "点赞失败" : msgString,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 310:
			case 311:
				// Network errors are shown only when there is an activity, for visit records and
				// likes alike.
				if (mActivity != null) {
					likeBtn.setEnabled(true);
					Toast.makeText(mActivity, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
}
