/*
 * Sign-report form: the user may add a remark and a photo, then the submit handler sends the
 * position, the live address, the remark and the optional photo through ReportManager and closes.
 * Photos arrive in onActivityResult, which fills camerabmp and photoTiem for the submit handler to
 * read. Unlike the crowd and violation forms, the live coordinates take priority here and the
 * pinned report coordinates are only a per-axis fallback; both pinned values are cleared after
 * each submit.
 */
package com.norvitia.traffic.activity.report;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.ReportManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 标志上报页面
 * 
 */
public class SignActivity extends BaseActivity {
	
	private String TAG = SignActivity.class.getSimpleName();
	
	private Context mContext = null;
	
	private EditText et_remark = null;
	
	private Button btnCancle;
	private Button btnSign = null;
	
	private ImageView img_take_photo = null;
	
	ReportManager reportManager = null;
	
	// mypicture
    String imageFilePath = Environment.getExternalStorageDirectory()
    		.getAbsolutePath() + "/mypicture.jpg";
    
    private Bitmap camerabmp = null;
    
    String photoTiem = "";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_sign);
        mContext = this;
        initView();
        setListener();
        
        reportManager = Main.getReportManager();

    }
	
    private void initView() {
    	et_remark = (EditText) findViewById(R.id.et_remark);
        btnCancle = (Button) findViewById(R.id.btn_left);
        btnSign = (Button) findViewById(R.id.btn_right);
        img_take_photo= (ImageView) findViewById(R.id.img_take_photo);
    }
    
    private void setListener() {
        btnCancle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
        });
        
        img_take_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				reportManager.getPhotoPic(SignActivity.this);
			}
		});
        
        btnSign.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginManager loginManager = new LoginManager(SignActivity.this);
				String reportuser = loginManager.getLoginEmail();
				// Coordinates start from the live position.
				String longitude = String.valueOf(Variable.longitude);
				String latitude = String.valueOf(Variable.latitude);
				
				// Each axis falls back on its own: a live value of 0.0 is replaced by the pinned
				// report value only when that one is nonzero, e.g. live 0.0 with pinned 5.0 sends
				// "5.0", while both at 0.0 sends "0.0".
				if (Variable.longitude == 0.0
						&& Variable.report_longitude != 0.0) {
					longitude = String
							.valueOf(Variable.report_longitude);
				}
				
				if (Variable.latitude == 0.0
						&& Variable.report_latitude != 0.0) {
					latitude = String
							.valueOf(Variable.report_latitude);
				}
				
				// The remark is not trimmed, so only a truly empty box gets the default text;
				// spaces are sent as typed.
				String reMarkStr = et_remark.getText().toString();
				if ("".equals(reMarkStr))
					reMarkStr = getString(R.string.report_btsign);
				//上传图片名称
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");
				// Name is the submit time with milliseconds plus .jpg, blanked below when no photo
				// was chosen.
				String picname = sDateFormat.format(new Date());
				picname = picname+".jpg";
				
				if(camerabmp == null){
					picname = "";
				}
				
				
				// This local gets the manager again from Main and is the one used to send the
				// report.
				ReportManager reportManager = Main.getReportManager();
				// The address sent is the live Variable.address, not the report address.
				reportManager.reportSign(longitude,
						latitude, Variable.address,
						reportuser,reMarkStr,camerabmp,picname,photoTiem,loginManager.getMemberId());
				// Clears the pinned coordinates so the next report starts from the live position.
				Variable.report_latitude = 0.0;
				Variable.report_longitude = 0.0;
				StatService.onEvent(mContext, "ReportInfo",
						getString(R.string.report_traffic_sign));
				((BaseActivity) mContext).finish();
			}
        });
    }
    
	
	/**
	 * \u8fd9\u91cc\u8fd4\u56de\u76f8\u518ctongxun
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 2 reads the photo file at the fixed imageFilePath. Code 3 resolves a picked content
		// URI. Code 2 is handled only when the camera returns RESULT_OK; code 3 whatever resultCode is.
		if (requestCode == 2 && resultCode == RESULT_OK) {

			// For code 2 only the fixed path is read; the returned intent's data is not used.
			File imageFile = new File(imageFilePath);

			if (imageFile != null) {
				
                //获取某个照片的拍摄时间
				Date date = new Date(imageFile.lastModified());
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				// Photo time is the file's last-modified stamp to the second, taken before the
				// bitmap is loaded.
				photoTiem = sDateFormat.format(date);

				camerabmp = reportManager.getBitmapFromFile(imageFile);
				img_take_photo.setVisibility(View.VISIBLE);
				img_take_photo.setImageBitmap(camerabmp);

			}

		} else if (requestCode == 3) {

			if (data != null) {
				if (data.getData() != null) {
					Uri uri = data.getData();

					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					String path = null;
					// The path is resolved only when a cursor exists and has a first row;
					// getColumnIndexOrThrow throws IllegalArgumentException if the result lacks
					// the data column.
					if (cursor != null && cursor.moveToFirst()) {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						path = cursor.getString(column_index);
					}

					// With no resolvable path, the previous photo, if any, stays selected.
					if (path != null) {
						File imageFile = new File(path);
						Date date = new Date(imageFile.lastModified());

						SimpleDateFormat sDateFormat = new SimpleDateFormat(
								"yyyyMMddHHmmss");
						photoTiem = sDateFormat.format(date);
						camerabmp = reportManager.getBitmapFromFile(imageFile);

						img_take_photo.setVisibility(View.VISIBLE);
						img_take_photo.setImageBitmap(camerabmp);
					}
				}

			}
		}

		// Every result reaches the base class after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
