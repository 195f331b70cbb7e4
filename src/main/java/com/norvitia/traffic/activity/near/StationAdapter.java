/*
 * Binds a list of station maps to station_item rows that show the name, address, price per litre,
 * distance, phone and a star rating. getView reuses rows through a Holder kept as the view tag, so
 * every value and style must be set on each call. The phone field's original text size and colors
 * are captured once, when the row is inflated, and restored for stations that have a number. All
 * five stars are cleared before the rating is drawn.
 */
package com.norvitia.traffic.activity.near;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StationAdapter extends BaseAdapter {
	 private Context mContext;
	 private LayoutInflater mInflater;
	 private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	 private ListView listView;
     
	    public StationAdapter(Context context, List<Map<String, Object>> list,ListView listView) {
	        super();
	        this.mContext = context;
	        this.list = list;
	        this.mInflater = LayoutInflater.from(context);
	        this.listView = listView;
	    }

	    @Override
	    public int getCount() {
	        // A null list counts as empty here, but getItem and getView read the list without that
	        // check.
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
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.station_item, null);
			holder.add_value = (TextView) convertView.findViewById(R.id.add_value);
			holder.oil_price_value = (TextView) convertView.findViewById(R.id.oil_price_value);
			holder.name_value = (TextView) convertView.findViewById(R.id.name_value);
			holder.mobile_value = (TextView) convertView.findViewById(R.id.mobile_value);
			holder.distance_value = (TextView) convertView.findViewById(R.id.distance_value);
					
			holder.star1_img = (ImageView) convertView.findViewById(R.id.star1_img);
			holder.star2_img = (ImageView) convertView.findViewById(R.id.star2_img);
			holder.star3_img = (ImageView) convertView.findViewById(R.id.star3_img);
			holder.star4_img = (ImageView) convertView.findViewById(R.id.star4_img);
			holder.star5_img = (ImageView) convertView.findViewById(R.id.star5_img);
			// The layout's own phone text size in pixels and its colors, kept so a recycled row
			// can undo the placeholder styling.
			holder.mobile_size = holder.mobile_value.getTextSize();
			holder.mobile_colors = holder.mobile_value.getTextColors();
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		Map<String, Object> map = list.get(position);
		holder.name_value.setText((String)map.get("STORENAME"));
		holder.add_value.setText((String)map.get("ADDRESS"));
		holder.oil_price_value.setText((String)map.get("PRICE") + "元/升");
		holder.distance_value.setText((String)map.get("DISTANCE") + "km");
		if(Util.isStringEmpty((String)map.get("TELEPHONE"))){
			holder.mobile_value.setText("暂无");
			// The placeholder uses 14dip and light gray. The else branch restores the stored size
			// with COMPLEX_UNIT_PX, because getTextSize returned pixels.
			holder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
			holder.mobile_value.setTextColor(mContext.getResources().getColor(R.color.light_gray));
		}else{
			holder.mobile_value.setText((String)map.get("TELEPHONE"));
			holder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.mobile_size);
			holder.mobile_value.setTextColor(holder.mobile_colors);
		}
		ImageView[] starViews = {holder.star1_img, holder.star2_img, holder.star3_img, holder.star4_img, holder.star5_img};
		// Clearing first is needed because a recycled row may still show the previous station's
		// stars.
		for (ImageView starView : starViews) {
			starView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star0));
		}
		// EVALUATE must be a parseable decimal string. For example, "4.2" gives full stars on
		// star1 to star4 and a half star on star5.
		double stars = Double.parseDouble((String) map.get("EVALUATE"));
		int intOfStars = (int) Math.floor(stars);
		for(int i = 0; i < intOfStars; i ++){
			Field f;
			try {
				// Ids are found by name through reflection on R.id. A failed lookup returns the
				// row with only the stars set so far.
				f = R.id.class.getField("star" + (i + 1) + "_img");
				((ImageView)convertView.findViewById(f.getInt(new R.id()))).setImageDrawable(mContext.getResources().getDrawable(R.drawable.star2));
			} catch (Exception e) {
				e.printStackTrace();
				return convertView;
			}
		}
		
		if(stars - intOfStars > 0){
			Field f ;
			try {
				f = R.id.class.getField("star" + (intOfStars + 1) + "_img");
				((ImageView)convertView.findViewById(f.getInt(new R.id()))).setImageDrawable(mContext.getResources().getDrawable(R.drawable.star1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Child views of one row, plus the phone field's original styling.
	 */
	private class Holder {
		 TextView add_value,oil_price_value,name_value,mobile_value,distance_value;
		 ImageView star1_img,star2_img,star3_img,star4_img,star5_img;
		 float mobile_size;
		 ColorStateList mobile_colors;
	}	
}
