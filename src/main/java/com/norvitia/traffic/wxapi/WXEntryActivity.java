/*
 * Lets the superclass handle the launching intent in its onCreate, then closes the activity at
 * once.
 */
package com.norvitia.traffic.wxapi;

import android.os.Bundle;

import com.baidu.sharesdk.weixin.WXEventHandlerActivity;

/**
 * 处理微信返回结果
 *
 */
public class WXEntryActivity extends WXEventHandlerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.finish();
	}
}
