/*
 * Fetches the user's push messages and lists them, with a background shown in their place when
 * there are none. onCreate shows a cancelable progress dialog and starts the request keyed by the
 * login email, then attaches MessageListAdapter over listData. The handler dismisses the dialog,
 * appends the server's objlist to listData and toggles between the list and the empty background.
 * Tapping a row sends its TITLE, CONTENT and PUSHSTARTTIME to MessageDetailActivity.
 */
package com.norvitia.traffic.activity.push;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.MessageRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageListActicity extends BaseActivity {
	
	private String TAG = MessageListActicity.class.getSimpleName();
	private Context mContext; // 上下文类对象
	private ListView listView;
	private RelativeLayout nomessage_bg;
	/**
	 * This same instance is handed to MessageListAdapter in onCreate, and the handler only appends
	 * to it.
	 */
	List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	MessageListAdapter messageListAdapter = null;
	private ProgressDialog pd;
	private LoginManager loginmanager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		mContext = this;
		loginmanager = new LoginManager(mContext);
		initView();
		showProgressDialog();
		getData();
		setListener();
		// Assigned after getData, but the handler runs on the main looper only after onCreate
		// returns, so messageListAdapter is set by then.
		messageListAdapter = new MessageListAdapter(this, listData);
		listView.setAdapter(messageListAdapter);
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
		showTop(getString(R.string.member_activity), null);
		listView = (ListView) findViewById(R.id.listView);
		nomessage_bg = (RelativeLayout) findViewById(R.id.no_message_bg);
	}
	
	private void showProgressDialog() {
		pd = ProgressDialog.show(mContext, getString(R.string.message_loading),
				getString(R.string.message_getting));
		// Cancelable, so back can dismiss it; the handler still calls dismiss when the response
		// comes.
		pd.setCancelable(true);
	}

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// position indexes listData directly; null or empty maps open nothing.
				Map<String, Object> map = listData.get(position);
				if(map == null || map.isEmpty()){
					return;
				}
				// The casts need these values to be Strings; missing keys just pass null into the
				// bundle.
				String CONTENT = (String)map.get("CONTENT");
				String Title = (String)map.get("TITLE");
				String time = (String)map.get("PUSHSTARTTIME");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("header", getString(R.string.member_activity));
				bundle.putString("title", Title);
				bundle.putString("content", CONTENT);
				bundle.putString("time", time);
				intent.putExtras(bundle);
				intent.setClass(MessageListActicity.this, MessageDetailActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void getData(){
		MessageRequest messageRequest = new MessageRequest();
		messageRequest.queryPushMessage(handler,loginmanager.getLoginEmail());
	}
	
	private Handler handler=new Handler(){
		 public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        // Dismissed for every message code, including unknown ones.
		        if(pd!=null){
		        	pd.dismiss();
		        }
		        int what=msg.what;
		        final Object object=msg.obj;
		         
		        switch(what){
		        case 300:
		        	Map<String,Object> map=ResponsePaseUtil.getInstance().parseResponse((String)object);
		        	if(map==null||map.get("code")==null){
		        		ActivityUtil.showToast(MessageListActicity.this, R.string.net_error, Toast.LENGTH_SHORT);
	        			return;
		        	}
		        	int code=(Integer) map.get("code");
		        	if(code==1){
		        		// A successful response with an empty objlist leaves listData empty, which
		        		// shows the no-message background.
		        		listData.addAll((List<Map<String, Object>>)map.get("objlist"));
		        		if(listData!=null&&!listData.isEmpty()){
		        			messageListAdapter.notifyDataSetChanged();
		        		}
		        		// Only one of the list and the empty background is visible at a time.
		        		if(listData.size()>0){
		        			nomessage_bg.setVisibility(View.GONE);
			        		listView.setVisibility(View.VISIBLE);
		        		}else{
		        			nomessage_bg.setVisibility(View.VISIBLE);
			        		listView.setVisibility(View.GONE);
		        		}
		        	}else{
		        		ActivityUtil.showToast(MessageListActicity.this, R.string.net_error, Toast.LENGTH_SHORT);
		        	}
			        break;
		        case 310:
		        case 311:
		        	// Both codes only show a toast, so the list and background keep their layout
		        	// visibility.
		        	ActivityUtil.showToast(MessageListActicity.this, R.string.net_error, Toast.LENGTH_SHORT);
			        break;
		        default:
			        break;
		        }
		 };
	};

}
