/*
 * Binds a list of maps, one per point, to rows of the video_item layout. getView reuses rows
 * through a Holder kept in the row tag and shows a congestion badge based on CONGLEVEL. It then
 * either loads a network picture through AsyncImageLoader or shows a local icon chosen first by
 * TYPE and then by CONGLEVEL. Finally it fills the text fields differently for TYPE "1" than for
 * other types. Whether pictures load depends on mDisplayStyle and on the Wi-Fi state at bind time.
 * Image callbacks find their row by searching the ListView for a view tagged with the image URL,
 * so each bind must reset that tag. Destory releases the loader.
 */
package com.norvitia.traffic.activity.near;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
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
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本类主要为视频点主界面中的listview提供数据适配服务
 */
public class VideoAdapter extends BaseAdapter {

	protected static final View POINT_PIC = null;

	// 启动模式
	public static final int LIST_MODE = 1; // 通过列表打开页面
	public static final int PIC_MODE = 0; // 通过图片打开页面

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * The constructor stores the caller's list reference itself, so the caller's later changes
	 * show up on the next bind.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * getView loads pictures for style 0 always, for style 1 only on Wi-Fi, and for any other
	 * value never (icons only).
	 */
	private int mDisplayStyle = 0;// 0 显示图片 1仅WiFi下显示图片 其他显示图标
	private int mLaunchMode; // 是从列表打开，还是从图片打开

	private AsyncImageLoader asyncImageLoader;

	private ListView listView;

	public VideoAdapter(Context con, List<Map<String, Object>> list,
			ListView listView) {
		mContext = con;
		this.list = list;
		mInflater = LayoutInflater.from(con);
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader();

		// 设置图片显示形式
		int flowMode = SharePreferencesSettings.getIntValue(con, "flowMode",
				0);

		// A stored flowMode of 1 selects Wi-Fi-only pictures; every other value, including the
		// default 0, selects style 0. Icon-only mode therefore comes only from setDisplayStyle.
		if (flowMode == 1) {
			mDisplayStyle = 1;
		} else {
			mDisplayStyle = 0;
		}
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private class Holder {
		ImageView POINT_PIC;// 点图片
		TextView roadname_txt;
		TextView cong_level;// 拥堵等级
		TextView speed_txt;// 车速
		TextView yes_speed_txt;// 昨日车速
		TextView readNumTV;// 阅读(视频)数量
		TextView evaluateNumTV;// 评论数量
		ImageView readIV;// 阅读(视频)图标
		ImageView evaluateIV;// 评论图标
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of an exception.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, and VideoOnItemClickListener uses that id as its
		// list index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();

			convertView = mInflater.inflate(R.layout.video_item, null);
			holder.POINT_PIC = (ImageView) convertView
					.findViewById(R.id.POINT_PIC);
			holder.roadname_txt = (TextView) convertView
					.findViewById(R.id.roadname_txt);
			holder.cong_level = (TextView) convertView
					.findViewById(R.id.txt_conglevel);
			holder.speed_txt = (TextView) convertView
					.findViewById(R.id.speed_txt);
			holder.yes_speed_txt = (TextView) convertView
					.findViewById(R.id.yes_speed_txt);
			holder.readNumTV = (TextView) convertView
					.findViewById(R.id.read_num_tv);
			holder.evaluateNumTV = (TextView) convertView
					.findViewById(R.id.evaluate_num_tv);
			holder.readIV = (ImageView) convertView.findViewById(R.id.read_iv);
			holder.evaluateIV = (ImageView) convertView
					.findViewById(R.id.evaluate_iv);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);
		// Appending "" turns a missing TYPE into the string "null", so type is never null. Such a
		// row falls to the non-"1" branch, and its icon is chosen by congestion level.
		String type = map.get("TYPE") + "";
		// 设置拥堵等状态
		String conglevel = (String) map.get("CONGLEVEL");

		// "A", "B" and "C" each show a labelled, coloured badge. Any other value, or none, hides
		// the badge so a recycled row loses its old one.
		if (conglevel != null && conglevel.equals("A")) {
			holder.cong_level.setVisibility(View.VISIBLE);
			holder.cong_level.setText("拥 堵");
			holder.cong_level.setBackgroundColor(Color.parseColor("#ff3c0e"));
		} else if (conglevel != null
				&& conglevel.equals("B")) {
			holder.cong_level.setVisibility(View.VISIBLE);
			holder.cong_level.setText("缓 行");
			holder.cong_level.setBackgroundColor(Color.parseColor("#fe870f"));
		} else if (conglevel != null
				&& conglevel.equals("C")) {
			holder.cong_level.setVisibility(View.VISIBLE);
			holder.cong_level.setText("畅 通");
			holder.cong_level.setBackgroundColor(Color.parseColor("#43bb38"));
		} else {
			holder.cong_level.setVisibility(View.GONE);
		}

		// 显示视频点图片
		if (map.get("PIC") != null) {
			String imageTemUrl = (String) map.get("PIC");
				
			if(!NetWorkUtil.isWiFiConntected(mContext)) {
				imageTemUrl =  Variable.SERVER_IMAGE_URL+(imageTemUrl.replace(".jpg","_ll.jpg"));
			}
			
		}
		// Pictures load for style 0, or for style 1 when Wi-Fi is connected; every other case
		// takes the icon-only branch.
		if (mDisplayStyle == 0
				|| (mDisplayStyle == 1 && NetWorkUtil
						.isWiFiConntected(this.mContext))) {
			// 有视频点，显示图片
			if (map.get("PIC") != null) {
				// 在Wifi下使用高分辨率的视频图片
				String imageUrl = (String) map.get("PIC");
				// This is reachable off Wi-Fi only with style 0. Every ".jpg" becomes "_ll.jpg",
				// so "p/12.jpg" turns into "p/12_ll.jpg".
				if (!NetWorkUtil.isWiFiConntected(this.mContext)) {
					// 将imageUrl中的.jpg改为_ll.jpg
					imageUrl = imageUrl.replace(".jpg","_ll.jpg");
				}

				final String imgUrlTemString = Variable.SERVER_IMAGE_URL
						+ imageUrl;
				// The full URL is tagged on the view so the callback can find it. Retagging a
				// recycled row stops a late callback for its old URL from finding it.
				holder.POINT_PIC.setTag(imgUrlTemString);
				// 为POINT_PIC加载图片
				Drawable cachedImage = asyncImageLoader.loadDrawable(
						imgUrlTemString, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(
									Drawable imageDrawable, String imgUrlTemString) {
								Log.d("------------url------------",
										imgUrlTemString);
								// findViewWithTag returns null once the row has scrolled away or
								// been retagged, and then the callback changes nothing.
								if (listView != null) {
									ImageView imageViewByTag = new ImageView(
											mContext);
									if (!imgUrlTemString
											.equals(Variable.SERVER_IMAGE_URL))
										imageViewByTag = (ImageView) listView
												.findViewWithTag(imgUrlTemString);
									if (imageViewByTag != null) {
										// When no image arrives, the same icon fallback chain as
										// in getView is applied to the tagged view.
										if (imageDrawable != null) {
											imageViewByTag
													.setImageDrawable(imageDrawable);
										} else {
											if (type != null
													&& type.equals("2")) {
												// 事故
												imageViewByTag
														.setImageResource(R.drawable.accident_small);
											} else if (type != null
													&& type.equals("3")) {
												// 施工
												imageViewByTag
														.setImageResource(R.drawable.construct_small);
											} else if (type != null
													&& (type.equals("4")
															|| type.equals("5") || type
															.equals("6"))) {
												// 贴心提示，博物馆，科技馆
												imageViewByTag
														.setImageResource(R.drawable.tip_small);
											} else if (conglevel != null
													&& conglevel
															.equals("A")) {
												// 拥堵
												imageViewByTag
														.setImageResource(R.drawable.congestion_small);
											} else if (conglevel != null
													&& conglevel
															.equals("B")) {
												// 缓行
												imageViewByTag
														.setImageResource(R.drawable.amble_small);
											} else {
												// 通畅
												imageViewByTag
														.setImageResource(R.drawable.unimped_small);
											}
										}
									}
								}

							}

						});
				// A null return shows the fallback icon until the callback sets the picture. The
				// order is TYPE "2", "3", then "4"/"5"/"6", then CONGLEVEL "A", "B", else the
				// clear-road icon. For example, TYPE "2" with CONGLEVEL "A" gets the accident
				// icon.
				if (cachedImage == null) {
					if (type != null && type.equals("2")) {
						// 事故
						holder.POINT_PIC.setImageResource(R.drawable.accident_small);
					} else if (type != null && type.equals("3")) {
						// 施工
						holder.POINT_PIC.setImageResource(R.drawable.construct_small);
					} else if (type != null
							&& (type.equals("4") || type.equals("5") || type.equals("6"))) {
						// 贴心提示，博物馆，科技馆
						holder.POINT_PIC.setImageResource(R.drawable.tip_small);
					} else if (conglevel != null
							&& conglevel.equals("A")) {
						// 拥堵
						holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
					} else if (conglevel != null
							&& conglevel.equals("B")) {
						// 缓行
						holder.POINT_PIC.setImageResource(R.drawable.amble_small);
					} else {
						// 通畅
						holder.POINT_PIC.setImageResource(R.drawable.unimped_small);
					}
				} else {
					holder.POINT_PIC.setImageDrawable(cachedImage);
				}
			} else {
							
				if (type != null && type.equals("2")) {
					// 事故
					holder.POINT_PIC.setImageResource(R.drawable.accident_small);
				} else if (type != null && type.equals("3")) {
					// 施工
					holder.POINT_PIC.setImageResource(R.drawable.construct_small);
				} else if (type != null
						&& (type.equals("4") || type.equals("5") || type.equals("6"))) {
					// 贴心提示，博物馆，科技馆
					holder.POINT_PIC.setImageResource(R.drawable.tip_small);
				} else if (conglevel != null
						&& conglevel.equals("A")) {
					// 拥堵
					holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
				} else if (conglevel != null
						&& conglevel.equals("B")) {
					// 缓行
					holder.POINT_PIC.setImageResource(R.drawable.amble_small);
				} else {
					// 通畅
					holder.POINT_PIC.setImageResource(R.drawable.unimped_small);
				}
				// Clearing the tag prevents a pending callback for this recycled view's previous
				// URL from overwriting the icon.
				holder.POINT_PIC.setTag(null);
			}
		} else {
			// Same tag reset as above, for the case where pictures are off.
			holder.POINT_PIC.setTag(null);
	

			if (type != null && type.equals("2")) {
				// 事故
				holder.POINT_PIC.setImageResource(R.drawable.accident_small);
			} else if (type != null && type.equals("3")) {
				// 施工
				holder.POINT_PIC.setImageResource(R.drawable.construct_small);
			} else if (type != null
					&& (type.equals("4") || type.equals("5") || type.equals("6"))) {
				// 贴心提示，博物馆，科技馆
				holder.POINT_PIC.setImageResource(R.drawable.tip_small);
			} else if (conglevel != null
					&& conglevel.equals("A")) {
				// 拥堵
				holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
			} else if (conglevel != null
					&& conglevel.equals("B")) {
				// 缓行
				holder.POINT_PIC.setImageResource(R.drawable.amble_small);
			} else {
				// 通畅
				holder.POINT_PIC.setImageResource(R.drawable.unimped_small);
			}

		}

		// TYPE "1" rows show speeds and read/comment counts, and other rows show TYPEZW text. Both
		// branches set visibility explicitly because a recycled row may come from the other kind.
		if (type.equals("1")) {
			String roadname = (String) map.get("ROADNAME");
			String direction = (String) map.get("DIRECTION");
			String longitude = (String) map.get("LONGITUDE");
			String latitude = (String) map.get("LATITUDE");
			String pointNo = (String) map.get("POINT_NO");

			holder.roadname_txt.setText(roadname + direction);

			// Map values are concatenated directly, so a missing speed prints as "null km/h" with
			// the unit attached.
			holder.speed_txt.setText("车速 " + map.get("INSTANTSPEED") + "km/h");
			holder.yes_speed_txt.setText("昨日 " + map.get("LASTINSTANTSPEED")
					+ "km/h");
			holder.yes_speed_txt.setVisibility(View.VISIBLE);
			holder.readIV.setVisibility(View.VISIBLE);
			holder.evaluateIV.setVisibility(View.VISIBLE);
			holder.readNumTV.setVisibility(View.VISIBLE);
			holder.evaluateNumTV.setVisibility(View.VISIBLE);

			holder.readNumTV.setText(Util.stringProtect(map.get("visitCount")));
			holder.evaluateNumTV.setText(Util.stringProtect(map
					.get("commentCount")));

		} else {
			holder.roadname_txt.setText((String) map.get("ROADNAME")
					+ (String) map.get("DIRECTION"));
			holder.speed_txt.setText((String) map.get("TYPEZW"));
			holder.yes_speed_txt.setVisibility(View.GONE);
			holder.readIV.setVisibility(View.GONE);
			holder.evaluateIV.setVisibility(View.GONE);
			holder.readNumTV.setVisibility(View.GONE);
			holder.evaluateNumTV.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void setLaunchMode(int mode) {
		this.mLaunchMode = mode;
	}

	/**
	 * 设置展示的样式
	 */
	public void setDisplayStyle(int displayStyle) {
		// The value is read in getView, so it applies only to rows bound after this call.
		this.mDisplayStyle = displayStyle;
	}

	/**
	 * Forwards to the loader; call it when the list is torn down.
	 */
	public void Destory() {
		if (asyncImageLoader != null) {
			asyncImageLoader.Destory();
		}
	}
}
