/*
 * Adapts a caller-owned list of bus records for display. Each row shows the plate from VEH_PLATE,
 * how many minutes ago the bus left (from TIMEDTM), and the position time (from TIMEDT). The list
 * reference is kept rather than copied, so changes the caller makes appear after
 * notifyDataSetChanged. Rows reuse their views through the ViewHolder stored in each view's tag.
 */
package com.norvitia.traffic.activity.bus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvitia.traffic.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公交车列表适配器：当前站点上的公交车（车牌、定位时间、离站时间）
 */
public class BusListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Context mContext;

	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	public BusListAdapter(Context context, List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// Kept by reference like BusWaitListAdapter, so the caller's filtering shows on refresh.
		this.list = list;
	}

	public final class ViewHolder {
		public ImageView img;

		public TextView tv_carNum;
		public TextView tv_time;
		public TextView tv_station;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView never asks for items.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated and looked up only when no recycled view is available; otherwise the
		// holder is read back from the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bus_list_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.pic_img);
			holder.tv_carNum = (TextView) convertView.findViewById(R.id.tv_carNum);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_station = (TextView) convertView.findViewById(R.id.tv_station);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);

		// 车牌号
		holder.tv_carNum.setText((String) map.get("VEH_PLATE") + " ");
		// TIMEDTM: seconds since the bus left this station; shown as whole minutes, less than one
		// minute as "刚刚".
		int minute = 0;
		if (map.get("TIMEDTM") != null) {
			// Integer division truncates the seconds: 59 gives 0 and shows "刚刚离站", while 150 gives
			// 2 and shows "约2分钟前离站". The value must be integer text, because Integer.valueOf
			// throws on "150.5".
			minute = Integer.valueOf(map.get("TIMEDTM").toString()) / 60;
		}
		if (minute > 0) {
			holder.tv_time.setText(" 约" + minute + "分钟前离站");
		} else {
			holder.tv_time.setText(" 刚刚离站");
		}
		// TIMEDT: the time of the bus's last position, shown as sent
		String TIMEDT = map.get("TIMEDT") == null ? "" : map.get("TIMEDT").toString();
		holder.tv_station.setText("定位时间 " + TIMEDT);
		return convertView;
	}
}
