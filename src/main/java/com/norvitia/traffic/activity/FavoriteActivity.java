/*
 * Lists the signed-in user's favorites in a pull-to-refresh list, and hands the fetch and the list
 * filling to FavoriteManager. Each reload takes the same steps: check the stored login, set
 * FavoriteManager.favFreshFlag, turn the shared Variable coordinates into strings and call
 * newGetMyFavourite. Reloads come from onResume, a pull gesture, a favorite-added broadcast and a
 * location-finished broadcast. Without a login email, a hint replaces the list. Both receivers are
 * registered in onCreate and unregistered in onDestroy, so they live as long as the activity.
 */
package com.norvitia.traffic.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.video.VideoPointListActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshBase;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

public class FavoriteActivity extends BaseActivity {
	
	PullToRefreshListView favor_PLV;
	ListView favor_LV;
	FavoriteManager fManager;
	TextView hintTextView;
	Button addMoreButton;
	Context mContext;
	LoginManager loginManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_activity);
		showTop("收藏", "");
		
		Button backButton =  (Button) findViewById(R.id.btn_back);
		// The back button from the shared top bar is hidden on this screen.
		backButton.setVisibility(View.GONE);
		
		mContext = this;
		initView();
		loginManager = new LoginManager(mContext);
		// FavoriteManager is built after initView, so it receives the views already found rather
		// than nulls.
		fManager = new FavoriteManager(favor_PLV,favor_LV,hintTextView,addMoreButton,mContext);
		setListener();
		
		
		IntentFilter filter = new IntentFilter("com.norvitia.traffic.FavoriteAdded");
		registerReceiver(mAddFavoriteReceiver, filter);
		
		IntentFilter locationFilter = new IntentFilter();
		locationFilter.addAction("com.norvitia.traffic.LocationFinish");
		registerReceiver(mLocationFinishBroadcastReceiver, locationFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mLocationFinishBroadcastReceiver);
		
		unregisterReceiver(mAddFavoriteReceiver);
	}
	
	private void initView(){
		favor_PLV = (PullToRefreshListView) findViewById(R.id.favor_list);
		favor_LV = favor_PLV.getRefreshableView();
		hintTextView = (TextView) findViewById(R.id.hint);
		
		addMoreButton = (Button) findViewById(R.id.btn_add);
		// The add button starts hidden; its click handler in setListener sends the user either to
		// login or to the video point list.
		addMoreButton.setVisibility(View.GONE);
	}
	
	private void setListener(){
		favor_PLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isLogin(); 
			}
			
		});
		
		addMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LoginManager loginManager = new LoginManager(FavoriteActivity.this);
				Intent mIntent = new Intent();
				
				// An empty login email opens LoginActivity with actionAfterLogin set to 1;
				// otherwise VideoPointListActivity opens with launch mode 1.
				if (Util.isStringEmpty(loginManager.getLoginEmail())){
					mIntent.setClass(FavoriteActivity.this, LoginActivity.class);
					mIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
					startActivity(mIntent);    
					
				}else{ 
					mIntent.setClass(FavoriteActivity.this, VideoPointListActivity.class);
					mIntent.putExtra(VideoPointListActivity.LAUNCH_MODE_KEY, 1);
					startActivity(mIntent);
				} 
			}
		});
	}

	/**
	 * Reloads the list when a login email is stored and otherwise shows the login hint; nothing is
	 * returned despite the name.
	 */
	public void isLogin(){
		if(Util.isStringEmpty(loginManager.getLoginEmail())){
			// The pull indicator is closed here because no request follows on this branch to end
			// it.
			favor_PLV.onRefreshComplete();
			
			hintTextView.setText("请先登录");
			hintTextView.setVisibility(View.VISIBLE);
			favor_PLV.setVisibility(View.GONE);
			
			// The prompt appears on every call until the user taps the positive button, which
			// stores false under showFavoriteLoginNotice; the preference defaults to true.
			boolean needShow = SharePreferencesSettings.getBooleanValue(this, "showFavoriteLoginNotice", true);
			if(needShow){
				new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(R.string.needLogin_addFavorite) 
				.setPositiveButton("不再提醒", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) { 
					SharePreferencesSettings.setBooleanValue(FavoriteActivity.this, "showFavoriteLoginNotice", false);
					Toast mToast = Toast.makeText(FavoriteActivity.this, "", Toast.LENGTH_SHORT);
					mToast.setText("您稍后可以在”我的“里注册登录"); 
					mToast.show();
				}
				})
				.setNegativeButton("现在登录", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						Intent intent=new Intent();
						intent.setClass(FavoriteActivity.this, LoginActivity.class);
						intent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
						startActivity(intent);
					}
				})
				.show();
			}
		}else{
			hintTextView.setVisibility(View.GONE);
			favor_PLV.setVisibility(View.VISIBLE); 
			
			FavoriteManager.favFreshFlag = true;
			
			String curLongitude = "";
			String curLatitude = "";
			// Coordinates are sent only if at least one is nonzero: at 0.0 and 0.0 both go out as
			// empty strings, while longitude 118.8 goes out as "118.8".
			if(Variable.longitude != 0.0d || Variable.latitude != 0.0d){
				curLongitude = Variable.longitude+"";
				curLatitude = Variable.latitude+"";
			}
			
			fManager.newGetMyFavourite(loginManager.getLoginEmail(),
					loginManager.getloginPWD(), 
					curLongitude, 
					curLatitude);
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Calling isLogin here reloads the list each time the screen comes back to the front, for
		// example after LoginActivity finishes.
		isLogin();
		
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		StatService.onPause(this);
	}
	
	private BroadcastReceiver mAddFavoriteReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike the other reload paths, this one needs both an email and a password, and it
			// shows the network dialog before the request.
			if(Util.isStringEmpty(loginManager.getLoginEmail()) || Util.isStringEmpty(loginManager.getloginPWD())){ 
				hintTextView.setText("请先登录");
				hintTextView.setVisibility(View.VISIBLE);
				favor_PLV.setVisibility(View.GONE);
				return;
			}
			
			hintTextView.setVisibility(View.GONE);
			favor_PLV.setVisibility(View.VISIBLE); 
			
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			
			FavoriteManager.favFreshFlag = true;
			
			String curLongitude = "";
			String curLatitude = "";
			if(Variable.longitude != 0.0d || Variable.latitude != 0.0d){
				curLongitude = Variable.longitude+"";
				curLatitude = Variable.latitude+"";
			}
			
			fManager.newGetMyFavourite(loginManager.getLoginEmail(),
					loginManager.getloginPWD(), 
					curLongitude, 
					curLatitude);
			
		}
		
	};
	
	private BroadcastReceiver mLocationFinishBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a login email, only the hint is shown and no request is made.
			if(Util.isStringEmpty(loginManager.getLoginEmail())){
				hintTextView.setText("请先登录");
				hintTextView.setVisibility(View.VISIBLE);
				favor_PLV.setVisibility(View.GONE);
				return;
			}
			
			// This is the same reload as in isLogin, but the hint and list visibility are left as
			// they are and no dialog is shown.
			FavoriteManager.favFreshFlag = true;
			
			String curLongitude = "";
			String curLatitude = "";
			if(Variable.longitude != 0.0d || Variable.latitude != 0.0d){
				curLongitude = Variable.longitude+"";
				curLatitude = Variable.latitude+"";
			} 
			
			fManager.newGetMyFavourite(loginManager.getLoginEmail(),
					loginManager.getloginPWD(), 
					curLongitude, 
					curLatitude);
			
			
		}
	}; 
}
