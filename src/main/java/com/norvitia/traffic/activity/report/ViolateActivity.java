/*
 * Violation-report form with only a remark field: on submit it sends the remark, the pinned or
 * live coordinates and the member identity through ReportManager, then clears the pinned
 * coordinates and closes.
 */
package com.norvitia.traffic.activity.report;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.util.Util;

/**
 * 违法上报页面
 * 
 * 
 */
public class ViolateActivity extends BaseActivity {
    
    private String TAG = ViolateActivity.class.getSimpleName();
    
    private Context mContext = null;
    
    private EditText et_remark = null;
    
    private Button btnCancle;
    
    private Button btnReport = null;
    
    ReportManager reportManager = null;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.report_violate);
        initView();
        setListener();
        
        reportManager = Main.getReportManager();
        
    }
    
    private void initView() {
        et_remark = (EditText) findViewById(R.id.et_remark);
        btnCancle = (Button) findViewById(R.id.btn_left);
        btnReport = (Button) findViewById(R.id.btn_right);
        
    }
    
    private void setListener() {
        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        btnReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed remark; blank input is replaced by the default violation text, so a
                // report is sent even with an empty box.
                String remarkStr = et_remark.getText().toString().trim();
                if (Util.isStringEmpty(remarkStr))
                    remarkStr = getString(R.string.report_traffic_peccancy);
                
                LoginManager loginManager = new LoginManager(
                        ViolateActivity.this);
                String reportuser = loginManager.getLoginEmail();
                // 如果上报的 经度或者纬度为空，取当前的经纬度
                if (Variable.report_longitude == 0 || Variable.report_latitude == 0) {
                    Variable.report_longitude = Variable.longitude;
                    Variable.report_latitude = Variable.latitude;
                }
                
                // 车牌号为空
                reportManager.reportViolate(
                        String.valueOf(Variable.report_longitude),
                        String.valueOf(Variable.report_latitude), "",
                        reportuser, remarkStr, "",loginManager.getMemberId());
                // Resetting to 0 keeps the next report screen from reusing this location, since
                // the fallback above triggers only on 0.
                Variable.report_longitude = 0;
                Variable.report_latitude = 0;
                StatService.onEvent(mContext, "ReportInfo",
                        getString(R.string.report_traffic_peccancy));
                finish();
            }
        });
    }
}
