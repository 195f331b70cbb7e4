/*
 * Fetches three lists of video points (the user's favourites, points near the current location and
 * congested-road points), shows them in a ListView through a VideoPointPreviewAdapter and reads
 * them aloud through VoiceService. Each get method stores the list, hint and pull-to-refresh views
 * in fields, puts a new adapter over that mode's backing list, starts the request with its Handler
 * and opens a wait dialog. The matching Handler closes the dialog, refills the same list object in
 * place, updates the hint and adapter, starts playback on a non-empty success and ends the
 * pull-to-refresh. A long press on a favourite asks to delete it, and the entry leaves the list
 * only after the server confirms. The Context constructor serves only the saved video-list
 * methods.
 */
package com.norvitia.traffic.logic.vediopoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.video.ListViewOnItemClickListener;
import com.norvitia.traffic.activity.video.VideoPointPreviewAdapter;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.NearInfoRequest;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.TrafficInfoUtil;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 视频点管理类，包括获得附近、收藏、交通拥堵摄像头
 */
public class VedioPointManager {
	
	private String TAG = VedioPointManager.class.getSimpleName();
	
	/**
	 * Set only by the Context constructor; the Activity constructor leaves it null, so
	 * setVideoList and getVideoList need a manager built from a Context.
	 */
	private Context context;
	 /**
     * 两种状态
     */
    int PICMODE = 0;            //背景为点位图片模式；
    int LIST_MODE = 1;          //列表模式；

    private int mDisplayStyle;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	private TextView tv_hint;
	private Activity activity;
	private VoiceService voiceInstance;
	/**
	 * Static, so they are shared by every manager instance. Each fetch Handler sets its flag to
	 * false, and nothing in this class sets it back to true. While a flag is false, the matching
	 * get method skips the request, the adapter setup and the wait dialog.
	 */
	public static Boolean favFreshFlag = true;
	public static Boolean nearFreshFlag = true;
	public static Boolean jamFreshFlag = true;

	/**
	 * The adapter and the item click listener keep this list object itself, which is why the
	 * handlers clear and refill it rather than replacing it.
	 */
	public List<Map<String, Object>> favorireData = new ArrayList<Map<String, Object>>();
	// 等待服务器确认删除的收藏
	private Map<String, Object> pendingDeleteFavorite = null;
	private List<Map<String, Object>> jamData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> nearData = new ArrayList<Map<String, Object>>();

	private VideoPointPreviewAdapter adapter; // 列表适配器

	/**
	 * constructor
	 */
	public VedioPointManager(Activity activity) {
		this.activity = activity;
		voiceInstance = VoiceService.getInstance();
        if (voiceInstance != null){
            voiceInstance.stopPlayBack();
            //停止语音播报
            Log.d(TAG, "voiceInstance.stopPlayBack");
        }
	   
	}
	/**
	 * Leaves activity and voiceInstance null, so the list-fetching methods cannot be used from a
	 * manager built this way.
	 */
	public VedioPointManager(Context context) {
		this.context = context;
	  
	}
	/**
	 * 请求收藏夹内容
	 * @param list 视频列表
	 * @param username 用户名
	 * @param password 密码
	 */
	public void getFavoriteVedioPoint(ListView list, PullToRefreshListView pullToRefreshListView ,String username, String password,TextView tv_hint) {
		if (favFreshFlag) {
		    
		    if (voiceInstance != null){
	            voiceInstance.stopPlayBack();
	            //停止语音播报
	        }
		    
			listView = list;
			this.tv_hint = tv_hint;
			this.pullToRefreshListView = pullToRefreshListView;
			// The single adapter field is replaced on every fetch, so whichever mode was fetched
			// last owns the adapter that all three handlers notify.
			adapter = new VideoPointPreviewAdapter(activity, favorireData, listView);
			listView.setAdapter(adapter);
            
			FavoriteManager favoriteManager = new FavoriteManager();
			// The reply arrives in getFavoriteshandler, which closes the wait dialog opened just
			// below and sets favFreshFlag to false.
			favoriteManager.getMyFavorite(username, password, getFavoriteshandler);
			// show a waiting dialog
			((BaseActivity) activity).showNetDialog(R.string.tips_str,R.string.net_work_request_str);
			// The long-click delete is attached only in favourites mode, because its listener
			// indexes favorireData by position.
			listView.setOnItemLongClickListener(listViewItemLongClickListener);
			listView.setOnItemClickListener(new ListViewOnItemClickListener(activity, favorireData));
		}
	}

	/**
	 * 请求载入附近视频点
	 * @param list 视频列表
	 */
	public void getNearPoints(ListView list, PullToRefreshListView pullToRefreshListView,TextView tv_hint) {
		if (nearFreshFlag ) {
		    if (voiceInstance != null){
	            voiceInstance.stopPlayBack();
	            //停止语音播报
	        }
			listView = list;
			this.tv_hint = tv_hint;
			this.pullToRefreshListView = pullToRefreshListView;
			adapter = new VideoPointPreviewAdapter(activity, nearData, listView);
			listView.setAdapter(adapter);
			

			// A coordinate of exactly 0 is taken to mean no position fix. The method then returns
			// before any request or dialog, and without attaching the item click listener at the
			// end of the method.
			if(Variable.latitude == 0 || Variable.longitude == 0){
				tv_hint.setText("无法获取当前位置");
				return ;
			}
			
			NearInfoRequest nearInfoRequest = new NearInfoRequest();
			// The coordinates are sent as strings built by concatenation, e.g. 31.2 becomes
			// "31.2".
			nearInfoRequest.getNearInfo("" + Variable.latitude, "" + Variable.longitude, getNearHandler);
			// show a waiting dialog
			((BaseActivity) activity).showNetDialog(R.string.tips_str,R.string.net_work_request_str);
		}
		// Attached even when nearFreshFlag is false, so clicks still open entries from the
		// nearData already loaded.
		list.setOnItemClickListener(new ListViewOnItemClickListener(activity, nearData));
	}

	public void getJamRoadPoints(String dataMode, ListView list, PullToRefreshListView pullToRefreshListView,TextView tv_hint) {
		if (jamFreshFlag) {
		    if (voiceInstance != null){
	            voiceInstance.stopPlayBack();
	            //停止语音播报
		    }
			listView = list;
			this.pullToRefreshListView = pullToRefreshListView;
			this.tv_hint = tv_hint;
			adapter = new VideoPointPreviewAdapter(activity, jamData, listView);
			listView.setAdapter(adapter);
			
			StoreRequest request = new StoreRequest();
			request.pointdetail(dataMode, getJamRoadPointsHandler);
			// show a waiting dialog
			((BaseActivity) activity).showNetDialog(R.string.tips_str,R.string.net_work_request_str);
		}
		list.setOnItemClickListener(new ListViewOnItemClickListener(activity, jamData));
	}

	/**
	 * 处理附近视频点的请求结果
	 */
	private Handler getNearHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// close the waiting dialog
			((BaseActivity) activity).closeNetDialog();
			nearFreshFlag = false;
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			// A what of 300 carries the response text. The code is read from ResponsePaseUtil's
			// parse, and the same text is parsed again with Jackson to read objlist.
			case 300:
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
					// Leaving early here, or on an empty list below, still reaches onRefreshComplete
					// at the end.
					if (map == null || map.get("code") == null)
						break;
					String code = map.get("code").toString();
					if ("1".equals(code)) {
						ObjectMapper objectMapper = new ObjectMapper();
						Map<String, Object> responseMap = objectMapper.readValue((String) object, Map.class);
						// Clearing and refilling keeps the nearData object that the adapter and
						// click listener hold.
						if (nearData != null && !nearData.isEmpty())
							nearData.clear();
						nearData.addAll((List<Map<String, Object>>) responseMap.get("objlist"));
						
						// An empty list shows the hint and refreshes the list, then breaks out
						// before any voice playback.
						if(nearData.isEmpty()){
							tv_hint.setText("路况良好");
							tv_hint.setVisibility(View.VISIBLE);
							adapter.notifyDataSetChanged();
							break;
						}else{
							tv_hint.setVisibility(View.GONE);
						}
						
						// 刷新界面
						adapter.notifyDataSetChanged();
						//周边路况语音播报
						String voiceText = TrafficInfoUtil.parseVoiceText(activity, nearData, "周边路况良好");
						
						if (voiceInstance != null){
                            voiceInstance.startBackgroudPlayBack(activity, voiceText);
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 310 and 311 log and show the network-error toast, then fall through to default, so
			// onRefreshComplete still runs.
			case 310:
			case 311:
				Log.e(TAG, "-- NETWORK_ERROR --");
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);

			default:
				break;
			}
			pullToRefreshListView.onRefreshComplete();
		};
	};

	/**
	 * 获得收藏内容
	 */
	private Handler getFavoriteshandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// close the waiting dialog
			((BaseActivity) activity).closeNetDialog();
			favFreshFlag = false;
			int what = msg.what;
			final Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
					if (map == null || map.get("code") == null)
						break;
					String code = map.get("code").toString();
					if ("1".equals(code)) {
						ObjectMapper objectMapper = new ObjectMapper();
						Map<String, Object> responseMap = objectMapper.readValue((String) object, Map.class);
						// The list is cleared even when objlist then fails to load, because any
						// exception is only printed.
						favorireData.clear();
						favorireData.addAll((List<Map<String, Object>>) responseMap.get("objlist"));

						// An empty result breaks out before the cache write, so the cache keeps
						// its earlier content.
						if(favorireData.isEmpty()){
						 
							tv_hint.setText(R.string.please_addFavorite);
							tv_hint.setVisibility(View.VISIBLE);
							adapter.notifyDataSetChanged();
							break;
						}else{
							tv_hint.setVisibility(View.GONE);
							
						}
						
						// The raw response text is cached under the login name plus
						// "FavoritesCatch". save is used when no value exists yet and update
						// otherwise.
						CacheOpt db = new CacheOpt();
						String userName = SharePreferencesSettings.getStringValue(activity, "loginUserName");
						//存入缓存
						String content = db.getValue(userName + "FavoritesCatch",activity);
						
						
						if(content == null){
							db.save(userName + "FavoritesCatch", (String) object ,activity);
						}else{
							db.update(userName + "FavoritesCatch", (String) object ,activity);
						}
						//刷新界面
					 
						adapter.notifyDataSetChanged();
						
						//收藏路段播报
						String voiceText = TrafficInfoUtil.parseVoiceText(activity, favorireData, "收藏路段当前路况良好");
						if (voiceInstance != null){
                            voiceInstance.startBackgroudPlayBack(activity, voiceText);
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Log.e(TAG, "-- NETWORK_ERROR --");
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);
			default:
				break;
			}
			pullToRefreshListView.onRefreshComplete();
		};
	};

	private AdapterView.OnItemLongClickListener listViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			// Position indexes favorireData directly. A null entry consumes the long click without
			// showing a dialog.
			final Map<String, Object> map = favorireData.get(position);
			if (map == null) {
				return true;
			} else {
				String message = "将会删除此收藏";
				String DISPLAY_NAME = (String) map.get("DISPLAY_NAME");
				if (!Util.isStringEmpty(DISPLAY_NAME))
					message = message + ":" + "\n" + DISPLAY_NAME;
				new AlertDialog.Builder(activity).setTitle("要删除收藏吗？").setMessage(message)

						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							// Reads the entry again from favorireData at the saved position when
							// Confirm is pressed, so the list must not have changed in between. A
							// second confirm before the reply replaces pendingDeleteFavorite.
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// userFavoritesId must be an Integer.
								String fid = ((Integer) favorireData.get(position).get("userFavoritesId")).toString();

								// The entry leaves the local list only after the server confirms
								// the delete, in deleteFavoriteHandler.
								pendingDeleteFavorite = favorireData.get(position);
								
				
								// Credentials come from the stored login preferences, not from the
								// values passed to getFavoriteVedioPoint.
								String username =  SharePreferencesSettings.getStringValue(activity, "loginUserName" );
								String password =  SharePreferencesSettings.getStringValue(activity, "loginPWD" );
								
								FavoriteManager favoriteManager = new FavoriteManager();
								favoriteManager.deleteFavorite(username, password, fid, deleteFavoriteHandler);
							}

						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// AlertDialog buttons dismiss the dialog themselves, so Cancel
								// needs no other action.
								return;
							}

						}).show();
				// Returning true shows the dialog and consumes the long click. A null entry
				// returns true as well.
				return true;
			}

		}

	};
	
	/**
	 * Handles the delete reply. Unlike the fetch handlers, it neither closes a wait dialog nor
	 * calls onRefreshComplete.
	 */
	private Handler deleteFavoriteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
					// Returning here has the same effect as break, since nothing follows the
					// switch.
					if (map == null || map.get("code") == null)
						return;
					String code = map.get("code").toString();
					if ("1".equals(code)) {
						Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
						
						String userName = SharePreferencesSettings.getStringValue(activity, "loginUserName");
						 CacheOpt db = new CacheOpt();
							//存入缓存
						String content = db.getValue(userName + "FavoritesCatch",activity);
							// The favourites cache entry for this user is written with the delete
							// reply text, save or update as in getFavoriteshandler.
							if(content == null){
								db.save(userName + "FavoritesCatch", (String) object ,activity);
							}else{
								db.update(userName + "FavoritesCatch", (String) object ,activity);
							}
						
						if (pendingDeleteFavorite != null) {
							// List.remove(Object) compares maps with equals, so the first entry
							// with equal contents is removed. After a refetch that is the matching
							// new copy.
							favorireData.remove(pendingDeleteFavorite);
							pendingDeleteFavorite = null;
						}
						// Deleting the last favourite brings back the add-a-favourite hint.
						if(favorireData.isEmpty()){	 
							tv_hint.setText(R.string.please_addFavorite);
							tv_hint.setVisibility(View.VISIBLE);
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};

	private Handler getJamRoadPointsHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// close the waiting dialog
			((BaseActivity) activity).closeNetDialog();
			// Set before the switch, so a network error also stops later calls of getJamRoadPoints
			// from sending a request.
			jamFreshFlag = false;
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
				if (map == null || map.get("code") == null)
					break;
				// Unlike the other handlers, this one casts the code to Integer and compares it
				// with 1.
				int code = (Integer) map.get("code");
				if (code != 1) {
					Log.w(TAG, "---code = 0; map is---" + map);
					break;
				}
				
				// When the reply carries an obj, its username, email and userid go into the Main
				// application's session, which is also marked as logged in.
				Map<String, Object> obj = (Map<String, Object>) map.get("obj");
				if (obj != null) {
					String username = obj.get("username").toString();
					String email = obj.get("email").toString();
					String userid = obj.get("userid").toString();

					ArrayList<Map<String, Object>> usercars = (ArrayList<Map<String, Object>>) obj.get("usercars");

					String iclicense = "";
					String vehid = "";
					// Each pass overwrites the two values, so after the loop they hold the last
					// car's values.
					for (int i = 0; i < usercars.size(); i++) {
						Map<String, Object> usercarmap = usercars.get(i);
						iclicense = usercarmap.get("iclicense").toString();
						vehid = usercarmap.get("vehid").toString();
					}

					Main mMain = (Main) activity.getApplication();
					mMain.setSession_username(username);
					mMain.setSession_email(email);
					mMain.setSession_userid(userid);
					mMain.setSession_islogin(true);
				}

				if (jamData != null && !jamData.isEmpty())
					jamData.clear();

				// objlist is read from ResponsePaseUtil's map itself, with no second Jackson
				// parse.
				jamData.addAll((List<Map<String, Object>>) map.get("objlist"));		// 保存摄像头列表
				int vedioPointSize = jamData.size();
				// The hint is set from the size before filtering, so a list that the filter below
				// empties still hides the hint.
				if (vedioPointSize == 0) {
					tv_hint.setText(R.string.notjam);
					tv_hint.setVisibility(View.VISIBLE);
				}else{
    				tv_hint.setVisibility(View.INVISIBLE);
				}
				
				Log.d(TAG, "---handler jam vedioPoint size is---" + vedioPointSize);
				
				//交通拥堵点语音播报
				String voiceText = TrafficInfoUtil.parseVoiceText(activity, jamData, "当前路况良好");
				if (voiceInstance != null){
                    voiceInstance.startBackgroudPlayBack(activity, voiceText);
                }
				
				// 图片模式下移除既无图片又无拥堵等级的点位
				if (PICMODE == 0 && !Util.isStringEmpty((String) map.get("POINT_NO"))) {
					// i counts the original entries and j indexes the shrinking list, which stays
					// in place after a removal. Example: [A no pic or level, B with pic, C no pic
					// or level]: i=0 removes A and leaves j=0; i=1 keeps B and moves j to 1; i=2
					// removes C, leaving [B].
					for (int i = 0, j = 0; i < vedioPointSize; i++) {
						Map<String, Object> vedioPointInfo = jamData.get(j);
						String pic = "";
						String CONG_LEVEL = "";
						if (vedioPointInfo.get("pic") != null) {
							pic = vedioPointInfo.get("pic").toString();
						}

						if (vedioPointInfo.get("CONG_LEVEL") != null) {
							CONG_LEVEL = vedioPointInfo.get("CONG_LEVEL").toString();
						}

						if (Util.isStringEmpty(pic) && Util.isStringEmpty(CONG_LEVEL)) {
							String point_no = "";
							if (vedioPointInfo.get("POINT_NO") != null) {
								point_no = (String) vedioPointInfo.get("POINT_NO");
							}
							jamData.remove(j);
							Log.d(TAG, "---remove " + j + "; point_no = " + point_no);
						} else {
							j++;
						}
					}

				}

				adapter.notifyDataSetChanged();

				break;

			case 310:
			case 311:
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);

			default:
				break;
			}
			// Runs after every outcome, including a parse break or a network error, so the
			// pull-to-refresh never stays spinning.
			pullToRefreshListView.onRefreshComplete();
		}
	};
	
	/**
	 * 将视频列表保存到shareprefences
	 * @param videoList
	 */
	public void setVideoList(String videoList){
		// Stores the string unparsed. getVideoList later reads its objlist.
		SharePreferencesSettings.setStringValue(context, "videoList", videoList);
	}
	/**
	 * 从shareprefences读取视频列表
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getVideoList(){
		// Returns null when nothing is stored. It returns an empty list if the stored text fails
		// to parse, and null if the parsed text has no objlist.
		List<Map<String, Object>> dataList = null; 
		String videoListString = SharePreferencesSettings.getStringValue(context, "videoList");
		if(!Util.isStringEmpty(videoListString)){
			dataList = new ArrayList<Map<String,Object>>();
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				Map<String, Object> responseMap = objectMapper.readValue((String) videoListString, Map.class);
				dataList = (List<Map<String, Object>>) responseMap.get("objlist");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataList;
		
	}
	
	

}
