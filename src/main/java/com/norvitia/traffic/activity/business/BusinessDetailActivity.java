/*
 * Shows one business's details and lets the user open it with points. It reads the account ID, the
 * user's points and the business's point cost from a serialized map in the launching intent. The
 * open button asks for confirmation, then compares the two point values. It either warns that
 * points are too few, or shows a network dialog and asks BusinessManager to open the business with
 * the stored login email and password. The learn-more text opens a points-rules web page in
 * WebViewActivity.
 */
package com.norvitia.traffic.activity.business;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.BusinessManager;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.util.Util;

import java.util.Map;

/**
 * 业务详情
 */
public class BusinessDetailActivity extends BaseActivity {
	private Context mContext = null;
	private String TAG = BusinessDetailActivity.class.getSimpleName();
	private String businessID = "";
	/**
	 * This default is overwritten in onCreate by the "businessName" extra, which is null when the
	 * caller does not supply it.
	 */
	private String businessName = "业务详情";
	BusinessManager businessManager = null;
	private LoginManager loginManager = null;

	Button btnOpen = null;
	private TextView tv_account, tv_INTEGRAL, tv_learn_more;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.app_detail);
		businessID = getIntent().getStringExtra("businessID");
		businessName = getIntent().getStringExtra("businessName");
		showTop(businessName, null);
		loginManager = new LoginManager(this);
		businessManager = new BusinessManager(this);
		// initView must run first, because setListener and setData both use the views it looks up.
		initView();
		setListener();
		setData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below so the statistics service can record time spent on
		// this screen.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		btnOpen = (Button) findViewById(R.id.btn_open);
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_INTEGRAL = (TextView) findViewById(R.id.tv_INTEGRAL);
		tv_BUSINESSINTEGRAL = (TextView) findViewById(R.id.tv_BUSINESSINTEGRAL);
		tv_learn_more = (TextView) findViewById(R.id.tv_points_intro);
	}

	/**
	 * Although it is declared after initView, this field is assigned there like the other views,
	 * so setData and the listener can use it.
	 */
	private TextView tv_BUSINESSINTEGRAL = null;

	private void setListener() {
		btnOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = getBuilder();
				if (builder != null) {
					builder.setMessage(R.string.business_buy_notice);
					builder.setTitle(R.string.tip_str);
					builder.setPositiveButton(R.string.sure_str,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Both values are parsed from the texts that setData filled
									// in. For example, INTEGRAL 120 and BUSINESSINTEGRAL 150 gives
									// 150 > 120, so the not-enough dialog is shown; equal values
									// such as 150 and 150 go on to open the business.
									int integral = Integer
											.valueOf(tv_INTEGRAL.getText()
													.toString());
									int bIntegral = Integer
											.valueOf(tv_BUSINESSINTEGRAL
													.getText().toString());
									if (bIntegral > integral) {

										new AlertDialog.Builder(
												BusinessDetailActivity.this.mContext)
												.setTitle("提示")
												.setMessage(
														R.string.business_integral_notenough)
												.setNeutralButton(
														"确定",
														new DialogInterface.OnClickListener() {
															// The neutral button's handler is empty; the dialog
															// closes on its own when the button is pressed.
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();

									} else {

										showNetDialog(R.string.tips_str,
												R.string.net_work_request_str);
										// The button and the literal "1" are passed as given,
										// together with the saved credentials. The network dialog
										// shown just above is not closed in this class.
										businessManager
												.openBusiness(
														btnOpen,
														"1",
														loginManager
																.getLoginEmail(),
														loginManager
																.getloginPWD());
									}
								}
							});
					builder.setNegativeButton(R.string.cancle_str,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}

			}
		});

		tv_learn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 积分规则页面，t作为时间参数
				String timeNow = Util.getDate("yyyyMMddHHmmss");
				// The timestamp has 14 digits, from year down to second, so each request URL
				// differs from the last.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.point_rules));
				bundle.putString("url", "http://www.traffic-portal.example/zxnj/?page_id=909&t="
						+ timeNow);
				intent.putExtras(bundle);
				// WebViewActivity reads "title" and "url" from the bundle, plus this separate
				// boolean extra.
				intent.putExtra("allowShare", true);
				intent.setClass(mContext, WebViewActivity.class);
				startActivity(intent);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void setData() {
		Map<String, Object> integralMap = (Map<String, Object>) getIntent()
				.getSerializableExtra("integralMap");
		// Without the map the three text views keep their layout defaults.
		if (integralMap == null) {
			return;
		}
		// Each key is read with toString, so the map is expected to contain all three keys.
		tv_account.setText(integralMap.get("ACCOUNTID").toString());
		tv_INTEGRAL.setText(integralMap.get("INTEGRAL").toString());
		tv_BUSINESSINTEGRAL.setText(integralMap.get("BUSINESSINTEGRAL")
				.toString());
	}
}
