/*
 * Binds a list of traffic point maps to ListView rows, each showing a picture or status icon, a
 * congestion label, a name, a source line, a remark and a refresh time. The constructor reads the
 * saved display style, and getView then decides per row whether to load a network image: in
 * picture mode on any network, in list mode only on WiFi. Images come from AsyncImageLoader, and
 * each ImageView is tagged with its image URL so the loader callback can find, through the
 * ListView, the row still showing that URL. setDisplayStyle changes the choice for rows drawn
 * afterwards, and Destory releases the loader.
 */
package com.norvitia.traffic.activity.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 视频预览点源数据适配器
 */
public class VideoPointPreviewAdapter extends BaseAdapter {

	protected static final View POINT_PIC = null;
	public static final int JAM_ROAD_POINT = 0;//拥堵点源
	public static final int FAVORITE_POINT = 1;//收藏点源 
	public static final int PIC_MODE = 0;//图片模式	
	public static final int LIST_MODE = 1;//列表模式
	
	/**
	 * 显示模式：图片模式，表格模式（表格模式下有WiFi仍显示图片）
	 */
	private int mDisplayStyle = PIC_MODE; 
	
	private Context mContext;
	private int mLaunchMode;//启动模式
	/**
	 * Replaced by the constructor argument, which may be null; getCount treats null as empty, but
	 * getItem and getView index the list directly.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private LayoutInflater mInflater;//布局动态加载器	
	private AsyncImageLoader asyncImageLoader;//图片异步加载器
	/**
	 * Used only inside the image callback to find a row by its URL tag; when it is null, loaded
	 * images are never applied to any row.
	 */
	private ListView listView ;

	public VideoPointPreviewAdapter(Context context,List<Map<String, Object>> list,ListView listView) {
		mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);		   
        this.listView = listView;
        asyncImageLoader = new AsyncImageLoader(); //图片异步加载器
        
        /*获得用户显示模式设置*/
        int flowMode = SharePreferencesSettings.getIntValue(context, "flowMode", PIC_MODE);
        // Any saved value other than LIST_MODE selects picture mode, including a missing key,
        // which yields the PIC_MODE default.
        if(flowMode == LIST_MODE){
        	mDisplayStyle = LIST_MODE;
        } else {
        	mDisplayStyle = PIC_MODE;
        }
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}
	
    /**
     * 重写getView
     */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated only when the ListView has none to recycle. A recycled row carries
		// its Holder as its tag, so the findViewById lookups run once per row view.
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.tab_video_item, null);
			
			holder.subLinearLayout = (LinearLayout) convertView.findViewById(R.id.sub_layout);
			holder.favorite_layout_info = (RelativeLayout)convertView.findViewById(R.id.favorite_info);
			
			holder.POINT_PIC = (ImageView) convertView.findViewById(R.id.POINT_PIC);// 实时图片
			holder.updatetime = (TextView) convertView.findViewById(R.id.txt_updatetime);// 更新时间 
			holder.DISPLAY_NAME = (TextView) convertView.findViewById(R.id.txt_roadname);// 地点
			holder.post = (TextView) convertView.findViewById(R.id.txt_post);//区域
			holder.cong_level = (TextView) convertView.findViewById(R.id.txt_conglevel);
			holder.txt_remark = (TextView) convertView.findViewById(R.id.txt_remark); 
			convertView.setTag(holder);// 托管
			
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		/*获取数据项*/
		Map<String, Object> map = list.get(position);			

		// These fields are cast to String, so the maps must hold strings or null under these keys;
		// SPEED and INSTANT_SPEED go through toString instead.
		String DISPLAY_NAME = (String) map.get("DISPLAY_NAME");
		String imgUrlTemString = ""; // 图片url
		if (map.get("PIC") != null) {
			String imgUrl = (String) map.get("PIC");
			if(!NetWorkUtil.isWiFiConntected(mContext)){
				imgUrlTemString = Variable.SERVER_IMAGE_URL + imgUrl.replace(".jpg", "_ll.jpg");
			    Log.e("imageTemUrl","---imageTemUrl is="+imgUrlTemString );
			}
		}
		
		String LONGITUDE = (String) map.get("LONGITUDE");
		String LATITUDE = (String) map.get("LATITUDE");
	    String DIRECTION = (String) map.get("DIRECTION"); // 方向
	    String POINT_NO = (String) map.get("POINT_NO");  // 点源编号
		String UPDATETIME = (String) map.get("UPDATETIME");// 更新时间  	
		String CONG_LEVEL = (String) map.get("CONG_LEVEL");// 拥堵程度
		
		String TYPE = (String)map.get("TYPE");
		
		/*存储事件点源信息*/
		String remark = "";
		String userName = "";		
		// An empty POINT_NO marks a user-reported event point, which shows the reporter name
		// (defaulting to a fixed member label) and its REMARK. Points with a number build their
		// remark from direction and speed further down.
		if (Util.isStringEmpty(POINT_NO)) {// 判断点源是收藏点还是事件点
			
			userName = (String) map.get("USERNAME");
			if (Util.isStringEmpty(userName)) {
				userName = "智行会员";
			}
			remark = (String) map.get("REMARK");
			
		} 
		/*显示速度*/
		String SPEED = "";
		if (map.get("SPEED") != null) {
			SPEED = map.get("SPEED").toString();
		}	
		String instantSpeed = null;
		if (map.get("INSTANT_SPEED") != null) {
			instantSpeed = map.get("INSTANT_SPEED").toString();
		}
		
		// Any style value other than the two constants falls to the icon-only branch, because
		// setDisplayStyle accepts any int.
		if(mDisplayStyle == PIC_MODE || (mDisplayStyle == LIST_MODE && NetWorkUtil.isWiFiConntected(mContext))){//选择流畅模式,有wifi
			
			/*显示图片*/
			if (map.get("PIC") != null) { // 显示实时图片
				
				String originalPath = (String) map.get("PIC"); //原始图片路径 
				String thumbnailPath; //缩略图路径
				
				// Without WiFi, the smaller variant is requested by inserting _ll before the
				// extension, so pic/a.jpg becomes pic/a_ll.jpg; String.replace changes every .jpg
				// in the path.
				if(NetWorkUtil.isWiFiConntected(mContext)){
					thumbnailPath = originalPath;
				} else {
					thumbnailPath = originalPath.replace(".jpg", "_ll.jpg");
				}
				
				// Because a recycled row is given its new URL here, a late callback for the row's
				// old URL no longer finds it and cannot overwrite the current picture.
				imgUrlTemString = Variable.SERVER_IMAGE_URL + thumbnailPath;
				// 以图片url作为ImageView的Tag，便于回调时查找
				holder.POINT_PIC.setTag(imgUrlTemString);

				/* 网路图片异步加载 */
				Drawable cachedImage = asyncImageLoader.loadDrawable(
						imgUrlTemString, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(
									Drawable imageDrawable,
									String imgUrlTemString) {
								Log.d("------------url------------",
										imgUrlTemString);
								if (listView != null) {
									ImageView imageViewByTag = new ImageView(
											mContext);
									// A URL equal to the bare base means the PIC value was empty.
									// The lookup is then skipped, and the result goes to a
									// detached ImageView, so no visible row changes.
									if (!imgUrlTemString.equals(Variable.SERVER_IMAGE_URL)) {
										imageViewByTag = (ImageView) listView
												.findViewWithTag(imgUrlTemString);
									}
									// findViewWithTag returns null once no visible row holds this
									// URL, and the result is then dropped.
									if (imageViewByTag != null) {
										if (imageDrawable != null) {
											imageViewByTag
													.setImageDrawable(imageDrawable);
										} else {
											/*默认图片显示*/
											if (null != TYPE && TYPE.equals("2")) {
												imageViewByTag
														.setImageResource(R.drawable.accident_small);
											}else if (null != TYPE && TYPE.equals("3")) {
	                                            imageViewByTag
	                                                    .setImageResource(R.drawable.construct_small);
	                                        }else if (null != CONG_LEVEL && CONG_LEVEL.equals("A")) {
												imageViewByTag
														.setImageResource(R.drawable.congestion_small);
											}else if (null != CONG_LEVEL && CONG_LEVEL.equals("B")) {
												imageViewByTag
														.setImageResource(R.drawable.amble_small);
											} 
											else {
												imageViewByTag
														.setImageResource(R.drawable.unimped_small);
											}
										}
									}
								}
							}
						});
				// A null return means no cached image is available, so the status icon acts as a
				// placeholder; the callback sets the drawable if one is loaded.
				if (cachedImage == null) {
					// TYPE is checked before CONG_LEVEL, so TYPE "2" with level A shows the
					// accident icon, not the congestion one. Any level other than A or B,
					// including null, gets the unimpeded icon.
					if (null != TYPE && TYPE.equals("2")) {
						holder.POINT_PIC.setImageResource(R.drawable.accident_small);
					}else if (null != TYPE && TYPE.equals("3")) {
                        holder.POINT_PIC
                                .setImageResource(R.drawable.construct_small);
                    }else if (null != CONG_LEVEL && CONG_LEVEL.equals("A")) {
						holder.POINT_PIC
								.setImageResource(R.drawable.congestion_small);
					}else if (null != CONG_LEVEL && CONG_LEVEL.equals("B")) {
						holder.POINT_PIC
								.setImageResource(R.drawable.amble_small);
					} else {
						holder.POINT_PIC
								.setImageResource(R.drawable.unimped_small);
					}
					
				} else {
					holder.POINT_PIC.setImageDrawable(cachedImage);
				}
				
			} else {
				// Clearing the tag stops callbacks for the URL this recycled row used to show from
				// finding it.
				holder.POINT_PIC.setTag(null);
				if (null != TYPE && TYPE.equals("2")) {
					holder.POINT_PIC.setImageResource(R.drawable.accident_small);
				}else if (null != TYPE && TYPE.equals("3")) {
                    holder.POINT_PIC
                            .setImageResource(R.drawable.construct_small);
                }else if (null != CONG_LEVEL && CONG_LEVEL.equals("A")) {
					holder.POINT_PIC
							.setImageResource(R.drawable.congestion_small);
				}else if (null != CONG_LEVEL && CONG_LEVEL.equals("B")) {
					holder.POINT_PIC
							.setImageResource(R.drawable.amble_small);
				} else {
					holder.POINT_PIC
							.setImageResource(R.drawable.unimped_small);
				}
			}
		
		} else {//选择无WiFi,表格模式
			
			/*图片不显示*/
			
			/*根据拥堵级别显示图标*/
		    if (null != TYPE && TYPE.equals("2")) {
                holder.POINT_PIC.setImageResource(R.drawable.accident_small);
            }else if (null != TYPE && TYPE.equals("3")) {
                holder.POINT_PIC.setImageResource(R.drawable.construct_small);
            }else if (null != CONG_LEVEL && CONG_LEVEL.equals("A")) { /*拥堵*/
				holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
			}else if (null != CONG_LEVEL && CONG_LEVEL.equals("B")) { /*缓行*/
				holder.POINT_PIC.setImageResource(R.drawable.amble_small);
			} else { /*畅通*/
				holder.POINT_PIC.setImageResource(R.drawable.unimped_small);
			}	
		}
		
		/*拥堵状态文字描述*/
		if (null != CONG_LEVEL && CONG_LEVEL.equals("A")) {
			holder.cong_level.setVisibility(View.VISIBLE);
			holder.cong_level.setText("拥 堵");
			holder.cong_level.setBackgroundColor(Color.parseColor("#ff3c0e"));			
		}else if (null != CONG_LEVEL && CONG_LEVEL.equals("B")) {
			holder.cong_level.setVisibility(View.VISIBLE);
			holder.cong_level.setText("缓 行");
			holder.cong_level.setBackgroundColor(Color.parseColor("#fe870f"));
		}else if (null != CONG_LEVEL && CONG_LEVEL.equals("C")) {
			holder.cong_level.setVisibility(View.VISIBLE);
			holder.cong_level.setText("畅 通");
			holder.cong_level.setBackgroundColor(Color.parseColor("#43bb38"));
		}else {
			holder.cong_level.setVisibility(View.GONE);
		}
		
		/*道路描述*/
		String displayName = DISPLAY_NAME;
		holder.DISPLAY_NAME.setText(displayName);// 描述
		
		/*没有存储点源编号为事件点源*/	
		if (Util.isStringEmpty(POINT_NO)) { // 判断点源是收藏点还是事件点
			holder.post.setText(" " + userName);// 存储报路况人昵称 收藏点不显示！
			holder.txt_remark.setVisibility(View.VISIBLE);
			holder.txt_remark.setText(remark);//收藏点显示描述信息
			
		} else {
			
			/*设置区域*/
			holder.post.setText(" 智行南京");
			
			// The remark starts from the direction, or from an empty string when the direction is
			// absent.
			String directionString = DIRECTION == null ? "" : DIRECTION;
			
			remark = directionString;
			/*添加方向和速度*/
			if (!Util.isStringEmpty(SPEED) && !"0".equals(SPEED)) {
				if (Integer.parseInt(SPEED) >= 10) { // 显示路况平均速度
					remark = remark + "     " + SPEED + "km/h";
				} else {
					remark = remark + "      " + SPEED + "km/h";
				}
			}
			
			// With neither direction nor speed, the remark row is hidden; this also resets the
			// visibility left on a recycled row.
			if (!Util.isStringEmpty(remark)) {
				holder.txt_remark.setVisibility(View.VISIBLE);
				holder.txt_remark.setText(remark);//显示速度信息
			} else {
				holder.txt_remark.setVisibility(View.GONE);
			}
		}

		/* 上传时间*/
		if (!Util.isStringEmpty(UPDATETIME)) {
			// Drops the first five characters, so a value shaped yyyy-MM-dd HH:mm shows as MM-dd
			// HH:mm. A value shorter than five characters makes substring throw.
			UPDATETIME = UPDATETIME.substring(5);// 去掉年份
			holder.updatetime.setText("刷新时间：" + UPDATETIME);
		} else {
			holder.updatetime.setText("刷新时间：未知");
		}

		return convertView;
	}
	
	/**
	 * 设置启动模式
	 * @param mode
	 */
	public void setLaunchMode(int mode){
		mLaunchMode = mode;
	}
	
	public void setDisplayStyle(int style){
		// Only rows bound afterwards use the new style, because the adapter does not request a
		// redraw itself.
		mDisplayStyle = style;
	}
	
	/**
	 * Just a holder
	 * 
	 */
	private class Holder {
		RelativeLayout favorite_layout_info;	
		LinearLayout subLinearLayout;
		ImageView POINT_PIC;// 实时路况
		TextView updatetime; // 刷新时间
		TextView DISPLAY_NAME; // 道路描述
		TextView post; // 报路况的人昵称
		
		TextView cong_level; // 拥堵状态		
		TextView txt_remark;// 描述信息
	}
	
	/**
	 * 释放资源
	 */
	public void Destory() {
		// Delegates the release to the image loader when one exists.
		if (asyncImageLoader != null) {
			asyncImageLoader.Destory();
		}
	}
}
