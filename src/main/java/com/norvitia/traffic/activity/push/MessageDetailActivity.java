/*
 * Shows one pushed message. The launching intent's extras header, title, time and content fill the
 * title bar and three text views, each passed through Util.stringProtect before display. Page
 * statistics are reported on resume and pause.
 */
package com.norvitia.traffic.activity.push;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.util.Util;

/**
 * 消息详情：标题栏文字、消息标题、推送时间、内容都由启动它的界面传入
 * (extras header, title, time, content)
 */
public class MessageDetailActivity extends BaseActivity {

	private TextView tv_title;
	private TextView tv_time;
	private TextView tv_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		Bundle bundle = getIntent().getExtras();
		// Without extras the screen shows empty texts.
		if (bundle == null) {
			bundle = new Bundle();
		}
		showTop(Util.stringProtect(bundle.getString("header")), null);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_message = (TextView) findViewById(R.id.tv_message);
		// The extras are read by these exact key names, so the sender must use title, time and
		// content, plus header for the title bar.
		tv_title.setText(Util.stringProtect(bundle.getString("title")));
		tv_time.setText(Util.stringProtect(bundle.getString("time")));
		tv_message.setText(Util.stringProtect(bundle.getString("content")));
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
}
