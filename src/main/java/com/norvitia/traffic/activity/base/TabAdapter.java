/*
 * Supplies the cells of a tab bar: each position shows a label, an icon and a red-point marker,
 * all read from parallel arrays indexed by position. The selected position is stored in clickTemp
 * through setSeclection. getView reads it to choose the checked icon and green text, or the plain
 * icon and gray text. The constructor also builds one standalone ImageView and TextView per tab,
 * sized width by height. Only setFocus touches those standalone views, using hard-coded drawables,
 * and getView never returns them.
 */
package com.norvitia.traffic.activity.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.SharePreferencesSettings;

public class TabAdapter extends BaseAdapter {

	private Context context;

	private Integer[] imageIDs;
	private Integer[] imageCheckIDs;

	private String[] menuTextStrings;

	/**
	 * One flag per position: true shows that cell's menu_red_point view, while false hides it with
	 * GONE so it takes no space.
	 */
	private boolean[] redPoints;
	private TextView textViews[] = null;

	private LayoutInflater mInflater;
	private ImageView imageViews[];

	public TabAdapter(Context context, Integer[] imageIDs,
			Integer[] imageCheckIDs, String[] menuTextStrings,
								 boolean[] redPoints, int width, int height) {
		this.context = context;
		this.imageIDs = imageIDs;
		this.imageCheckIDs = imageCheckIDs;

		this.menuTextStrings = menuTextStrings;

		this.redPoints = redPoints;
		// These standalone views are separate from the inflated cells that getView returns.
		imageViews = new ImageView[imageIDs.length];
		textViews = new TextView[imageIDs.length];
		mInflater = LayoutInflater.from(context);
		for(int i=0;i<imageViews.length;i++){
			imageViews[i] = new ImageView(context);
			imageViews[i].setLayoutParams(new AbsListView.LayoutParams(width,height));
			textViews[i] = new TextView(context);
			textViews[i].setText(menuTextStrings[i]);
		}
	}

	/**
	 * Cached on each inflated cell through setTag, so a recycled cell skips the findViewById
	 * lookups.
	 */
	private class Holder {
		TextView textView;
		ImageView imageView;
	}

	/**
	 * The tab count comes from imageIDs alone, so imageCheckIDs, menuTextStrings and redPoints
	 * must be at least as long, or getView throws ArrayIndexOutOfBoundsException.
	 */
	public int getCount() {
		return imageIDs.length;
	}

	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Selected position. -1 matches no position, so every tab draws its plain icon in gray until
	 * one is selected.
	 */
	private int clickTemp = -1;

	/**
	 * Only records the position; cells already on screen keep their look until getView runs for
	 * them again.
	 */
	public void setSeclection(int position) {
		clickTemp = position;
	}

	public int getSelection() {
		return clickTemp;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.main_menu_item, null);
			holder.textView = (TextView) convertView
					.findViewById(R.id.menu_textView);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.menu_imageView);

			convertView.setTag(holder);

			int imageViewTag = imageIDs[position];
			holder.imageView.setTag(Integer.valueOf(imageViewTag));
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Text, icon, color and red point are set on every call, not only at inflation, because a
		// recycled cell may still show another position's state.
		holder.textView.setText(menuTextStrings[position]);
		Resources resource = context.getResources();
		ColorStateList csl_green=resource.getColorStateList(R.color.tab_green);
		ColorStateList csl_gray=resource.getColorStateList(R.color.tab_gray);
		// For example, with clickTemp 1, position 1 gets imageCheckIDs[1] in green, and positions
		// 0, 2, 3 and 4 get their imageIDs entries in gray.
		if(this.clickTemp == position){
			holder.imageView.setImageResource(imageCheckIDs[position]);
			holder.textView.setTextColor(csl_green);
		}else{
			holder.imageView.setImageResource(imageIDs[position]);
			holder.textView.setTextColor(csl_gray);
		}

		SharePreferencesSettings settings = new SharePreferencesSettings();

		if (redPoints[position]) {
			convertView.findViewById(R.id.menu_red_point).setVisibility(
					View.VISIBLE);
		} else {
			convertView.findViewById(R.id.menu_red_point).setVisibility(
					View.GONE);
		}
		return convertView;
	}
	/**
	 * Indexes the first five standalone views directly, so it needs at least five tabs. Values 0,
	 * 1 and 2 give that index its pressed drawable, 3 and 4 set all five plain, and any other
	 * value changes nothing.
	 */
	public void setFocus(int selectedID){
		switch(selectedID)
		{
		case 0:
			this.imageViews[0].setImageResource(R.drawable.voice_press);
			this.imageViews[1].setImageResource(R.drawable.traffic_map);
			this.imageViews[2].setImageResource(R.drawable.favorites);
			this.imageViews[3].setImageResource(R.drawable.crowd);
			this.imageViews[4].setImageResource(R.drawable.more);
			break;
		case 1:
			this.imageViews[0].setImageResource(R.drawable.voice);
			this.imageViews[1].setImageResource(R.drawable.traffic_map_press);
			this.imageViews[2].setImageResource(R.drawable.favorites);
			this.imageViews[3].setImageResource(R.drawable.crowd);
			this.imageViews[4].setImageResource(R.drawable.more);
			break;
		case 2:
			this.imageViews[0].setImageResource(R.drawable.voice);
			this.imageViews[1].setImageResource(R.drawable.traffic_map);
			this.imageViews[2].setImageResource(R.drawable.favorites_press);
			this.imageViews[3].setImageResource(R.drawable.crowd);
			this.imageViews[4].setImageResource(R.drawable.more);
			break;
		case 3:
			this.imageViews[0].setImageResource(R.drawable.voice);
			this.imageViews[1].setImageResource(R.drawable.traffic_map);
			this.imageViews[2].setImageResource(R.drawable.favorites);
			this.imageViews[3].setImageResource(R.drawable.crowd);
			this.imageViews[4].setImageResource(R.drawable.more);
			break;
		case 4:
			this.imageViews[0].setImageResource(R.drawable.voice);
			this.imageViews[1].setImageResource(R.drawable.traffic_map);
			this.imageViews[2].setImageResource(R.drawable.favorites);
			this.imageViews[3].setImageResource(R.drawable.crowd);
			this.imageViews[4].setImageResource(R.drawable.more);
			break;
		}
	}
}
