/*
 * Binds or rebinds a phone number in two steps: first request an SMS code for the typed number,
 * then submit the number together with the code. Both steps go through one UserInfoManager created
 * in onCreate, and the code button is passed along with the first step. The title and hint text
 * say bind or rebind depending only on whether LoginManager already holds a mobile number.
 */
package com.norvitia.traffic.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.UserInfoManager;
import com.norvitia.traffic.util.Util;

/**
 * 绑定手机
 * 输入手机号获取短信验证码，再用验证码绑定；绑定成功后由UserInfoManager关闭界面。
 */
public class BindMobileActivity extends BaseActivity {

	private TextView txt_phonetip; // 当前绑定的手机
	private EditText telephone_et; // 手机号
	private EditText captcha_et; // 验证码
	private Button btn_checkcode; // 获取验证码
	private Button btn_bind; // 绑定

	private Context mContext;

	private UserInfoManager userInfoManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_mobile);
		mContext = this;
		// Created once for this screen; both button handlers use this same instance.
		userInfoManager = new UserInfoManager(this);
		initView();
	}

	private void initView() {
		txt_phonetip = (TextView) findViewById(R.id.txt_phonetip);
		telephone_et = (EditText) findViewById(R.id.telephone_et);
		captcha_et = (EditText) findViewById(R.id.captcha_et);
		btn_checkcode = (Button) findViewById(R.id.btn_checkcode);
		btn_checkcode.setOnClickListener(this);
		btn_bind = (Button) findViewById(R.id.btn_bind);
		btn_bind.setOnClickListener(this);

		// 已绑定手机时显示为更换手机
		String mobile = new LoginManager(mContext).getMobile();
		if (Util.isStringEmpty(mobile)) {
			showTop(getString(R.string.bind_mobile), null);
			txt_phonetip.setText("绑定手机后可用手机号登录");
		} else {
			showTop(getString(R.string.rebind_mobile), null);
			txt_phonetip.setText("当前绑定手机：" + mobile);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The number is read and trimmed once for either button, and only its length is checked.
		// For example, "138 0013 8000" with inner spaces is 13 characters and is rejected, while
		// any 11 characters pass.
		String telephone = telephone_et.getText().toString().trim();
		if (v.getId() == R.id.btn_checkcode) {
			if (telephone.length() != 11) {
				Toast.makeText(mContext, "请正确输入11位手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			userInfoManager.sendSMSCode(telephone, btn_checkcode);
		} else if (v.getId() == R.id.btn_bind) {
			String checkcode = captcha_et.getText().toString().trim();
			if (telephone.length() != 11) {
				Toast.makeText(mContext, "请正确输入11位手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			// The code only has to be non-empty after trimming; its format is not checked here.
			if (checkcode.length() == 0) {
				Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			// According to the class comment, UserInfoManager closes this screen on success, so
			// nothing follows the call here.
			userInfoManager.updateUserMobile(telephone, checkcode);
		}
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
