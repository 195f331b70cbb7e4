/*
 * Shows the signed-in user's registered vehicles as a swipeable pager with one page per vehicle,
 * plus a header with the previous, current and next plate, a monitor toggle and a history query.
 * The vehicle list comes from LoginManager's cached car info. If that list is empty, or building
 * the pager throws, TrafficDataService is asked to fetch it, and the answer arrives through the
 * GET_LICENCE_INFO broadcast. Bind and unbind broadcasts edit the list in place, save it back
 * through LoginManager.setCarNumberInfo and rebuild the pager. An approved vehicle's page loads
 * track records in three-day windows through QueryCarsRequest; Handlers parse the JSON replies and
 * cache the records in that vehicle's map under "carMarkerList". currentIndex ties the header,
 * pager and buttons together, and licenceInfoList and convertViewList are kept index-aligned by
 * initVPage.
 */
package com.norvitia.traffic.activity.carmarker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.BusinessRequest;
import com.norvitia.traffic.service.request.QueryCarsRequest;
import com.norvitia.traffic.services.TrafficDataService;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.ConfirmCancelDialog;
import com.norvitia.traffic.widget.DatePickerDialog;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshBase;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshExpandableListView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CarMarkerActivity extends BaseActivity{
	private String TAG = CarMarkerActivity.class.getSimpleName();
	
	private Context mContext;
	
	private LoginManager loginManager = null;
	
	TextView left_licence_txt, center_licence_txt, right_licence_txt;
	LinearLayout left_licence_ll, right_licence_ll;
	TextView vehicleguard_txt;
	ImageView vehicleguard_img;
	TextView his_query_txt;
	LinearLayout vehicleguard_ll, his_query_ll;
	
	//车辆信息
	List<Map<String, Object>> licenceInfoList = new ArrayList<Map<String,Object>>();
	//当前车辆
	private int currentIndex = 0;
	
	/**
	 * One inflated car_marker_page view per entry of licenceInfoList, at the same index; initVPage
	 * replaces it whenever the vehicle list changes.
	 */
	private List<View> convertViewList = new ArrayList<View>();
	
	/**
	 * Date-only format used two ways: to build query bounds by appending a time of day, and to
	 * compare a record's day by the first 10 characters of its "acrossTime".
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	ImageView top_right_img;
	
	RelativeLayout mask_rl;
	
	//车辆认证刷新
	public static final String GET_LICENCE_INFO = "com.norvitia.traffic.getLicenceInfo";
	/**
	 * Runs when the service finishes fetching vehicles: hides the loading views, reloads the list
	 * from LoginManager, and either builds the pager with the first vehicle's header or shows the
	 * failure panel.
	 */
	private BroadcastReceiver getLicenceInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			closeNetDialog();
			findViewById(R.id.loading_ll).setVisibility(View.GONE);
			// Defaults to false when the extra is missing. It separates "fetched and the account
			// has none" from "could not fetch", which picks the failure text and whether the add
			// button shows.
			isGotLicence = intent.getBooleanExtra("isGotLicence", false);
			licenceInfoList = loginManager.getCarNumberInfo();
			if(licenceInfoList.size() > 0){
				try {
					initVPage();
					
					showLicenceView(0);
					
					findViewById(R.id.load_fail_ll).setVisibility(View.GONE);
					findViewById(R.id.licence_ll).setVisibility(View.VISIBLE);
					mPager.setVisibility(View.VISIBLE);
					top_right_img.setVisibility(View.VISIBLE);
					
					// The intro mask is shown only until the preference flag is set, which happens
					// right after setMask runs.
					if(!SharePreferencesSettings.getBooleanValue(mContext, "v3.2_car_marker_show_mask", false)){
						final Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								
								// Before his_query_txt is laid out its on-screen position reads
								// (0,0). So a positive x+y sum is taken as "on screen", and
								// otherwise the check is posted again every 100 ms.
								int[] location = new int[2];
								his_query_txt.getLocationOnScreen(location);
								
								if(location[0]+location[1] > 0){
									setMask();
									SharePreferencesSettings.setBooleanValue(mContext, "v3.2_car_marker_show_mask", true);
								}else{
									mHandler.postDelayed(this, 100);
								}
							}
						}, 500);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else{
				findViewById(R.id.load_fail_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.licence_ll).setVisibility(View.GONE);
				mPager.setVisibility(View.GONE);
				
				if(isGotLicence){//如果已经请求过车辆了
					((TextView)findViewById(R.id.loading_fail_info)).setText("您的账号没有认证车辆\n点击右上角“+”按钮立即认证");
					top_right_img.setVisibility(View.VISIBLE);
				}else{//如果还没请求过车辆
					((TextView)findViewById(R.id.loading_fail_info)).setText("无法获取车辆认证信息\n请检查网络连接或稍后重试");
					top_right_img.setVisibility(View.GONE);
				}
				
			}
		}
	};
	
	//车辆绑定/解绑
	private BroadcastReceiver bindOrUnbindCarReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// The extra "info" is a map with "type" ("add" or "del") and "licence", the plate
			// number.
			Map<String, Object> info = (Map<String, Object>)intent.getExtras().get("info");
			if(info.get("type").equals("add")){
				// A newly added vehicle starts with icStatus "0" (shown as under review) and
				// isEnable "0" (monitor off).
				Map<String, Object> newMap = new HashMap<String, Object>();
				newMap.put("icLicense", info.get("licence").toString());
				newMap.put("icLicenseColor", "3");
				newMap.put("isEnable", "0");
				newMap.put("icStatus", "0");
				
				// Drops an existing entry with the same plate so a re-added vehicle is not listed
				// twice; only the first match is removed.
				for (int j = 0; j < licenceInfoList.size(); j++) {
					if(licenceInfoList.get(j).get("icLicense").toString().equals(info.get("licence").toString())){
						licenceInfoList.remove(j);
						break;
					}
				}
				
				licenceInfoList.add(0, newMap);
				
				//新车插在最前面，下标后移以保持当前车辆
				if(currentIndex + 1 < licenceInfoList.size()){
					currentIndex = currentIndex + 1;
				}
				
			}else if(info.get("type").equals("del")){
				// Removes entries whose plate matches the unbound one, comparing icLicense
				// strings.
				for (int j = 0; j < licenceInfoList.size(); j++) {
					if(licenceInfoList.get(j).get("icLicense").toString().equals(info.get("licence").toString())){
						licenceInfoList.remove(j);
					}
				}
				// Steps back one place and clamps to the last valid entry. With [A,B,C] at index
				// 2, deleting C leaves size 2, and the index goes to 1. From index 0 it stays 0,
				// and an emptied list is handled by the empty branch below.
				if(currentIndex > 0){
					currentIndex = currentIndex - 1;
					
					if(currentIndex >= licenceInfoList.size()){
						currentIndex = licenceInfoList.size() - 1;
					}
				}else if(currentIndex < 0){
					currentIndex = -1;
				}else{
					currentIndex = 0;
				}
			}
			
			// Saves the edited list so other screens reading LoginManager see the change.
			LoginManager.setCarNumberInfo(licenceInfoList);
			
			if(licenceInfoList.size() > 0){
				// The page count changed, so every page view and the adapter are rebuilt before
				// the header is refreshed.
				initVPage();
				
				showLicenceView(currentIndex);
				
				findViewById(R.id.load_fail_ll).setVisibility(View.GONE);
				findViewById(R.id.licence_ll).setVisibility(View.VISIBLE);
				mPager.setVisibility(View.VISIBLE);
				top_right_img.setVisibility(View.VISIBLE);
				
				if(!SharePreferencesSettings.getBooleanValue(mContext, "v3.2_car_marker_show_mask", false)){
					final Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							int[] location = new int[2];
							his_query_txt.getLocationOnScreen(location);
							
							if(location[0]+location[1] > 0){
								setMask();
								SharePreferencesSettings.setBooleanValue(mContext, "v3.2_car_marker_show_mask", true);
							}else{
								mHandler.postDelayed(this, 100);
							}
						}
					}, 500);
				}
				
			}else{
				findViewById(R.id.load_fail_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.licence_ll).setVisibility(View.GONE);
				mPager.setVisibility(View.GONE);
				
				((TextView)findViewById(R.id.loading_fail_info)).setText("您的账号没有认证车辆\n点击右上角“+”按钮立即认证");
				top_right_img.setVisibility(View.VISIBLE);
				// A local delete that emptied the list means the vehicle set is known to be empty,
				// not unfetched.
				isGotLicence = true;
			}
			
		}
	};
	
	/********************************************VPage********************************************/
	private ViewPager mPager;
	/**
	 * Keeps currentIndex, the plate header and the page contents in step when the user swipes.
	 */
	public class OnVpageChangeListener implements ViewPager.OnPageChangeListener{
		@SuppressLint("ResourceAsColor")
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			showLicenceView(currentIndex);
			// For an approved vehicle with no cached records, this sends a track query.
			showPage(currentIndex);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			((PullToRefreshExpandableListView) convertViewList.get(arg0)
					.findViewById(R.id.listview)).onRefreshComplete();
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
	//fill in view
	public class VpagerAdapter extends PagerAdapter{
		public List<View> mListViews;
		public VpagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}
		@Override
		public void finishUpdate(View arg0) {	}
		@Override
		public int getCount() {
			return  mListViews.size();
		}
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == (arg1);
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {	}
		@Override
		public Parcelable saveState() {	return null;	}
		@Override
		public void startUpdate(View arg0) {	}
	}
	
	/**
	 * Receives three-day track query results for any page. what 300 carries the JSON body, and 310
	 * or 311 show a network-error toast. Several pages can have queries in flight, so each reply
	 * is matched to its vehicle by plate.
	 */
	private Handler queryVehicleLocusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = (int)msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try{
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue((String) object, Map.class);
					if(map != null && map.get("code") != null){
						String code = map.get("code").toString();
						String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
						// "1" is the success code; any other code shows the server's "msg".
						if("1".equals(code)){
							List<Map<String, Object>> objlist = (List<Map<String, Object>>) map.get("objlist");
							if(objlist.size() > 0){
								for (int i = 0; i < licenceInfoList.size(); i++) {
									// The reply names its vehicle through the icLicense of its
									// first record.
									if(licenceInfoList.get(i).get("icLicense").toString().equals(objlist.get(0).get("icLicense").toString())){
										
										((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).onRefreshComplete();
										
										// The key is present only when records were cached and no
										// pull-down cleared them, so this path appends an older
										// window for load-more.
										if(licenceInfoList.get(i).containsKey("carMarkerList")){
											List<Map<String, Object>> list = (List<Map<String, Object>>)licenceInfoList.get(i).get("carMarkerList");
											list.addAll(objlist);
											
											licenceInfoList.get(i).put("carMarkerList", list);
											
											((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).getRefreshableView()
											.setAdapter(new CarMarkerListAdapter(mContext, (List<Map<String, Object>>) licenceInfoList.get(i).get("carMarkerList")));
											((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).getRefreshableView()
											.setSelection(130);
											
										}else{
											// First load, or reload after a pull-down: the reply
											// becomes the cached list and the list view is made
											// visible.
											licenceInfoList.get(i).put("carMarkerList", objlist);
											((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).setVisibility(View.VISIBLE);
											((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).getRefreshableView()
											.setAdapter(new CarMarkerListAdapter(mContext, (List<Map<String, Object>>) licenceInfoList.get(i).get("carMarkerList")));
											((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).getRefreshableView()
											.setSelection(130);
										}
									}
									// Saves the list back to LoginManager so the cached records
									// are kept with the vehicle info.
									LoginManager.setCarNumberInfo(licenceInfoList);
								}
							}else{
								
								// With an empty objlist the reply says which vehicle through
								// "obj", so only that page's spinner is stopped.
								Map<String, Object> obj = (Map<String, Object>)map.get("obj");
								for (int i = 0; i < licenceInfoList.size(); i++) {
									if(licenceInfoList.get(i).get("icLicense").toString().equals(obj.get("icLicense").toString())){
										
										((PullToRefreshExpandableListView)convertViewList.get(i).findViewById(R.id.listview)).onRefreshComplete();
										
										//如果非当前车辆，不弹出提示
										if(currentIndex == i){
											Toast.makeText(mContext, "没有更多车辆轨迹", Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}else{
							// Also shown when msg is missing, as an empty toast.
							Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:break;
			}
		}
	};
	
	/**
	 * Handles the reply to a single-day history query started from the date picker. If records
	 * exist for that day, it opens CarMarkerMapActivity with them.
	 */
	private Handler queryHisVehicleLocusHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = (int)msg.what;
			// Closes the progress dialog that showDatePickerDialog opened before the request.
			closeNetDialog();
			Object object = msg.obj;
			switch (what) {
			case 300:
				try{
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue((String) object, Map.class);
					if(map != null && map.get("code") != null){
						String code = map.get("code").toString();
						String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
						if("1".equals(code)){
							
							List<Map<String, Object>> objlist = (List<Map<String, Object>>) map.get("objlist");
							
							// Treats the result as a match only if the first record's acrossTime
							// starts with the same yyyy-MM-dd as the chosen date.
							if(objlist.size() > 0 && objlist.get(0).get("acrossTime").toString().substring(0, 10).equals(sdf.format(hisQueryDate))){
								Intent intent = new Intent();
								intent.setClass(mContext, CarMarkerMapActivity.class);
								Bundle bundle = new Bundle();
								// The record list is passed whole as a Serializable, with "index"
								// 0 to start at the first record.
								bundle.putSerializable("carMarkerList", (Serializable)objlist);
								bundle.putInt("index", 0);
								intent.putExtras(bundle);
								mContext.startActivity(intent);
							}else{
								Toast.makeText(mContext, "所选日期无行车轨迹", Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:break;
			}
		}
	};
	
	/**
	 * True once the service reported a finished fetch, or once a delete emptied the list.
	 */
	private boolean isGotLicence = false;
	
	@SuppressWarnings("unchecked")
	private Handler openVehicleMonitorHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = (int)msg.what;
			closeNetDialog();
			Object object = msg.obj;
			switch (what) {
			case 300:
				try{
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue((String) object, Map.class);
					if(map != null && map.get("code") != null){
						String code = map.get("code").toString();
						String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
						if("1".equals(code)){
							Map<String, Object> obj = (Map<String, Object>)map.get("obj");
							String licence = obj.get("icLicense").toString();
							for (int i = 0; i < licenceInfoList.size(); i++) {
								if(licenceInfoList.get(i).get("icLicense").equals(licence)){
									if(currentIndex == i){
										// The new state is taken by flipping the stored flag, not
										// read from the reply: "1" becomes "0" and anything else
										// becomes "1".
										if(licenceInfoList.get(currentIndex).get("isEnable").toString().equals("1")){//如果是已开启->关闭
											vehicleguard_img.setImageResource(R.drawable.carmark_unlocked_icon);
											vehicleguard_txt.setText("监控未开启");
											
											licenceInfoList.get(i).put("isEnable", "0");
										}else{//未开启->已开启
											vehicleguard_img.setImageResource(R.drawable.carmark_locked_icon);
											vehicleguard_txt.setText("监控启用中");
											
											licenceInfoList.get(i).put("isEnable", "1");
										}
									}
								}
							}
						}
						
						LoginManager.setCarNumberInfo(licenceInfoList);
						
						// Shown for both success and failure codes.
						Toast.makeText(mContext, msgStr, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:break;
			}
		}
	};
	
	GifView gifView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_carmarker);
		
		initView();
		// Must exist before the list is read here, and the broadcast receivers reuse it later.
		loginManager = new LoginManager(mContext);
		licenceInfoList = loginManager.getCarNumberInfo();
		if(licenceInfoList.size() > 0){
			try {
				initVPage();
				
				showLicenceView(currentIndex);
				
				findViewById(R.id.load_fail_ll).setVisibility(View.GONE);
				findViewById(R.id.loading_ll).setVisibility(View.GONE);
				findViewById(R.id.licence_ll).setVisibility(View.VISIBLE);
				mPager.setVisibility(View.VISIBLE);
				top_right_img.setVisibility(View.VISIBLE);
				
				if(!SharePreferencesSettings.getBooleanValue(mContext, "v3.2_car_marker_show_mask", false)){
					final Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							int[] location = new int[2];
							his_query_txt.getLocationOnScreen(location);
							
							if(location[0]+location[1] > 0){
								setMask();
								SharePreferencesSettings.setBooleanValue(mContext, "v3.2_car_marker_show_mask", true);
							}else{
								mHandler.postDelayed(this, 100);
							}
						}
					}, 500);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// Building from the cache failed, so the same refetch path as an empty cache is
				// used.
				if(TrafficDataService.getInstance() == null){
					startService(new Intent(mContext, TrafficDataService.class));
				}else{
					TrafficDataService.getInstance().getLicenceInfo();
				}
			}
			
		}else{
			
			if(TrafficDataService.getInstance() == null){
				startService(new Intent(mContext, TrafficDataService.class));
			}else{
				TrafficDataService.getInstance().getLicenceInfo();
			}
		}
		
		IntentFilter locationFilter = new IntentFilter(GET_LICENCE_INFO);
		locationFilter.addAction(GET_LICENCE_INFO);
		registerReceiver(getLicenceInfoReceiver, locationFilter);
		
		// Broadcast that carries a vehicle add or delete as the "info" extra.
		IntentFilter locationFilter2 = new IntentFilter("com.norvitia.traffic.bindorUnbindCar");
		registerReceiver(bindOrUnbindCarReceiver, locationFilter2);
		
	}
	
	/**
	 * Finds the views and routes all their clicks to this activity's onClick. The top-bar
	 * voice_btn image is turned into the "+" add button.
	 */
	private void initView(){
		showTop("车辆轨迹", "");
		
		his_query_txt = (TextView)findViewById(R.id.his_query_txt);
		his_query_ll = (LinearLayout)findViewById(R.id.his_query_ll);
		his_query_ll.setOnClickListener(this);
		
		vehicleguard_ll = (LinearLayout)findViewById(R.id.vehicleguard_ll);
		vehicleguard_ll.setOnClickListener(this);
		vehicleguard_img = (ImageView)findViewById(R.id.vehicleguard_img);
		vehicleguard_txt = (TextView)findViewById(R.id.vehicleguard_txt);
		
		mPager = (ViewPager)findViewById(R.id.vPager);
		
		left_licence_ll = (LinearLayout)findViewById(R.id.left_licence_ll);
		left_licence_ll.setOnClickListener(this);
		right_licence_ll = (LinearLayout)findViewById(R.id.right_licence_ll);
		right_licence_ll.setOnClickListener(this);
		
		left_licence_txt = (TextView)findViewById(R.id.left_licence_txt);
		center_licence_txt = (TextView)findViewById(R.id.center_licence_txt);
		center_licence_txt.setOnClickListener(this);
		right_licence_txt = (TextView)findViewById(R.id.right_licence_txt);
		
		top_right_img = (ImageView)findViewById(R.id.voice_btn);
		// Kept hidden until the vehicle list has been loaded or a fetch has finished.
		top_right_img.setVisibility(View.GONE);
		top_right_img.setImageResource(R.drawable.add_img);
		top_right_img.setOnClickListener(this);
		
		mask_rl = (RelativeLayout)findViewById(R.id.mask_rl);
		
		gifView = (GifView)findViewById(R.id.car_marker_loading_gif);
		gifView.setGifImage(R.drawable.car_marker_loading);
		gifView.setOnClickListener(this);
		
	}
	/**
	 * Rebuilds one page per vehicle and a new adapter, then moves to currentIndex. Call it after
	 * any change to licenceInfoList so that page indices match list indices.
	 */
	private void initVPage(){
		convertViewList = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		for (int i = 0; i < licenceInfoList.size(); i++) {
			// With a null root, LayoutInflater ignores attachToRoot, so each page is a detached
			// view added later by the adapter.
			convertViewList.add(mInflater.inflate(R.layout.car_marker_page, null, true));
		}
		VpagerAdapter pagerAdapter = new VpagerAdapter(convertViewList);
		mPager.setAdapter(pagerAdapter);
		mPager.setOnPageChangeListener(new OnVpageChangeListener());
		mPager.setCurrentItem(currentIndex);
		
		// Loads the starting page directly instead of waiting for a page-change event.
		showPage(currentIndex);
		
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if(v.getId() == R.id.his_query_ll){//历史轨迹
			if(licenceInfoList.get(currentIndex).get("icStatus").toString().equals("1")){//已通过
				showDatePickerDialog();
			}else if(licenceInfoList.get(currentIndex).get("icStatus").toString().equals("0")){//Toast: 该车辆正在审核中，暂时无法查询行车轨迹
				Toast.makeText(mContext, "该车辆正在审核中，暂时无法查询行车轨迹", Toast.LENGTH_LONG).show();
			}else if(licenceInfoList.get(currentIndex).get("icStatus").toString().equals("2")){//Toast: 该车辆未通过审核，无法查询行车轨迹
				Toast.makeText(mContext, "该车辆未通过审核，无法查询行车轨迹", Toast.LENGTH_LONG).show();
			}
			
		}else if(v.getId() == R.id.vehicleguard_ll){//车辆监控
			if(licenceInfoList.get(currentIndex).get("icStatus").toString().equals("1")){//已通过
				
				// The dialog's text depends on whether the monitor is on now.
				final ConfirmCancelDialog dialog = new ConfirmCancelDialog(mContext, R.style.AlertDialog);
				dialog.setTitle("提示");
				if(licenceInfoList.get(currentIndex).get("isEnable").toString().equals("1")){
					dialog.setContent("您确定要关闭此车辆的监控？");
				}else{
					dialog.setContent("开启监控后，此车辆通过监控基站时您将收到推送消息提醒");
				}
				dialog.show();
				
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				// Stretches the dialog to the full display width; this must run after show(), once
				// the window exists.
				lp.width = (int)(display.getWidth());
				dialog.getWindow().setAttributes(lp);
				
				dialog.setConfirmListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						LoginManager loginManager = new LoginManager(mContext);
						BusinessRequest request = new BusinessRequest();
						showNetDialog();
						// Sends the opposite of the stored flag: "1" requests "0" (off), and
						// anything else requests "1".
						request.openVehicleMonitor(openVehicleMonitorHandler, loginManager.getMemberId(), 
								licenceInfoList.get(currentIndex).get("icLicense").toString(), 
								licenceInfoList.get(currentIndex).get("isEnable").toString().equals("1") ? "0" : "1");
						
						dialog.dismiss();
					}
				});
			}else if(licenceInfoList.get(currentIndex).get("icStatus").toString().equals("0")){//Toast: 该车辆正在审核中，暂时无法开启监控
				Toast.makeText(mContext, "该车辆正在审核中，暂时无法开启监控", Toast.LENGTH_LONG).show();
			}else if(licenceInfoList.get(currentIndex).get("icStatus").toString().equals("2")){//Toast: 该车辆未通过审核，无法开启监控
				Toast.makeText(mContext, "该车辆未通过审核，无法开启监控", Toast.LENGTH_LONG).show();
			}
			
		}else if(v.getId() == R.id.voice_btn){
			intent.setClass(mContext, CarAuthActivity.class);
			// Channel 1 opens CarAuthActivity to add a vehicle; channel 2 below opens it with the
			// current vehicle's map as "carAuthInfo".
			intent.putExtra("com.norvitia.traffic.carAuthFromChanel", 1);
			startActivity(intent);
		}else if(v.getId() == R.id.left_licence_ll){
			// The left and right arrows are hidden at the ends by showLicenceView, so stepping
			// keeps the index in range. setCurrentItem then moves the pager, whose listener
			// repeats the header update and loads the page.
			currentIndex = currentIndex - 1;
			showLicenceView(currentIndex);
			mPager.setCurrentItem(currentIndex);
			
		}else if(v.getId() == R.id.right_licence_ll){
			currentIndex = currentIndex + 1;
			showLicenceView(currentIndex);
			mPager.setCurrentItem(currentIndex);
			
		}else if(v.getId() == R.id.center_licence_txt){
			intent.setClass(mContext, CarAuthActivity.class);
			intent.putExtra("com.norvitia.traffic.carAuthFromChanel", 2);
			bundle.putSerializable("carAuthInfo", (Serializable)licenceInfoList.get(currentIndex));
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Set when a date is confirmed. queryHisVehicleLocusHandler reads it to check that returned
	 * records belong to that day.
	 */
	Date hisQueryDate;
	/**
	 * Opens a bottom date picker at full width and 300 pixels high. On confirm it refuses dates
	 * later than now, and otherwise queries the whole chosen day for the current vehicle.
	 */
	private void showDatePickerDialog() {
		final DatePickerDialog dialog = new DatePickerDialog(mContext,
				"", "", "", R.style.AlertDialog);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.BottomDialogAnimation);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int) (display.getWidth());
		lp.height = 300;
		dialog.getWindow().setAttributes(lp);

		dialog.show();
		dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				hisQueryDate = dialog.getDate();
				
				Calendar hisCalendar = Calendar.getInstance();
				hisCalendar.setTime(hisQueryDate);
				
				Calendar nowCalendar = Calendar.getInstance();
				nowCalendar.setTime(new Date());
				
				if(nowCalendar.before(hisCalendar)){
					Toast.makeText(mContext, "只能查询今天及以前的行车轨迹！", Toast.LENGTH_LONG).show();
				}else{
					showNetDialog();
					QueryCarsRequest request = new QueryCarsRequest();
					// The window runs from 00:00:01 to 23:59:59 of the chosen day.
					request.queryVehicleLocus(licenceInfoList.get(currentIndex).get("icLicense").toString(), "3", "", 
							sdf.format(hisQueryDate)+" 00:00:01", sdf.format(hisQueryDate)+" 23:59:59", queryHisVehicleLocusHandler);
				}
				
			}
		});
	}
	
	/**
	 * Fills the plate header for the given index and ignores an index at or past the list size.
	 * Neighbour plates are shown in upper case, and an arrow is hidden at either end. Example:
	 * with three vehicles, index 0 hides the left arrow, and index 2 hides the right one.
	 */
	private void showLicenceView(int index){
		if(index < licenceInfoList.size()){
			center_licence_txt.setText(licenceInfoList.get(index).get("icLicense").toString().toUpperCase());
			
			if(index == 0){
				left_licence_ll.setVisibility(View.GONE);
			}else{
				left_licence_txt.setText(licenceInfoList.get(index - 1).get("icLicense").toString().toUpperCase());
				left_licence_ll.setVisibility(View.VISIBLE);
			}
			if(index == licenceInfoList.size() - 1){
				right_licence_ll.setVisibility(View.GONE);
			}else{
				right_licence_txt.setText(licenceInfoList.get(index + 1).get("icLicense").toString().toUpperCase());
				right_licence_ll.setVisibility(View.VISIBLE);
			}
			
			// Logs the whole vehicle map at error level on each header refresh.
			Log.e("index = "+index, ""+licenceInfoList.get(index));
			
			// An under-review or rejected vehicle always shows "monitor not on", whatever its
			// isEnable value; only an approved vehicle reflects isEnable.
			if(licenceInfoList.get(index).get("icStatus").toString().equals("0")){//审核中
				center_licence_txt.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.carmark_authing_icon), null);
				vehicleguard_img.setImageResource(R.drawable.carmark_unlocked_icon);
				vehicleguard_txt.setText("监控未开启");
				
			}else if(licenceInfoList.get(index).get("icStatus").toString().equals("1")){//已通过
				center_licence_txt.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.car_authed_icon), null);
				if(licenceInfoList.get(index).get("isEnable").toString().equals("1")){
					vehicleguard_img.setImageResource(R.drawable.carmark_locked_icon);
					vehicleguard_txt.setText("监控启用中");
				}else{
					vehicleguard_img.setImageResource(R.drawable.carmark_unlocked_icon);
					vehicleguard_txt.setText("监控未开启");
				}
				
			}else if(licenceInfoList.get(index).get("icStatus").toString().equals("2")){//未通过
				center_licence_txt.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.car_noauthed_icon), null);
				
				vehicleguard_img.setImageResource(R.drawable.carmark_unlocked_icon);
				vehicleguard_txt.setText("监控未开启");
				
			}
		}
	}
	
	/**
	 * For an approved vehicle it sets up pull-to-refresh and loads or reuses cached records. For
	 * an under-review or rejected one it shows the explanation panel instead.
	 */
	private void showPage(int index){
		if(index < licenceInfoList.size()){
			PullToRefreshExpandableListView listView = (PullToRefreshExpandableListView)convertViewList.get(index).findViewById(R.id.listview);
			LinearLayout unauthed_bg = (LinearLayout)convertViewList.get(index).findViewById(R.id.unauthed_bg);
			TextView unauthed_txt = (TextView)convertViewList.get(index).findViewById(R.id.unauthed_txt);
			if(licenceInfoList.get(index).get("icStatus").toString().equals("1")){//已通过
				unauthed_bg.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				// Removes the expandable list's default group arrow.
				listView.getRefreshableView().setGroupIndicator(null);
				
				listView.setMode(PullToRefreshBase.Mode.BOTH);//上拉刷新，下拉刷新
				// The listener is attached again on each visit and captures this page's index, so
				// its queries always target this vehicle.
				listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						//下拉刷新
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
								  DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								  listView.getLoadingLayoutProxy()
								  .setLastUpdatedLabel(label);
						
						// Clearing the cache makes the reply handler replace the list instead of
						// appending to it.
						licenceInfoList.get(index).remove("carMarkerList");
						
						//查询最近三天的轨迹
						String endTime = sdf.format(new Date())+" 23:59:59";
						
						Calendar calendar = Calendar.getInstance();
						// Example: run on day D, the window is D-2 00:00:01 through D 23:59:59,
						// three calendar days.
						calendar.add(Calendar.DAY_OF_MONTH, -2);
						String startTime = sdf.format(calendar.getTime())+" 00:00:01";
						
						QueryCarsRequest request = new QueryCarsRequest();
						request.queryVehicleLocus(licenceInfoList.get(index).get("icLicense").toString(), 
								"3", "", startTime, endTime, queryVehicleLocusHandler);
					}
					
					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						//上拉加载更多
						String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
								  DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								  listView.getLoadingLayoutProxy()
								  .setLastUpdatedLabel(label);
						Date refreshDate = new Date();
						
						// Load-more continues from the day before the date of the last cached
						// record. Example: if that record is on day D, the window is D-3 00:00:01
						// through D-1 23:59:59. With no cache, or a date that fails to parse, the
						// window ends today.
						if(licenceInfoList.get(index).containsKey("carMarkerList") && ((List<Map<String, Object>>)licenceInfoList.get(index).get("carMarkerList")).size() > 0){//如果已经请求过了
							List<Map<String, Object>> carMarkerList = (List<Map<String, Object>>)licenceInfoList.get(index).get("carMarkerList");
							try {
								refreshDate = sdf.parse(carMarkerList.get(carMarkerList.size()-1).get("acrossTime").toString().substring(0, 10));
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(refreshDate);
								calendar.add(Calendar.DAY_OF_MONTH, -1);
								refreshDate = calendar.getTime();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						
						String endTime = sdf.format(refreshDate)+" 23:59:59";
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(refreshDate);
						calendar.add(Calendar.DAY_OF_MONTH, -2);
						String startTime = sdf.format(calendar.getTime())+" 00:00:01";
						
						QueryCarsRequest request = new QueryCarsRequest();
						request.queryVehicleLocus(licenceInfoList.get(index).get("icLicense").toString(), 
								"3", "", startTime, endTime, queryVehicleLocusHandler);
					}
				});
				
				// Only the first visit to a vehicle queries; later visits rebuild the adapter from
				// the cached records.
				if(!licenceInfoList.get(index).containsKey("carMarkerList")){
					
					String endTime = sdf.format(new Date())+" 23:59:59";
					
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -2);
					String startTime = sdf.format(calendar.getTime())+" 00:00:01";
					
					QueryCarsRequest request = new QueryCarsRequest();
					request.queryVehicleLocus(licenceInfoList.get(index).get("icLicense").toString(), 
							"3", "", startTime, endTime, queryVehicleLocusHandler);
				}else{
					((PullToRefreshExpandableListView)convertViewList.get(index).findViewById(R.id.listview)).getRefreshableView()
					.setAdapter(new CarMarkerListAdapter(mContext, (List<Map<String, Object>>) licenceInfoList.get(index).get("carMarkerList")));
				}
				
				
			}else{
				listView.setVisibility(View.GONE);
				unauthed_bg.setVisibility(View.VISIBLE);
				
				// The texts match the header's status icons: "0" means under review and "2" means
				// rejected.
				if(licenceInfoList.get(index).get("icStatus").toString().equals("0")){
					//审核中
					unauthed_txt.setText("您的爱车正在审核中\n暂时无法查询行车轨迹");
				}else if(licenceInfoList.get(index).get("icStatus").toString().equals("2")){
					//未通过
					unauthed_txt.setText("您的爱车未通过审核\n无法查询行车轨迹");
				}
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(getLicenceInfoReceiver);
		unregisterReceiver(bindOrUnbindCarReceiver);
	}
	
	@SuppressLint("NewApi")
	private void setMask(){
		
		int[] location = new int[2];
		his_query_txt.getLocationOnScreen(location);
		
		ImageView imageView1 = new ImageView(mContext);
		imageView1.setImageResource(R.drawable.car_marker_intro_img1);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		imageView1.setX(location[0]);
		imageView1.setY(location[1]);
		mask_rl.addView(imageView1, lp1);
		
		top_right_img.getLocationOnScreen(location);
		ImageView imageView2 = new ImageView(mContext);
		imageView2.setImageResource(R.drawable.car_marker_intro_img2);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imageView2.setY(location[1]);
		mask_rl.addView(imageView2, lp2);
		
		
		mask_rl.setVisibility(View.VISIBLE);
		// A tap anywhere hides the whole layer; the added images stay as its children.
		mask_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mask_rl.setVisibility(View.GONE);
			}
		});
	}
}
