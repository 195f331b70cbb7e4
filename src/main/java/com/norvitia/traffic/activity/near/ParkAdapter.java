/*
 * Binds nearby parking rows (maps with STORENAME, ADDRESS, DISTANCE and TELEPHONE) to park_item
 * views, reusing recycled rows through a holder. A recycled row may still carry the grey "暂无"
 * style from an earlier row with no phone number. So each bind sets the phone text, size and
 * colour explicitly, restoring the layout's own values captured when the row was first inflated.
 */
package com.norvitia.traffic.activity.near;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 周边停车场列表。停车场与维修店、加油站同为商家查询(storeInfo)的结果，每行读取
 * STORENAME、ADDRESS、DISTANCE、TELEPHONE。
 */
public class ParkAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private ListView listView;

	public ParkAdapter(Context context, List<Map<String, Object>> list, ListView listView) {
		super();
		this.mContext = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView still expect a non-null list.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.park_item, null);
			holder.name_value = (TextView) convertView.findViewById(R.id.name_value);
			holder.add_value = (TextView) convertView.findViewById(R.id.add_value);
			holder.distance_value = (TextView) convertView.findViewById(R.id.distance_value);
			holder.mobile_value = (TextView) convertView.findViewById(R.id.mobile_value);
			// 布局里的电话字号和颜色，显示"暂无"后行被复用时恢复
			holder.mobileTextSize = holder.mobile_value.getTextSize();
			holder.mobileTextColors = holder.mobile_value.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);
		holder.name_value.setText(Util.stringProtect(map.get("STORENAME")));
		holder.add_value.setText(Util.stringProtect(map.get("ADDRESS")));
		// 没有距离时不显示距离
		String distance = Util.stringProtect(map.get("DISTANCE"));
		if (Util.isStringEmpty(distance)) {
			holder.distance_value.setText("");
		} else {
			// Example: a DISTANCE of 1.5 shows as "1.5km". The value is printed as given, with no
			// rounding.
			holder.distance_value.setText(distance + "km");
		}
		// 电话为空时与加油站列表一样显示浅灰色的"暂无"
		String telephone = Util.stringProtect(map.get("TELEPHONE"));
		if (Util.isStringEmpty(telephone)) {
			holder.mobile_value.setText("暂无");
			holder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
			holder.mobile_value.setTextColor(mContext.getResources().getColor(R.color.light_gray));
		} else {
			holder.mobile_value.setText(telephone);
			// getTextSize returned pixels, so the saved size is restored in COMPLEX_UNIT_PX;
			// restoring it in dip would scale it a second time.
			holder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.mobileTextSize);
			holder.mobile_value.setTextColor(holder.mobileTextColors);
		}
		return convertView;
	}

	/**
	 * One holder is created per inflated row and stored as its tag. The two mobile fields keep the
	 * layout's values for restoring.
	 */
	private class Holder {
		TextView name_value, add_value, distance_value, mobile_value;
		float mobileTextSize;
		ColorStateList mobileTextColors;
	}
}
