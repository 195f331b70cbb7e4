/*
 * Manages a user's favorite list. It loads the list from the server into getMyFavorList, shows it
 * in favor_LV through ListViewAdapter, and deletes an entry after a long-press confirmation.
 * Replies arrive on two Handlers: handler replaces the whole list after a successful fetch, and
 * deleteFavoriteHandler removes the row held in pendingDeleteFavorite and rewrites the per-user
 * cache. Both handlers and the delete dialog cast mContext to FavoriteActivity, so the list path
 * needs the view constructor with that activity. Separate methods read and write a favorites file
 * under FusionCode.SDCARD_FILE_PATH, holding a JSON object whose "list" key carries the records.
 */
package com.norvitia.traffic.logic.favorite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.FavoriteActivity;
import com.norvitia.traffic.activity.near.MaintainShopActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.service.request.FavoriteRequest;
import com.norvitia.traffic.service.request.FavoriteTrafficRequest;
import com.norvitia.traffic.service.request.LoginRequest;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.FileUtils;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JsonUtil;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

/**
 * 
 * 收藏管理类
 */
public class FavoriteManager {
	private String TAG = FavoriteManager.class.getSimpleName();
	/**
	 * Static, so every FavoriteManager shares it; newGetMyFavourite sends its request only while
	 * it is true.
	 */
	public static Boolean favFreshFlag = true;
	Context mContext;
	ListViewAdapter adapter;
	TextView hintTextView;
	Button addMoreButton;
	ListView favor_LV;
	PullToRefreshListView favor_PLV;
	/**
	 * Rows shown by the adapter, each a map keyed by server field names. The fetch handler
	 * replaces the whole list and the delete handler removes from it. The adapter reads this field
	 * on every call, so a replaced reference shows after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> getMyFavorList = new ArrayList<Map<String, Object>>();
	private AsyncImageLoader asyncImageLoader;
	public static final int PIC_MODE = 0;
	/**
	 * 0 loads row pictures on any network and 1 loads them only over Wi-Fi; the constructor sets
	 * it once from the flowMode preference.
	 */
	private int mDisplayStyle = 0;
	// 等待服务器确认删除的收藏
	private Map<String, Object> pendingDeleteFavorite = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			int what = msg.what;
			((FavoriteActivity) mContext).closeNetDialog();
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					// A reply with no code field is dropped without a message. Code "1" means
					// success; any other code shows the server's msg as a toast, or an empty toast
					// when msg is absent.
					Map<String, Object> map = (Map<String, Object>) ResponsePaseUtil.getInstance().parseResponse(((String) object));
					if (map == null || map.get("code") == null) {
						break;
					} else {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							//收藏数据
							ObjectMapper mapper = new ObjectMapper();
							// The body is parsed a second time with Jackson to take objlist as a
							// list of maps. The new list replaces the old one; nothing is merged.
							Map<String, Object> m = mapper.readValue(((String) object), Map.class);
							getMyFavorList = (List<Map<String, Object>>) m.get("objlist");
							Log.e("收藏的数据", getMyFavorList + "");
							
							// An empty list shows the add-favorite hint in place of rows. A
							// non-empty one hides it again.
							if(getMyFavorList.isEmpty()){
								hintTextView.setText(R.string.please_addFavorite);
								hintTextView.setVisibility(View.VISIBLE);
							}else{
								hintTextView.setVisibility(View.GONE);
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mContext, map.get("msg") == null ? "" : map.get("msg").toString(), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 310 and 311 are only logged, and the old list stays on screen.
			case 310:
			case 311:
				Log.e(TAG, "-- NETWORK_ERROR --");
				break;
			}
			favor_PLV.onRefreshComplete();
		};
	};

	/**
	 * The views, adapter and context stay null here, so the list display and both handlers need
	 * the other constructor.
	 */
	public FavoriteManager() {
		};

	/**
	 * Binds the adapter to favor_LV at once, so the list shows the empty getMyFavorList before any
	 * fetch. A flowMode of 1 gives display style 1; any other value gives style 0.
	 */
	public FavoriteManager(PullToRefreshListView favor_PLV, ListView favor_LV, TextView hintTextView, Button addMoreButton, Context context) {
		this.favor_LV = favor_LV;
		this.favor_PLV = favor_PLV;
		this.hintTextView = hintTextView;
		this.addMoreButton = addMoreButton;
		mContext = context;
		adapter = new ListViewAdapter(mContext);
		this.favor_LV.setAdapter(adapter);
		asyncImageLoader = new AsyncImageLoader();
		int flowMode = SharePreferencesSettings.getIntValue(context, "flowMode", 0);
		if(flowMode == 1){
			mDisplayStyle = 1;
		}else{
			mDisplayStyle = 0;	
		}
	}

	
	
	
	
	/***
	 * 在线获取收藏点信息
	 * 
	 * @param pointID
	 * @param handler
	 */
	public void getFavoriteInfoOnline(String pointID, final Handler handler) {
		// The reply goes to the caller's handler, not to this class's handlers. Exceptions thrown
		// while building or sending the request are only logged.
		try {
			FavoriteTrafficRequest favoriteTrafficRequest = new FavoriteTrafficRequest();
			favoriteTrafficRequest.getPointInfo(pointID, handler);
		} catch (Exception e) {
			Log.e(TAG, "---getFavoriteInfoOnline ERROR---");
			e.printStackTrace();
		}
	}

	
	
	
	
	// 添加默认路段
	public void initDefaultFavorite() {
		// 要存储的文件
		String filename = "myfavorite.traffic";

		// 得到SDCard
		FileUtils fileutils = new FileUtils();
		fileutils.setSDPATH(FusionCode.SDCARD_FILE_PATH);

		// Works only when the storage check passes and the file does not exist yet, so this method
		// never overwrites an existing favorites file.
		if (fileutils.checkSDCard()) {
			// 判断文件是否存在
			if (!fileutils.isFileExist(filename)) {
				try {
					// A failed create is only printed, and the write below is still attempted.
					fileutils.createSDFile(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Seeds one monitor record with the same uppercase keys the rows use. It is
				// wrapped under "list" in the same way addMyFavorite writes it.
				List<Map<String, Object>> defaultFavoriteList = new ArrayList<Map<String, Object>>();
				Map<String, Object> defaultMap = new HashMap<String, Object>();
				defaultMap.put("DIRECTION", "东向西");
				defaultMap.put("DISPLAY_NAME", "广州路中山路以西儿童医院");
				defaultMap.put("POINT_NO", "6293");
				defaultMap.put("POINT_ENAME", "G");
				defaultMap.put("PIC", "/monitorpic/6293.jpg");
				defaultMap.put("SEGMENT_ID", "32010600230001");
				defaultMap.put("pic", "/monitorpic/6293.jpg");
				defaultMap.put("LONGITUDE", "118.782334");
				defaultMap.put("POINT_NAME", "广州路中山路以西北侧");
				defaultMap.put("POINTLEVEL", "1");
				defaultMap.put("LATITUDE", "32.050251");
				defaultFavoriteList.add(defaultMap);
				Map<String, Object> tempMap = new HashMap<String, Object>();
				tempMap.put("list", defaultFavoriteList);
				String jsonStr = JsonUtil.map2json(tempMap);
				Log.d(TAG, "---addDefaultFavorite jsonStr is " + jsonStr);
				InputStream input = new ByteArrayInputStream(jsonStr.getBytes());
				fileutils.write2SDFromInput(filename, input);
			}
		}
	}

	/**
	 * Replaces the whole favorites file with trafficList wrapped under "list". Nothing is merged
	 * with the old contents, so callers pass the full list, not one item. IOExceptions are printed
	 * and do not reach the caller.
	 */
	public boolean addMyFavorite(List<Map<String, Object>> trafficList) {
		// 要存储的文件

		boolean flag = false;
		try {
			String filename = "myfavorite.traffic";

			// 得到SDCard
			FileUtils fileutils = new FileUtils();
			fileutils.setSDPATH(FusionCode.SDCARD_FILE_PATH);
			// When the storage check fails, nothing is written and no error reaches the caller.
			if (fileutils.checkSDCard()) {
				if (!fileutils.isFileExist("")) {
					fileutils.createSDDir("");
				}
				// 判断文件是否存在
				if (!fileutils.isFileExist(filename)) {
					fileutils.createSDFile(filename);
				}
				Map<String, Object> mapresult = new HashMap<String, Object>();
				mapresult.put("list", trafficList);
				String jsonStr = JsonUtil.map2json(mapresult);
				Log.d(TAG, "---addMyFavorite jsonStr is " + jsonStr);
				InputStream input = new ByteArrayInputStream(jsonStr.getBytes());
				fileutils.write2SDFromInput(filename, input);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * The reply goes to the given handler; this manager does not parse it.
	 */
	public void getMyFavorite(String username, String password, Handler handler) {

		LoginRequest.queryUserFavorites(username, password, handler);
	}

	/**
	 * result starts as an empty map and is replaced only when the file exists and holds text.
	 * Callers get an empty map when the file is missing or empty, or when reading or parsing
	 * throws.
	 */
	public Map<String, Object> getMyFavoriteNew() {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String filename = "myfavorite.traffic";
			// 得到SDCard
			FileUtils fileutils = new FileUtils();
			fileutils.setSDPATH(FusionCode.SDCARD_FILE_PATH);
			if (fileutils.isFileExist(filename)) {
				// 读取我的关注
				String str = fileutils.readtxt(filename);
				if (!"".equals(str)) {
					// The records sit under the "list" key that addMyFavorite and
					// initDefaultFavorite write.
					result = JsonUtil.getMap(str);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * Only sends the request. The list changes later, in the handler that receives the reply.
	 */
	public void deleteFavorite(String username, String password, String fid, Handler handler) {
		try {
			LoginRequest.deleteUserFavorites(username, password, fid, handler);
			Log.i(TAG, "---deleteFavorite ok---");
		} catch (Exception e) {
			Log.e(TAG, "---deleteFavorite error---");
			e.printStackTrace();
		}

	}

	/**
	 * Asks for confirmation before a delete. It indexes by id, which getItemId sets to the adapter
	 * index. It returns true, so the long press is consumed and no item click follows.
	 */
	private AdapterView.OnItemLongClickListener gridViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
			if (getMyFavorList != null) {
				Map<String, Object> map = getMyFavorList.get((int) id);
				if (map != null) {

					String message = "将会删除此收藏";
					String DISPLAY_NAME = (String) map.get("DISPLAY_NAME");
					// The row's name is added to the message only when present.
					if (!Util.isStringEmpty(DISPLAY_NAME)) {
						message += (":\n" + DISPLAY_NAME);
					}

					new AlertDialog.Builder(mContext).setTitle("要删除收藏吗？").setMessage(message)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The row is read again by id when the button is tapped. Its
									// USERFAVORITESID must be non-null for toString to succeed.
									String fid = getMyFavorList.get((int) id).get("USERFAVORITESID").toString();
									// The row leaves the local list only after the server confirms
									// the delete, in deleteFavoriteHandler.
									pendingDeleteFavorite = getMyFavorList.get((int) id);
									// Credentials come from preferences saved at login and are
									// sent as they stand.
									String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
									String password = SharePreferencesSettings.getStringValue(mContext, "loginPWD");
									((FavoriteActivity) mContext).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
									deleteFavorite(username, password, fid, deleteFavoriteHandler);
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
			return true;
		}
	};
	/**
	 * Handles the delete reply and closes the network dialog for every message. On code "1" it
	 * removes the pending row, then updates the hint, shows the toast, writes the cache and
	 * refreshes the list, in that order. Any other code leaves the row and pendingDeleteFavorite
	 * unchanged.
	 */
	private Handler deleteFavoriteHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			Object object = msg.obj;
			((FavoriteActivity) mContext).closeNetDialog();
			switch (what) {
			case 300:
				try {
					Map<String, Object> map = (Map<String, Object>) ResponsePaseUtil.getInstance().parseResponse(((String) object));

					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							if (pendingDeleteFavorite != null) {
								// List.remove(Object) matches by equals, and for maps equals
								// compares contents. The first row with equal fields is therefore
								// removed even if a refresh replaced the list after the tap.
								getMyFavorList.remove(pendingDeleteFavorite);
								pendingDeleteFavorite = null;
							}
							if(getMyFavorList.isEmpty()){
								hintTextView.setText(R.string.please_addFavorite);
								hintTextView.setVisibility(View.VISIBLE);
							}else{
								hintTextView.setVisibility(View.GONE);
							}
							Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
							String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
							CacheOpt db = new CacheOpt();
							// The cache key is the user name plus "FavoritesCatch". It keeps the
							// list left after the delete, in the form of the list reply.
							Map<String, Object> listMap = new HashMap<String, Object>();
							listMap.put("code", 1);
							listMap.put("objlist", getMyFavorList);
							String listJson = new ObjectMapper().writeValueAsString(listMap);
							String json = db.getValue(username + "FavoritesCatch", mContext);
							if (json == null) {
								db.save(username + "FavoritesCatch", listJson, mContext);
							} else {
								db.update(username + "FavoritesCatch", listJson, mContext);
							}
							// 修改列表显示
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				// A network error only shows a toast. The row stays in the list.
				Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * Turns a reply's objlist into display rows by looking up each entry's point_no in the local
	 * monitor cache. map must hold a non-null objlist. Only the first cached monitor for each
	 * point is used, and entries with no cached monitor are dropped. Example: three entries, one
	 * of whose points is missing from the cache, give two rows. Both branches return the same
	 * list, which is empty when objlist is empty.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getMyFavoriteList(Map<String, Object> map, Context mContext) {
		List<Map<String, Object>> myFavoriteList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> objList = (List<Map<String, Object>>) map.get("objlist");
		if (!objList.isEmpty()) {
			CacheOpt cacheOpt = new CacheOpt();
			Map<String, Object> item;
			for (int i = 0; i < objList.size(); i++) {
				item = objList.get(i);
				String pointno = (String) item.get("point_no");

				List<Map<String, Object>> monitors = cacheOpt.getMonitorByPOINT_NO(pointno, mContext);
				if (!monitors.isEmpty()) {
					Map<String, Object> monitor = monitors.get(0);
					// fid carries the entry's user_favorites_id, and pic copies PIC under the
					// lowercase key. Both are put into the map returned by the cache lookup.
					monitor.put("fid", item.get("user_favorites_id"));
					monitor.put("pic", monitor.get("PIC"));
					myFavoriteList.add(monitor);
				}
			}
			return myFavoriteList;
		} else {
			return myFavoriteList;
		}
	}

	/**
	 * Sends the list request with the caller's position only while favFreshFlag is true. The reply
	 * lands in handler, which replaces the list and ends the pull-to-refresh. When the flag is
	 * false nothing is sent, so no call from here leads to onRefreshComplete.
	 */
	public void newGetMyFavourite(String username, String password, String lng, String lat) {
		if(favFreshFlag){
			FavoriteRequest request = new FavoriteRequest();
			request.newGetMyFavourite(username, password, lng, lat, handler);
		}
	}
	@SuppressWarnings("unchecked")
	public class ListViewAdapter extends BaseAdapter {
		/**
		 * mobileTextSize and mobileTextColors hold the phone field's layout style from inflate
		 * time. A recycled row can go back to that style after it has shown the placeholder.
		 */
		private class MaintainItemViewHolder{
			TextView name_value;
			TextView add_value;
			ImageView star1_img;
			ImageView star2_img;
			ImageView star3_img;
			ImageView star4_img;
			ImageView star5_img;
			TextView service_value;
			TextView mobile_value;
			ImageView pic_img;
			ImageView preferential_img;
			float mobileTextSize;
			ColorStateList mobileTextColors;
		}
		private class VideoItemViewHolder{
			TextView roadname_txt;
			TextView speed_txt;
			ImageView POINT_PIC;
			TextView yes_speed_txt;
			TextView cong_level;
			TextView readNumTV;
			TextView evaluateNumTV;
		}
		
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		/**
		 * TYPE "1" maps to 0, the video layout, and "2" maps to 1, the shop layout. TYPE must be
		 * present and numeric, and only 1 and 2 fall inside the two view types reported below.
		 */
		@Override
		public int getItemViewType(int position) {
			return Integer.parseInt(getMyFavorList.get(position).get("TYPE").toString()) - 1;
		}
		@Override
		public int getViewTypeCount() {
			// Must match the number of values getItemViewType returns. ListView then hands a
			// recycled view only to a row of the same type, so the tag casts in getView hold.
			return 2;
		}
		public int getCount() {
			return getMyFavorList == null ? 0 : getMyFavorList.size();
		}

		public Object getItem(int position) {
			return getMyFavorList.get(position);
		}

		/**
		 * The position doubles as the id, and the click listeners index getMyFavorList with it.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates or reuses a row, binds it by type, and then attaches the list's click listeners
		 * again on every call.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			MaintainItemViewHolder mHolder = null;
			VideoItemViewHolder vHolder = null;
			
			final Map<String, Object> map = getMyFavorList.get(position);
			
			final int type = getItemViewType(position);

			if (convertView == null) {
				if(type == 0){
					vHolder = new VideoItemViewHolder();
					convertView = mInflater.inflate(R.layout.video_item, null);
					vHolder.POINT_PIC = (ImageView) convertView.findViewById(R.id.POINT_PIC);
					vHolder.roadname_txt = (TextView) convertView.findViewById(R.id.roadname_txt);
					vHolder.cong_level = (TextView) convertView.findViewById(R.id.txt_conglevel);
					vHolder.speed_txt = (TextView) convertView.findViewById(R.id.speed_txt);
					vHolder.yes_speed_txt = (TextView) convertView.findViewById(R.id.yes_speed_txt);
					vHolder.readNumTV =  (TextView) convertView.findViewById(R.id.read_num_tv);
					vHolder.evaluateNumTV =  (TextView) convertView.findViewById(R.id.evaluate_num_tv);
					convertView.setTag(vHolder);
				}else if(type == 1){
					mHolder = new MaintainItemViewHolder();
					convertView = mInflater.inflate(R.layout.maintain_item, null);
					
					mHolder.add_value=(TextView) convertView.findViewById(R.id.add_value);
					mHolder.service_value=(TextView) convertView.findViewById(R.id.service_value);
					mHolder.name_value=(TextView) convertView.findViewById(R.id.name_value);
					mHolder.mobile_value=(TextView) convertView.findViewById(R.id.mobile_value);
					
					mHolder.star1_img=(ImageView) convertView.findViewById(R.id.star1_img);
					mHolder.star2_img=(ImageView) convertView.findViewById(R.id.star2_img);
					mHolder.star3_img=(ImageView) convertView.findViewById(R.id.star3_img);
					mHolder.star4_img=(ImageView) convertView.findViewById(R.id.star4_img);
					mHolder.star5_img=(ImageView) convertView.findViewById(R.id.star5_img);
					mHolder.pic_img=(ImageView) convertView.findViewById(R.id.pic_img);
					mHolder.preferential_img=(ImageView) convertView.findViewById(R.id.preferential_img);
					// Read once at inflate time, before any placeholder style can change them.
					mHolder.mobileTextSize = mHolder.mobile_value.getTextSize();
					mHolder.mobileTextColors = mHolder.mobile_value.getTextColors();
					convertView.setTag(mHolder);
				}
				
			} else {
				// A reused view has the same type as this row, so the holder in its tag matches
				// the branch taken.
				if(type == 0){
					vHolder = (VideoItemViewHolder)convertView.getTag();
				}else if(type == 1){
					mHolder = (MaintainItemViewHolder)convertView.getTag();
				}
			}
			
			if(type == 0){
				final String conglevel = (String) map.get("CONGLEVEL");
				// CONGLEVEL A, B and C each show the badge with their own text and color. Any
				// other value, or none, hides the badge, which also clears one left by a recycled
				// row.
				if (conglevel != null && conglevel.equals("A")) {
					vHolder.cong_level.setVisibility(View.VISIBLE);
					vHolder.cong_level.setText("拥 堵");
					vHolder.cong_level.setBackgroundColor(Color.parseColor("#ff3c0e"));
				} else if (conglevel != null && conglevel.equals("B")) {
					vHolder.cong_level.setVisibility(View.VISIBLE);
					vHolder.cong_level.setText("缓 行");
					vHolder.cong_level.setBackgroundColor(Color.parseColor("#fe870f"));
				} else if (conglevel != null && conglevel.equals("C")) {
					vHolder.cong_level.setVisibility(View.VISIBLE);
					vHolder.cong_level.setText("畅 通");
					vHolder.cong_level.setBackgroundColor(Color.parseColor("#43bb38"));
				} else {
					vHolder.cong_level.setVisibility(View.GONE);
				}
				if (map.get("PIC") != null) {
					String imageTemUrl = (String) map.get("PIC");
					if(!NetWorkUtil.isWiFiConntected(mContext)){
						imageTemUrl = imageTemUrl.replace(".jpg", "_ll.jpg");
						imageTemUrl = Variable.SERVER_IMAGE_URL+ imageTemUrl;
						Log.e("imageTemUrl", "---imageTemUrl is=" + imageTemUrl);
					}
				}
				// Style 0 loads the picture on any network and asks for the _ll variant off Wi-Fi.
				// For example, "/x/1.jpg" becomes "/x/1_ll.jpg" before the server prefix is added.
				if(mDisplayStyle == 0){
					if (map.get("PIC") != null) {
						String imageUrl = (String) map.get("PIC");
						if(!NetWorkUtil.isWiFiConntected(mContext)){
							imageUrl = imageUrl.replace(".jpg", "_ll.jpg");
						}
						String imgUrlTemString = Variable.SERVER_IMAGE_URL+ imageUrl;
						// The URL is stored as the view's tag so the callback can find the row
						// that still shows this URL. A recycled row now tagged with another URL is
						// not found and keeps its own picture.
						vHolder.POINT_PIC.setTag(imgUrlTemString);
						Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {

							public void imageLoaded(Drawable imageDrawable, String imgUrlTemString) {
								Log.d("------------url------------", imgUrlTemString);
								if (favor_LV != null) {
									// 按tag查找对应的ImageView
									ImageView imageViewByTag = new ImageView(mContext);
									// When PIC is empty, the URL equals the server prefix alone.
									// The callback then writes into a new detached ImageView, so
									// no visible row changes.
									if (!imgUrlTemString.equals(Variable.SERVER_IMAGE_URL)) {
										imageViewByTag = (ImageView) favor_LV.findViewWithTag(imgUrlTemString);
									}
									if (imageViewByTag != null) {
										if (imageDrawable != null) {
											imageViewByTag.setImageDrawable(imageDrawable);
										} else {
											// 图片加载失败 ，出现默认图
											if (conglevel != null && conglevel.equals("A")) {
												imageViewByTag.setImageResource(R.drawable.congestion_small);
											} else if (conglevel != null && conglevel.equals("B")) {
												imageViewByTag.setImageResource(R.drawable.amble_small);
											} else {
												imageViewByTag.setImageResource(R.drawable.unimped_small);
											}
										}
									}
								}
							}
						});

						// 当图片未加载时，出现默认图
						if (cachedImage == null) {
							if (conglevel != null && conglevel.equals("A")) {
								vHolder.POINT_PIC.setImageResource(R.drawable.congestion_small);
							} else if (conglevel != null && conglevel.equals("B")) {
								vHolder.POINT_PIC.setImageResource(R.drawable.amble_small);
							} else {
								vHolder.POINT_PIC.setImageResource(R.drawable.unimped_small);
							}
						} else {
							vHolder.POINT_PIC.setImageDrawable(cachedImage);
						}
					}else{
						if (conglevel != null && conglevel.equals("A")) {
							vHolder.POINT_PIC.setImageResource(R.drawable.congestion_small);
						} else if (conglevel != null && conglevel.equals("B")) {
							vHolder.POINT_PIC.setImageResource(R.drawable.amble_small);
						} else {
							vHolder.POINT_PIC.setImageResource(R.drawable.unimped_small);
						}
						
					}
				}else{
					// Style 1 loads pictures only over Wi-Fi. Off Wi-Fi the row shows the
					// CONGLEVEL placeholder and no image request is made.
					if(mDisplayStyle == 1 && NetWorkUtil.isWiFiConntected(mContext)){
						if (map.get("PIC") != null) {
							String imageUrl = (String) map.get("PIC");
							if(!NetWorkUtil.isWiFiConntected(mContext)){
								imageUrl = imageUrl.replace(".jpg", "_ll.jpg");
							}
							String imgUrlTemString = Variable.SERVER_IMAGE_URL+ imageUrl;
							vHolder.POINT_PIC.setTag(imgUrlTemString);
							Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {

								public void imageLoaded(Drawable imageDrawable, String imgUrlTemString) {
									Log.d("------------url------------", imgUrlTemString);
									if (favor_LV != null) {
										// 按tag查找对应的ImageView
										ImageView imageViewByTag = new ImageView(mContext);
										if (!imgUrlTemString.equals(Variable.SERVER_IMAGE_URL)) {
											imageViewByTag = (ImageView) favor_LV.findViewWithTag(imgUrlTemString);
										}
										if (imageViewByTag != null) {
											if (imageDrawable != null) {
												imageViewByTag.setImageDrawable(imageDrawable);
											} else {
												// 图片加载失败 ，出现默认图
												if (conglevel != null && conglevel.equals("A")) {
													imageViewByTag.setImageResource(R.drawable.congestion_small);
												} else if (conglevel != null && conglevel.equals("B")) {
													imageViewByTag.setImageResource(R.drawable.amble_small);
												} else {
													imageViewByTag.setImageResource(R.drawable.unimped_small);
												}
											}
										}
									}
								}
							});

							// 当图片未加载时，出现默认图
							if (cachedImage == null) {
								if (conglevel != null && conglevel.equals("A")) {
									vHolder.POINT_PIC.setImageResource(R.drawable.congestion_small);
								} else if (conglevel != null && conglevel.equals("B")) {
									vHolder.POINT_PIC.setImageResource(R.drawable.amble_small);
								} else {
									vHolder.POINT_PIC.setImageResource(R.drawable.unimped_small);
								}
							} else {
								vHolder.POINT_PIC.setImageDrawable(cachedImage);
							}
						}else{
							if (conglevel != null && conglevel.equals("A")) {
								vHolder.POINT_PIC.setImageResource(R.drawable.congestion_small);
							} else if (conglevel != null && conglevel.equals("B")) {
								vHolder.POINT_PIC.setImageResource(R.drawable.amble_small);
							} else {
								vHolder.POINT_PIC.setImageResource(R.drawable.unimped_small);
							}
							
						}
						
					}else{
						if (conglevel != null && conglevel.equals("A")) {
							vHolder.POINT_PIC.setImageResource(R.drawable.congestion_small);
						} else if (conglevel != null && conglevel.equals("B")) {
							vHolder.POINT_PIC.setImageResource(R.drawable.amble_small);
						} else {
							vHolder.POINT_PIC.setImageResource(R.drawable.unimped_small);
						}
					}
				}
				

				final String ROADNAME = (String) map.get("ROADNAME");
				final String DIRECTION = (String) map.get("DIRECTION");
				final String LONGITUDE = (String) map.get("LONGITUDE");
				final String LATITUDE = (String) map.get("LATITUDE");
				final String POINTNO = (String) map.get("POINT_NO");
				// Road name and direction are joined with no separator between them.
				vHolder.roadname_txt.setText(ROADNAME + DIRECTION);
				// 车速 xx km/h
				vHolder.speed_txt.setText("车速 " + map.get("INSTANTSPEED") + "km/h");
				vHolder.yes_speed_txt.setText("昨日 " + map.get("LASTINSTANTSPEED") + "km/h");
				//阅读数与评论数
				vHolder.readNumTV.setText(Util.stringProtect(map.get("visitCount")));
				vHolder.evaluateNumTV.setText(Util.stringProtect(map.get("commentCount")));
			}else if(type == 1){
				// The offer icon shows only when ACTIVELINKEURL is non-empty. It is set in both
				// cases because rows are recycled.
				if (Util.isStringEmpty(Util.stringProtect(map.get("ACTIVELINKEURL")))){
					mHolder.preferential_img.setVisibility(View.GONE);
				}else {
					mHolder.preferential_img.setVisibility(View.VISIBLE);
				}
				mHolder.name_value.setText((String)map.get("STORENAME"));
				mHolder.add_value.setText((String)map.get("ADDRESS"));
				mHolder.service_value.setText((String)map.get("SERVICE"));
				// An empty phone shows a fixed 16dip gray placeholder. A real number restores the
				// pixel size and colors captured at inflate time, which undoes the placeholder
				// style a recycled row may carry.
				if(Util.isStringEmpty((String)map.get("TELEPHONE"))){
					mHolder.mobile_value.setText("暂无");
					mHolder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					mHolder.mobile_value.setTextColor(mContext.getResources().getColor(R.color.light_gray));
				}else{
					mHolder.mobile_value.setText((String)map.get("TELEPHONE"));
					mHolder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHolder.mobileTextSize);
					mHolder.mobile_value.setTextColor(mHolder.mobileTextColors);
				}
				
			    //设置评价星，出错时不再继续设置
			    double stars = Double.parseDouble(map.get("EVALUATE").toString());
			    // EVALUATE must be present and numeric. Example: 3.5 floors to 3, so star1 to
			    // star3 get the full star (star2), star4 gets the half star (star1), and star5
			    // keeps star0.
			    int intOfStars = (int)Math.floor(stars);
			    boolean starsFailed = false;
			    ImageView[] starViews = {mHolder.star1_img, mHolder.star2_img, mHolder.star3_img, mHolder.star4_img, mHolder.star5_img};
			    // All five are reset to empty first, so a recycled row does not keep the previous
			    // shop's stars.
			    for (ImageView starView : starViews) {
			    	starView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star0));
			    }
			    for(int i = 0; i < intOfStars; i++){
			    	
			    	try {
						// Each star view is found by reflection on R.id through its field name. If
						// a lookup throws, the loop stops and the half-star step is skipped.
						Field field=R.id.class.getField("star"+(i+1)+"_img");
						int idv=field.getInt(new R.id());
 						ImageView imageView = (ImageView) convertView.findViewById(idv);
 						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star2));
					} catch (Exception e) {
						e.printStackTrace();
						starsFailed = true;
						break;
					}
			    }
			    // Any fractional part, for example 3.1, adds a half star after the full ones.
			    if(!starsFailed && stars-intOfStars>0){
			    	try {
						Field field=R.id.class.getField("star"+(intOfStars+1)+"_img");
						int idv=field.getInt(new R.id());
						ImageView imageView = (ImageView) convertView.findViewById(idv);
						imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star1));
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			    
				if (map.get("PIC") != null) {
					String imageTemUrl = (String) map.get("PIC");
					imageTemUrl = Variable.SERVER_IMAGE_URL+ imageTemUrl;
					Log.e("imageTemUrl", "---imageTemUrl is=" + imageTemUrl);
				}
				// Unlike video rows, the shop picture is requested on any network, without the _ll
				// variant. No placeholder is set when nothing comes back at once.
				if (map.get("PIC") != null) {
					String imageUrl = (String) map.get("PIC");
					String imgUrlTemString = Variable.SERVER_IMAGE_URL+ imageUrl;
					mHolder.pic_img.setTag(imgUrlTemString);
					Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable, String imgUrlTemString) {
							Log.d("------------url------------", imgUrlTemString);
							if (favor_LV != null) {
								// 按tag查找对应的ImageView
								ImageView imageViewByTag = new ImageView(mContext);
								if (!imgUrlTemString.equals(Variable.SERVER_IMAGE_URL)) {
									imageViewByTag = (ImageView) favor_LV.findViewWithTag(imgUrlTemString);
								}
								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag.setImageDrawable(imageDrawable);
									}
								}
							}
						}
					});

					if (cachedImage != null) {
						mHolder.pic_img.setImageDrawable(cachedImage);
					}
				}
				
			
			}
			// Both listeners are set on the whole list on each getView call, and each new one
			// replaces the last. They read the row from getMyFavorList by id at click time, not
			// from this row's map.
			favor_LV.setOnItemLongClickListener(gridViewItemLongClickListener);

			favor_LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// TYPE picks the screen: "1" opens VideoPointViewActivity with the row's
					// fields as extras, and "2" opens MaintainShopActivity with the whole row map.
					String type = getMyFavorList.get((int)id).get("TYPE").toString();
					
					if(type.equals("1")){
						final Map<String, Object> map = getMyFavorList.get((int)id);
						if (map != null) {
							String textDispalyName = (String) map.get("ROADNAME");
							String textDirection = (String) map.get("DIRECTION");
							String LONGITUDE = (String) map.get("LONGITUDE");
							String LATITUDE = (String) map.get("LATITUDE");
							String imgUrlString = "";
							
							// PIC must be present here. It gets the _ll variant off Wi-Fi and the
							// server prefix in both cases, while an empty PIC sends an empty
							// imageUrl.
							if (!Util.isStringEmpty(map.get("PIC").toString())) {
								imgUrlString = (String) map.get("PIC");
								if(!NetWorkUtil.isWiFiConntected(mContext)){
									imgUrlString = imgUrlString.replace(".jpg", "_ll.jpg");
									imgUrlString = Variable.SERVER_IMAGE_URL+ imgUrlString;
								}else{
									imgUrlString = Variable.SERVER_IMAGE_URL+ imgUrlString;
								}
								Log.e("listViewOnItemClickListener", "---imageTemUrl is=" + imgUrlString);
							}
							
							// Rows may carry the point number as POINTNO or POINT_NO, and POINTNO
							// wins when both exist.
							String pointno = (String) map.get("POINTNO");
							if (pointno == null) {
								pointno = (String) map.get("POINT_NO");
							}
							String conglevel = (String) map.get("CONGLEVEL");
							String speedTempString = "";
							// SPEED and INSTANTSPEED become empty strings when missing, but
							// LASTINSTANTSPEED must be present for its toString.
							if (map.get("SPEED") != null) {
								speedTempString = map.get("SPEED").toString();
							}
							String instantSpeedTemString = "";
							if (map.get("INSTANTSPEED") != null) {
								instantSpeedTemString = map.get("INSTANTSPEED").toString();
							}
							String lastInstantSpeed = map.get("LASTINSTANTSPEED").toString();
							
							Intent intent = new Intent(mContext, VideoPointViewActivity.class);
							intent.putExtra("DISPLAY_NAME", textDispalyName);
							intent.putExtra("imageUrl", imgUrlString);
							intent.putExtra("LONGITUDE", LONGITUDE);
							intent.putExtra("LATITUDE", LATITUDE);
							intent.putExtra("DIRECTION", textDirection);
							intent.putExtra("SPEED", speedTempString);
							intent.putExtra("INSTANTSPEED", instantSpeedTemString);
							intent.putExtra("LASTINSTANTSPEED", lastInstantSpeed);
							intent.putExtra("TRAFFIC_TYPE", type);
							intent.putExtra("CONG_LEVEL", conglevel);
							
							intent.putExtra("POINTNO", pointno);
							intent.putExtra("TRAVELSPEED", (String) map.get("TRAVELSPEED"));
							intent.putExtra("VEHICLESATURATION", (String) map.get("VEHICLESATURATION"));
							intent.putExtra("LASTTRAVELSPEED", (String) map.get("LASTTRAVELSPEED"));
							intent.putExtra("RATEOFVEHGROWTH", (String) map.get("RATEOFVEHGROWTH"));
							intent.putExtra("VEHICLEVOLUME", (String) map.get("VEHICLEVOLUME"));
							//浏览数与评论数
							intent.putExtra("visitCount", Util.stringProtect(map.get("visitCount")));
							intent.putExtra("commentCount", Util.stringProtect(map.get("commentCount")));
							
							mContext.startActivity(intent);
						}
					}else if(type.equals("2")){
						final Map<String, Object> map = getMyFavorList.get((int)id);
						if (map != null) {
							Intent intent = new Intent();
							intent.setClass(mContext, MaintainShopActivity.class);
							Bundle bundle = new Bundle();
							// The row map itself is passed under "data". The cast needs the map's
							// runtime class to implement Serializable.
							bundle.putSerializable("data", (Serializable) map);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
					}
				}
			
			});
			return convertView;
		}
	}

}
