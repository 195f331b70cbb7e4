/*
 * Shows one traffic camera point: a snapshot, direction and speed, a live video stream, a paged
 * comment list, favorites and sharing. Point details come either from the launching intent or,
 * when opened from the video list, from a server lookup by point number whose reply is rebuilt
 * into a fresh intent before initData reads it. Each network request reports back through its own
 * Handler keyed on message.what, and those handlers update the views and the favorite state.
 * Playback runs from the play click to a stream request, then voideHandler starts the
 * PEMVideoView, and the first size update starts a one-second VideoFlowTimerTask that measures
 * traffic, caps play time and reports through speedHandler; stopVideo tears all of this down. The
 * frame counters are shared between the frame listener and the timer thread under frameLock.
 */
package com.norvitia.traffic.activity.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.ArcGisRequest;
import com.norvitia.traffic.service.request.FavoriteRequest;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.service.request.TrafficRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.BitmapUtil;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshBase;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import dorvaza.pem.sdk.PEMInfo;
import dorvaza.pem.sdk.PEMSDK;
import dorvaza.pem.sdk.PEMUrl;
import dorvaza.pem.sdk.PEMVideoView;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 视频监控指南
 */
@SuppressLint("SetJavaScriptEnabled")
public class VideoPointViewActivity extends BaseActivity {

	private final String TAG = getClass().getSimpleName();
	private Context mContext = null;

	/**
	 * Running total of getNetSpeed() samples, one per decoded frame, for the whole playback; reset
	 * on prepare and on completion, and divided by 1024 for the data-usage toast.
	 */
	private double allspeed = 0;
	private double zhenspeed = 0;
	/**
	 * zhen and zhenspeed count frames and summed speed since the last timer tick; the timer reads
	 * and zeroes them every second.
	 */
	private int zhen = 0;
	private int allzhen = 0; // 播放帧总数
	/**
	 * Guards the per-second and total frame counters, which the frame listener adds to while the
	 * Timer thread of VideoFlowTimerTask reads and resets them.
	 */
	private final Object frameLock = new Object();
	private TextView speed_text = null;
	private Button btn_back;
	private Button btn_addFav;
	/**
	 * Set by the favorites fetch and by the add and delete replies; addFav uses it to choose
	 * between adding and confirming a delete.
	 */
	private boolean isFav = false; // 地点是否收藏
	/**
	 * Favorite record id matching this point, filled only by getFavoriteshandler; the delete
	 * request sends it, so it stays empty until a favorites fetch has found the point.
	 */
	private String userFavId = ""; // 用户的收藏id
	Button play;
	/** 地点的名称 */
	private String DISPLAY_NAME;
	/** 地点的点位号 */
	private String VideoPointNo;

	/** 地点的图片 */
	private String imageUrl;
	/**
	 * Raw SPEED extra and its parsed value; speedValue stays 0 when the extra is empty, and 0
	 * keeps the speed out of the share text.
	 */
	private String speed;
	private int speedValue = 0;
	/** 交通类型 */
	private String TRAFFIC_TYPE;
	/** 拥堵级别 */
	private String CONG_LEVEL;
	/** 方向 */
	private String DIRECTION;
	ImageView msgimg;

	/**
	 * Stream info decoded from the server URL; kept so onError can report its channel, device and
	 * address.
	 */
	private PEMInfo purl;
	/**
	 * Source of every point detail read by initData and onClick; replaced by a rebuilt intent when
	 * the details come from the server lookup.
	 */
	private Intent launchIntent;
	FavoriteManager fvManager = new FavoriteManager();

	/**
	 * When true, initData keeps the favorite button hidden and onResume requests the stream by
	 * itself after a short delay.
	 */
	private boolean isLaunchedFromOtherApp = false;
	/** fromVideoList 来自于视频列表 */
	private boolean isFromVideoList = false;
	/** 测点ID */
	private String pointNO;
	/** 回复的起始页 */
	private int pageIndex = 1;
	/** 每页条数 */
	private int pageSize = 10;
	/** 阅读数 */
	private String readNum;
	/** 评价数 */
	private String evaluateNum;
	private TextView readNumTV;
	private TextView evaluateNumTV;
	private TextView seeMapTV;
	private EditText inputET;
	private Button commitBtn;
	private PullToRefreshListView videoListView;
	/**
	 * Rows for the comment list, each a map read by ListAdapter under the keys nickName,
	 * commnetContent and createTime.
	 */
	private List<Map<String, Object>> evaluateList;
	private ListAdapter adapter;

	/**
	 * initView must run before initData, because initData writes into the views it looks up. With
	 * isFromVideoList the details are fetched by POINTNO and initData runs later from
	 * peripheryRoadInfoByPointNoHandler; otherwise they are read straight from the launching
	 * intent. The visit record is sent in both cases.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.video_point_inner);
		launchIntent = getIntent();
		pointNO = launchIntent.getStringExtra("POINTNO");
		DISPLAY_NAME = launchIntent.getStringExtra("DISPLAY_NAME");
		isFromVideoList = launchIntent.getBooleanExtra("isFromVideoList", false);
		initView();
		if (isFromVideoList) {
			showNetDialog();
			StoreRequest request = new StoreRequest();
			request.peripheryRoadInfoByPointNo(pointNO, peripheryRoadInfoByPointNoHandler);
		} else {
			initData();
		}
		insertUserVisitPointRecord();
	}

	/**
	 * Reads point details from launchIntent, fills the counters, picks the snapshot or a built-in
	 * picture, and wires the play, share, favorite and back buttons. In the video-list path it
	 * runs from a network reply, so it calls setFavState itself once VideoPointNo is known.
	 */
	private void initData() {
		readNum = launchIntent.getStringExtra("visitCount");
		// The number shown is one higher so that it counts this visit. Launchers that know no
		// count (the web page bridge) pass none, which counts from 0.
		readNumTV.setText((Util.isStringEmpty(readNum) ? 1 : Integer.parseInt(readNum) + 1) + "");
		evaluateNum = launchIntent.getStringExtra("commentCount");
		evaluateNumTV.setText(evaluateNum);
		VideoPointNo = launchIntent.getStringExtra("POINTNO");
		// A four-character point number is padded to eight, e.g. "1234" becomes "00001234"; the
		// favorite, favorites-match and share code strip the first four characters back off with
		// substring(4).
		if (!Util.isStringEmpty(VideoPointNo) && VideoPointNo.length() == 4) {
			VideoPointNo = "0000" + VideoPointNo;
		}
		Log.d(TAG, "POINTNO = " + VideoPointNo);
		imageUrl = launchIntent.getStringExtra("imageUrl");
		Log.e(TAG, "--- 视频监控 接受到的url " + imageUrl);
		if (!Util.isStringEmpty(imageUrl)) {
			// With no POINTNO extra, the number is cut from the image URL between "monitorpic/"
			// (11 characters) and ".jpg": ".../monitorpic/5678.jpg" yields "5678", so VideoPointNo
			// becomes "00005678".
			if (Util.isStringEmpty(VideoPointNo) && imageUrl.contains("monitorpic/")) {
				VideoPointNo = "0000" + imageUrl.substring(imageUrl.indexOf("monitorpic/") + 11, imageUrl.indexOf(".jpg"));
			}
			Log.d(TAG, "PlayVideo POINTNO = " + VideoPointNo);
			// 节约流量模式，访问小图
			if (ApplicationUtil.isDataSavingModeEnabled(mContext) || NetWorkUtil.isLowSpeedNetwork(mContext, true)) {
				// The URL moves to the _l.jpg variant: "_ll.jpg" is replaced, a URL already
				// holding "_l.jpg" is left alone, and otherwise "_.jpg" is replaced.
				if (imageUrl.contains("_ll.jpg")) {
					imageUrl = imageUrl.replace("_ll.jpg", "_l.jpg");
				} else {
					if (!imageUrl.contains("_l.jpg")) {
						imageUrl = imageUrl.replace("_.jpg", "_l.jpg");
					}
				}
			}
			Log.e(TAG, "---处理过后的images url " + imageUrl);
		}
		DIRECTION = launchIntent.getStringExtra("DIRECTION");
		speed = launchIntent.getStringExtra("SPEED");
		setFavState();
		String text = DIRECTION;
		if (Util.isStringEmpty(speed)) {
		} else {
			speedValue = Integer.parseInt(speed);
		}
		if (speedValue == 0) {
		} else {
			text = text + " " + speed + "km/h";
		}
		msgimg.setTag(imageUrl);
		TRAFFIC_TYPE = Util.stringProtect(launchIntent.getStringExtra("TRAFFIC_TYPE"));
		CONG_LEVEL = Util.stringProtect(launchIntent.getStringExtra("CONG_LEVEL"));
		// With no image URL a built-in picture is chosen: TRAFFIC_TYPE "2" or "3" is checked
		// first, then CONG_LEVEL "A" or "B", else the default picture. With a URL the picture is
		// fetched and picHandler shows it.
		if (Util.isStringEmpty(imageUrl)) {
			// 设置默认图
			if (TRAFFIC_TYPE.equals("2")) {
				msgimg.setImageResource(R.drawable.accident_big);
			} else if (TRAFFIC_TYPE.equals("3")) {
				msgimg.setImageResource(R.drawable.construct_big);
			} else if (CONG_LEVEL.equals("A")) {
				msgimg.setImageResource(R.drawable.congestion_big);
			} else if (CONG_LEVEL.equals("B")) {
				msgimg.setImageResource(R.drawable.amble_big);
			} else {
				msgimg.setImageResource(R.drawable.unimped_big);
			}
		} else {
			// 不为空，取图片显示
			showNetDialog();
			getPic(imageUrl);
		}
		// Only the click listener is set here; picHandler shows the play button once the snapshot
		// request ends.
		setVideoListener();

		sharebtn = (Button) findViewById(R.id.btnShare);
		sharebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}
		});
		if (!Util.isStringEmpty(VideoPointNo) && !isLaunchedFromOtherApp) {
			// 无效的VideoPointNo不能有收藏功能
			btn_addFav.setVisibility(View.VISIBLE);
			btn_addFav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addFav();
				}
			});
		}
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The map link and the comment button both route here through the shared listener set in
	 * initView. The map screen gets a HashMap of launchIntent extras, so in the video-list path it
	 * sees the server values; HashMap is Serializable, which lets it travel as one extra.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == seeMapTV) {
			Intent intent = new Intent(mContext, SeeInMapActivity.class);
			Map<String, String> map = new HashMap<String, String>();
			map.put("DISPLAY_NAME", DISPLAY_NAME);
			map.put("LONGITUDE", launchIntent.getStringExtra("LONGITUDE"));
			map.put("LATITUDE", launchIntent.getStringExtra("LATITUDE"));
			map.put("DIRECTION", launchIntent.getStringExtra("DIRECTION"));
			map.put("INSTANTSPEED", launchIntent.getStringExtra("INSTANTSPEED"));
			map.put("LASTINSTANTSPEED", launchIntent.getStringExtra("LASTINSTANTSPEED"));
			map.put("VEHICLEVOLUME", launchIntent.getStringExtra("VEHICLEVOLUME"));
			map.put("VEHICLESATURATION", launchIntent.getStringExtra("VEHICLESATURATION"));
			map.put("RATEOFVEHGROWTH", launchIntent.getStringExtra("RATEOFVEHGROWTH"));
			map.put("CONG_LEVEL", launchIntent.getStringExtra("CONG_LEVEL"));
			map.put("POINTNO", launchIntent.getStringExtra("POINTNO"));
			intent.putExtra("map", (Serializable) map);
			startActivity(intent);
		}
		if (v == commitBtn) {
			// The button stays unclickable until commitEvaluate returns early or
			// insertUserCommentInfoHandler handles the reply, which blocks double submission.
			commitBtn.setClickable(false);
			commitEvaluate();
		}
	}

	// 提添评论
	private void commitEvaluate() {
		// Each early return re-enables the button, since onClick disabled it before calling here;
		// when isLogin reports false nothing is sent.
		if (!isLogin(mContext, -1)) {
			commitBtn.setClickable(true);
			return;
		}
		String input = inputET.getText().toString().trim();
		// The trimmed text is checked, so whitespace-only input counts as empty even though the
		// button turned green for it.
		if (Util.isStringEmpty(input)) {
			Toast.makeText(mContext, "请输入评论内容", Toast.LENGTH_SHORT).show();
			commitBtn.setClickable(true);
			return;
		}
		LoginManager loginManager = new LoginManager(mContext);
		StoreRequest request = new StoreRequest();
		request.insertUserCommentInfo(loginManager.getMemberId(), LoginManager.getNickName(), pointNO, input, "100", insertUserCommentInfoHandler);
	}

	/**
	 * Looks up views and attaches listeners, then loads page one of the comments; it reads only
	 * DISPLAY_NAME and pointNO, both set in onCreate before it runs.
	 */
	private void initView() {
		showTop(DISPLAY_NAME, "");
		speed_text = (TextView) findViewById(R.id.speed_text);
		play = (Button) findViewById(R.id.play);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_addFav = (Button) findViewById(R.id.btn_addFav);

		readNumTV = (TextView) findViewById(R.id.read_num_tv);
		evaluateNumTV = (TextView) findViewById(R.id.evaluate_num_tv);
		msgimg = (ImageView) findViewById(R.id.msgimg);

		seeMapTV = (TextView) findViewById(R.id.map_tv);
		seeMapTV.setOnClickListener(this);

		inputET = (EditText) findViewById(R.id.input_et);
		commitBtn = (Button) findViewById(R.id.commit_btn);
		// Only restyles the commit button, gray for empty text and green otherwise; the click
		// still works either way and commitEvaluate does the real check.
		inputET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s == null || s.length() == 0) {
					commitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button_round_corner));
					commitBtn.setTextColor(getResources().getColor(R.color.light_gray));
				} else {
					commitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_round_corner));
					commitBtn.setTextColor(getResources().getColor(R.color.white));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		commitBtn.setOnClickListener(this);

		evaluateList = new ArrayList<Map<String, Object>>();
		adapter = new ListAdapter(mContext);
		videoListView = (PullToRefreshListView) findViewById(R.id.video_listview);
		// Mode BOTH enables pulling down to reload from page one and pulling up to fetch the next
		// page.
		videoListView.setMode(PullToRefreshBase.Mode.BOTH);
		videoListView.getRefreshableView().setAdapter(adapter);
		videoListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageIndex = 1;
				pageQueryUserCommentInfo();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// pageIndex advances before the reply arrives; pageQueryUserCommentInfoHandler
				// rolls it back if that page turns out empty or fails.
				pageIndex++;
				pageQueryUserCommentInfo();
			}
		});

		pageQueryUserCommentInfo();

	}

	/**
	 * Handles the point lookup started in onCreate. On what 300 with code "1" it rebuilds
	 * launchIntent from the reply's obj map, renaming TYPE to TRAFFIC_TYPE and CONGLEVEL to
	 * CONG_LEVEL so initData can read it like a normal launch. Any other reply only closes the
	 * loading dialog, leaving the screen without details.
	 */
	@SuppressLint("HandlerLeak")
	private Handler peripheryRoadInfoByPointNoHandler = new Handler() {
		public void handleMessage(Message message) {
			int responseState = message.what;
			Object object = message.obj;
			closeNetDialog();
			switch (responseState) {
				case 300: {
					try {
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> map = mapper.readValue((String) object, Map.class);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if ("1".equals(code)) {
								Map<String, Object> objMap = (Map<String, Object>) map.get("obj");
								launchIntent = new Intent();
								// 图片
								String imageTemUrl = Util.stringProtect(objMap.get("PIC"));
								// Off Wi-Fi the picture name gets "_ll" before ".jpg" ("123.jpg"
								// becomes "123_ll.jpg"), which initData may narrow further to
								// "_l"; on Wi-Fi the name is used as given. Both are prefixed with
								// SERVER_IMAGE_URL.
								if (!NetWorkUtil.isWiFiConntected(mContext)) {
									imageTemUrl = Variable.SERVER_IMAGE_URL + imageTemUrl.replace(".jpg", "_ll.jpg");
									Log.e("listViewOnItemClickListener", "---imageTemUrl is=" + imageTemUrl);
								} else {
									imageTemUrl = Variable.SERVER_IMAGE_URL + imageTemUrl;
								}
								launchIntent.putExtra("imageUrl", imageTemUrl);
								launchIntent.putExtra("LONGITUDE", Util.stringProtect(objMap.get("LONGITUDE")));
								launchIntent.putExtra("LATITUDE", Util.stringProtect(objMap.get("LATITUDE")));
								launchIntent.putExtra("DIRECTION", Util.stringProtect(objMap.get("DIRECTION")));
								launchIntent.putExtra("SPEED", Util.stringProtect(objMap.get("SPEED")));
								launchIntent.putExtra("INSTANTSPEED", Util.stringProtect(objMap.get("INSTANTSPEED")));
								launchIntent.putExtra("LASTINSTANTSPEED", Util.stringProtect(objMap.get("LASTINSTANTSPEED")));
								launchIntent.putExtra("TRAFFIC_TYPE", Util.stringProtect(objMap.get("TYPE")));
								launchIntent.putExtra("CONG_LEVEL", Util.stringProtect(objMap.get("CONGLEVEL")));
								launchIntent.putExtra("POINTNO", Util.stringProtect(objMap.get("POINTNO")));
								launchIntent.putExtra("TRAVELSPEED", Util.stringProtect(objMap.get("TRAVELSPEED")));
								launchIntent.putExtra("VEHICLESATURATION", Util.stringProtect(objMap.get("VEHICLESATURATION")));
								launchIntent.putExtra("LASTTRAVELSPEED", Util.stringProtect(objMap.get("LASTTRAVELSPEED")));
								launchIntent.putExtra("RATEOFVEHGROWTH", Util.stringProtect(objMap.get("RATEOFVEHGROWTH")));
								launchIntent.putExtra("VEHICLEVOLUME", Util.stringProtect(objMap.get("VEHICLEVOLUME")));
								launchIntent.putExtra("visitCount", Util.stringProtect(objMap.get("visitCount")));
								launchIntent.putExtra("commentCount", Util.stringProtect(objMap.get("commentCount")));
								initData();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};

	/**
	 * Handles the comment submit. On code "1" the new comment is shown at the top at once from
	 * local values (nickname, the text still in the box, and the current time as yyyy.MM.dd HH:mm)
	 * without reloading the list, and the box is cleared after being read. Each reply with what
	 * 300, 310 or 311 re-enables the commit button.
	 */
	@SuppressLint("HandlerLeak")
	private Handler insertUserCommentInfoHandler = new Handler() {
		public void handleMessage(Message message) {
			int responseState = message.what;
			Object object = message.obj;
			switch (responseState) {
				case 300: {
					try {
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> map = mapper.readValue((String) object, Map.class);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if ("1".equals(code)) {
								Map<String, Object> newEvaluateMap = new HashMap<String, Object>();
								LoginManager loginManager = new LoginManager(mContext);
								newEvaluateMap.put("nickName", LoginManager.getNickName());
								// commnetContent is the key ListAdapter reads, so it must stay
								// spelled the same here.
								newEvaluateMap.put("commnetContent", inputET.getText().toString().trim());
								newEvaluateMap.put("createTime", new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(new Date()));
								evaluateList.add(0, newEvaluateMap);
								adapter.notifyDataSetChanged();
								inputET.setText("");
							}
							commitBtn.setClickable(true);
						} else {
							commitBtn.setClickable(true);
						}
					} catch (Exception e) {
						commitBtn.setClickable(true);
						e.printStackTrace();
					}
					break;
				}
				case 310:
				case 311: {
					commitBtn.setClickable(true);
				}
			}
		}
	};

	/**
	 * Requests page pageIndex of comments, pageSize rows each; the reply lands in
	 * pageQueryUserCommentInfoHandler.
	 */
	private void pageQueryUserCommentInfo() {
		StoreRequest request = new StoreRequest();
		request.pageQueryUserCommentInfo(pointNO, "100", pageIndex, pageSize, pageQueryUserCommentInfoHandler);
	}

	/**
	 * Ends the pull-to-refresh animation for every reply first, whatever its outcome. Page one
	 * replaces the list; later pages are appended.
	 */
	@SuppressLint("HandlerLeak")
	private Handler pageQueryUserCommentInfoHandler = new Handler() {
		public void handleMessage(Message message) {
			int responseState = message.what;
			Object object = message.obj;
			videoListView.onRefreshComplete();
			switch (responseState) {
				case 300: {
					try {
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> map = mapper.readValue((String) object, Map.class);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if ("1".equals(code)) {
								if (pageIndex == 1) {
									evaluateList.clear();
								}
								List<Map<String, Object>> objlist = (List<Map<String, Object>>) map.get("objlist");
								// An empty later page undoes the increment from onPullUpToRefresh:
								// if page 3 is empty, pageIndex drops back to 2 and the next
								// pull-up asks for page 3 again. Nothing was added, so the early
								// return skips the list refresh.
								if (objlist.isEmpty() && pageIndex > 1) {
									pageIndex--;
									return;
								}
								evaluateList.addAll(objlist);
								adapter.notifyDataSetChanged();
							} else {
								// A failed later page also rolls pageIndex back; page one stays at
								// 1.
								if (pageIndex > 1) {
									pageIndex--;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};

	/**
	 * Shows evaluateList rows, reading nickName, commnetContent and createTime from each map; an
	 * unset list counts as zero rows.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return evaluateList == null ? 0 : evaluateList.size();
		}

		@Override
		public Object getItem(int position) {
			return evaluateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// Recycled rows reuse the ViewHolder kept in the view tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_evaluate, null);
				holder.nickname_tv = (TextView) convertView.findViewById(R.id.nickname_tv);
				holder.evaluate_tv = (TextView) convertView.findViewById(R.id.evaluate_tv);
				holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nickname_tv.setText(Util.stringProtect(evaluateList.get(position).get("nickName")));
			holder.evaluate_tv.setText(Util.stringProtect(evaluateList.get(position).get("commnetContent")));
			String createTime = Util.stringProtect(evaluateList.get(position).get("createTime"));
			holder.time_tv.setText(createTime);
			return convertView;
		}

		private class ViewHolder {
			public TextView nickname_tv, evaluate_tv, time_tv;
		}
	}

	/**
	 * Logged-in users get a favorites fetch whose reply sets isFav, userFavId and the button text;
	 * logged-out users just see the add label. Runs from initData, onResume and after a successful
	 * add.
	 */
	private void setFavState() {
		LoginManager loginManager = new LoginManager(mContext);
		if (!Util.isStringEmpty(loginManager.getLoginEmail())) {
			FavoriteRequest request = new FavoriteRequest();
			String username = loginManager.getLoginEmail();
			String password = loginManager.getloginPWD();
			request.newGetMyFavourite(username, password, "", "", getFavoriteshandler);
		} else {
			btn_addFav.setText("收藏");
		}
	}

	/**
	 * Parses the reply twice, with ResponsePaseUtil for the code and ObjectMapper for objlist. The
	 * point number is compared without its four-character padding, e.g. "00001234" is matched
	 * against "1234", while a four-character number is used as is. If the point is absent,
	 * userFavId and isFav are reset so the button offers adding again.
	 */
	private Handler getFavoriteshandler = new Handler() {
		public void handleMessage(Message message) {
			closeNetDialog();
			int responseState = message.what;
			Object object = message.obj;
			switch (responseState) {
				case 300: {
					try {
						ResponsePaseUtil parseRPU = ResponsePaseUtil.getInstance();
						Map<String, Object> map = parseRPU.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if ("1".equals(code)) {
								String pointNo = VideoPointNo;
								if (pointNo.length() != 4) {
									pointNo = pointNo.substring(4);
								}
								ObjectMapper mapper = new ObjectMapper();
								Map<String, Object> favmap = mapper.readValue((String) object, Map.class);
								List<Map<String, Object>> objlist = (List<Map<String, Object>>) favmap.get("objlist");
								List<String> list = new ArrayList<String>();
								for (int i = 0; i < objlist.size(); i++) {
									if (objlist.get(i).containsKey("POINTNO")) {
										list.add(objlist.get(i).get("POINTNO").toString());
										if (pointNo.equals(objlist.get(i).get("POINTNO").toString())) {
											userFavId = objlist.get(i).get("USERFAVORITESID") + "";
										}
									}
								}
								String point_no = pointNo;
								if (list.contains(point_no)) {
									isFav = true;
									btn_addFav.setText("取消收藏");
								} else {
									userFavId = "";
									isFav = false;
									btn_addFav.setText("收藏");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 310:
				case 311: {
					Log.e(TAG, "-- " + "NETWORK_ERROR" + " --");
					ActivityUtil.showToast((Activity) mContext, R.string.net_error, Toast.LENGTH_SHORT);
				}
			}
		}
	};

	/**
	 * Logged-out users are sent to LoginActivity instead of playing. Otherwise the play button
	 * hides, listeners are attached and the view is shown before the stream request, because
	 * voideHandler starts playback only while the view is visible.
	 */
	private void setVideoListener() {
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager loginManager = new LoginManager(mContext);
				if (Util.isStringEmpty(loginManager.getLoginEmail())) {
					Intent mIntent = new Intent();
					mIntent.setClass(mContext, LoginActivity.class);
					mIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
					startActivity(mIntent);
					Toast mToast = Toast.makeText(mContext, "成为智行会员免费观看监控视频！", Toast.LENGTH_LONG);
					mToast.show();
				} else {
					Log.d(TAG, "---- video play start ---");
					play.setVisibility(View.INVISIBLE);
					if (mVideoView == null) {
						mVideoView = (PEMVideoView) findViewById(R.id.pEMVideoView1);
					}
					VideoListener();
					mVideoView.setVisibility(View.VISIBLE);
					// Off Wi-Fi, the "liulang" preference (default 1) decides whether the data
					// warning appears; choosing play stores 0, so later plays off Wi-Fi skip the
					// dialog and go straight to the request.
					if (!NetWorkUtil.isWiFiConntected(mContext)) {
						int liulangAlert = SharePreferencesSettings.getIntValue(mContext, "liulang", 1);
						if (1 == liulangAlert) {
							// The positive button ("取消") hides the video view and shows the play
							// button again. Only the negative button ("播放") requests the stream.
							AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("流量警告!").setMessage(R.string.videodatawarning)
									.setPositiveButton("取消", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											mVideoView.setVisibility(View.GONE);
											play.setVisibility(View.VISIBLE);
										}
									}).setNegativeButton("播放", new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											SharePreferencesSettings.setIntValue(mContext, "liulang", 0);
											showNetDialog(R.string.loading, R.string.videoloading);
											TrafficRequest tr = new TrafficRequest();
											tr.getTrafficVideo(VideoPointNo, voideHandler);
											Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
											mToast.setText(R.string.slownetworkwarning);
											mToast.show();
										}
									}).show();
							dialog.setCanceledOnTouchOutside(false);
						} else {
							if (mVideoView == null) {
								mVideoView = (PEMVideoView) findViewById(R.id.pEMVideoView1);
							}
							VideoListener();
							SharePreferencesSettings.setIntValue(mContext, "liulang", 0);
							showNetDialog(R.string.loading, R.string.videoloading);
							TrafficRequest tr = new TrafficRequest();
							tr.getTrafficVideo(VideoPointNo, voideHandler);
							Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
							mToast.setText(R.string.slownetworkwarning);
							mToast.show();
						}
						// The playback event is logged with the network type name off Wi-Fi and
						// with "WIFI" on it, whether or not the dialog was confirmed.
						StatService.onEvent(mContext, "VideoPlayBack", NetWorkUtil.getNetworkTypeName(mContext));
					} else {
						if (mVideoView == null) {
							mVideoView = (PEMVideoView) findViewById(R.id.pEMVideoView1);
						}
						VideoListener();
						showNetDialog(R.string.loading, R.string.videoloading);
						TrafficRequest tr = new TrafficRequest();
						tr.getTrafficVideo(VideoPointNo, voideHandler);
						StatService.onEvent(mContext, "VideoPlayBack", "WIFI");
					}
				}
			}
		});
	}

	/**
	 * Non-null only while a playback's timer runs; onRectUpdate creates it once and stopVideoTimer
	 * nulls it, so each playback gets a fresh task, since a TimerTask cannot be scheduled twice.
	 */
	private VideoFlowTimerTask videoFlowTimerTask = null;

	/**
	 * Attaches all five PEMVideoView callbacks; it is called before each stream request so the
	 * view reports into this activity's counters and handlers.
	 */
	private void VideoListener() {
		mVideoView.setOnErrorListener(new PEMSDK.OnErrorListener() {

			@Override
			public void onError(PEMSDK sdk, int errorCode, Exception exception) {
				stopVideoTimer();
				msgimg.setVisibility(View.VISIBLE);
				play.setVisibility(View.VISIBLE);
				Log.d(TAG, "=video onError code=" + errorCode);
				closeNetDialog();
				// Only these four error codes show the network-error toast; any other code still
				// restores the snapshot and play button, without a toast.
				if (errorCode == 0 | errorCode == 2 | errorCode == -601 | errorCode == -618) {
					Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
					mToast.setText(R.string.net_error);
					mToast.show();
				}
				// Error code -3 is kept out of the statistics; any other code is reported, along
				// with the stream's channel, device and address when purl is set.
				if (!"-3".equals(errorCode + "")) {
					StatService.onEvent(mContext, "VideoErrorCode", errorCode + "");
					if (purl != null) {
						StatService.onEvent(mContext, "VideoErrorInfo", errorCode + ";" + purl.chaName + ";" + purl.devName + ";" + purl.addr);
					}
				}
			}
		});
		mVideoView.setOnVideoSizeChangedListener(new PEMSDK.OnVideoSizeChangedListener() {

			@Override
			public void onRectUpdate(PEMSDK sdk, int width, int height) {
				Log.d(TAG, "==video onRectUpdate==");
				closeNetDialog();
				// The first size update starts the one-second timer and sends the "regeit" user
				// count, which stopVideoTimer pairs with "loginout". Later updates see the
				// non-null task and do nothing.
				if (videoFlowTimerTask == null) {
					videoFlowTimerTask = new VideoFlowTimerTask();
					videoFlowTimerTask.start();
					TrafficRequest tr = new TrafficRequest();
					tr.vUserCount("regeit", vUserCounthandler);
					Log.i(TAG, "--- videoFlowTimerTask start---");
				}
			}
		});
		mVideoView.setOnPreparedListener(new PEMSDK.OnPreparedListener() {

			@Override
			public void onPrepared(PEMSDK sdk) {
				msgimg.setVisibility(View.GONE);
				play.setVisibility(View.GONE);
				// Totals restart per playback so the completion toast covers only this one.
				allzhen = 0;
				allspeed = 0;
				Log.d(TAG, "=video onPrepared");
			}
		});
		mVideoView.setOnCompletionListener(new PEMSDK.OnCompletionListener() {

			@Override
			public void onCompletion(PEMSDK sdk) {
				Log.d(TAG, "=video onCompletion");
				// Off Wi-Fi, the playback's summed speed samples are shown divided by 1024 with
				// two decimals, e.g. 51200 becomes "50.00k".
				if (!NetWorkUtil.isWiFiConntected(mContext)) {
					if (allspeed > 0) {
						Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
						DecimalFormat df = new DecimalFormat("#.00");
						String allspeedstr = df.format(allspeed / 1024);
						mToast.setText("本次播放消耗流量约：" + allspeedstr + "k\n仅供参考，以运营商数据为准");
						mToast.show();
					}
				}
				closeNetDialog();
				// Message 3 makes speedHandler stop the view, clear the rate text and zero the
				// totals.
				speedHandler.sendMessage(speedHandler.obtainMessage(3, null));
				StatService.onEvent(mContext, "VideoBePlayed", VideoPointNo);
			}
		});
		mVideoView.setOnFrameUpdateListener(new PEMSDK.OnFrameUpdateListener() {

			@Override
			public void onFrameUpdate(PEMSDK sdk, byte[] frame) {
				// Each frame adds the current net speed to both the playback total and the
				// per-second sum that VideoFlowTimerTask drains.
				double nowspeed = sdk.getNetSpeed();
				synchronized (frameLock) {
					allspeed = allspeed + nowspeed;
					allzhen++;
					zhenspeed = zhenspeed + nowspeed;
					zhen++;
				}
			}
		});
	}

	private Handler vUserCounthandler = new Handler() {
		public void handleMessage(Message message) {

		}
	};

	/**
	 * Receives the stream request reply. Playback starts only while the video view is still
	 * visible, so a reply after stopVideo is dropped. The URL at output.url is decoded by PEMUrl
	 * into stream info, given a cache time of 5000 and started; a parse or start failure stops the
	 * video and brings back the play button.
	 */
	private Handler voideHandler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			String str = message.obj.toString();
			Log.d(TAG, "voideHandler str = " + str);
			try {
				if (mVideoView.getVisibility() == View.VISIBLE) {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(str, Map.class);
					String url = (String) ((Map<String, Object>) map.get("output")).get("url");
					purl = PEMUrl.Decode(url).info;
					System.out.println("purl=" + purl);
					mVideoView.setCacheTime(5000);
					mVideoView.setVideoInfo(purl);
					mVideoView.start();
					Log.d(TAG, "------mVideoView.start-------");
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopVideo();
				play.setVisibility(View.VISIBLE);
				closeNetDialog();
			}

		}
	};

	private Button sharebtn;
	private PEMVideoView mVideoView;

	/**
	 * Carries timer and player events onto the main thread by message.what: 1 shows the per-second
	 * rate, 2 ends a logged-out user's preview and prompts login, 3 resets after completion, 4
	 * ends a playback that reached the time cap.
	 */
	private Handler speedHandler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			Object object = message.obj;
			if (message.what == 1) {
				if (object != null && !Util.isStringEmpty(object.toString())) {
					speed_text.setText(object.toString() + "k/s");
				}
			} else if (message.what == 2) {
				stopVideo();
				play.setVisibility(View.VISIBLE);
				closeNetDialog();
				if (mContext != null) {
					String message1 = "未登陆用户每次播放10秒\n注册成为智行会员即可不限时观看！";
					// "不再提醒" stores false under showVideoLoginNotice, after which later previews
					// end with a toast of the same text instead of the dialog.
					if (SharePreferencesSettings.getBooleanValue(mContext, "showVideoLoginNotice", true)) {
						new AlertDialog.Builder(mContext).setTitle("提示").setMessage(message1).setPositiveButton("不再提醒", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								SharePreferencesSettings.setBooleanValue(mContext, "showVideoLoginNotice", false);
								Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
								mToast.setText("您稍后可以在 更多->会员中心 里注册登陆");
								mToast.show();
							}
						}).setNegativeButton("现在登陆", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(mContext, LoginActivity.class);
								intent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
								startActivity(intent);
							}
						}).show();
					} else {
						Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
						mToast.setText(message1);
						mToast.show();
					}
				}
			} else if (message.what == 3) {
				stopVideo();
				play.setVisibility(View.VISIBLE);
				speed_text.setText("");
				allzhen = 0;
				allspeed = 0;
			} else if (message.what == 4) {
				stopVideo();
				play.setVisibility(View.VISIBLE);
				closeNetDialog();
			}
		};
	};

	/**
	 * Refreshes favorite state on each return, for example after logging in from this screen. When
	 * launched from another app, a one-shot Timer requests the stream after 300 ms and cancels
	 * itself in its first run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setFavState();
		if (isLaunchedFromOtherApp) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					timer.cancel();
					if (mVideoView == null) {
						mVideoView = (PEMVideoView) findViewById(R.id.pEMVideoView1);
					}
					VideoListener();
					TrafficRequest tr = new TrafficRequest();
					tr.getTrafficVideo(VideoPointNo, voideHandler);
				}
			}, 300);
		}
		StatService.onResume(this);
	}

	/**
	 * Stopping here ends the stream and its timer whenever the screen leaves the foreground, which
	 * also sends the play-length and "loginout" reports.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		stopVideo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "--- onCreateOptionsMenu---");
		getMenuInflater().inflate(R.menu.videopointview_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(TAG, "--- onPrepareOptionsMenu---");
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Home finishes, the share item shares, and any other item id throws IllegalArgumentException.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.menu_share) {
			Log.i(TAG, "--- onMenuItemSelected menu_share ---");
			share();
		} else {
			throw new IllegalArgumentException();
		}
		return true;
	}

	public void onMenuShare(MenuItem menuItem) {
		Log.i(TAG, "--- onMenuShare ---");
		share();
	}

	public void onMenuAddFav(MenuItem menuItem) {
		Log.i(TAG, "--- onMenuAddFav ---");
		addFav();
	}

	/**
	 * On code "1" it marks the point as a favorite and calls setFavState, since only that fetch
	 * fills userFavId for a later delete. The raw reply is cached under the user name plus
	 * "FavoritesCatch", saved when no entry exists and updated otherwise, and a FavoriteAdded
	 * broadcast is sent. Code "2" only marks the point as already a favorite.
	 */
	@SuppressLint("HandlerLeak")
	private Handler addFavoriteshandler = new Handler() {
		public void handleMessage(Message message) {
			closeNetDialog();
			int responseState = message.what;
			Object object = message.obj;
			switch (responseState) {
				case 300: {
					try {
						ResponsePaseUtil parseRPU = ResponsePaseUtil.getInstance();
						Map<String, Object> map = parseRPU.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if ("1".equals(code)) {
								Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
								btn_addFav.setText("取消收藏");
								isFav = true;
								setFavState();
								String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
								CacheOpt db = new CacheOpt();
								String json = db.getValue(username + "FavoritesCatch", mContext);
								if (json == null) {
									db.save(username + "FavoritesCatch", (String) object, mContext);
								} else {
									db.update(username + "FavoritesCatch", (String) object, mContext);
								}
								Intent intent = new Intent("com.norvitia.traffic.FavoriteAdded");
								sendBroadcast(intent);
							} else if ("2".equals(code)) {
								Toast.makeText(mContext, "已经收藏", Toast.LENGTH_SHORT).show();
								btn_addFav.setText("取消收藏");
								isFav = true;
							}
						} else {
							Toast.makeText(mContext, "网络错误，收藏失败，请重试！", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 310:
				case 311: {
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * A successful delete resets isFav and the label; userFavId keeps its value until the next
	 * favorites fetch clears it.
	 */
	private Handler deleteFavoriteHandler = new Handler() {
		public void handleMessage(Message message) {
			closeNetDialog();
			int responseState = message.what;
			Object object = message.obj;
			switch (responseState) {
				case 300: {
					try {
						ResponsePaseUtil parseRPU = ResponsePaseUtil.getInstance();
						Map<String, Object> map = parseRPU.parseResponse((String) object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							if ("1".equals(code)) {
								Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
								btn_addFav.setText("收藏");
								isFav = false;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 310:
				case 311: {
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Toggles the favorite: logged-out users go to LoginActivity, a non-favorite is added under
	 * the unpadded number ("00001234" sends "1234"), and a favorite is deleted only after the user
	 * confirms.
	 */
	private void addFav() {
		Log.i(TAG, "--- addFav ---");
		LoginManager loginManager = new LoginManager(mContext);
		if (Util.isStringEmpty(loginManager.getLoginEmail())) {
			Intent mIntent = new Intent();
			mIntent.setClass(mContext, LoginActivity.class);
			mIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
			startActivity(mIntent);
		} else {
			if (!isFav) {
				String username = loginManager.getLoginEmail();
				String password = loginManager.getloginPWD();
				FavoriteRequest request = new FavoriteRequest();
				request.addUserFavoritesByNew(VideoPointNo.substring(4), username, password, "1", addFavoriteshandler);
				showNetDialog();
			} else {
				String message = "将会删除此收藏" + DISPLAY_NAME;
				new AlertDialog.Builder(mContext).setTitle("要删除收藏吗？").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The delete takes its credentials from the saved preferences, whereas
						// adding takes them from LoginManager.
						String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
						String password = SharePreferencesSettings.getStringValue(mContext, "loginPWD");
						FavoriteManager favoriteManager = new FavoriteManager();
						favoriteManager.deleteFavorite(username, password, userFavId, deleteFavoriteHandler);
						showNetDialog();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

			}
		}
	}

	/**
	 * Builds text like "[8时5分,Name,平均车速:40km/h] " followed by share_str; minutes are not
	 * zero-padded, and the speed part is left out when speedValue is 0.
	 */
	private void share() {
		Log.i(TAG, "--- share ---");
		Time t = new Time();
		t.setToNow();
		int hour = t.hour;
		int minute = t.minute;
		String shareString = "[" + hour + "时" + minute + "分," + DISPLAY_NAME;
		if (speedValue == 0) {
		} else {
			shareString = shareString + ",平均车速:" + speed + "km/h";
		}
		shareString = shareString + "] " + getString(R.string.share_str);
		ShareContent picContent = new ShareContent();
		picContent.setContent(shareString);
		picContent.setTitle("欢迎访问" + getString(R.string.app_name));
		// The snapshot image is added only when VideoPointNo has at least 4 characters.
		if (VideoPointNo != null && VideoPointNo.length() >= 4) {
			picContent.setImageUrl("http://images.example/app/monitorpic/" + VideoPointNo.substring(4) + ".jpg");
		}
		pic_share_theme_style(picContent);
		StatService.onEvent(mContext, "InfoShared", "视频快照");
	}

	/**
	 * The reply arrives in picHandler, which closes the loading dialog opened before this call.
	 */
	private void getPic(String imageUrl) {
		Log.v(TAG, "pic = " + imageUrl);
		ArcGisRequest request = new ArcGisRequest();
		request.getPic(picHandler, imageUrl);
	}

	/**
	 * what 303 carries the image bytes. A decodable image becomes the view background and is saved
	 * as "videosnapshot"; otherwise the load_img placeholder is shown. On success or on 310/311
	 * the play button appears, but only when there is a point number to play.
	 */
	private Handler picHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int responseState = msg.what;
			Object object = msg.obj;
			switch (responseState) {
				case 303: {
					byte[] data = (byte[]) object;
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
						BitmapUtil.saveMyBitmap("videosnapshot", bitmap);
						msgimg.setBackgroundDrawable(bitmapDrawable);
					} else {
						msgimg.setImageResource(R.drawable.load_img);
					}
					closeNetDialog();
					if (!Util.isStringEmpty(VideoPointNo)) {
						play.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 310:
				case 311: {
					closeNetDialog();
					if (!Util.isStringEmpty(VideoPointNo)) {
						play.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};

	/**
	 * Runs once a second on its own Timer thread. Each tick reports the data summed since the last
	 * tick, e.g. zhenspeed 3072 shows "3.00k/s", then zeroes that window; no rate message is sent
	 * when nothing arrived. index counts ticks, so it also measures play time.
	 */
	private class VideoFlowTimerTask extends TimerTask {
		private int index = 0;
		private int duration = 1000;

		private Timer timer = new Timer();
		LoginManager loginManager = new LoginManager(mContext);

		@Override
		public void run() {
			index++;
			synchronized (frameLock) {
				if (zhenspeed > 0) {
					DecimalFormat df = new DecimalFormat("#.00");
					String allspeedstr = df.format(zhenspeed / 1024);
					Log.d(TAG, "=每秒流量=" + allspeedstr + "k/s，共计" + zhen + "帧");
					speedHandler.sendMessage(speedHandler.obtainMessage(1, allspeedstr));
					zhen = 0;
					zhenspeed = 0;
				}
			}
			// Past ten ticks a logged-out user gets message 2 on every tick until stopVideo
			// cancels this task; past 300 ticks every user gets message 4.
			if (Util.isStringEmpty(loginManager.getLoginEmail()) && index > 10) {
				speedHandler.sendMessage(speedHandler.obtainMessage(2, null));
			}
			if (index > 300) { // 未登录用户视频播放时间为10秒，已登录用户最多播放5分钟；
				speedHandler.sendMessage(speedHandler.obtainMessage(4, null));
			}
		}

		/**
		 * new Date() makes the first run immediate, then one run every duration (1000 ms).
		 */
		private void start() {
			Log.d(TAG, "---VideoFlowTimerTask 开始计时---");
			timer.scheduleAtFixedRate(this, new Date(), duration);
		}

		/**
		 * Also cancels the private Timer so its thread ends; cancelling only the task would leave
		 * the Timer alive.
		 */
		public boolean cancel() {
			timer.cancel();
			return super.cancel();
		}

		/**
		 * Tick count as text, reported as the play length by stopVideoTimer.
		 */
		public String getPlayTime() {
			return (index + "");
		}
	}

	/**
	 * Does nothing without a running task, so repeated calls from onError, stopVideo and onPause
	 * send the play-length and "loginout" reports at most once per playback.
	 */
	private void stopVideoTimer() {
		if (videoFlowTimerTask != null) {
			StatService.onEvent(mContext, "VideoPlayLength", videoFlowTimerTask.getPlayTime());
			videoFlowTimerTask.cancel();
			videoFlowTimerTask = null;
			TrafficRequest tr = new TrafficRequest();
			tr.vUserCount("loginout", vUserCounthandler);
			Log.i(TAG, "--- videoFlowTimerTask cancelled---");
		}
	}

	/**
	 * Works before any playback: a null view is skipped, and the snapshot is shown again in every
	 * case.
	 */
	private void stopVideo() {
		if (mVideoView != null) {
			mVideoView.stop();
			mVideoView.setVisibility(View.GONE);
		}
		stopVideoTimer();
		msgimg.setVisibility(View.VISIBLE);
	}

	/**
	 * Records the visit for pointNO as given by the launching intent, before any server lookup
	 * completes.
	 */
	private void insertUserVisitPointRecord() {
		LoginManager loginManager = new LoginManager(mContext);
		StoreRequest request = new StoreRequest();
		request.insertUserVisitPointRecord(loginManager.getMemberId(), LoginManager.getNickName(), pointNO, "100", new Handler());// 不做监听
	}

	// Prevent any click on a link to bring up Internet web browser
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
