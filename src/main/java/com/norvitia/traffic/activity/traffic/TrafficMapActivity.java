/*
 * Shows a live traffic map with markers for user reports or video points, plus a rotating banner
 * of recent user comments. Markers are drawn only at zoom 12 or above: zoom buttons, map-move
 * callbacks and the video toggle all go through showMarker, which clears the map and redraws the
 * set chosen by markerType. Two broadcast receivers, registered only while resumed, replace
 * videoPointList and reportPointList. A handler fills commentList once from a server reply, and
 * mRunnable reads it every four seconds. latitude and longitude follow the map centre and are
 * handed to the report dialog.
 */
package com.norvitia.traffic.activity.traffic;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.PicManager;
import com.norvitia.traffic.service.request.TrafficRequest;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.OfficalReportDialog;
import com.norvitia.traffic.widget.ReportDialog;
import com.norvitia.traffic.widget.ReportInfoDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 实时交通图
 */
public class TrafficMapActivity extends BaseActivity{

	/**
	 * Intent action that mBroadcastReceiver listens for, registered in onResume.
	 */
	public static final String ACTION_MONITOR_INFO = "com.norvitia.traffic.data.monitorInfo"; //视频信息变化广播
	private MapView mapView;
	private BaiduMap mBaiduMap;
	private Button locationBtn;//定位
	private Button enlargeBtn;//放大地图
	private Button deflateBtn;//缩小地图
	private Button reportBtn;//上报按钮
	private Button videoBtn;//视频按钮
	private Button videoListBtn;//视频列表
    private RelativeLayout commentRL;
	private String longitude;
	private String latitude;
	private ReportDialog reportDialog;
	private TextView nickNameTV,timeTV,complainTV;
	/**
	 * Filled once by queryUserCommentInfoByTopNHandler and cycled through by mRunnable; both run
	 * on the main thread.
	 */
	private List<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
	private Context mContext;
	/**
	 * Zoom threshold: markers are drawn at 12 or above and cleared below it.
	 */
	private final float DEFAULT_ZOOM_LEVEL = 12;
	List<Map<String, Object>> videoPointList = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> reportPointList = new ArrayList<Map<String, Object>>();
	/**
	 * Timestamp of the last accepted monitor broadcast, so an older or repeated broadcast cannot
	 * overwrite a newer list.
	 */
	private long monitorUpdateTimeStamp = 0;
	/**
	 * Starts true, so the first press of videoBtn switches to video points (markerType 2).
	 */
	private boolean hideVideoPoints = true;
	/**
	 * Also read by AddOverlay when it runs, so a marker queued for one type is dropped if the user
	 * has since switched.
	 */
	private int markerType = 1;//marker类型。1:上报点；2：视频点
	private RelativeLayout mask_rl;//遮罩层
	/**
	 * True while markers for the current type are drawn; cleared whenever a zoom below 12 wipes
	 * the map.
	 */
	private boolean isMarkerVisible = false;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A broadcast without a timeStamp yields 0, which is never greater than the initial 0,
        	// so it is ignored. For example, 1500 after 1200 is accepted, but 1200 after 1500 is
        	// not.
        	long timeStamp = intent.getLongExtra("timeStamp", 0);
            if(timeStamp > monitorUpdateTimeStamp){
            	monitorUpdateTimeStamp = timeStamp;
            	Serializable serializable = intent.getSerializableExtra("monitorList");
            	if(serializable != null){
            		// Only the list is replaced; the new points appear the next time
            		// showVideoPoints runs.
            		videoPointList = (List<Map<String,Object>>)serializable;
            	}
            }
        }
    };
    
    private BroadcastReceiver mReportReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	Serializable serializable = intent.getSerializableExtra("reportList");
            if(serializable != null){
            	// Read before the list is swapped, because afterwards it would describe the new
            	// list instead of what was drawn.
            	boolean noReportShown = reportPointList.isEmpty();
            	reportPointList = (List<Map<String,Object>>)serializable;
            	//如果上报点还没显示，就重新绘制（地图先按空列表画过时也算没显示）
            	if(markerType == 1 && (!isMarkerVisible || noReportShown)){
            		// location() may zoom up to 12 and recentres the map before the points are
            		// added.
            		location();//移动到当前位置
            		showReportPoints();
            		isMarkerVisible = true;
            	}
            }
        }
    };
    /**
     * Icon descriptors are shared by every marker and recycled together in onDestroy.
     */
    BitmapDescriptor marker_hot = BitmapDescriptorFactory.fromResource(R.drawable.marker_hot);
    BitmapDescriptor marker_jam = BitmapDescriptorFactory.fromResource(R.drawable.marker_jam);
    BitmapDescriptor marker_accident = BitmapDescriptorFactory.fromResource(R.drawable.marker_accident);
    BitmapDescriptor marker_construction = BitmapDescriptorFactory.fromResource(R.drawable.marker_construction);
    BitmapDescriptor marker_happy = BitmapDescriptorFactory.fromResource(R.drawable.marker_happy);
    BitmapDescriptor marker_sad = BitmapDescriptorFactory.fromResource(R.drawable.marker_sad);
    BitmapDescriptor marker_official = BitmapDescriptorFactory.fromResource(R.drawable.marker_official);
    BitmapDescriptor monitor = BitmapDescriptorFactory.fromResource(R.drawable.monitor);
    BitmapDescriptor monitor_red = BitmapDescriptorFactory.fromResource(R.drawable.monitor_red);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_map);
		mContext = this;
		initView();
		initData();
		// The preference flag is set inside the delayed task, so the intro mask is shown only
		// once, after it has actually been displayed.
		if(!SharePreferencesSettings.getBooleanValue(mContext, "v3.2_map_show_mask", false)){//第一次使用智行，显示遮罩层
			// The 500 ms delay gives the layout time to be measured, because setMask reads
			// on-screen positions and heights.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setMask();
					SharePreferencesSettings.setBooleanValue(mContext, "v3.2_map_show_mask", true);
				}
			},500);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(mContext);
		mapView.onResume();
		IntentFilter intentFilter = new IntentFilter(ACTION_MONITOR_INFO);
		// Each register here is matched by an unregister in onPause; unregistering a receiver that
		// is not registered throws IllegalArgumentException, so the two must stay paired.
		registerReceiver(mBroadcastReceiver, intentFilter);
		IntentFilter intentFilter2 = new IntentFilter("com.norvitia.traffic.data.trafficReport");
		registerReceiver(mReportReceiver, intentFilter2);
		// Starts the comment banner rotation; onPause and onDestroy remove the pending callback.
		mHandler.postDelayed(mRunnable, 4000);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		StatService.onPause(mContext);
		mHandler.removeCallbacks(mRunnable);
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(mReportReceiver);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tearing down the map view and recycling icons is wrapped so that one failure only logs
		// and the banner callback is still removed.
		try {
    		if (mapView != null) {
    			mapView.onDestroy();
    			mapView = null;
    		}
    		marker_hot.recycle();
    		marker_jam.recycle();
    		marker_accident.recycle();
    		marker_construction.recycle();
    		marker_happy.recycle();
    		marker_official.recycle();
    		marker_sad.recycle();
    		monitor.recycle();
    		monitor_red.recycle();
        }catch (Exception e) {
        	e.printStackTrace();
        }
		mHandler.removeCallbacks(mRunnable);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v == videoListBtn){//进入视频列表
			startActivity(new Intent(mContext,VideoListActivity.class));
		}
		if(v == enlargeBtn) {// 放大按钮
			// Clamps at the maximum set in initData (19). For example, at 18.5 a step to 19.5
			// would overshoot, so the map zooms to 19 and shows a toast.
			if (mBaiduMap.getMapStatus().zoom+1 >= mBaiduMap.getMaxZoomLevel()) {
				Toast.makeText(mContext, "地图已放到最大", Toast.LENGTH_LONG).show();
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMaxZoomLevel()));
			} else {
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom+1));
			}
			// Crossing up to 12 triggers a redraw only if markers are not already shown, which
			// avoids clearing and re-adding them on every step.
			if(mBaiduMap.getMapStatus().zoom >=DEFAULT_ZOOM_LEVEL && !isMarkerVisible){//level>=12:显示质点
				showMarker();
			}
		}
		if(v == deflateBtn) {//缩小按钮
			// Mirrors the zoom-in clamp against the minimum of 3. For example, at 3.6 the map goes
			// to 3 rather than 2.6.
			if (mBaiduMap.getMapStatus().zoom - 1 <= mBaiduMap.getMinZoomLevel()) {
				Toast.makeText(mContext, "地图已缩至最小", Toast.LENGTH_LONG).show();
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMinZoomLevel()));
			} else {
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom-1));
			}
			// clear() removes all overlays, so isMarkerVisible must be reset for the next zoom-in
			// to redraw.
			if(mBaiduMap.getMapStatus().zoom < DEFAULT_ZOOM_LEVEL){//level < 12:隐藏质点
				mBaiduMap.clear();
				isMarkerVisible = false;
			}
		}
		if(v == videoBtn){//显示/隐藏视频点
			// Raises the zoom to 12 first so that showMarker has markers to draw after the toggle.
			if(mBaiduMap.getMapStatus().zoom < DEFAULT_ZOOM_LEVEL){
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
			}
			hideVideoPoints = !hideVideoPoints;
			markerType = hideVideoPoints?1:2;
			showMarker();
		}
		if(v==locationBtn){//定位
			location();
		}
		if(v==reportBtn){//上报
			// Forces report mode so the user sees report markers while filing a new report.
			markerType = 1;
			showMarker();
			reportDialog = new ReportDialog(mContext,R.style.AlertDialog);
			// Passes the current map centre, which onMapStatusChange keeps updated, rather than
			// the device position.
			reportDialog.setLatLng(latitude, longitude);
			reportDialog.setRoadName(Variable.address);
			reportDialog.show();
			// Disabled until the dialog is dismissed, so a second dialog cannot be opened over the
			// first.
			reportBtn.setClickable(false);
			reportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Whatever the dialog returns is appended and drawn immediately;
					// showReportPoints adds markers without clearing, and only entries with
					// coordinates get one.
					Map<String,Object> map = reportDialog.getReportInfo();
					reportPointList.add(map);
					showReportPoints();
					reportBtn.setClickable(true);
				}
			});
		}
	}
	private void location(){
		// Ensures the view is at marker zoom before recentring.
		if(mBaiduMap.getMapStatus().zoom < DEFAULT_ZOOM_LEVEL){
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(DEFAULT_ZOOM_LEVEL));
		}
		// Falls back to fixed coordinates when either stored coordinate is exactly 0, which is
		// treated as no location yet.
		LatLng mLocation = Variable.latitude != 0 && Variable.longitude != 0 ? (new LatLng(Variable.latitude, Variable.longitude))
				: (new LatLng(32.047962, 118.790600));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(mLocation));
		// Stored as strings because that is the form ReportDialog.setLatLng receives.
		latitude = mLocation.latitude+"";
		longitude = mLocation.longitude+"";
	}
	private void initView(){
		showTop("路况地图", "");
		mask_rl = (RelativeLayout)findViewById(R.id.mask_rl);
		// Reuses the top bar's btnFavorite as the video-list button, replacing its text and
		// background.
		videoListBtn = (Button)findViewById(R.id.btnFavorite);
		videoListBtn.setVisibility(View.VISIBLE);
		videoListBtn.setText("");
		videoListBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_list_button));
		videoListBtn.setOnClickListener(this);
		enlargeBtn = (Button)findViewById(R.id.enlarge_btn);
		enlargeBtn.setOnClickListener(this);
		deflateBtn = (Button)findViewById(R.id.deflate_btn);
		deflateBtn.setOnClickListener(this);
		videoBtn = (Button)findViewById(R.id.video_btn);
		videoBtn.setOnClickListener(this);
		locationBtn = (Button)findViewById(R.id.location_btn);
		locationBtn.setOnClickListener(this);
		reportBtn = (Button)findViewById(R.id.report_btn);
		reportBtn.setOnClickListener(this);
		mapView = (MapView)findViewById(R.id.baiduMapView);
		// Index 2 is removed before index 1 because removing 1 first would shift the child at 2
		// down to 1.
		mapView.removeViewAt(2);
		mapView.removeViewAt(1);
		commentRL = (RelativeLayout)findViewById(R.id.comment_rl);
		nickNameTV = (TextView)findViewById(R.id.nickname_tv);
		timeTV = (TextView)findViewById(R.id.time_tv);
		complainTV = (TextView)findViewById(R.id.complain_tv);
	}
	private void initData(){
		mBaiduMap = mapView.getMap();
		mBaiduMap.setTrafficEnabled(true);
		// These limits are the bounds the zoom buttons clamp against.
		mBaiduMap.setMaxAndMinZoomLevel(3, 19);
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			//地图移动结束时动作
			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				// Gives the same threshold rule as the zoom buttons for pinch and drag gestures,
				// which do not go through onClick.
				if(arg0.zoom >= DEFAULT_ZOOM_LEVEL && !isMarkerVisible){
        			showMarker();
        		}else if(arg0.zoom < DEFAULT_ZOOM_LEVEL){//level < 12:隐藏质点
        			mBaiduMap.clear();
        			isMarkerVisible = false;
				}
			}
			//地图移动时动作
			@Override
			public void onMapStatusChange(MapStatus arg0) {
				// Keeps latitude and longitude equal to the visible centre during a drag, for use
				// by the report dialog.
				LatLng ll = mBaiduMap.getMapStatus().target;
	        	longitude = ll.longitude+"";
	        	latitude = ll.latitude+"";
			}
			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
			}
		});
		// Starts the comment request before recentring; the reply arrives later on
		// queryUserCommentInfoByTopNHandler.
		queryUserComment();
		location();
	}
	private void queryUserComment(){
		TrafficRequest request = new TrafficRequest();
		// The last argument requests up to 20 comments; the reply is delivered to the handler
		// below.
		request.queryUserCommentInfoByTopN("", "", "20",queryUserCommentInfoByTopNHandler );
		
	}
	@SuppressLint("HandlerLeak")
	private Handler queryUserCommentInfoByTopNHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int what = msg.what;
			final Object obj = msg.obj;
			switch (what) {
			// Only what == 300 is processed; any other code is ignored and the banner stays
			// hidden.
			case 300: {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String,Object> map = objectMapper.readValue((String)obj, Map.class);
					// The reply is parsed as JSON into a Map; only code "1" is accepted, and its
					// objlist is appended to commentList.
					if (map != null && (map.get("code")!=null) && (map.get("code").toString().equals("1"))) {
						commentList.addAll((List<Map<String,Object>>)map.get("objlist"));
					}
				} catch (Exception e) {
				} 
				break;
			}
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // A resultCode of 0 is RESULT_CANCELED, so a cancelled pick leaves the dialog's image
		 // unchanged.
		 if(requestCode == 1 && resultCode!=0){
    		PicManager picManager = new PicManager();
    		// Request 1 carries a content Uri in data; it is resolved to a file path and decoded
    		// scaled to 360 by 360.
    		File f = new File(PicManager.getPath(mContext, data.getData()));
    		reportDialog.setBitMap(picManager.getBitmapFromFile(f, 360, 360));
    	}
    	if(requestCode == 2 && resultCode!=0){
    		PicManager picManager = new PicManager();
    		// Request 2 reads the camera image from the external storage root under the name the
    		// dialog chose, with its rotation corrected.
    		reportDialog.setBitMap(picManager.resetCamareImageDegree(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+reportDialog.getImageName(), 360, 360));
    	}
	}
	/**
	 * 显示视频点
	 * Function:void
	 */
	private void showVideoPoints(){
		try{
			float zoomLevel = mBaiduMap.getMapStatus().zoom;
			Log.d("视频点",zoomLevel+"");
			// Entries are skipped if pic, POINTLEVEL, LONGITUDE or LATITUDE is empty. Any parsing
			// exception leaves the loop, so later points in that pass are not drawn.
			if(videoPointList != null && !videoPointList.isEmpty()){
				MarkerOptions markerOptions = new MarkerOptions();
		    	for (int i = 0; i < videoPointList.size(); i++) {
		    		Map<String,Object> m = videoPointList.get(i);
		    		if(Util.isStringEmpty((String)m.get("pic"))){
		    			continue;
		    		}
	    			String pointNo = (String)m.get("POINT_NO");
	    			String pointName = (String)m.get("POINT_NAME");
	    			if(Util.isStringEmpty((String)m.get("POINTLEVEL")) || Util.isStringEmpty((String)m.get("LONGITUDE"))|| Util.isStringEmpty((String)m.get("LATITUDE"))){
	        			continue;
	        		}
	    			double LONGITUDE = Double.parseDouble(m.get("LONGITUDE").toString());
	    			double LATITUDE = Double.parseDouble(m.get("LATITUDE").toString());
	    			LatLng point = new LatLng(LATITUDE,LONGITUDE);
	    			// A POINT_NO whose first character is 9 gets the red monitor icon; all others
	    			// get the plain one.
	    			if("9".equalsIgnoreCase(pointNo.substring(0,1))){
	    				markerOptions = new MarkerOptions().icon(monitor_red).position(point);
	    			}else{
	    				markerOptions = new MarkerOptions().icon(monitor).position(point);
	    			}
	    			Bundle b = new Bundle();
	    			b.putString("POINTNO", pointNo);
	    			b.putString("pointName", pointName);
	    			// The marker's extra info carries what the click handler needs, and the zIndex
	    			// follows list order so later entries draw on top.
	    			markerOptions.extraInfo(b).zIndex(i);
	    			AddOverlay addOverlay = new AddOverlay(markerOptions,markerType);
	    			addOverlay.execute();
		    	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// BaiduMap holds one marker click listener, so whichever of the two show methods ran last
		// decides what a tap opens.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker arg0) {
				Intent intent = new Intent(mContext,VideoPointViewActivity.class);
	    		Bundle bundle = arg0.getExtraInfo();
	    		intent.putExtra("isFromVideoList", true);
	    		intent.putExtra("POINTNO", bundle.getString("POINTNO"));
	    		intent.putExtra("DISPLAY_NAME", bundle.getString("pointName"));
	    		startActivity(intent);
				return false;
			}
		});
	}
	/**
	 * 显示上报点
	 * Function:void
	 */
	private void showReportPoints(){
		try{
			float zoomLevel = mBaiduMap.getMapStatus().zoom;
			Log.d("上报点",zoomLevel+"");
			if(reportPointList != null && !reportPointList.isEmpty()){
				MarkerOptions markerOptions = new MarkerOptions();
				for (int i = 0; i < reportPointList.size(); i++) {
	    			Map<String,Object> m = reportPointList.get(i);
	        		// Entries with an empty bLongitude or bLatitude after stringProtect are
	        		// skipped; the rest are parsed as doubles.
	        		if(Util.isStringEmpty(Util.stringProtect(m.get("bLongitude"))) || Util.isStringEmpty(Util.stringProtect(m.get("bLatitude")))){
	        			continue;
	        		}
	        		String reportType = Util.stringProtect(m.get("reportType"));
	        		String lng = Util.stringProtect(m.get("bLongitude"));
	    			String lat = Util.stringProtect(m.get("bLatitude"));
	    			double longitude = Double.parseDouble(lng);
	    			double latitude = Double.parseDouble(lat);
	    			LatLng point = new LatLng(latitude,longitude);
	    			// isHot "1" takes priority and uses the hot icon whatever the reportType.
	    			if(Util.stringProtect(m.get("isHot")).equals("1")){
	    				markerOptions = new MarkerOptions().icon(marker_hot).position(point);
	    			}else{
	    				// reportType codes 100 to 105 each choose their own icon; 105 is also
	    				// handled separately on click.
	    				if(reportType.equals("100")){
	    					markerOptions = new MarkerOptions().icon(marker_jam).position(point);
	    				}else if(reportType.equals("101")){
	    					markerOptions = new MarkerOptions().icon(marker_accident).position(point);
	    				}else if(reportType.equals("102")){
	    					markerOptions = new MarkerOptions().icon(marker_construction).position(point);
	    				}else if(reportType.equals("103")){
	    					markerOptions = new MarkerOptions().icon(marker_happy).position(point);
	    				}else if(reportType.equals("104")){
	    					markerOptions = new MarkerOptions().icon(marker_sad).position(point);
	    				}else if(reportType.equals("105")){
	    					markerOptions = new MarkerOptions().icon(marker_official).position(point);
	    				}
	    			}
	    			// Every field the info dialogs show is copied into the marker's extra bundle
	    			// as a string.
	    			Bundle b = new Bundle();
	    			b.putString("nickName", Util.stringProtect(m.get("nickName")));
	    			b.putString("reportTime", Util.stringProtect(m.get("reportTime")));
	    			b.putString("reportContent", Util.stringProtect(m.get("reportContent")));
	    			b.putString("picUrl", Util.stringProtect(m.get("picUrl")));
	    			b.putString("reportId", Util.stringProtect(m.get("reportId")));
	    			b.putString("reportType", reportType);
	    			b.putString("isHot", Util.stringProtect(m.get("isHot")));
	    			markerOptions.extraInfo(b).zIndex(i);
	    			AddOverlay addOverlay = new AddOverlay(markerOptions,markerType);
	    			addOverlay.execute();
	        	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker arg0) {
				// Both branches zoom to 16 and move the centre north of the marker (0.003 degrees
				// for type 105, 0.006 for the others), so the marker sits below the middle of the
				// view while the dialog is open.
				if(arg0.getExtraInfo().getString("reportType").equals("105")){
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));
					LatLng mLocation = new LatLng(arg0.getPosition().latitude+0.003, arg0.getPosition().longitude);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(mLocation));
					OfficalReportDialog dialog = new OfficalReportDialog(mContext,R.style.dialogMap,arg0.getExtraInfo());
				    dialog.show();
				}else{
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));
					LatLng mLocation = new LatLng(arg0.getPosition().latitude+0.006, arg0.getPosition().longitude);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(mLocation));
				    ReportInfoDialog dialog = new ReportInfoDialog(mContext,R.style.dialogMap,arg0.getExtraInfo());
				    dialog.show();
				}
				return false;
			}
		});
	}
	/**
	 * 显示marker。异步画点。
	 * Function:void
	 */
	private void showMarker(){
		// The map is always cleared first, so switching types never leaves the other type's
		// markers behind.
		mBaiduMap.clear();
		// Below 12 nothing is drawn and isMarkerVisible stays as the caller left it.
		if(mBaiduMap.getMapStatus().zoom >= DEFAULT_ZOOM_LEVEL){//level >= 12:显示质点
			isMarkerVisible = true;
			if(markerType == 1){//画上报点
				showReportPoints();
			}else{//画视频点
				showVideoPoints();
			}
		}
	}
	/**
	 * 异步画点
	 *
	 */
	private class AddOverlay extends AsyncTask<Void,Integer,Integer>{
		private MarkerOptions markerOptions;
		private int type;//1：上报点；2：视频点
		AddOverlay(MarkerOptions markerOptions,int type){
			this.markerOptions = markerOptions;
			this.type = type;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Adds the marker only if the mode at queue time still matches markerType, dropping
			// markers queued before a mode switch.
			if(type == markerType){
				mBaiduMap.addOverlay(markerOptions);
			}
		}
		
	}
	/**
	 * Field initialisation binds this handler to the main looper, so mRunnable runs on the UI
	 * thread.
	 */
	Handler mHandler = new Handler();
	Runnable mRunnable = new Runnable() {
		// Index of the next comment to show; it persists across runs because the same Runnable
		// instance is reposted.
		int position = 0;
		@Override
		public void run() {
			// With no comments yet, the banner is hidden and the check is repeated every 4 seconds
			// until the request fills the list.
			if(commentList.size() <= 0){
				findViewById(R.id.banner_rl).setVisibility(View.GONE);				
				mHandler.postDelayed(mRunnable, 4000);
			}else{
				findViewById(R.id.banner_rl).setVisibility(View.VISIBLE);
				// The click listener is reset on every tick; each tap opens WebViewActivity with a
				// fixed title and URL.
				findViewById(R.id.banner_rl).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("title", "智行南京社区");
						bundle.putString("url", "http://www.community.example/manager/zxnjcms/Wediscuss/Index/index.html");
						Intent intent = new Intent(mContext, WebViewActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.animation_comment);
				commentRL.setAnimation(anim);
				nickNameTV.setText(Util.stringProtect(commentList.get(position).get("nickName")));
				// Keeps characters 11 to 18 of createTime; for a value laid out as yyyy-MM-dd
				// HH:mm:ss this is the HH:mm:ss part.
				timeTV.setText(Util.stringProtect(commentList.get(position).get("createTime")).substring(11, 19));
				complainTV.setText(Util.stringProtect(commentList.get(position).get("commnetContent")));
				// Wraps to the first entry after the last. With three comments the order is 0, 1,
				// 2, 0.
				position = (position<commentList.size()-1) ? position+1 : 0;
				mHandler.postDelayed(mRunnable, 4000);
			}
		}
	};
	
	SharePreferencesSettings sharePreferencesSettings;
	@SuppressLint("NewApi")
	private void setMask(){
		int[] view1Location = new int[2];
		int[] view2Location = new int[2];
		int[] view3Location = new int[2];
		// Screen positions are read from laid-out views, which is why onCreate delays this call.
		findViewById(R.id.map_center).getLocationOnScreen(view1Location);
		ImageView iv1 = new ImageView(mContext);
		iv1.setImageResource(R.drawable.traffic_map_intro_img1);
		android.widget.RelativeLayout.LayoutParams params1 = 
				new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Places the first intro image so its top is one map_center height above that view's
		// on-screen top.
		iv1.setY(view1Location[1]-findViewById(R.id.map_center).getHeight());
		params1.setMargins(0, 0, (int)(30), 0);
		mask_rl.addView(iv1, params1);
		
		reportBtn.getLocationOnScreen(view2Location);
		ImageView iv2 = new ImageView(mContext);
		iv2.setImageResource(R.drawable.traffic_map_intro_img2);
		android.widget.RelativeLayout.LayoutParams params2 = 
				new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// Anchors the second image to the bottom-right corner, raised above the report button by
		// its height plus 35 px.
		params2.setMargins(0, 0, (int)(30), reportBtn.getHeight()+(int)(35));
		mask_rl.addView(iv2, params2);
		
		videoListBtn.getLocationOnScreen(view3Location);
		ImageView iv3 = new ImageView(mContext);
		iv3.setImageResource(R.drawable.traffic_map_intro_img3);
		android.widget.RelativeLayout.LayoutParams params3 = 
				new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Aligns the third image's top with the video-list button's on-screen top, 20 px lower
		// because of its top margin.
		iv3.setY(view3Location[1]);
		params3.setMargins(0, (int)(20), 0, 0);
		mask_rl.addView(iv3, params3);
		
		mask_rl.setVisibility(View.VISIBLE);
		// A tap anywhere on the overlay hides it; the images stay attached but are no longer
		// visible.
		mask_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mask_rl.setVisibility(View.GONE);
			}
		});
	}
}
