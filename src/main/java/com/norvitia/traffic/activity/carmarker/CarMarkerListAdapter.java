/*
 * Turns a flat list of marker records into an expandable list with one group per calendar date,
 * newest date first, each group holding that day's records in their input order. The constructor
 * builds the groups once through sortList, and the adapter's callbacks read that nested list by
 * group and child position. Group headers show the date; child rows show a time and point name,
 * drawn as a timeline. Tapping a header opens CarMarkerMapActivity with that day's whole list and
 * index 0, and tapping a row opens it at that row's index.
 */
package com.norvitia.traffic.activity.carmarker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvitia.traffic.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * @Description : 车辆管理适配器，日期区分<br>
 * @File : CarMarkerListAdapter.java<br>
 * @Package : com.norvitia.traffic.activity.carmarker<br>
 */
public class CarMarkerListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	/**
	 * Outer list is one entry per date, inner list is that date's record maps; each map must hold
	 * an acrossTime value whose first 10 characters are the date and characters 11 to 19 the time,
	 * and a pointName value.
	 */
	private List<List<Map<String, Object>>> list;
	private Context mContext;

	/**
	 * Holds a group row's views in the row's tag, so a recycled convertView skips the findViewById
	 * lookups.
	 */
	public class GroupHolder {
		public TextView date_txt;
		public ImageView see_in_map_img;
		public TextView see_in_map_txt;
	}

	/**
	 * Same holder pattern for child rows; the two line images and the padded layout form the
	 * timeline drawn between a day's entries.
	 */
	public class ChildHolder {
		public ImageView center_line;
		public TextView point_name_txt;
		public TextView time_txt;
		public ImageView bottom_line;
		public LinearLayout car_marker_child_ll;
	}

	public CarMarkerListAdapter(Context context, List<Map<String, Object>> list) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		// sortList returns dates in ascending order, so the reverse that follows puts the newest
		// date at group 0.
		this.list = sortList(list);
		Collections.reverse(this.list);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder groupHolder = null;
		if (convertView == null) {
			groupHolder = new GroupHolder();
			convertView = mInflater.inflate(R.layout.car_marker_group, null);
			groupHolder.date_txt = (TextView) convertView
					.findViewById(R.id.date_txt);
			groupHolder.see_in_map_img = (ImageView) convertView
					.findViewById(R.id.see_in_map_img);
			groupHolder.see_in_map_txt = (TextView) convertView
					.findViewById(R.id.see_in_map_txt);

			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		// The header text comes from the group's first record; no group is empty, because sortList
		// only makes groups for dates it found. A yyyy-MM-dd prefix is shown as yyyy.MM.dd.
		groupHolder.date_txt.setText(list.get(groupPosition).get(0)
				.get("acrossTime").toString().substring(0, 10)
				.replace("-", "."));

		// The icon and the label open the same map screen with the whole day's list, starting at
		// entry 0.
		groupHolder.see_in_map_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, CarMarkerMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("carMarkerList", (Serializable) list.get(groupPosition));
				bundle.putInt("index", 0);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		groupHolder.see_in_map_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, CarMarkerMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("carMarkerList", (Serializable) list.get(groupPosition));
				bundle.putInt("index", 0);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder childHolder = null;
		if (convertView == null) {
			childHolder = new ChildHolder();
			convertView = mInflater.inflate(R.layout.car_marker_child, null);
			childHolder.center_line = (ImageView) convertView
					.findViewById(R.id.center_line);
			childHolder.point_name_txt = (TextView) convertView
					.findViewById(R.id.point_name_txt);
			childHolder.time_txt = (TextView) convertView
					.findViewById(R.id.time_txt);
			childHolder.car_marker_child_ll = (LinearLayout) convertView
					.findViewById(R.id.car_marker_child_ll);
			childHolder.bottom_line = (ImageView) convertView
					.findViewById(R.id.bottom_line);
			convertView.setTag(childHolder);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}

		// 当前日期下的标记通行点数量为1
		if (list.get(groupPosition).size() == 1) {
			childHolder.center_line.setVisibility(View.GONE);
			childHolder.car_marker_child_ll.setPadding(30, 20, 30, 20);
			childHolder.bottom_line.setVisibility(View.VISIBLE);
		} else {
			if (childPosition == 0) {
				childHolder.center_line.setVisibility(View.GONE);
				childHolder.car_marker_child_ll.setPadding(30, 20, 30, 0);
				childHolder.bottom_line.setVisibility(View.GONE);
			} else if (childPosition == list.get(groupPosition).size() - 1) {
				childHolder.center_line.setVisibility(View.VISIBLE);
				childHolder.car_marker_child_ll.setPadding(30, 0, 30, 20);
				childHolder.bottom_line.setVisibility(View.VISIBLE);
			} else {
				childHolder.center_line.setVisibility(View.VISIBLE);
				childHolder.car_marker_child_ll.setPadding(30, 0, 30, 0);
				childHolder.bottom_line.setVisibility(View.GONE);
			}
		}

		// For a value shaped like yyyy-MM-dd HH:mm:ss, characters 11 to 19 are HH:mm:ss; the spans
		// then make the first 5 characters, HH:mm, green and 1.5 times larger while the seconds
		// stay plain.
		SpannableString ss = new SpannableString(list.get(groupPosition)
				.get(childPosition).get("acrossTime").toString()
				.substring(11, 19));
		ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(
				R.color.green)), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1.5f), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		childHolder.time_txt.setText(ss);
		childHolder.point_name_txt.setText(list.get(groupPosition)
				.get(childPosition).get("pointName").toString());

		// Passes the whole day's list plus this row's position, so the map screen can show the
		// full day and start at the tapped entry.
		childHolder.car_marker_child_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, CarMarkerMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("carMarkerList", (Serializable) list.get(groupPosition));
				bundle.putInt("index", childPosition);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return list.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions within the group.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return list.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are plain positions in the date-sorted list.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Builds the groups in two passes. First, a TreeSet collects the distinct 10-character date
	 * prefixes, sorted and de-duplicated; with zero-padded dates this string order is date order.
	 * Then, for each date, the whole input is scanned and matching records are appended in their
	 * original order. For example, records stamped A-day 09:00, B-day 08:00 and A-day 07:00, with
	 * A earlier than B, give [[09:00, 07:00], [08:00]]. An empty input gives no groups.
	 */
	private List<List<Map<String, Object>>> sortList(
			List<Map<String, Object>> list) {

		Set<String> set = new TreeSet<String>();
		for (int i = 0; i < list.size(); i++) {
			set.add(list.get(i).get("acrossTime").toString().substring(0, 10));
		}

		List<List<Map<String, Object>>> resultList = new ArrayList<List<Map<String, Object>>>();
		Object[] arr = set.toArray();
		for (Object string : arr) {
			List<Map<String, Object>> list_new = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < list.size(); i++) {
				if (string
						.equals(list.get(i).get("acrossTime").toString()
								.substring(0, 10))) {
					list_new.add(list.get(i));
				}
			}
			resultList.add(list_new);
		}
		return resultList;
	}
}
