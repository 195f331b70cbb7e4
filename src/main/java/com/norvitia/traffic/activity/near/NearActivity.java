/*
 * Shows a nearby list with four tabs, road conditions plus three kinds of store, all drawn in one
 * pull-to-refresh list. onCreate reads the launch type, builds the views, creates the NearManager
 * and opens the road-condition tab. showTab recolours the tab labels and calls loadData. loadData
 * resets that tab's static refresh flag in NearManager, then asks it for points near
 * Variable.latitude and Variable.longitude, or for points matching Variable.searchKey. The static
 * isVoicePlay flag is shared with NearManager and toggled by the title-bar button.
 */
package com.norvitia.traffic.activity.near;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.NearManager;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshBase;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

/**
 * 周边：路况(摄像头和交通事件)、维修店、停车场、加油站四个标签，共用一个下拉刷新列表，
 * 数据由 NearManager 加载。
 * launch_type 为 "near" 时按当前位置查询，为 "search" 时按 Variable.searchKey 查询。
 */
public class NearActivity extends BaseActivity {

	private String TAG = NearActivity.class.getSimpleName();

	/**
	 * 路况列表返回后是否语音播报，NearManager 读取。进入界面时打开，标题栏右侧按钮开关。
	 */
	public static boolean isVoicePlay = false;

	public static final String LAUNCH_TYPE_NEAR = "near";
	public static final String LAUNCH_TYPE_SEARCH = "search";

	// 标签
	private static final int TAB_VIDEO = 0;
	private static final int TAB_MAINTAIN = 1;
	private static final int TAB_PARK = 2;
	private static final int TAB_STATION = 3;

	// NearManager 的商家类型：1 维修店，2 停车场，3 加油站
	private static final String TYPE_MAINTAIN = "1";
	private static final String TYPE_PARK = "2";
	private static final String TYPE_STATION = "3";

	private Context mContext;
	private NearManager nearManager;

	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private TextView tv_hint;
	private Button voiceBtn;
	/**
	 * Indexed by the TAB_ constants, so their values 0 to 3 must stay in step with the order in
	 * which initView loads text1 to text4.
	 */
	private TextView[] tabTextViews = new TextView[4];

	/**
	 * Stays "near" unless the launch_type extra is exactly "search"; any other or missing value
	 * means near.
	 */
	private String launchType = LAUNCH_TYPE_NEAR;
	private int currentTab = TAB_VIDEO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_activity);
		mContext = this;

		Bundle extras = getIntent().getExtras();
		if (extras != null && LAUNCH_TYPE_SEARCH.equals(extras.getString("launch_type"))) {
			launchType = LAUNCH_TYPE_SEARCH;
		}

		// Voice is switched on every time the screen opens, whatever state an earlier visit left.
		isVoicePlay = true;
		initView();
		setListener();

		// NearManager 创建时会停掉之前界面的播报
		nearManager = new NearManager(this);
		// Must come after nearManager is created, since loading the first tab uses it.
		showTab(TAB_VIDEO);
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
		if (LAUNCH_TYPE_SEARCH.equals(launchType)) {
			showTop(Variable.searchKey, "关闭播报");
		} else {
			showTop("周边", "关闭播报");
		}
		// The title bar's right button serves as the voice toggle. Its starting label "关闭播报"
		// matches isVoicePlay being true.
		voiceBtn = (Button) findViewById(R.id.okBtn);

		tabTextViews[TAB_VIDEO] = (TextView) findViewById(R.id.text1);
		tabTextViews[TAB_MAINTAIN] = (TextView) findViewById(R.id.text2);
		tabTextViews[TAB_PARK] = (TextView) findViewById(R.id.text3);
		tabTextViews[TAB_STATION] = (TextView) findViewById(R.id.text4);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_near);
		listView = pullToRefreshListView.getRefreshableView();
		tv_hint = (TextView) findViewById(R.id.tv_near);
	}

	private void setListener() {
		for (int i = 0; i < tabTextViews.length; i++) {
			tabTextViews[i].setOnClickListener(this);
		}

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull reloads whichever tab is current.
				loadData(currentTab);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The voice button is checked before the tabs and returns early.
		if (v.getId() == R.id.okBtn) {
			switchVoice();
			return;
		}
		for (int i = 0; i < tabTextViews.length; i++) {
			// Tapping the tab already shown does nothing; only pull-to-refresh reloads it.
			if (v == tabTextViews[i] && i != currentTab) {
				showTab(i);
			}
		}
	}

	/**
	 * 切换标签：标签文字变色，列表换成该标签的数据
	 */
	private void showTab(int tab) {
		currentTab = tab;
		for (int i = 0; i < tabTextViews.length; i++) {
			if (i == tab) {
				tabTextViews[i].setTextColor(getResources().getColor(R.color.tab_green));
			} else {
				tabTextViews[i].setTextColor(getResources().getColor(R.color.tab_gray));
			}
		}
		// The hint is hidden on each switch. NearManager receives the same view with every load.
		tv_hint.setVisibility(View.GONE);
		loadData(tab);
	}

	/**
	 * 加载一个标签的数据。NearManager 的刷新标志是静态的，收到过一次返回后就不再请求、
	 * 也不再给列表设置适配器，所以每次加载前把该标签的标志置回 true。
	 */
	private void loadData(int tab) {
		boolean isSearch = LAUNCH_TYPE_SEARCH.equals(launchType);
		switch (tab) {
		case TAB_VIDEO:
			NearManager.videoFreshFlag = true;
			if (isSearch) {
				nearManager.getNearPointsByKey(listView, pullToRefreshListView, tv_hint);
			} else {
				// The coordinates are read from Variable at call time, so each refresh uses the
				// latest values.
				nearManager.getNearPoints(listView, pullToRefreshListView, tv_hint, Variable.latitude,
						Variable.longitude);
			}
			break;
		case TAB_MAINTAIN:
			NearManager.maintainFreshFlag = true;
			loadStore(TYPE_MAINTAIN, isSearch);
			break;
		case TAB_PARK:
			NearManager.parkFreshFlag = true;
			loadStore(TYPE_PARK, isSearch);
			break;
		case TAB_STATION:
			NearManager.stationFreshFlag = true;
			loadStore(TYPE_STATION, isSearch);
			break;
		default:
			break;
		}

		// 还没有定位时 NearManager 不发请求，也就没有返回来结束下拉刷新
		if (!isSearch && Variable.latitude == 0 && Variable.longitude == 0) {
			// Search mode is left out because its requests do not take the coordinates. A position
			// of exactly 0,0 is treated as no fix.
			pullToRefreshListView.onRefreshComplete();
		}
	}

	private void loadStore(String type, boolean isSearch) {
		// type is "1", "2" or "3", as defined above; the search variants take no coordinates.
		if (isSearch) {
			nearManager.getStoreInfoByKey(listView, pullToRefreshListView, tv_hint, type);
		} else {
			nearManager.getStoreInfo(listView, pullToRefreshListView, tv_hint, type, Variable.latitude,
					Variable.longitude);
		}
	}

	/**
	 * 打开或关闭语音播报。打开时在路况标签下重播最近一次的路况。
	 */
	private void switchVoice() {
		isVoicePlay = !isVoicePlay;
		if (isVoicePlay) {
			voiceBtn.setText("关闭播报");
			if (currentTab == TAB_VIDEO) {
				// Replay starts only on the road-condition tab. On a store tab, turning voice on
				// only changes the flag and the label.
				nearManager.startVoicePlay();
			}
		} else {
			voiceBtn.setText("语音播报");
			// Stopping goes through the VoiceService singleton. When no instance exists, there is
			// nothing to stop.
			VoiceService voiceService = VoiceService.getInstance();
			if (voiceService != null) {
				voiceService.stopPlayBack();
			}
		}
	}
}
