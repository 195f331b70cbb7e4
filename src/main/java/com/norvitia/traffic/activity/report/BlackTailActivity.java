/*
 * Collects a report of a vehicle emitting black exhaust and submits it as report type 7. The photo
 * button defers to ReportManager.getPhotoPic, and the camera or gallery result comes back in
 * onActivityResult. That method loads the bitmap and takes the photo time from the file's
 * modification time. report() then checks the fields, uploads the image under a timestamped name
 * and sends the report with that same name, the position and the member data. reportHandler
 * re-enables the button and closes the screen on success.
 */
package com.norvitia.traffic.activity.report;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.service.request.ReportRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 黑尾巴：举报尾气冒黑烟的车辆。填写车牌号、举报人姓名和身份证号，附一张照片，
 * 连同照片的拍摄时间和当前位置一起上报。
 */
public class BlackTailActivity extends BaseActivity {

	private String TAG = BlackTailActivity.class.getSimpleName();

	/**
	 * 上报类型：黑尾巴，接在 ReportManager 的上报类型("1"到"6")后面
	 */
	public static final String TYPE_BLACK_TAIL = "7";

	private Context mContext = null;

	private EditText et_carnum = null;
	private EditText et_username = null;
	private EditText et_iccard = null;
	private EditText et_remark = null;
	private EditText et_photo_time = null;
	private RelativeLayout btn_take_photo = null;
	private ImageView img_take_photo = null;
	private Button btnReport = null;

	/**
	 * Taken from Main in onCreate, so the listeners that use it only work after onCreate has run.
	 */
	ReportManager reportManager = null;
	// 拍照保存的路径，与其他上报界面相同
	String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypicture.jpg";

	// 上报的图片
	private Bitmap camerabmp = null;

	// 拍摄照片的时间 yyyyMMddHHmmss
	String photoTiem = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.black_tail_dialog);
		initView();
		setListener();

		reportManager = Main.getReportManager();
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
		showTop(getString(R.string.report_black_title), "");

		et_carnum = (EditText) findViewById(R.id.et_carnum);
		et_username = (EditText) findViewById(R.id.et_username);
		et_iccard = (EditText) findViewById(R.id.et_iccard);
		et_remark = (EditText) findViewById(R.id.et_remark);
		et_photo_time = (EditText) findViewById(R.id.et_photo_time);
		btn_take_photo = (RelativeLayout) findViewById(R.id.btn_take_photo);
		img_take_photo = (ImageView) findViewById(R.id.img_take_photo);
		btnReport = (Button) findViewById(R.id.btn_report);
	}

	private void setListener() {
		// 拍照或从相册选图
		btn_take_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The picker's result arrives in onActivityResult with request code 2 or 3.
				reportManager.getPhotoPic(BlackTailActivity.this);
			}
		});

		btnReport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				report();
			}
		});
	}

	/**
	 * 检查输入后上报：先上传照片，再提交举报
	 */
	private void report() {
		// Upper-casing lets letters typed in lower case pass, and they are sent in capitals.
		String carnum = et_carnum.getText().toString().trim().toUpperCase();
		String username = et_username.getText().toString().trim();
		String iccard = et_iccard.getText().toString().trim();
		String remark = et_remark.getText().toString().trim();

		// The checks run in this order and stop at the first failure: photo, plate length, name,
		// ID length. Example: a 17-character ID fails, while any 15- or 18-character value passes,
		// whatever its characters are.
		if (camerabmp == null) {
			Toast.makeText(mContext, R.string.report_photo_notice, Toast.LENGTH_SHORT).show();
			return;
		}
		// 车牌号含省份简称共7位
		if (carnum.length() != 7) {
			Toast.makeText(mContext, R.string.report_carnum_notice, Toast.LENGTH_SHORT).show();
			return;
		}
		if (Util.isStringEmpty(username)) {
			Toast.makeText(mContext, R.string.report_username_notice, Toast.LENGTH_SHORT).show();
			return;
		}
		// 身份证号15位或18位
		if (iccard.length() != 15 && iccard.length() != 18) {
			Toast.makeText(mContext, R.string.report_iccard_notice, Toast.LENGTH_SHORT).show();
			return;
		}
		// 没有填写说明时用默认的说明
		if (Util.isStringEmpty(remark)) {
			remark = "车辆尾气冒黑烟";
		}

		// 图片名与其他上报相同：上报时间加 .jpg
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");
		// The same picname goes to uploadImage and to the report request, which is how the report
		// refers to the uploaded image.
		String picname = sDateFormat.format(new Date()) + ".jpg";
		// The upload is started before the report is sent, and its outcome is not checked here.
		reportManager.uploadImage(picname, camerabmp);

		LoginManager loginManager = new LoginManager(mContext);
		ReportRequest request = new ReportRequest();
		// Empty strings fill the unused slots. The position, address, login email and member id
		// are read from shared state at the moment of sending.
		request.ReportTrafic(reportHandler, TYPE_BLACK_TAIL, "", String.valueOf(Variable.longitude),
				String.valueOf(Variable.latitude), Util.stringProtect(Variable.address),
				loginManager.getLoginEmail(), username, "", remark, picname, photoTiem, iccard, carnum, "", "",
				loginManager.getMemberId());
		// Disabled to block a second submission until reportHandler re-enables it on any reply.
		btnReport.setClickable(false);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	}

	/**
	 * 举报提交的返回处理：成功后关闭界面
	 */
	private Handler reportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			// Re-enabled for every message, so a failed report can be sent again.
			btnReport.setClickable(true);
			switch (msg.what) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
				// Success needs code to equal "1" after toString. A null map or a missing code
				// takes the failure branch.
				if (map != null && map.get("code") != null && "1".equals(map.get("code").toString())) {
					Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT).show();
					StatService.onEvent(mContext, "ReportInfo", getString(R.string.report_black_title));
					finish();
				} else {
					// The server's msg is shown when present; otherwise the generic failure text
					// is used.
					String msgStr = map == null ? "" : Util.stringProtect(map.get("msg"));
					if (Util.isStringEmpty(msgStr)) {
						Toast.makeText(mContext, R.string.report_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
					}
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

	// 2：拍照返回，3：相册选图返回
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		File imageFile = null;
		// Code 2 reads the camera file at imageFilePath. Code 3 resolves the gallery Uri through
		// MediaStore's DATA column.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			imageFile = new File(imageFilePath);
		} else if (requestCode == 3 && data != null && data.getData() != null) {
			// 由相册返回的 Uri 查出图片文件路径
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			// An empty or null cursor leaves imageFile null, so nothing below changes.
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				imageFile = new File(cursor.getString(column_index));
			}
		}

		// A missing file or a cancelled pick keeps the previous photo, time and bitmap.
		if (imageFile != null && imageFile.exists()) {
			// 拍摄时间取图片文件的修改时间
			Date date = new Date(imageFile.lastModified());
			// Two formats of the same instant: compact digits for the request, separated fields
			// for display.
			photoTiem = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
			et_photo_time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));

			// camerabmp is the value report() checks first, so a photo counts only once this line
			// has run.
			camerabmp = reportManager.getBitmapFromFile(imageFile);
			img_take_photo.setVisibility(View.VISIBLE);
			img_take_photo.setImageBitmap(camerabmp);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
