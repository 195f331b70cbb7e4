/*
 * Form for adding or editing a regular bus, made of a name and a five-character plate suffix that
 * is sent with the "苏A" prefix. When the intent carries operation_flag "update" and a
 * regularBusMap, the fields are prefilled and the button calls edit; with no flag the button calls
 * add. Both paths validate the input, then either send the user to LoginActivity if no login email
 * is stored or pass the values to RegularBusManager.
 */
package com.norvitia.traffic.activity.regularbus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.regularbus.RegularBusManager;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.Util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 常用车
 */
public class RegularBusEditActivity extends BaseActivity {

	private String TAG = RegularBusEditActivity.class.getSimpleName();
	private TextView tv_sua = null;
	private EditText ev_name;
	private EditText ev_unm= null;
	private Button btn_operation = null;
	private String operation_flag = "";
	Map<String, Object> busMap = null;
	/**
     *  登陆记录状态管理
     */
    private LoginManager loginManager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regularbus_edit_activity);
		activityTitle = getString(R.string.regularbus_title);
		if(!Util.isStringEmpty(getIntent().getStringExtra("title"))){
			activityTitle = getIntent().getStringExtra("title");
		}
		showTop(activityTitle,null);
		initView();
		
		setListener();
		loginManager = new LoginManager(this);
		busMap = (Map)getIntent().getSerializableExtra("regularBusMap");
		operation_flag = getIntent().getStringExtra("operation_flag");
		// CARNUM is stored with its two-character prefix, which substring(2) strips, e.g.
		// "苏A12345" fills the field with "12345"; add and edit prepend the prefix again.
		if(!Util.isStringEmpty(operation_flag) && "update".equals(operation_flag)){
			if(busMap!=null){
				ev_name.setText(busMap.get("NAME").toString());
				String temString = busMap.get("CARNUM").toString();
				ev_unm.setText(temString.substring(2));
			}
			
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // 数据统计
        StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // 数据统计
	    StatService.onPause(this);
	}

	private void initView(){
		tv_sua  = (TextView)findViewById(R.id.sua);
		ev_name  = (EditText)findViewById(R.id.ev_name);
		ev_unm  = (EditText)findViewById(R.id.ev_unm);
		btn_operation = (Button)findViewById(R.id.btn_operation);
	} 
	
	private void setListener(){
		btn_operation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A non-empty flag other than "update" makes the button do nothing.
				if(!Util.isStringEmpty(operation_flag)){
					if("update".equals(operation_flag)){
						edit();
					} 
				} else {
					add();
				}
				
			}
		});
		
	}
	
	/**
	 * 添加车辆
	 */
	private void add(){
		RegularBusManager regularBusManager = new RegularBusManager(this);
		
		if(validateInput()){ // 输入校验
			Intent intent = new Intent();
			// 新增常用车之前。判断是否登录了
			if(Util.isStringEmpty(loginManager.getLoginEmail())){
				intent.setClass(this, LoginActivity.class);
		        startActivity(intent);
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			}else{
				regularBusManager.addRegularBus(ev_name.getText().toString(), 
						"苏A"+ev_unm.getText().toString().trim().toUpperCase(), loginManager.getLoginEmail(), 
						loginManager.getloginPWD());
			}
			
		}
	}
	
	
	/**
	 * 编辑车辆
	 */
	private void edit(){
		RegularBusManager regularBusManager = new RegularBusManager(this);
		if(validateInput()){ // 输入校验
			Intent intent = new Intent();
			// 编辑常用车之前。判断是否登录了
			if(Util.isStringEmpty(loginManager.getLoginEmail())){
				intent.setClass(this, LoginActivity.class);
		        startActivity(intent);
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			}else{
				// The record's ID comes from the map passed in, so edit relies on busMap having
				// been supplied along with the update flag.
				regularBusManager.eidtRegularBus(busMap.get("ID").toString(), ev_name.getText().toString(), 
						"苏A"+ev_unm.getText().toString().trim().toUpperCase(), loginManager.getLoginEmail(),
						loginManager.getloginPWD());
			}
		}
	}
	
	/**
	 * 输入校验
	 */
	private Boolean validateInput() {

		// Both checks always run, so an empty name and a bad plate show two toasts; the plate
		// check can only lower the result to false.
		Boolean flag = false;
		if(ev_name.getText().toString() == null|| "".equals(ev_name.getText().toString())){
			Toast.makeText(this, "名称不能为空", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		// 车牌号码校验
		if(ev_unm.getText().toString()== null||!isFormatCorrect(ev_unm.getText().toString().trim().toUpperCase())||
				5!= ev_unm.getText().toString().trim().length()){
			ActivityUtil.showToast(this, R.string.iclicense_null, Toast.LENGTH_SHORT);
			flag = false;
		}

		return flag;
	}
		
	
	public boolean isFormatCorrect(String strParam) {
		
    	// matches() needs the whole input to fit the pattern, so any character other than a
    	// letter, digit or 苏 makes it fail.
    	String regex = "^([a-zA-Z0-9苏]+)"; 
    	Pattern pattern = Pattern.compile(regex); 
    	Matcher matcher = pattern.matcher(strParam);
    	return matcher.matches();  
    }

}
