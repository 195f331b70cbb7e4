/*
 * Shows one bus line as a row of up to 40 station views joined by 39 connector lines, and lets the
 * user tap a station to see which buses are heading toward it. onCreate reads the station list
 * from the intent extra and sizes and reveals the views in initView. showStation then fills each
 * station's name, wait time and length, and a timer calls showBus every 20 seconds. Responses
 * arrive in busHandler, which replaces temBusList with the latest bus positions. A station click
 * combines that list with the per-station times and lengths to build the list handed to
 * BusActivity.
 */
package com.norvitia.traffic.activity.bus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.ActivityGuide;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.bus.StationSplitLine;
import com.norvitia.traffic.widget.bus.StationView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 线路站点详情
 */
public class LineDetailActivity extends BaseActivity {
	
	private String TAG = LineDetailActivity.class.getSimpleName();  
	
	/**
	 * Station entries for the line, in display order; it stays empty if the intent has no
	 * "stationList" extra, and each entry i is drawn on stations[i].
	 */
	private List<Map<String, Object>> stationList = new ArrayList<Map<String, Object>>();

	private StationView station_1, station_2, station_3, station_4, station_5, station_6, station_7, station_8, station_9, station_10,
				station_11, station_12, station_13, station_14, station_15, station_16, station_17, station_18, station_19, station_20,
				station_21, station_22, station_23, station_24, station_25, station_26, station_27, station_28, station_29, station_30,
				station_31, station_32, station_33, station_34, station_35, station_36, station_37, station_38, station_39;
	/**
	 * Filled by initView with the 40 station views in layout order; every other method indexes it
	 * by station position, so initView must run first.
	 */
	private StationView[] stations = null;

	private StationSplitLine line_1, line_2, line_3, line_4, line_5, line_6, line_7, line_8, line_9, line_10,
				line_11, line_12, line_13, line_14, line_15, line_16, line_17, line_18, line_19, line_20,
				line_21, line_22, line_23, line_24, line_25, line_26, line_27, line_28, line_29, line_30,
				line_31, line_32, line_33, line_34, line_35, line_36, line_37, line_38;
	/**
	 * The 39 connectors; with n stations only the first n-1 are shown.
	 */
	private StationSplitLine[] lines = null;
	
	private StationView station_40 = null;
	private StationSplitLine line_39 = null;

	private ProgressDialog pd;
	/**
	 * busnum and direction are taken from the last entry of stationList by showStation and read on
	 * every timer refresh.
	 */
	String busnum = "";
	String direction = "";
	private BusTimerTask busTimerTask = null ;
	 
	private List<Map<String, Object>> temBusList = new ArrayList<Map<String,Object>>(); //存储每个线路的公交车位置信息
	/**
	 * Rebuilt on every station click; its maps are the same objects held in temBusList.
	 */
	private List<Map<String, Object>> temStationBusList = new ArrayList<Map<String,Object>>();//存储每个站点的公交车位置信息
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_linedetail);
		activityTitle = getString(R.string.bus_line_title);
		showTop(activityTitle, null);
		// The screen size goes into the shared FusionCode fields before initView, which derives
		// every station and connector width from deviceWidth.
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		FusionCode.deviceWidth = dm.widthPixels;
		FusionCode.deviceHeight = dm.heightPixels;
		
 		// A missing extra keeps the empty default list, in which case no station becomes visible.
 		Serializable list = getIntent().getSerializableExtra("stationList");
		if (list != null) {
			stationList = (List<Map<String, Object>>) list;
		}
		// Order matters: initView builds the stations array that setListener and showStation
		// index, and showStation sets busnum and direction before the timer's first run, which is
		// scheduled for immediately.
		initView();
		setListener();
		showActivityGuide();
		
		showStation();
		// refresh bus positions periodically
		if(busTimerTask==null){
			 // Created once here and cancelled in onDestroy; a TimerTask cannot be scheduled
			 // twice, which is why start sits behind the null check.
			 busTimerTask = new BusTimerTask();
			 busTimerTask.start();
			 // The loading dialog stays up until busHandler receives its first message, which
			 // closes it whatever the result.
			 showNetDialog(R.string.search_loading, R.string.search_loading2);
			 Log.i(TAG, "--- busTimerTask start --- ");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause so the statistics library can record the time this page
		// is visible.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "Destroying " + TAG);
		// Stops the background timer so no more refreshes are started after the activity is gone.
		if (busTimerTask!=null) {
			busTimerTask.cancel();
			busTimerTask = null;
			Log.i(TAG, "--- busTimerTask cancelled---");
		}
	}

	/**
	 * Built with the no-argument constructor on the thread that creates the activity, so
	 * handleMessage runs on the main thread, the same thread that runs the click listeners reading
	 * temBusList.
	 */
	private Handler busHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any message, including one that fails to parse, dismisses the loading dialog.
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			int code = -99;
			switch (what) {
			case 300:	//站点详情2
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
					// A response with no code is dropped and temBusList keeps its previous
					// contents.
					if (map==null || map.get("code")==null) {
						return;
					}		
					code = (Integer)map.get("code");
					
					// Only a positive code counts as success; a non-empty objlist replaces the
					// cached positions, while an empty one leaves the old ones in place. A missing
					// objlist throws and is swallowed by the catch below.
					if (code >0 ) {
						List<Map<String, Object>> busList = (List<Map<String, Object>>) map.get("objlist");
						if (!busList.isEmpty()) {
							LineDetailActivity.this.temBusList.clear();
							LineDetailActivity.this.temBusList.addAll(busList);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * request the current bus positions of the line
	 * @param buslinenum
	 * @param direction
	 */
	private void showBus(String buslinenum,String direction) {
		BusLineRequest br = new BusLineRequest();
		// sort is the number of stations as text, e.g. "25" for a 25-station list, and is passed
		// for both sort arguments.
		String sort = new StringBuilder(String.valueOf(stationList.size())).toString();
		br.stationDetail(buslinenum,direction,sort,sort, busHandler);
	}

	/**
	 * Copies each entry's wait time, length and name onto its station view; numbers may arrive as
	 * Integer or Double and are cut to their whole part, e.g. 12.7 becomes "12.7", then "12", then
	 * 12.
	 */
	private void showStation() {

		String stationName = "";
		String tmpName = "";
		
		for (int i = 0; i < stationList.size(); i++) {
			Map<String, Object> m = stationList.get(i);
			String waitTime;
			// When the Integer cast fails, the Double cast is tried; a null or a value of any
			// other type throws from the catch block.
			try {
				waitTime = ((Integer)m.get("witetime")).toString();
			} catch (Exception e) {
				waitTime = ((Double)m.get("witetime")).toString();
			}
			// Integer.parseInt rejects a decimal point, so the fraction is dropped first; this
			// truncates rather than rounds.
			if(waitTime.contains(".")){
				waitTime = waitTime.substring(0, waitTime.indexOf("."));
				stations[i].setStationWaitTime(Integer.parseInt(waitTime)); 
			}else {
				stations[i].setStationWaitTime(Integer.parseInt(waitTime));
			}
			
			String stationLength;
			try {
				stationLength = ((Integer)m.get("linelength")).toString();
			} catch (Exception e) {
				stationLength = ((Double)m.get("linelength")).toString();
			}
			if(stationLength.contains(".")){
				stationLength = stationLength.substring(0, stationLength.indexOf("."));
				stations[i].setStationLength(Integer.parseInt(stationLength)); 
			}else {
				stations[i].setStationLength(Integer.parseInt(stationLength));
			}
			
			int BUS_LINE_SORT = (Integer) m.get("BUS_LINE_SORT");
			tmpName = (String) m.get("BUS_LINE_MNAME");
			stationName = tmpName;
			// The name is BUS_LINE_MNAME followed by BUS_LINE_SNAME when that key is present, with
			// nothing between them.
			if (m.get("BUS_LINE_SNAME") != null) {
				stationName = stationName + (String)m.get("BUS_LINE_SNAME");
			}
			
			stations[i].setTextViewText(stationName);
			
			// Overwritten on each pass, so the values of the last entry are the ones showBus uses.
			busnum = (String)m.get("BUS_LINE_NUM");
			direction = ((Integer)m.get("BUS_LINE_DIRECTION")).toString();
		}
	}
	private void initView() {
		station_1 = (StationView) findViewById(R.id.station_1);
		station_2 = (StationView) findViewById(R.id.station_2);
		station_3 = (StationView) findViewById(R.id.station_3);
		station_4 = (StationView) findViewById(R.id.station_4);
		station_5 = (StationView) findViewById(R.id.station_5);
		station_6 = (StationView) findViewById(R.id.station_6);
		station_7 = (StationView) findViewById(R.id.station_7);
		station_8 = (StationView) findViewById(R.id.station_8);
		station_9 = (StationView) findViewById(R.id.station_9);
		station_10 = (StationView) findViewById(R.id.station_10);
		station_11 = (StationView) findViewById(R.id.station_11);
		station_12 = (StationView) findViewById(R.id.station_12);
		station_13 = (StationView) findViewById(R.id.station_13);
		station_14 = (StationView) findViewById(R.id.station_14);
		station_15 = (StationView) findViewById(R.id.station_15);
		station_16 = (StationView) findViewById(R.id.station_16);
		station_17 = (StationView) findViewById(R.id.station_17);
		station_18 = (StationView) findViewById(R.id.station_18);
		station_19 = (StationView) findViewById(R.id.station_19);
		station_20 = (StationView) findViewById(R.id.station_20);
		station_21 = (StationView) findViewById(R.id.station_21);
		station_22 = (StationView) findViewById(R.id.station_22);
		station_23 = (StationView) findViewById(R.id.station_23);
		station_24 = (StationView) findViewById(R.id.station_24);
		station_25 = (StationView) findViewById(R.id.station_25);
		station_26 = (StationView) findViewById(R.id.station_26);
		station_27 = (StationView) findViewById(R.id.station_27);
		station_28 = (StationView) findViewById(R.id.station_28);
		station_29 = (StationView) findViewById(R.id.station_29);
		station_30 = (StationView) findViewById(R.id.station_30);
		station_31 = (StationView) findViewById(R.id.station_31);
		station_32 = (StationView) findViewById(R.id.station_32);
		station_33 = (StationView) findViewById(R.id.station_33);
		station_34 = (StationView) findViewById(R.id.station_34);
		station_35 = (StationView) findViewById(R.id.station_35);
		station_36 = (StationView) findViewById(R.id.station_36);
		station_37 = (StationView) findViewById(R.id.station_37);
		station_38 = (StationView) findViewById(R.id.station_38);
		station_39 = (StationView) findViewById(R.id.station_39);
		station_40 = (StationView) findViewById(R.id.station_40);

		StationView tmpstations[] = { station_1, station_2, station_3, 
				station_4, station_5, station_6, station_7, station_8, station_9, station_10,
				station_11, station_12, station_13, station_14, station_15, station_16, 
				station_17, station_18, station_19, station_20, station_21, station_22, 
				station_23, station_24, station_25, station_26, station_27, station_28, 
				station_29, station_30, station_31, station_32, station_33, station_34, 
				station_35, station_36, station_37, station_38, station_39,station_40 };
		stations = tmpstations;

		for (int i = 0; i < stations.length; i++) {
			// Each station is a ninth of the screen width plus 6 pixels, e.g. 1080 / 9 + 6 = 126
			// on a 1080-pixel screen; all start hidden and only the first stationList.size() are
			// then shown.
			stations[i].setLayoutParams(FusionCode.deviceWidth/9+6, LayoutParams.WRAP_CONTENT);
			stations[i].setVisibility(View.GONE);
		}

		for (int i = 0; i < stationList.size(); i++) {
			stations[i].setVisibility(View.VISIBLE);
		}
		// Index 0 gets the start icon even for an empty list; with one station the finish icon set
		// next replaces it.
		stations[0].setImageResource(R.drawable.sketch_start);
		if (!stationList.isEmpty()) {
			stations[stationList.size()-1].setImageResource(R.drawable.sketch_finish);
		}

		line_1 = (StationSplitLine) findViewById(R.id.line_1);
		line_2 = (StationSplitLine) findViewById(R.id.line_2);
		line_3 = (StationSplitLine) findViewById(R.id.line_3);
		line_4 = (StationSplitLine) findViewById(R.id.line_4);
		line_5 = (StationSplitLine) findViewById(R.id.line_5);
		line_6 = (StationSplitLine) findViewById(R.id.line_6);
		line_7 = (StationSplitLine) findViewById(R.id.line_7);
		line_8 = (StationSplitLine) findViewById(R.id.line_8);
		line_9 = (StationSplitLine) findViewById(R.id.line_9);
		line_10 = (StationSplitLine) findViewById(R.id.line_10);
		line_11 = (StationSplitLine) findViewById(R.id.line_11);
		line_12 = (StationSplitLine) findViewById(R.id.line_12);
		line_13 = (StationSplitLine) findViewById(R.id.line_13);
		line_14 = (StationSplitLine) findViewById(R.id.line_14);
		line_15 = (StationSplitLine) findViewById(R.id.line_15);
		line_16 = (StationSplitLine) findViewById(R.id.line_16);
		line_17 = (StationSplitLine) findViewById(R.id.line_17);
		line_18 = (StationSplitLine) findViewById(R.id.line_18);
		line_19 = (StationSplitLine) findViewById(R.id.line_19);
		line_20 = (StationSplitLine) findViewById(R.id.line_20);
		line_21 = (StationSplitLine) findViewById(R.id.line_21);
		line_22 = (StationSplitLine) findViewById(R.id.line_22);
		line_23 = (StationSplitLine) findViewById(R.id.line_23);
		line_24 = (StationSplitLine) findViewById(R.id.line_24);
		line_25 = (StationSplitLine) findViewById(R.id.line_25);
		line_26 = (StationSplitLine) findViewById(R.id.line_26);
		line_27 = (StationSplitLine) findViewById(R.id.line_27);
		line_28 = (StationSplitLine) findViewById(R.id.line_28);
		line_29 = (StationSplitLine) findViewById(R.id.line_29);
		line_30 = (StationSplitLine) findViewById(R.id.line_30);
		line_31 = (StationSplitLine) findViewById(R.id.line_31);
		line_32 = (StationSplitLine) findViewById(R.id.line_32);
		line_33 = (StationSplitLine) findViewById(R.id.line_33);
		line_34 = (StationSplitLine) findViewById(R.id.line_34);
		line_35 = (StationSplitLine) findViewById(R.id.line_35);
		line_36 = (StationSplitLine) findViewById(R.id.line_36);
		line_37 = (StationSplitLine) findViewById(R.id.line_37);
		line_38 = (StationSplitLine) findViewById(R.id.line_38);
		line_39 = (StationSplitLine) findViewById(R.id.line_39);

		StationSplitLine tmplines[] = { line_1, line_2, line_3, line_4, line_5, line_6, line_7, line_8, line_9, line_10, 
				line_11, line_12, line_13, line_14, line_15, line_16, line_17, line_18, line_19, line_20, 
				line_21, line_22, line_23, line_24, line_25, line_26, line_27, line_28, line_29, line_30, 
				line_31, line_32, line_33, line_34, line_35, line_36, line_37, line_38, line_39 };
		lines = tmplines;

		for (int i = 0; i < lines.length; i++) {
			// Connectors are a ninth of the width minus 9, e.g. 111 pixels at 1080. Those at 4,
			// 14, 24 and 34 instead wrap their content with right padding of half a ninth (60
			// pixels at 1080). Those at 9, 19 and 29 get the same padding on the left.
			lines[i].setLayoutParams(FusionCode.deviceWidth/9-9, LayoutParams.WRAP_CONTENT);
			switch(i){
			case 4:
			case 14:
			case 24:
			case 34:
				lines[i].setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lines[i].setPadding(0, 0, FusionCode.deviceWidth/9/2, 0);
				break;
			}
			if (i == 9 || i == 19 || i == 29 || i == 39) {
				lines[i].setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lines[i].setPadding(FusionCode.deviceWidth/9/2, 0,0,  0);
			}
			lines[i].setVisibility(View.GONE);
		}

		// n stations need n-1 connectors; an empty or one-entry list shows none.
		for (int i = 0; i < stationList.size() - 1; i++) {
			lines[i].setVisibility(View.VISIBLE);
		}
	}
	
	private void setListener() {
		// Listeners are set on all 40 views, hidden ones included; the captured tag is the
		// station's position in stationList.
		for (int i = 0; i < stations.length; i++) {
			final int tag = i;
			stations[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Log.e(TAG, "---点击了  "+tag+"站---");
					// Before the first non-empty response arrives, a click does nothing.
					if (!temBusList.isEmpty()) {//如果所有公交车信息不为空
						temStationBusList.clear();//清空设置站点相关列表
						//遍历所有找出前于该站点的公交车
						for (int j = 0; j < temBusList.size(); j++) {
							Map<String, Object> m = temBusList.get(j);
							// sort is the bus's station position counted from 1. A bus is kept
							// when index - 1 < tag, that is when sort <= tag + 1. Its time and
							// length are summed over stations lineID through tag.
							int sort =(Integer) m.get("sort");
							int index = sort - 1;//又减了一遍
							// A bus at the first station (sort 1) counts from station 0.
							int lineID = Math.max(index - 1, 0);
							
							if (index - 1 < tag) {//等待公交车的站点是最后一站。明确知道公交车开到了几站地。所以要减去1
								int temTime = 0;//记录等待时间
								int temLength = 0;//记录线路长度
				    			int TIMEDTM = Integer.valueOf(m.get("TIMEDTM").toString());
				    			String TIMEDT = m.get("TIMEDT").toString();
				    			// Example: tapping tag 5 with a bus at sort 4 gives index 3 and
				    			// lineID 2, so stations 2 to 5 are summed. With a wait of 60 at
				    			// each and TIMEDTM 100, the result is 240 - 100 = 140. A bus at
				    			// sort 7 fails the test above and is skipped.
				    			for (int k = lineID; k <=tag; k++) {
									
				    				temTime += stations[k].getStationWaitTime();
				    				temLength += stations[k].getStationLength();
								}
				    			// Subtracting TIMEDTM can leave zero or less, and such buses are
				    			// left out of the list.
				    			temTime -= TIMEDTM;
				    			if (temTime>0) {
				    				// These puts also change the map inside temBusList, since the
				    				// same object is added to temStationBusList; TIMEDT is stored
				    				// back as its string form.
				    				m.put("waitTime", temTime);
					    			m.put("waitLength", temLength);
					    			m.put("TIMEDT", TIMEDT);
					    			temStationBusList.add(m);
								}
				    			
							}
						}
						// Either way BusActivity opens, with actionType "waitBus", the tapped
						// station's name and the bus list, or with "noBus" and no other extras.
						if (temStationBusList.size()>0) {//如果存在公交车位于该站点以前
							Intent intent = new Intent(LineDetailActivity.this, BusActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("actionType", "waitBus");
							bundle.putString("stationName", stations[tag].getStationName());
							bundle.putSerializable("busLineList", (Serializable)temStationBusList);
							intent.putExtras(bundle);
							startActivity(intent);							
						}else {
							Intent intent = new Intent(LineDetailActivity.this, BusActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("actionType", "noBus");
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}

				}
			});
		}
	}

	
	
	public void initStationData() {

	}	
	
    private void showActivityGuide() {
		// 是否已显示过该页面的引导
		new SharePreferencesSettings();
		// Opens the guide whenever the "guide_LineDetialAcitivty" flag is false or absent; this
		// method never sets the flag.
		boolean guided = SharePreferencesSettings.getBooleanValue(this,
				"guide_LineDetialAcitivty", false);
		if (!guided) {
			Intent intent = new Intent(this, ActivityGuide.class);
			startActivity(intent);
		}
	}
	
 /**
  * Runs showBus on the Timer's own background thread every duration milliseconds; each instance
  * owns its Timer and can be started once.
  */
 private class BusTimerTask extends TimerTask {
    	
    	/**
    	 * index only numbers the runs in the log; duration is 20 000 ms.
    	 */
    	private int  index = 0 ,duration=20*1000;
    	private Timer timer = new Timer();
    	@Override
    	public void run() {
    		Log.d(TAG, "---开始定时刷新公交车位置--- duration = "+duration);
    		Log.d(TAG, index+". current time : "+(new Date()).getTime());
    		index++;
	        showBus(LineDetailActivity.this.busnum,LineDetailActivity.this.direction);
    	}
    	
    	private void start(){
    		// Fixed-rate scheduling starts now, so the first request goes out at once and later
    		// runs keep to the 20-second grid even if one is late.
    		timer.scheduleAtFixedRate(this, new Date(), duration);
    		Log.d(TAG, "scheduleAtFixedRate time : "+ scheduledExecutionTime());
    	}
    	
		@Override
		public boolean cancel() {
			// Stops the whole Timer along with this task, so its background thread ends.
			timer.cancel();
			return super.cancel();
		}
    	
    }

}
