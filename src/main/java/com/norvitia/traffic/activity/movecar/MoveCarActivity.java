/*
 * Collects a plate number, phone number, address and plate colour from a form and submits them as
 * a move-car request, whose reply comes back as a Message to moveCarHandler. onCreate must run
 * initview first, because it sets the content view and finds every widget. initData must then load
 * the colour arrays before initCarPlateColorAdapter builds the spinner from them. On submit,
 * getData copies the fields, checkInfo validates them, and MoveCarRequest sends them with the
 * current carPlateColor. A reply code "1" shows a toast and closes the screen; any other code
 * shows the server's msg.
 */
package com.norvitia.traffic.activity.movecar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.MoveCarRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.Map;

/**
 * 描述:自助移车界面
 */
public class MoveCarActivity extends BaseActivity {
	// 提交按钮
	private Button btn_submit;
	// 返回按钮
	private Button btn_back;
	// 地址
	private EditText enter_address;
	// 车牌号
	private EditText enter_carnum;
	// 手机号
	private EditText enter_phonenum;
	/**
	 * Snapshots of the text fields, refreshed by getData on every submit and then read by
	 * checkInfo and the request.
	 */
	private String address;
	private String carnum;
	private String phonenum;

	private Context mContext;

	/** 中间标题 */
	private TextView titleTextView;
	private ArrayAdapter<String> carPlateColorAdapter = null; // 车牌颜色枚举值
	/**
	 * Overwritten by the spinner listener with position + 1, so the default "3" agrees with the
	 * initial selection index 2.
	 */
	private String carPlateColor = "3"; // 默认选择车牌颜色
	private String[] carPlateColorIDs = null; // 车牌颜色GUID
	private String[] carPlateColorStrings = null; // 车牌颜色说明
	private Spinner carPlateColorSpinner = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// 获取组件
		initview();
		// 初始化数据
		initData();
		// Must follow initData, since the adapter is built from carPlateColorStrings loaded there.
		initCarPlateColorAdapter();
		titleTextView = (TextView) findViewById(R.id.top_title);
		titleTextView.setText("自助移车");
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// 点击"提交"按钮监听
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取用户输入数据
				getData();
				// 检查数据合法性
				if (checkInfo()) {
					MoveCarRequest moveCarReq = new MoveCarRequest();
					// The request's result arrives later on moveCarHandler; the activity stays
					// open until a success reply.
					moveCarReq.moveCar(carnum, phonenum, address, carPlateColor, moveCarHandler);
				}
			}
		});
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

	/**
	 * 获取组件
	 */
	private void initview() {
		setContentView(R.layout.move_car_activity);
		enter_address = (EditText) findViewById(R.id.enter_address);
		enter_carnum = (EditText) findViewById(R.id.enter_carnum);
		enter_phonenum = (EditText) findViewById(R.id.enter_phonenum);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_back = (Button) findViewById(R.id.btn_back);
		carPlateColorSpinner = (Spinner) findViewById(R.id.carPlateColorSpinner);

		// 若已有地址则预先填入
		if (!Util.isStringEmpty(Variable.address)) {
			enter_address.setText(Variable.address);
		}
		Main trafficApplacation = (Main) getApplicationContext();
		String mobile = trafficApplacation.getSession_mobile();

		enter_phonenum.setText(mobile);
	}

	/**
	 * 获取用户输入数据
	 */
	private void getData() {
		carnum = enter_carnum.getText().toString();
		phonenum = enter_phonenum.getText().toString();
		address = enter_address.getText().toString();
	}

	/**
	 * 检查数据合法性
	 */
	private boolean checkInfo() {
		boolean result = false;
		// 若输入数据不合法，提示错误信息
		if (carnum.length() != 5 || phonenum.length() != 11 || Util.isStringEmpty(address)) {

			String msg = "";
			if (carnum.length() != 5) {
				msg = "请输入正确的车牌号";
			}
			else if (phonenum.length() != 11) {
				msg = "请输入正确的手机号";
			}
			else if (Util.isStringEmpty(address)) {
				msg = "请输入地址";
			}
			else {
				msg = "输入不正确，如有疑问请联系客服";
			}

			if (!Util.isStringEmpty(msg)) {
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// 若输入数据合法，返回true
			result = true;
		}
		return result;
	}

	/**
	 * 描述:移车请求结果Handler
	 */
	@SuppressWarnings("unchecked")
	private Handler moveCarHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object obj = msg.obj;
			Map<String, Object> map = null;
			switch (what) {
				// What 300 carries the raw response string, parsed into a map whose "code" of "1"
				// means the SMS was sent.
				case 300:
					try {
						// 请求结果为：1 成功
						String str = (String) obj;
						map = ResponsePaseUtil.getInstance().parseResponse(str);
						if (map != null) {
							// A map without "code" throws here; the catch below only logs it, so
							// no toast appears.
							String requestCode = map.get("code").toString();
							if ("1".equals(requestCode)) {
								Toast.makeText(mContext, "移车短信已发送", Toast.LENGTH_LONG).show();
								finish();
							}
							else {
								Toast.makeText(mContext, map.get("msg") == null ? "" : map.get("msg").toString(), Toast.LENGTH_LONG).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Both 310 and 311 are reported the same way, as a short network-error toast.
				case 310:
				case 311:
					Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * 初始化车牌颜色下拉选项
	 */
	private void initCarPlateColorAdapter() {
		// Index 2 matches the default carPlateColor "3".
		int selectid = 2;
		carPlateColorAdapter = new ArrayAdapter<String>(this, R.layout.myspinner_item, carPlateColorStrings);

		carPlateColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		carPlateColorSpinner.setAdapter(carPlateColorAdapter);
		carPlateColorSpinner.setSelection(selectid);
		carPlateColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Positions 0–4 map to codes "1"–"5"; any later position maps to "9". For example,
				// position 2 gives "3" and position 6 gives "9".
				if (position > 4) {
					carPlateColor = "9";
				}
				else {
					carPlateColor = String.valueOf(position + 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * 初始化字典表
	 */
	private void initData() {
		initCarPlateColorData();
	}

	/**
	 * 初始化车牌颜色字典表数据
	 */
	private void initCarPlateColorData() {
		// 车牌颜色GUID
		carPlateColorIDs = getResources().getStringArray(R.array.arrayCarPlateColorID);
		// 车牌颜色说明
		carPlateColorStrings = getResources().getStringArray(R.array.arrayCarPlateColorValue);
	}
}
