/*
 * Adapts the personal message list to message_list_item rows, reading TITLE, CONTENT and
 * PUSHSTARTTIME from each row map. Recycled rows are reused through ViewHolder tags.
 */
package com.norvitia.traffic.activity.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 个人消息列表适配器：标题、内容摘要、推送时间
 */
public class MessageListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	public MessageListAdapter(Context context, List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		// Kept by reference: MessageListActicity adds the server's rows to this list and then calls
		// notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows. getItem and getView assume the list is non-null once any
		// rows are reported.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.message_list_item, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind overwrites all three texts, so no value is left over from a recycled row.
		Map<String, Object> map = list.get(position);
		holder.tv_title.setText(Util.stringProtect(map.get("TITLE")));
		// 内容只显示一行，全文在详情中
		holder.tv_content.setText(Util.stringProtect(map.get("CONTENT")));
		holder.tv_date.setText(Util.stringProtect(map.get("PUSHSTARTTIME")));
		return convertView;
	}

	private class ViewHolder {
		TextView tv_title; // 标题
		TextView tv_content; // 内容
		TextView tv_date; // 推送时间
	}
}
