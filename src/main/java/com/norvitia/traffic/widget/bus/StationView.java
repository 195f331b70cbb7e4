/*
 * A single bus station cell: an icon and a name label from an inflated layout, plus three integer
 * values kept per station. The icon and name setters write straight to the child views.
 * getStationName reads the label back, so it returns whatever setTextViewText last set, or the
 * layout's default text. The integers are only stored and returned; nothing in this class displays
 * them.
 */
package com.norvitia.traffic.widget.bus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvitia.traffic.R;

public class StationView extends RelativeLayout{
	private TextView mTextView;
	private ImageView mImageView;
	
	/**
	 * All three start at 0 until a setter runs, so 0 cannot be told apart from an unset value.
	 */
	private int stationID = 0;
	private int stationWaitTime = 0;
	private int stationLength = 0;
	/**
	 * No layout is inflated here, which leaves mTextView and mImageView null.
	 */
	public StationView(Context context) {
		super(context);
	}
	
	public StationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.bus_station_item, this,true);
		
		mImageView = (ImageView) root.findViewById(R.id.img_stationimg);
		mTextView = (TextView)root.findViewById(R.id.txt_stationname);
	}
	
	/**
	 * 更改站点图片样式
	 * @param resId
	 */
	public void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}
	
	/**
	 * 设置站点名字
	 * @param text
	 */
	public void setTextViewText(String text) {
		mTextView.setText(text);
	}
	
	/**
	 * 得到站點名字
	 * @return
	 */
	public String getStationName(){
		return mTextView.getText().toString();
	}
	
	/**
	 * 设置站点ID
	 * @param id
	 */
	public void setStationID(int id){
		this.stationID = id;
	}
	
	/**
	 * 得到站点ID
	 * @return
	 */
	public int getStationID(){
		return stationID;
	}
	
	/**
	 * 设置站点下一班车间隔时间
	 * @param stationWaitTime
	 */
	public void setStationWaitTime(int stationWaitTime) {
		this.stationWaitTime = stationWaitTime;
	}

	/**
	 * 得到站竖下一班车的等待时间
	 * @return
	 */
	public int getStationWaitTime() {
		return stationWaitTime;
	}
	
	/**
	 * 设置班车到本站的所需时间
	 * @param length
	 */
	public void setStationLength(int length){
		stationLength = length;
	}
	
	/**
	 * 得到班车到本站的所需时间
	 * @return
	 */
	public int getStationLength(){
		return stationLength;
	}
	
	 /**
	  * Wraps the size in LinearLayout parameters, which a LinearLayout parent reads. They replace
	  * any earlier parameters on this view.
	  */
	 public void setLayoutParams(int width, int height) {
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, height);
		setLayoutParams(mLayoutParams);
	}
}
