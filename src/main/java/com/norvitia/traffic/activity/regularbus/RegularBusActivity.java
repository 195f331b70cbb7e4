/*
 * Shows the logged-in user's saved regular buses in a list, with an add button that opens
 * RegularBusSearchActivity. Each onResume clears the shared listData and builds a fresh
 * RegularBusAdapter over that same list in "favorite" mode. When a login email exists, it shows a
 * progress dialog and asks RegularBusRequest to query favorites, and the reply comes back through
 * queryFavoritesHandler. The handler closes the dialog, parses the response with ResponsePaseUtil,
 * appends the returned objlist to listData and tells the adapter to refresh, or shows a toast on a
 * non-"1" code or a failed request. Without a login the hint view is shown instead.
 */
package com.norvitia.traffic.activity.regularbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.RegularBusRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 常用车
 *
 */
public class RegularBusActivity extends BaseActivity {

	private String TAG = RegularBusActivity.class.getSimpleName();
	private Context mContext;
    private ListView lv_ListView = null;
    private TextView hint;
    /**
     * Shared by reference with the adapter: rows appear only because the handler fills this same
     * list object and then notifies the adapter, so replacing the list instead of mutating it
     * would leave the adapter showing stale rows.
     */
    List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    RegularBusAdapter regularBusAdapter = null;
    Main trafficApplacation = null;
    private Button btnAdd;
    /**
     *  登陆记录状态管理
     */
    private LoginManager loginManager = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = RegularBusActivity.this;
		setContentView(R.layout.regularbus_activity);
		activityTitle = getString(R.string.regularbus_title);
		showTop(activityTitle,null);
		trafficApplacation = (Main)getApplication();
		loginManager = new LoginManager(mContext);
		
		initView();
		
		setListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//使用listview
        listData.clear();
        // The adapter is rebuilt on every resume so it picks up the current login email, which
        // decides whether each row's edit button shows; the list is cleared first so returning
        // from the search or edit screens does not duplicate rows.
        regularBusAdapter  = new RegularBusAdapter(mContext, listData,loginManager.getLoginEmail(),"favorite");
        lv_ListView.setAdapter(regularBusAdapter);
        
        // Without a login email no request is sent, so no dialog opens and the handler never runs;
        // the list stays empty and the hint is shown.
        if (!Util.isStringEmpty(loginManager.getLoginEmail())) {
        	showNetDialog(R.string.tips_str, R.string.net_work_request_str);
            queryFavorites(loginManager.getLoginEmail(), loginManager.getloginPWD());
            StatService.onEvent(mContext, "RegularBus", loginManager.getLoginEmail());
        } else {
            	hint.setVisibility(View.VISIBLE);
            }
		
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
		lv_ListView = (ListView)findViewById(R.id.listView);
		hint  = (TextView)findViewById(R.id.hint);
		btnAdd = (Button)findViewById(R.id.btnFavorite);
		// Forced visible here in code, whatever state the layout gives it.
		btnAdd.setVisibility(View.VISIBLE);
	} 
	
	private void setListener(){
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext,RegularBusSearchActivity.class));
			}
		});
	}
	
	private Handler queryFavoritesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The dialog opened in onResume is closed before the switch, for every message code
            // including unknown ones, so it never stays on screen after a reply.
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            Map<String, Object> reponseMap = null;
            String code = "";
            String msgStr = "";
            switch(what) {
            // 请求返回响应
            case 300:
                try {
                    reponseMap = ResponsePaseUtil.getInstance().parseResponse((String) object);
                    if (null != reponseMap && reponseMap.get("code") != null) {
                        code = reponseMap.get("code").toString();
                        msgStr = reponseMap.get("msg") == null ? "" : reponseMap.get("msg").toString();
                        // Only code "1" counts as success; for example a response with code "0"
                        // and msg "x" shows a toast reading "x" and leaves the list empty as
                        // queryFavorites left it.
                        if ("1".equals(code)) {
                        	listData.addAll((List<Map<String, Object>>)reponseMap.get("objlist"));
                        	// An empty objlist shows the hint; the adapter is notified only when
                        	// rows were actually added.
                        	if (listData == null || listData.isEmpty()) {
                            	hint.setVisibility(View.VISIBLE);
                            }else {
                            	hint.setVisibility(View.GONE);
                            	regularBusAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(RegularBusActivity.this, msgStr, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                         ActivityUtil.showToast(RegularBusActivity.this, R.string.net_error_short, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 请求出错
            case 310:
            case 311:
                ActivityUtil.showToast(RegularBusActivity.this, R.string.net_error_short, Toast.LENGTH_SHORT);
                break;
            default:
                break;

            }
        }
    };
    
    /**
     * 查询收藏的常用车
     * @param account
     * @param password
     */
    public void queryFavorites(final String account, final String password) {
    	RegularBusRequest regularBusRequest = new RegularBusRequest();
        // Clearing here as well as in onResume keeps a repeated query from appending a second copy
        // of the results.
        if(!listData.isEmpty()) {
        	listData.clear();
        }
        regularBusRequest.queryFavorites(queryFavoritesHandler, account, password);
    }

}
