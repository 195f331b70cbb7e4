/*
 * Lists districts with their video point counts, and tapping a row opens VideoListInnerActivity
 * for that district. The layout is built in code from a header and a ListView, and a SimpleAdapter
 * is bound to videoList, which is filled later and refreshed with notifyDataSetChanged. While
 * FusionCode.videoListClickTime is 0, or the stored list is empty, the list comes from a
 * StoreRequest query. Otherwise it comes from VedioPointManager. The handler parses the reply as
 * JSON and, on code "1", adds objlist, counts the load and stores the raw reply through
 * VedioPointManager.
 */
package com.norvitia.traffic.activity.traffic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.logic.vediopoint.VedioPointManager;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class VideoListActivity extends BaseActivity {

	private Context mContext;
	
	private ListView listView;
	private SimpleAdapter adapter;
	
	/**
	 * Rows of this list back the adapter and clicks, so rows must be added to it, not to a new
	 * list.
	 */
	private List<Map<String, Object>> videoList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// initView must come first, because initData sets the adapter on the ListView it creates.
		initView();
		initData();
	}

	private void initView() {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(getResources().getColor(R.color.white));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.top_layout, null);
		layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		listView = new ListView(mContext);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				Intent intent = new Intent(mContext, VideoListInnerActivity.class);
				// The row's pointArea, passed through Util.stringProtect, is handed to the inner
				// list.
				intent.putExtra("pointArea", Util.stringProtect(videoList.get(position).get("pointArea")));
				startActivity(intent);
				
			}
		});
		layout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setContentView(layout);
		showTop("视频列表", "");
	}
	

	private void initData() {
		adapter = new SimpleAdapter(mContext, videoList, R.layout.item_video_list, 
				new String[] {"pointArea", "pointSize"}, 
				new int[] {R.id.district_tv, R.id.number_tv});
		listView.setAdapter(adapter);

		// A nonzero count means a load has already finished in this process, so the stored list is
		// tried first.
		if (FusionCode.videoListClickTime == 0) {
			getVideoList();
		} else {
			videoList.addAll(new VedioPointManager(mContext).getVideoList());
			if (videoList.size() <= 0) {
				getVideoList();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void getVideoList() {
		StoreRequest request = new StoreRequest();
		request.queryPointBelongAreaInfo(queryPointBelongAreaInfoHandler);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler queryPointBelongAreaInfoHandler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			
			// Called for every reply code before it is handled.
			closeNetDialog();
			
			switch (what) {
			case 300: //请求正常处理中
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// The code is compared as text, so a numeric 1 and the string "1" both count
					// as success. A missing map or code returns quietly, and parse errors are only
					// printed.
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);
					if (map == null || map.get("code") == null) return;
					String code = map.get("code").toString();
					if ("1".equals(code)) {
						// Adds to the existing rows, so each successful reply appends to what is
						// already shown.
						videoList.addAll((List<Map<String, Object>>)map.get("objlist"));
						
						adapter.notifyDataSetChanged();
						FusionCode.videoListClickTime += 1;
						
						VedioPointManager vedioPointManager = new VedioPointManager(mContext);
						vedioPointManager.setVideoList((String) object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Request failures (310) and parse failures (311) show the same toast.
			case 310: //请求失败
				
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			case 311: //解析数据失败时
				
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
