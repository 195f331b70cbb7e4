/*
 * Collects a traffic accident report: a remark, a location prefilled from the shared
 * Variable.report_address, and an optional photo. Tapping the photo view asks the shared
 * ReportManager to start a camera or gallery pick. onActivityResult decodes the chosen file into
 * camerabmp and records the file's modification time in photoTiem. The report button gathers the
 * fields, fills missing coordinates from the current position, sends everything through
 * reportAccident, logs a statistics event and closes. onDestroy clears the shared report_* values
 * so a later report screen does not inherit them.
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
import com.norvitia.traffic.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 交通事故
 */
public class AccidentActivity extends BaseActivity {

    private String TAG = AccidentActivity.class.getSimpleName();

    private Context mContext = null;

    private EditText et_remark = null;
    private EditText et_loc = null;
    private Button btnCancle;
    private Button btnReport = null;

    private ImageView img_take_photo = null;

    ReportManager reportManager = null;
    // 上传的图片路径
    String imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mypicture.jpg";

    // 上传的图片
    private Bitmap camerabmp = null;

    // 拍摄照片的时间
    String photoTiem = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // 设置布局文件
        setContentView(R.layout.report_accident);
        // 初始化view组件
        initView();
        //设置监听器
        setListener();

        // Fetched after the listeners are set; this is fine because the listeners use
        // reportManager only when clicked.
        reportManager = Main.getReportManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "---onDestroy called---");
        // Zero is the "not set" value that the report button tests, so resetting the coordinates
        // here makes the next report fall back to the current position.
        Variable.report_latitude = 0;
        Variable.report_longitude = 0;
        Variable.report_address = "";
    }

    /**
     * 初始化View
     */
    private void initView() {
        et_remark = (EditText) findViewById(R.id.et_remark);
        btnCancle = (Button) findViewById(R.id.btn_left);
        btnReport = (Button) findViewById(R.id.btn_right);
        et_loc = (EditText) findViewById(R.id.et_loc);

        img_take_photo = (ImageView) findViewById(R.id.img_take_photo);
        if (!Util.isStringEmpty(Variable.report_address)) {
            // Removes every occurrence of the province-and-city text so only the local part is
            // shown. For example, "江苏省南京市X路" becomes "X路".
            String location = Variable.report_address.replace("江苏省南京市", "");
            et_loc.setText(location);
        }
    }

    /**
     * 设置监听器
     */

    private void setListener() {
        // 取消
        btnCancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        // 拍照
        img_take_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                reportManager.getPhotoPic(AccidentActivity.this);
            }
        });

        // 上报按钮监听
        btnReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 获取备注信息
                String remarkStr = et_remark.getText().toString().trim();
                // A blank remark is replaced by the accident label, so the report never carries an
                // empty remark.
                if (Util.isStringEmpty(remarkStr))
                    remarkStr = getString(R.string.report_traffic_accident);
                // 获取事故地点
                String location = "";
                // If getText returns null, the location is sent as an empty string.
                if (et_loc.getText() != null) {
                    location = et_loc.getText().toString().trim();
                }
                // 上报用户ID
                LoginManager loginManager = new LoginManager(AccidentActivity.this);
                String reportuser = loginManager.getLoginEmail();
                // 取得系统时间
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");
                // The single "S" prints milliseconds without padding, so the names vary in length.
                // For example, 17:09:07.007 ends in "1709077.jpg" and 17:09:07.123 ends in
                // "170907123.jpg".
                String picname = sDateFormat.format(new java.util.Date());
                picname = picname + ".jpg";
                // 如果图片为空 则置上报图片名称为空
                if (camerabmp == null) {
                    picname = "";
                }
                // 如果上报的 经度或者纬度为空，取当前的经纬度
                if (Variable.report_longitude == 0 || Variable.report_latitude == 0) {
                    Variable.report_longitude = Variable.longitude;
                    Variable.report_latitude = Variable.latitude;
                }
                // 上报事故点信息
                reportManager.reportAccident(String.valueOf(Variable.report_longitude),
                        String.valueOf(Variable.report_latitude), location, reportuser, remarkStr, camerabmp, picname,
                        photoTiem, loginManager.getMemberId());
                // 百度统计上报照片事故信息
                StatService.onEvent(mContext, "ReportInfo", getString(R.string.report_traffic_accident));
                // 关闭上报界面
                finish();
            }
        });
    }

    // 2：拍照返回，3：相册选图返回
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result is accepted only with RESULT_OK and is read from the fixed
        // imageFilePath, not from the Intent.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            File imageFile = new File(imageFilePath);
            if (imageFile != null) {
                // File.lastModified returns 0 for a missing file, so the time would then show the
                // epoch.
                Date date = new Date(imageFile.lastModified());
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String tempTime = sDateFormat.format(date);
                camerabmp = reportManager.getBitmapFromFile(imageFile);
                img_take_photo.setVisibility(View.VISIBLE);
                img_take_photo.setImageBitmap(camerabmp);
                // The photo time is the file's modification time at second precision (14 digits),
                // not the moment of reporting.
                photoTiem = tempTime;
            }
        } else if (requestCode == 3) {
            // The gallery branch does not check resultCode; a cancelled pick is skipped only
            // because data or its Uri is null.
            if (data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // "Managed query"表示façade活動控制的光标的生命周期Activity方法调用
                    // 当用户点击叫没有设置对象的最后查询(按下的“home”键)，接收启动Activity方法调用
                    // 有助于当用户点击返回时，请求再次上次查询从中提取光標和重新检索
                    // 数据从前一次获取。
                    Cursor cursor = managedQuery(uri, proj, null, null, null);
                    String path = null;
                    // A null or empty cursor leaves path null, so the earlier photo and time stay
                    // unchanged.
                    if (cursor != null && cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // 最后根据索引值获取图片路径
                        path = cursor.getString(column_index);
                    }
                    if (path != null) {
                        File imageFile = new File(path);
                        Date date = new Date(imageFile.lastModified());
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String tempTime = sDateFormat.format(date);

                        camerabmp = reportManager.getBitmapFromFile(imageFile);
                        img_take_photo.setVisibility(View.VISIBLE);
                        img_take_photo.setImageBitmap(camerabmp);
                        photoTiem = tempTime;
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
