/*
 * Crowd-event report form: the user picks one of three crowd kinds, may edit the description and
 * location, and may attach a photo, then submits through the shared ReportManager. A returned
 * photo is handled in onActivityResult, which stores the bitmap in camerabmp and the file time in
 * photoTiem; the submit handler later reads both. Location comes from the process-wide Variable
 * fields: report_address prefills the location box, and report_longitude/report_latitude are sent,
 * falling back to the live position when either is 0. onDestroy clears those report fields so the
 * next report screen starts without them.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 人群事件上报页面
 * 
 */
public class CrowdActivity extends BaseActivity {
    
    private String TAG = CrowdActivity.class.getSimpleName();
    
    private Context mContext = null;
    
    private EditText et_crowd = null;
    
    private EditText et_loc = null;
    
    private RadioGroup radioGroup = null;
    
    private Button btnCancle;
    
    private Button btnReport = null;
    
    private RadioButton radio0;
    
    private RadioButton radio1;
    
    private RadioButton radio2 = null;
    
    private ImageView img_take_photo = null;
    
    ReportManager reportManager = null;
    
    /**
     * Type code sent with the report; the radio listener sets 11, 12 or 13 for radio0, radio1 or
     * radio2. The starting 13 matches radio2, so a report sent without touching the radio group
     * goes out as 13.
     */
    private int crowdType = 13;
    
    // mypicture
    String imageFilePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/mypicture.jpg";
    
    /**
     * Photo to upload, or null when none was picked; its nullness also decides whether a picture
     * name is sent.
     */
    private Bitmap camerabmp = null;
    
    /**
     * Last-modified time of the chosen photo file as yyyyMMddHHmmss; stays empty when no photo was
     * chosen.
     */
    String photoTiem = "";
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.report_crowd);
        initView();
        setListener();
        
        // Assigned after setListener, which works because the listeners read this field only when
        // clicked, after onCreate has returned.
        reportManager = Main.getReportManager();
        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "---onDestroy called---");
        // Clearing the shared report location here keeps a pinned point or address from carrying
        // into the next report screen; the submit handler itself leaves them set.
        Variable.report_latitude = 0.0;
        Variable.report_longitude = 0.0;
        Variable.report_address = "";
    }
    
    private void initView() {
    
    	img_take_photo = (ImageView) findViewById(R.id.img_take_photo);
        et_crowd = (EditText) findViewById(R.id.et_crowd);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroupCrowd);
        radio0 = (RadioButton) findViewById(R.id.radio0);
        radio1 = (RadioButton) findViewById(R.id.radio1);
        radio2 = (RadioButton) findViewById(R.id.radio2);
        btnCancle = (Button) findViewById(R.id.btn_left);
        btnReport = (Button) findViewById(R.id.btn_right);
        et_loc = (EditText) findViewById(R.id.et_loc);
        
        // Prefills the location box from the shared address with a fixed region prefix removed, so
        // only the local part shows; with an empty address the box keeps its layout default.
        if (!Util.isStringEmpty(Variable.report_address)) {
            String location = Variable.report_address.replace("江苏省南京市",
                    "");
            et_loc.setText(location);
        }
        
    }
    
    private void setListener() {
    
        btnCancle.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        img_take_photo.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View view) {
				reportManager.getPhotoPic(CrowdActivity.this);
			}
		});
         
        
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            
                int radioButtonId = group.getCheckedRadioButtonId();
                Log.d(TAG, "---radioButtonId is" + radioButtonId);
                // 根据ID获取RadioButton的实例
                RadioButton rb = (RadioButton) findViewById(radioButtonId);
                
                // Reads the buttons' checked state rather than checkedId; each choice sets both
                // the type code and a default description in et_crowd, replacing whatever the user
                // had typed.
                if (radio0.isChecked()) {
                    crowdType = 11;
                    et_crowd.setText(getResources()
                            .getString(R.string.crowd_type1));
                }
                
                else if (radio1.isChecked()) {
                    crowdType = 12;
                    et_crowd.setText(getResources()
                            .getString(R.string.crowd_type2));
                }
                
                else if (radio2.isChecked()) {
                    crowdType = 13;
                    et_crowd.setText(getResources()
                            .getString(R.string.crowd_type3));
                }
                
            }
        });
        
        btnReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or whitespace-only description blocks the submit and shows a toast
                // instead; nothing is sent and the screen stays open.
                if (!et_crowd.getText().toString().trim().equals("")) {
                    String crowdStr = et_crowd.getText().toString().trim();
                    
                    if (Util.isStringEmpty(crowdStr))
                        crowdStr = getString(R.string.report_traffic_crowd);
                    
                    String location = "";
                    if (et_loc.getText() != null)
                        location = et_loc.getText().toString().trim();
                    LoginManager loginManager = new LoginManager(
                            CrowdActivity.this);
                    
                    String reportuser = loginManager.getLoginEmail();
                    
                    // 上传图片名称
                    SimpleDateFormat sDateFormat = new SimpleDateFormat(
                            "yyyyMMddHHmmssS");
                    // Picture name is the submit time with milliseconds plus .jpg; the single S
                    // prints 1 to 3 digits, so at 7 ms past a second the name is the 14 time
                    // digits, then 7, then .jpg.
                    String picname = sDateFormat.format(new Date());
                    picname = picname + ".jpg";
                    
                    // Without a photo the name is blanked so reportCrowd receives an empty name
                    // alongside the null bitmap.
                    if (camerabmp == null) {
                        picname = "";
                    }
                    
                    // If either pinned report coordinate is 0, both are replaced by the live
                    // position, so the pair never mixes a pinned value with a live one.
                    if (Variable.report_longitude == 0
                            || Variable.report_latitude == 0) {
                        Variable.report_longitude = Variable.longitude;
                        Variable.report_latitude = Variable.latitude;
                    }
                    
                    // The type code is sent as text, e.g. 11 becomes "11"; photoTiem is still
                    // empty unless a photo was chosen.
                    reportManager.reportCrowd(crowdType + "",
                            String.valueOf(Variable.report_longitude),
                            String.valueOf(Variable.report_latitude), location,
                            reportuser, crowdStr, camerabmp, picname,photoTiem,loginManager.getMemberId());
                    StatService.onEvent(mContext, "ReportInfo",
                            getString(R.string.report_traffic_crowd));
                    // The screen closes as soon as reportCrowd returns; this screen shows no
                    // result of its own.
                    finish();
                }
                else {
                    Toast.makeText(getApplicationContext(),
                            R.string.report_crowd_notice, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }
    
   
    
    /**
	 * \u8fd9\u91cc\u8fd4\u56de\u76f8\u518ctongxun
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 2 reads the photo file at the fixed imageFilePath. Code 3 resolves a picked content
		// URI. Code 2 is handled only when the capture succeeded, code 3 whatever resultCode is.
		if (requestCode == 2 && resultCode == RESULT_OK) {

			// For code 2 only the fixed path is read and the returned intent is ignored; if no
			// file exists there, nothing on screen changes.
			File imageFile = new File(imageFilePath);

			if (imageFile.exists()) {
				// The photo time comes from the file's last-modified stamp, to the second, unlike
				// the picture name, which uses the submit time with milliseconds.
				Date date = new Date(imageFile.lastModified());
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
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
					// column_index is -1 when the query returns no cursor or lacks the column;
					// that case, or moveToFirst failing on an empty result, leaves path null and
					// the previous photo in place.
					int column_index = cursor == null ? -1 : cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);

					String path = column_index >= 0 && cursor.moveToFirst()
							? cursor.getString(column_index) : null;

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

		// The base class still receives every result, including the codes handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
    
   
    
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
    
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    
}
