/*
 * Lets the user submit a licence plate and photo for vehicle verification, or view and delete a
 * vehicle that was already submitted. The CAR_AUTH_FROM_CHANEL extra picks the mode. In view mode
 * the carAuthInfo map from the intent supplies the plate and review status. The top-right button
 * either deletes the vehicle through BindCarsRequest, with the reply going to unbindHandler, or
 * checks the plate and photo and submits them through CarAuthManager, with the reply going to
 * bindHandler. On reply code "1" both handlers broadcast ACTION_BIND_OR_UNBIND_CAR with the plate
 * and finish. After a failed review the user can switch to submit mode in place, which changes
 * what the top button does.
 */
package com.norvitia.traffic.activity.carmarker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.CarAuthManager;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.PicManager;
import com.norvitia.traffic.service.request.BindCarsRequest;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.ConfirmCancelDialog;
import com.norvitia.traffic.widget.PhotoDialog;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CarAuthActivity extends BaseActivity {

	/**
	 * Receivers get a Serializable map under "info" holding "type" and "licence".
	 */
	public static final String ACTION_BIND_OR_UNBIND_CAR = "com.norvitia.traffic.bindorUnbindCar";// 值为del/add，指删除和添加
	public static final String CAR_AUTH_FROM_CHANEL = "com.norvitia.traffic.carAuthFromChanel";
	public static final int TO_AUTH_FROM_CARMARKER = 0x01;
	public static final int AUTHED_FROM_CARMARKER = 0x02;

	/**
	 * Holds the current mode and starts with the intent extra. Clicking to_auth_ll changes it from
	 * AUTHED_FROM_CARMARKER to TO_AUTH_FROM_CARMARKER, and onClick checks it to decide whether the
	 * top button deletes or submits.
	 */
	private int carAuthChanel;
	Context mContext;
	LinearLayout apply_auth_ll, authed_ll, auth_fail_photo_ll;
	Button top_right_btn;
	RelativeLayout add_photo_rl;
	EditText licence_edt;
	ImageView auth_state_img, licence_img;
	/**
	 * Starts empty and is replaced by the intent's "carAuthInfo" map only in view mode.
	 */
	Map<String, Object> carAuthInfo = new HashMap<String, Object>();
	/**
	 * Stays null until a camera or gallery result arrives; submission is refused while it is null.
	 */
	Bitmap licenceBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.car_auth);
		// When the extra is absent, the screen opens in submit mode.
		carAuthChanel = getIntent().getIntExtra(CAR_AUTH_FROM_CHANEL,
				TO_AUTH_FROM_CARMARKER);
		initView();
	}

	private void initView() {
		showTop("车辆认证", "");

		apply_auth_ll = (LinearLayout) findViewById(R.id.apply_auth_ll);
		authed_ll = (LinearLayout) findViewById(R.id.authed_ll);

		top_right_btn = (Button) findViewById(R.id.btnFavorite);
		top_right_btn.setVisibility(View.VISIBLE);
		// Clicks on this button, add_photo_rl and to_auth_ll all go to the onClick override below,
		// which tells them apart by view id.
		top_right_btn.setOnClickListener(this);

		licence_edt = (EditText) findViewById(R.id.licence_edt);
		// 设置输入文本的选择位置
		CharSequence text = licence_edt.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			// Moves the cursor to the end of any preset text.
			Selection.setSelection(spanText, text.length());
		}

		auth_state_img = (ImageView) findViewById(R.id.auth_state_img);
		auth_fail_photo_ll = (LinearLayout) findViewById(R.id.auth_fail_photo_ll);
		licence_img = (ImageView) findViewById(R.id.licence_img);

		add_photo_rl = (RelativeLayout) findViewById(R.id.add_photo_rl);
		add_photo_rl.setOnClickListener(this);

		if (carAuthChanel == AUTHED_FROM_CARMARKER) {// 已认证的车辆
			carAuthInfo = (Map<String, Object>) getIntent().getExtras()
					.getSerializable("carAuthInfo");
			setAuthedView();
			// Input type 0 turns off keyboard text entry, so in view mode the plate can only be
			// read.
			licence_edt.setInputType(0);
			licence_edt.setText(Util.stringProtect(carAuthInfo
					.get("icLicense")));

			// A status other than "0", "1" or "2" leaves the layout's default icon and photo row
			// unchanged.
			String icStatus = carAuthInfo.get("icStatus").toString();
			if (icStatus.equals("0")) {
				auth_state_img.setImageResource(R.drawable.car_authing_icon);// 审核中
				auth_fail_photo_ll.setVisibility(View.GONE);
			} else if (icStatus.equals("1")) {
				auth_state_img.setImageResource(R.drawable.car_auth_success_icon);// 审核通过
				auth_fail_photo_ll.setVisibility(View.GONE);
			} else if (icStatus.equals("2")) {
				auth_state_img.setImageResource(R.drawable.car_auth_fail_icon);// 审核失败

				TextView auth_remark_txt = (TextView) findViewById(R.id.auth_remark_txt);
				String approveRemark = Util.stringProtect(carAuthInfo
						.get("approveRemark"));
				// If the reviewer left no remark, a generic retake-photo message is shown instead.
				if (!Util.isStringEmpty(approveRemark)) {
					auth_remark_txt.setText(approveRemark);
				} else {
					auth_remark_txt.setText("审核失败，请重新拍照上传!");
				}

				auth_fail_photo_ll.setVisibility(View.VISIBLE);
				LinearLayout to_auth_ll = (LinearLayout) findViewById(R.id.to_auth_ll);
				// to_auth_ll gets a listener only in the failed state, so only a rejected vehicle
				// can be resubmitted from here.
				to_auth_ll.setOnClickListener(this);
			}
		} else if (carAuthChanel == TO_AUTH_FROM_CARMARKER) {// 待认证的车辆
			setToAuthView();
			licence_edt.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnFavorite) {

			if (carAuthChanel == AUTHED_FROM_CARMARKER) {// 删除已认证车辆

				final ConfirmCancelDialog dialog = new ConfirmCancelDialog(
						mContext, R.style.AlertDialog);
				dialog.setTitle("提示");
				dialog.setContent("确定要删除这辆车吗？");
				dialog.show();

				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				// Stretches the confirm dialog to the full screen width.
				lp.width = display.getWidth(); // 设置宽度为屏幕宽度
				dialog.getWindow().setAttributes(lp);

				dialog.setConfirmListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BindCarsRequest bindCarsRequest = new BindCarsRequest();
						LoginManager loginManager = new LoginManager(mContext);

						// The plate comes from carAuthInfo, not from the edit text, and "3" is
						// passed as given. The dialog closes at once, without waiting for the
						// reply.
						bindCarsRequest.deleteVehicleInfo(unbindHandler,
								loginManager.getMemberId(), carAuthInfo.get(
										"icLicense").toString(), "3");
						dialog.dismiss();
					}
				});

			} else if (carAuthChanel == TO_AUTH_FROM_CARMARKER) {// 完成待认证车辆

				// The photo name is the current time plus ".jpg", 18 characters in all.
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String picname = sDateFormat.format(new Date());
				picname = picname + ".jpg";
				// The trimmed plate must be exactly 7 characters; for example "苏A12345" passes.
				// The plate is checked before the photo, and only the first failing check shows a
				// toast.
				if (licence_edt.getText().toString().trim().length() != 7) {
					Toast.makeText(mContext, "请输入正确的车牌号", Toast.LENGTH_LONG).show();
				} else if (licenceBitmap == null) {
					Toast.makeText(getApplicationContext(),
							R.string.report_photo_notice, Toast.LENGTH_SHORT).show();
				} else {
					BindCarsRequest bindCarsRequest = new BindCarsRequest();
					LoginManager loginManager = new LoginManager(mContext);

					// bindHandler closes this dialog when the reply arrives.
					showNetDialog(R.string.tips_str, R.string.net_work_request_str);
					CarAuthManager carAuthManager = new CarAuthManager(mContext);

					carAuthManager.insertVehicleInfo(loginManager.getMemberId(),
							loginManager.getLoginEmail(), licence_edt.getText()
									.toString().trim(), "3", picname, licenceBitmap,
							bindHandler);
				}

			}
		} else if (v.getId() == R.id.to_auth_ll) {
			setToAuthView();
			licence_edt.setInputType(InputType.TYPE_CLASS_TEXT);
			// The edit text is prefilled with this prefix and the cursor moved to its end, so
			// typing adds to it.
			licence_edt.setText("苏A");
			// 设置输入文本的选择位置
			CharSequence text = licence_edt.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			// Switching the mode means the next top-button click submits instead of deleting.
			carAuthChanel = TO_AUTH_FROM_CARMARKER;
		} else if (v.getId() == R.id.add_photo_rl) {
			ShowPickDialog();
		}
	}

	private void setAuthedView() {
		authed_ll.setVisibility(View.VISIBLE);
		apply_auth_ll.setVisibility(View.GONE);

		top_right_btn.setText("删除");
		try {
			// The text colour comes from a colour-state XML resource. Any failure is only printed,
			// and the button keeps its current colour.
			XmlResourceParser xrp = getResources().getXml(R.drawable.top_textcolor);
			try {
				ColorStateList cl = ColorStateList.createFromXml(getResources(), xrp);
				top_right_btn.setTextColor(cl);
			} finally {
				xrp.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setToAuthView() {
		apply_auth_ll.setVisibility(View.VISIBLE);
		authed_ll.setVisibility(View.GONE);

		top_right_btn.setText("完成");
		top_right_btn.setTextColor(getResources().getColor(R.color.top_text_green));
	}

	/**
	 * 选取车辆照片弹出框（拍照或从相册选取）
	 */
	public void ShowPickDialog() {
		final PhotoDialog dialog = new PhotoDialog(mContext, R.style.AlertDialog);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
		window.setWindowAnimations(R.style.BottomDialogAnimation); // 添加动画

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = display.getWidth(); // 设置宽度为屏幕宽度
		dialog.getWindow().setAttributes(lp);

		dialog.show();

		dialog.setFirstBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory().getAbsolutePath(),"car_auth.jpg")));
				// The camera writes to a fixed file, car_auth.jpg, at the root of external
				// storage. Request code 2 makes onActivityResult read it back from the same path.
				startActivityForResult(intent, 2);
			}
		});

		dialog.setSecondBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 从相册选取
				dialog.dismiss();

				Intent getImage = new Intent(Intent.ACTION_PICK, null);
				getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Request code 1 returns a content Uri, which onActivityResult turns into a file
				// path with PicManager.getPath.
				startActivityForResult(getImage, 1);
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PicManager picManager = new PicManager();
		switch (requestCode) {
		case 1:
			// A result code of 0 means the picker was cancelled. Returning here keeps any earlier
			// photo and skips the super call at the end.
			if (resultCode == 0) {
				return;
			}
			File imageFile = new File(PicManager.getPath(CarAuthActivity.this, data.getData()));
			// The bitmap is replaced only when the resolved file exists; otherwise the previous
			// photo stays.
			if (imageFile.exists()) {
				licenceBitmap = picManager.getBitmapFromFile(new File(PicManager.getPath(
						CarAuthActivity.this, data.getData())), 640, 800);
				licence_img.setImageBitmap(licenceBitmap);
			}
			break;
		case 2:
			if (resultCode == 0) {
				return;
			}
			// The camera file is read from the same path the capture intent wrote to, with the
			// same 640 and 800 arguments as the gallery case.
			licenceBitmap = picManager.resetCamareImageDegree(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/car_auth.jpg", 640, 800);
			licence_img.setImageBitmap(licenceBitmap);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every message first closes the network dialog. Code 300 carries a JSON reply string, and 310
	 * or 311 show a network-error toast. Any other code is ignored.
	 */
	private Handler bindHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = objectMapper.readValue(
							(String) object, Map.class);
					// A reply without "code" shows nothing to the user.
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						// msg is read before code is checked; a reply without msg reads it as empty.
						String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
						if ("1".equals(code)) {
							Intent intent = new Intent(ACTION_BIND_OR_UNBIND_CAR);
							Bundle bundle = new Bundle();
							Map<String, Object> itemMap = new HashMap<String, Object>();
							itemMap.put("type", "add");
							// The plate broadcast is the one typed in the edit text, the same
							// value that was submitted.
							itemMap.put("licence", licence_edt.getText().toString().trim());
							bundle.putSerializable("info", (Serializable) itemMap);
							intent.putExtras(bundle);
							sendBroadcast(intent);
							Toast.makeText(mContext, "车辆认证已提交！", Toast.LENGTH_LONG)
									.show();
							// finish only marks the activity to close, so the statistics event
							// below is still recorded.
							CarAuthActivity.this.finish();	
							// 统计绑定成功事件
							LoginManager loginManager = new LoginManager(mContext);
							StatService.onEvent(mContext, "BindCarSuccess", loginManager.getLoginEmail());
						} else {
							Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					// A reply that cannot be parsed is only printed; the user sees the dialog
					// close and nothing else.
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Mirrors bindHandler for the delete reply, broadcasting type "del" and showing a deleted
	 * toast.
	 */
	private Handler unbindHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = objectMapper.readValue(
							(String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
						if ("1".equals(code)) {
							Intent intent = new Intent(ACTION_BIND_OR_UNBIND_CAR);
							Bundle bundle = new Bundle();
							Map<String, Object> itemMap = new HashMap<String, Object>();
							itemMap.put("type", "del");
							// In view mode the edit text was filled from icLicense at start, so
							// this matches the plate whose deletion was requested.
							itemMap.put("licence", licence_edt.getText().toString().trim());
							bundle.putSerializable("info", (Serializable) itemMap);
							intent.putExtras(bundle);
							sendBroadcast(intent);
							
							Toast.makeText(mContext, "车辆认证已删除！", Toast.LENGTH_LONG)
							.show();
							
							CarAuthActivity.this.finish();
						} else {
							Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
}
