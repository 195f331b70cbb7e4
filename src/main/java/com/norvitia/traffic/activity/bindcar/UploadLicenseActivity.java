/*
 * Lets a user apply for manual review of a car binding by attaching a photo, a description and a
 * phone number. Tapping the image asks ReportManager to start a camera or gallery pick. The result
 * returns through onActivityResult, which fills camerabmp and photoTiem. The submit handler
 * validates the form and reads camerabmp and photoTiem. It then adds the car details from the
 * launching intent and the login data, passes everything to reportBindCarLicense and closes the
 * screen. The date dialog only checks that a picked date falls within a fixed range.
 */
package com.norvitia.traffic.activity.bindcar;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.ReportManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UploadLicenseActivity extends BaseActivity{
	
	String TAG = UploadLicenseActivity.class.getSimpleName();
	
	private TextView top_title = null;
	private Button btn_back;
	private RelativeLayout rLayoutCamera = null;
	private ImageView img_take_photo = null;
	private Button btnReport = null;
	private EditText et_des,et_phoneNum;

	ReportManager reportManager = null;
	
	/**
	 * The camera branch of onActivityResult reads the captured photo from this fixed path on
	 * external storage.
	 */
	String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypicture.jpg";
	/**
	 * Last-modified time of the chosen photo, formatted yyyyMMddHHmmss, which is sent as the photo
	 * time.
	 */
	String photoTiem = "";

	private Bitmap camerabmp = null;
	private Calendar c = null;
	private static final int DATE_DIALOG = 0;

	public static final int UPLOAD_DATA = 10000;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bincar_upload);
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("申请人工审核");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UploadLicenseActivity.this.finish();
			}
		});
		initView();
		setListener();
		// The listeners dereference reportManager only when clicked, which happens after it is
		// assigned here.
		reportManager = Main.getReportManager();

	}
	/**
	 * Paired with StatService.onPause so the statistics library can record when this screen is
	 * visible.
	 */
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
	
	private void initView()
	{
		rLayoutCamera = (RelativeLayout)findViewById(R.id.btn_take_photo);
		btnReport = (Button)findViewById(R.id.btn_report);
		img_take_photo = (ImageView)findViewById(R.id.img_take_photo);
		et_des = (EditText) findViewById(R.id.et_des);
		et_phoneNum = (EditText) findViewById(R.id.et_phoneNum);
		LoginManager loginManager = new LoginManager(UploadLicenseActivity.this);
		String mobile = loginManager.getMobile();
		// Pre-fills the phone field with the logged-in user's mobile number.
		et_phoneNum.setText(mobile);
	}
	private void setListener()
	{
		img_take_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The chosen photo comes back through onActivityResult with request code 2
				// (camera) or 3 (gallery).
				reportManager.getPhotoPic(UploadLicenseActivity.this);
			}
		});
		btnReport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String desString = et_des.getText().toString().trim();
				String phoneNumStr = et_phoneNum.getText().toString().trim();

				// The picture name is the current time down to milliseconds plus .jpg, so a time
				// of 14:05:09.700 ends the name in 140509700.jpg.
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmssS");
				String picname = sDateFormat.format(new java.util.Date());
				picname += ".jpg";
				if (camerabmp == null) {
					picname = "";
				}


				// Checks run in the order photo, description, phone; the first failure shows a
				// toast and returns without submitting.
				if (camerabmp == null) {
					Toast.makeText(getApplicationContext(),
							R.string.report_photo_notice, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (desString.equals("")) {
					Toast.makeText(getApplicationContext(),
							"申请描述不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// Only a minimum length of 11 is checked, so longer input passes.
				if (phoneNumStr.length() <11) {
					Toast.makeText(getApplicationContext(),
							"请输入11位手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				String time = photoTiem;
				Bundle b = new Bundle();
				// Requires the launching intent to carry extras with carnum, framenumber and color
				// for the car being bound.
				Bundle extras = UploadLicenseActivity.this.getIntent().getExtras();
				String carnum = extras.getString("carnum");
				String framenumber = extras.getString("framenumber");
				String color = extras.getString("color");
				
				LoginManager loginManager = new LoginManager(UploadLicenseActivity.this);
				
				// The empty strings fill report fields this screen does not collect; the other
				// values come from the form, the photo, the launching extras and LoginManager.
				reportManager.reportBindCarLicense(phoneNumStr, "", "",
						"", camerabmp, picname, desString, time,
						loginManager.getLoginEmail(),"",carnum,framenumber,color,loginManager.getMemberId());
				 
				
				// Closes right after handing the report to ReportManager, without waiting for a
				// result here.
				UploadLicenseActivity.this.finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2: photo taken with the camera, 3: photo picked from the gallery
		if (requestCode == 2 && resultCode == RESULT_OK) {
			// Camera path: the image is read from imageFilePath rather than from the returned
			// Intent.
			File imageFile = new File(imageFilePath);
			if (imageFile != null) {
				Date date = new Date(imageFile.lastModified());
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String time = sDateFormat.format(date);
				photoTiem = time;

				// The photo time comes from the file's last-modified time, not from the moment of
				// submission.
				camerabmp = reportManager.getBitmapFromFile(imageFile, 640, 800);
				img_take_photo.setVisibility(View.VISIBLE);
				img_take_photo.setImageBitmap(camerabmp);
			} 
		}else if (requestCode == 3) {
			// Gallery path: the content Uri is resolved to a file path through the MediaStore DATA
			// column; if no row or path is found, the current photo is kept.
			if (null != data && data.getData() != null) {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				String path = null;
				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					path = cursor.getString(column_index);
				}
				if (path != null) {
					File imageFile = new File(path);
					Date date = new Date(imageFile.lastModified());
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String time = sDateFormat.format(date);
					photoTiem = time;

					camerabmp = reportManager.getBitmapFromFile(imageFile, 640, 800);
					img_take_photo.setVisibility(View.VISIBLE);
					img_take_photo.setImageBitmap(camerabmp);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only DATE_DIALOG builds a dialog, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG: {

			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker dp, int year, int month,
						int dayOfMonth) {
					Calendar mCal = Calendar.getInstance();
					Date currentDate = mCal.getTime();

					// Date counts years from 1900 and months from 0, like the DatePicker month.
					// The time is one second past midnight, so the first day of the range passes
					// the strict after() check.
					Date selectDate = new Date(year - 1900, month, dayOfMonth,
							0, 0, 1);
					// 2013-01-01
					Date beginDate = new Date(113, 0, 1, 0, 0);

					Log.d(TAG, "您已选择：" + selectDate + "\n今天：" + (currentDate));
					// Both bounds are strict; a date outside them only shows a toast.
					if (selectDate.after(beginDate)
							&& selectDate.before(currentDate)) {
						SimpleDateFormat dateformat2 = new SimpleDateFormat(
								"yyyy年MM月dd日 HH时mm分ss秒 ");
						final String time_ch = dateformat2.format(selectDate);
					} else {
						Toast.makeText(UploadLicenseActivity.this,
								"请选择2013年1月1日至今天之前的日期",
								Toast.LENGTH_SHORT).show();
					}
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}
			break;

		default:
			break;
		}
		return dialog;
	}
	
}
