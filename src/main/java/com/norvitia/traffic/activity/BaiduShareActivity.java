/*
 * Acts as a plain helper rather than an Activity. It turns a ShareContent into an ACTION_SEND
 * plain-text intent and shows the system chooser from the activity it was given.
 */
package com.norvitia.traffic.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.sharesdk.ShareContent;

/**
 * 分享
 * 把分享内容（标题、文字、链接）交给系统的分享选择框。
 */
public class BaiduShareActivity {

	private Activity activity;

	/**
	 * @param activity
	 *            发起分享的界面
	 */
	public BaiduShareActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 分享图文内容
	 * 
	 * @param shareContent
	 */
	public void pic_share_theme_style(ShareContent shareContent) {
		// Null content is ignored without any message. A null body becomes "" so the link can
		// still be appended; for example, body "Hi" and url "u" give "Hi u".
		if (shareContent == null) {
			return;
		}
		String text = shareContent.getContent();
		if (text == null) {
			text = "";
		}
		// 链接放在文字后面
		if (!TextUtils.isEmpty(shareContent.getUrl())) {
			text = text + " " + shareContent.getUrl();
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			// If starting the chooser fails, the error is caught and reported with a toast.
			activity.startActivity(Intent.createChooser(intent, "分享到"));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
