/*
 * Lets a logged-in user bind a vehicle by plate, engine and frame number, lists the vehicles
 * already bound, and unbinds one on tap. Each action opens the shared progress dialog and sends a
 * request whose reply arrives at its own Handler. queryHandler refills carList and licenceList
 * together. bindHandler and unbindHandler report the outcome, broadcast an add or del event for
 * the car screen, and then query the list again. The fields bindLicence, bindFrameNumber and
 * unbindLicence carry input from a request to its reply, and carPlateColor follows the spinner for
 * the manual-review hand-off to UploadLicenseActivity.
 */
package com.norvitia.traffic.activity.bindcar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.carmarker.CarAuthActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.BindCarsRequest;
import com.norvitia.traffic.service.request.DeleteCarsRequest;
import com.norvitia.traffic.service.request.QueryCarsRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绑定车辆：填写车牌号、发动机号、车架号绑定车辆，列出已绑定的车辆，点击一辆车可解除绑定。
 * 绑定失败时可以转到 UploadLicenseActivity 申请人工审核。
 */
public class BindCarsActivity extends BaseActivity {

	private String TAG = BindCarsActivity.class.getSimpleName();

	private Context mContext;
	private LoginManager loginManager;

	private EditText iclicenseEditText;// 车牌号
	private EditText icauthcodeEditText;// 发动机号
	private EditText icengineEditText;// 车架号
	private Spinner carPlateColorSpinner;
	private Button bindButton;
	private TextView notbindTextView;
	private ListView carListView;

	/**
	 * 车牌颜色代码，与移车界面一样取下拉框位置+1，默认第3项
	 */
	private String carPlateColor = "3";

	/**
	 * 已绑定的车辆
	 */
	private List<Map<String, Object>> carList = new ArrayList<Map<String, Object>>();
	private List<String> licenceList = new ArrayList<String>();
	/**
	 * Wraps licenceList itself, so notifyDataSetChanged after the list changes is enough to redraw
	 * the rows.
	 */
	private ArrayAdapter<String> carAdapter;

	// 绑定失败时申请人工审核要带过去的车辆信息
	private String bindLicence = "";
	private String bindFrameNumber = "";
	// 解除绑定的车牌号，成功后通知我的车辆
	private String unbindLicence = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindcars);
		mContext = this;
		loginManager = new LoginManager(mContext);

		// 绑定、查询、解绑都要用到登录账号
		if (!isLogin(mContext, -1)) {
			finish();
			// Returning here stops initView and queryCars from running on a finishing screen.
			return;
		}

		initView();
		setListener();
		queryCars();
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
		// Passing "" as the right-hand text keeps the title bar's right button hidden.
		showTop(getString(R.string.bindcars), "");

		iclicenseEditText = (EditText) findViewById(R.id.iclicense_edittext);
		icauthcodeEditText = (EditText) findViewById(R.id.icauthcode_edittext);
		icengineEditText = (EditText) findViewById(R.id.icengine_edittext);
		bindButton = (Button) findViewById(R.id.bindcars);
		notbindTextView = (TextView) findViewById(R.id.notbind);
		carListView = (ListView) findViewById(R.id.listview);

		carPlateColorSpinner = (Spinner) findViewById(R.id.carPlateColorSpinner);
		ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this, R.layout.myspinner_item,
				getResources().getStringArray(R.array.arrayCarPlateColorValue));
		colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carPlateColorSpinner.setAdapter(colorAdapter);
		carPlateColorSpinner.setSelection(2);

		carAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, licenceList);
		carListView.setAdapter(carAdapter);
	}

	private void setListener() {
		bindButton.setOnClickListener(this);

		carPlateColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// 与移车界面相同：第1到5项为"1"到"5"，其后为"9"
				if (position > 4) {
					carPlateColor = "9";
				} else {
					carPlateColor = String.valueOf(position + 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showUnbindDialog(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.bindcars) {
			bindCar();
		}
	}

	/**
	 * 查询已绑定的车辆
	 */
	private void queryCars() {
		// Every request opens the progress dialog, and each handler closes it first for any reply
		// code, including ones it ignores.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		QueryCarsRequest request = new QueryCarsRequest();
		// The query is keyed by member id, while bind and delete send the login email and
		// password.
		request.queryUserVehicleInfo(loginManager.getMemberId(), queryHandler);
	}

	/**
	 * 检查输入后绑定
	 */
	private void bindCar() {
		// The plate is upper-cased before checking and sending, so "苏a12345" is sent as "苏A12345".
		String licence = iclicenseEditText.getText().toString().trim().toUpperCase();
		String engine = icauthcodeEditText.getText().toString().trim();
		String frame = icengineEditText.getText().toString().trim();

		// 车牌号含省份简称共7位，如"苏A12345"
		if (licence.length() != 7) {
			Toast.makeText(mContext, "请输入正确的车牌号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (Util.isStringEmpty(engine)) {
			Toast.makeText(mContext, R.string.icauthcode_null, Toast.LENGTH_SHORT).show();
			return;
		}
		if (Util.isStringEmpty(frame)) {
			Toast.makeText(mContext, "车架号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// These are saved before the request so the reply can broadcast this plate and the failure
		// dialog can prefill UploadLicenseActivity. A new attempt overwrites them.
		bindLicence = licence;
		bindFrameNumber = frame;
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// 车辆ID由服务器分配，这里不填
		BindCarsRequest request = new BindCarsRequest();
		request.bind(loginManager.getLoginEmail(), loginManager.getloginPWD(), "", licence, engine, frame,
				bindHandler);
	}

	/**
	 * 确认后解除绑定
	 */
	private void showUnbindDialog(final int position) {
		// This guard stops a click that no longer matches the current list from indexing out of
		// range.
		if (position < 0 || position >= carList.size()) {
			return;
		}
		// The record is captured when the dialog opens, so the vehid sent on confirm comes from
		// this record even if the list refreshes in the meantime.
		final Map<String, Object> car = carList.get(position);
		new AlertDialog.Builder(this).setTitle(R.string.unbind_car)
				.setMessage("确定解除绑定" + licenceList.get(position) + "吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The plate is set on confirm, not on tap, so cancelling the dialog leaves
						// unbindLicence unchanged.
						unbindLicence = Util.stringProtect(car.get("icLicense"));
						showNetDialog(R.string.tips_str, R.string.net_work_request_str);
						DeleteCarsRequest request = new DeleteCarsRequest();
						request.delete(loginManager.getLoginEmail(), loginManager.getloginPWD(),
								Util.stringProtect(car.get("vehid")), unbindHandler);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 绑定失败：显示原因，可以申请人工审核
	 */
	private void showBindFailDialog(String msgStr) {
		// An empty server message falls back to the generic bind-failure text. The explanation
		// about binding by others is always appended on a new line.
		if (Util.isStringEmpty(msgStr)) {
			msgStr = getString(R.string.bindFailure);
		}
		new AlertDialog.Builder(this).setTitle(R.string.bindcar_fail)
				.setMessage(msgStr + "\n" + getString(R.string.bindcar_fail_bindbyothers))
				.setPositiveButton("申请人工审核", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// UploadLicenseActivity 从这三项取车辆信息
						Intent intent = new Intent(mContext, UploadLicenseActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("carnum", bindLicence);
						bundle.putString("framenumber", bindFrameNumber);
						bundle.putString("color", carPlateColor);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 通知我的车辆(CarMarkerActivity)，与 CarAuthActivity 相同：info 为 {type "add"/"del", licence}
	 */
	private void sendBindOrUnbindCar(String type, String licence) {
		// Sends a broadcast to receivers of CarAuthActivity.ACTION_BIND_OR_UNBIND_CAR, carrying a
		// serializable HashMap under "info".
		Intent intent = new Intent(CarAuthActivity.ACTION_BIND_OR_UNBIND_CAR);
		Bundle bundle = new Bundle();
		HashMap<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("type", type);
		itemMap.put("licence", licence);
		bundle.putSerializable("info", itemMap);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * 已绑定车辆的返回处理
	 */
	private Handler queryHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			switch (msg.what) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
				// A reply that fails to parse or has no code is dropped here without a toast,
				// unlike in bindHandler.
				if (map == null || map.get("code") == null) {
					break;
				}
				// The code is compared through toString, so both the number 1 and the text "1"
				// count as success.
				if ("1".equals(map.get("code").toString())) {
					carList.clear();
					licenceList.clear();
					List<Map<String, Object>> objlist = (List<Map<String, Object>>) map.get("objlist");
					if (objlist != null) {
						for (int i = 0; i < objlist.size(); i++) {
							carList.add(objlist.get(i));
							// Plates are upper-cased for display only; carList keeps each record
							// as received.
							licenceList.add(Util.stringProtect(objlist.get(i).get("icLicense")).toUpperCase());
						}
					}
					carAdapter.notifyDataSetChanged();
					// The "not bound" hint shows only when a successful reply contains no
					// vehicles.
					notbindTextView.setVisibility(carList.isEmpty() ? View.VISIBLE : View.GONE);
				} else {
					Toast.makeText(mContext, Util.stringProtect(map.get("msg")), Toast.LENGTH_SHORT).show();
				}
				break;
			case 310:
			// Both codes are logged and shown as a network error; the current rows stay on screen.
			case 311:
				Log.e(TAG, "-- NETWORK_ERROR --");
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 绑定的返回处理
	 */
	private Handler bindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			switch (msg.what) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
				if (map == null || map.get("code") == null) {
					Toast.makeText(mContext, R.string.bindFailure, Toast.LENGTH_SHORT).show();
					break;
				}
				if ("1".equals(map.get("code").toString())) {
					Toast.makeText(mContext, R.string.bindcar_success, Toast.LENGTH_SHORT).show();
					// On success the add event is broadcast with the plate saved in bindCar, the
					// three inputs are cleared, and the list is queried again so the new vehicle
					// appears.
					sendBindOrUnbindCar("add", bindLicence);
					iclicenseEditText.setText("");
					icauthcodeEditText.setText("");
					icengineEditText.setText("");
					queryCars();
				} else {
					// Any code other than "1" opens the failure dialog that offers manual review.
					showBindFailDialog(Util.stringProtect(map.get("msg")));
				}
				break;
			case 310:
			case 311:
				Log.e(TAG, "-- NETWORK_ERROR --");
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 解除绑定的返回处理
	 */
	private Handler unbindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			switch (msg.what) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
				if (map == null || map.get("code") == null) {
					break;
				}
				if ("1".equals(map.get("code").toString())) {
					Toast.makeText(mContext, "已解除绑定", Toast.LENGTH_SHORT).show();
					// The del event uses the plate saved at confirm time, and the list is queried
					// again to drop the vehicle.
					sendBindOrUnbindCar("del", unbindLicence);
					queryCars();
				} else {
					Toast.makeText(mContext, Util.stringProtect(map.get("msg")), Toast.LENGTH_SHORT).show();
				}
				break;
			case 310:
			case 311:
				Log.e(TAG, "-- NETWORK_ERROR --");
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
