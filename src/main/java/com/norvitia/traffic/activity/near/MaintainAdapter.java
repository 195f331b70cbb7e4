/*
 * Renders a list of repair-shop maps into maintain_item rows, reusing each inflated row through a
 * Holder kept as the view's tag. For every row, getView fills the name, address and service text.
 * It shows a grey placeholder when TELEPHONE is empty and toggles the discount badge on
 * ACTIVELINKEURL. It draws up to five stars from EVALUATE and starts an AsyncImageLoader fetch of
 * PIC. The picture view is tagged with its full URL, and the load callback finds the view in
 * listView by that tag, so a late image only lands on a row still showing that URL.
 */
package com.norvitia.traffic.activity.near;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述:维修点信息显示
 */
public class MaintainAdapter extends BaseAdapter {
	private Context mContext;
	private ListView listView;
	private List<Map<String, Object>> list;
	private LayoutInflater mInflater;
	private AsyncImageLoader asyncImageLoader;

	/**
	 * The caller's list is kept by reference. listView is needed by the image callback; if it is
	 * null, asynchronously loaded pictures are never applied.
	 */
	public MaintainAdapter(Context context, List<Map<String, Object>> list, ListView listView) {
		super();
		this.list = new ArrayList<Map<String, Object>>();
		this.mContext = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int postion) {
		return list.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.maintain_item, null);
			holder.add_value = (TextView) convertView.findViewById(R.id.add_value);
			holder.service_value = (TextView) convertView.findViewById(R.id.service_value);
			holder.name_value = (TextView) convertView.findViewById(R.id.name_value);
			holder.mobile_value = (TextView) convertView.findViewById(R.id.mobile_value);
			holder.star1_img = (ImageView) convertView.findViewById(R.id.star1_img);
			holder.star2_img = (ImageView) convertView.findViewById(R.id.star2_img);
			holder.star3_img = (ImageView) convertView.findViewById(R.id.star3_img);
			holder.star4_img = (ImageView) convertView.findViewById(R.id.star4_img);
			holder.star5_img = (ImageView) convertView.findViewById(R.id.star5_img);
			holder.pic_img = (ImageView) convertView.findViewById(R.id.pic_img);
			holder.preferential_img = (ImageView) convertView.findViewById(R.id.preferential_img);
			holder.mobileColors = holder.mobile_value.getTextColors();
			holder.mobileSize = holder.mobile_value.getTextSize();
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}
		// 维修点信息
		Map<String, Object> map = list.get(position);
		holder.name_value.setText((String) map.get("STORENAME"));
		holder.add_value.setText((String) map.get("ADDRESS"));
		holder.service_value.setText((String) map.get("SERVICE"));
		if (Util.isStringEmpty((String) map.get("TELEPHONE"))) {
			holder.mobile_value.setText("暂无");
			holder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			holder.mobile_value.setTextColor(this.mContext.getResources().getColor(R.color.light_gray));
		}
		else {
			holder.mobile_value.setText((String) map.get("TELEPHONE"));
			holder.mobile_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.mobileSize);
			holder.mobile_value.setTextColor(holder.mobileColors);
		}
		// Every map must contain ACTIVELINKEURL and EVALUATE as strings, since both are
		// dereferenced without a null check.
		if (Util.isStringEmpty(map.get("ACTIVELINKEURL").toString())) {
			holder.preferential_img.setVisibility(View.GONE);
		}
		else {
			holder.preferential_img.setVisibility(View.VISIBLE);
		}
		// 显示星级
		double stars = Double.parseDouble((String) map.get("EVALUATE"));
		int intOfStars = (int)Math.floor(stars);
		boolean failed = false;
		ImageView[] starViews = { holder.star1_img, holder.star2_img, holder.star3_img, holder.star4_img, holder.star5_img };
		for (ImageView starView : starViews) {
			starView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star0));
		}
		for (int i = 0; i < intOfStars; i++) {
			try {
				// The star view is resolved by building the R.id field name "starN_img" and
				// reading it by reflection. Any failure stops the loop and suppresses the half
				// star.
				Field field = R.id.class.getField("star" + (i + 1) + "_img");
				ImageView photoImageView = (ImageView) convertView.findViewById(field.getInt(new R.id()));
				photoImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star2));
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				break;
			}
		}
		// 出错时不再显示半星
		if (!failed && stars - intOfStars > 0) {
			try {
				Field field = R.id.class.getField("star" + (intOfStars + 1) + "_img");
				ImageView photoImageView = (ImageView) convertView.findViewById(field.getInt(new R.id()));
				photoImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (map.get("PIC") != null) {
			final String imageTemUrl = (String) map.get("PIC");
			String imgUrlTemString = Variable.SERVER_IMAGE_URL + imageTemUrl;

		}
		// 通用异步加载
		holder.pic_img.setTag(null);
		holder.pic_img.setImageDrawable(null);
		if (map.get("PIC") != null) {
			final String imageUrl = (String) map.get("PIC");
			String imgUrlTemString = Variable.SERVER_IMAGE_URL + imageUrl;

			// The tag is the same full URL the callback receives, which is how findViewWithTag
			// locates this row later.
			holder.pic_img.setTag(imgUrlTemString);
			Drawable cacheImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {

				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					Log.d("------------url------------", imageUrl);
					// If the row was recycled to another URL, findViewWithTag returns null and the
					// loaded drawable is dropped.
					if (listView != null) {
						ImageView imageView = new ImageView(mContext);
						if (!imageUrl.equals(Variable.SERVER_IMAGE_URL)) {
							imageView = (ImageView) listView.findViewWithTag(imageUrl);
						}
						if (imageView != null && imageDrawable != null) {
							imageView.setImageDrawable(imageDrawable);
						}
					}
				}
			});
			// A cached drawable is returned at once and shown directly; otherwise the picture
			// appears only through the callback.
			if (cacheImage != null) {
				holder.pic_img.setImageDrawable(cacheImage);
			}

		}

		return convertView;
	}

	private class Holder {
		TextView add_value;
		ImageView star1_img;
		ImageView star2_img;
		ImageView star3_img;
		ImageView star4_img;
		ImageView star5_img;
		TextView service_value;
		TextView mobile_value;
		TextView name_value;
		ImageView pic_img;
		ImageView preferential_img;
		ColorStateList mobileColors;
		float mobileSize;
	}

}
