/*
 * Shows the camera points of one area as an expandable list, with one group per road and that
 * road's points as children. onCreate reads the "pointArea" extra, builds the list, then asks the
 * server for the points. The reply reaches queryPointListHandler, which hands objlist to
 * setPointList. setPointList rebuilds roadList and pointList, and the adapter reads both lists
 * directly. Tapping a point opens VideoPointViewActivity with its point number and name.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 区域内的视频点列表，按道路分组。
 * queryPointListInfoByAreaRoad answers code "1" and objlist: the camera points of the area,
 * each with POINT_NO, DISPLAY_NAME and ROAD_NAME, in the server's order.
 */
public class VideoListInnerActivity extends BaseActivity {

	/**
	 * The activity itself, kept for the adapter's inflater, the intents and the toasts.
	 */
	private Context mContext;

	private ExpandableListView listView;
	private VideoListInnerAdapter adapter;

	/** 道路名称，与pointList一一对应 */
	private List<String> roadList = new ArrayList<String>();
	/** 每条道路上的视频点 */
	private List<List<Map<String, Object>>> pointList = new ArrayList<List<Map<String, Object>>>();

	/**
	 * Area name from the "pointArea" extra; it is used both as the screen title and as the query
	 * parameter.
	 */
	private String pointArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be set before initView, because the adapter's field initializer calls
		// LayoutInflater.from(mContext) when the adapter is constructed.
		mContext = this;
		setContentView(R.layout.video_list_inner);

		pointArea = Util.stringProtect(getIntent().getStringExtra("pointArea"));

		// initView has to run before the request is sent, because the response path calls
		// setPointList, which uses adapter and listView.
		initView();
		getPointList();
	}

	private void initView() {
		showTop(pointArea, null);
		listView = (ExpandableListView) findViewById(R.id.expandable_list_view);
		// The rows draw their own arrow.
		listView.setGroupIndicator(null);
		adapter = new VideoListInnerAdapter();
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groupPosition and childPosition index the same lists the adapter reports, so
				// they stay in range while the data is unchanged.
				Map<String, Object> point = pointList.get(groupPosition).get(childPosition);
				// Like the map's camera markers: the detail screen loads the point from the server.
				Intent intent = new Intent(mContext, VideoPointViewActivity.class);
				intent.putExtra("isFromVideoList", true);
				intent.putExtra("POINTNO", Util.stringProtect(point.get("POINT_NO")));
				intent.putExtra("DISPLAY_NAME", Util.stringProtect(point.get("DISPLAY_NAME")));
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	private void getPointList() {
		// The dialog is closed by queryPointListHandler whatever message comes back.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		StoreRequest request = new StoreRequest();
		// The result arrives asynchronously as a Message on queryPointListHandler.
		request.queryPointListInfoByAreaRoad(pointArea, queryPointListHandler);
	}

	/**
	 * 按道路分组，道路的先后按第一次出现的顺序
	 */
	private void setPointList(List<Map<String, Object>> list) {
		// Both lists are cleared together, so a second response replaces the groups instead of
		// appending to them; index i of roadList always matches index i of pointList.
		roadList.clear();
		pointList.clear();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> point = list.get(i);
			String road = Util.stringProtect(point.get("ROAD_NAME"));
			// This is a linear lookup by road name. For points on roads A, B, A the result is
			// roadList [A, B] and pointList [[p1, p3], [p2]].
			int index = roadList.indexOf(road);
			if (index < 0) {
				roadList.add(road);
				pointList.add(new ArrayList<Map<String, Object>>());
				index = roadList.size() - 1;
			}
			pointList.get(index).add(point);
		}
		// The adapter is notified only after both lists are complete, so the group count and child
		// counts agree when the view redraws.
		adapter.notifyDataSetChanged();
		// A single road is opened at once.
		if (roadList.size() == 1) {
			listView.expandGroup(0);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler queryPointListHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;

			// The dialog is closed before the switch, so it also closes for message codes the
			// switch ignores.
			closeNetDialog();

			switch (what) {
			case 300: //请求正常处理中
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// Jackson maps JSON objects to Map and arrays to List, which makes the cast of
					// objlist to a list of maps below hold.
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);
					// A reply without "code" is dropped silently, with no toast and no change to
					// the list.
					if (map == null || map.get("code") == null) return;
					// The code is compared as text, so a numeric 1 and the string "1" both count
					// as success. A success without objlist falls through to the toast.
					if ("1".equals(map.get("code").toString()) && map.get("objlist") != null) {
						setPointList((List<Map<String, Object>>) map.get("objlist"));
					} else {
						Toast.makeText(mContext, Util.stringProtect(map.get("msg")), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Both 310 and 311 show the same network error. Any other code only closes the dialog.
			case 310: //请求失败
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 道路 - 视频点 列表
	 */
	private class VideoListInnerAdapter extends BaseExpandableListAdapter {

		/**
		 * Created once, when the adapter is constructed, from the activity context.
		 */
		private LayoutInflater inflater = LayoutInflater.from(mContext);

		@Override
		public int getGroupCount() {
			return roadList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return pointList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return roadList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return pointList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which is why hasStableIds returns false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_video_list_parent, null);
			}
			TextView roadNameTV = (TextView) convertView.findViewById(R.id.road_name_tv);
			TextView videoNumberTV = (TextView) convertView.findViewById(R.id.video_number_tv);
			ImageView listIconV = (ImageView) convertView.findViewById(R.id.list_icon_v);
			roadNameTV.setText(roadList.get(groupPosition));
			// The group row shows the road's point count, e.g. "3个" for three points.
			videoNumberTV.setText(pointList.get(groupPosition).size() + "个");
			// 展开时箭头朝上
			listIconV.setImageResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_video_list_child, null);
			}
			TextView videoNameTV = (TextView) convertView.findViewById(R.id.video_name_tv);
			View bottomLineV = convertView.findViewById(R.id.bottom_line_v);
			Map<String, Object> point = pointList.get(groupPosition).get(childPosition);
			videoNameTV.setText(Util.stringProtect(point.get("DISPLAY_NAME")));
			// The last point of a road has no line under it; the next road row follows.
			bottomLineV.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, or the OnChildClickListener set in initView would not
			// fire.
			return true;
		}
	}
}
