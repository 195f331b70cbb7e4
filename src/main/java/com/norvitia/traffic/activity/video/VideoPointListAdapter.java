/*
 * Binds the camera point rows of VideoPointListActivity, where each row is a ContentValues with
 * sort_key, DISPLAY_NAME, DIRECTION, POINT_NO and a relative picture path. A row shows a letter
 * header only when its first letter differs from the row above, and alphaIndexer gives the first
 * row for a letter. The launch mode decides what a click does: open VideoPointViewActivity, or
 * call the activity's addFavorite and mark the row through the activity's selected map. The
 * context must be a VideoPointListActivity, because getView casts it.
 */
package com.norvitia.traffic.activity.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频点列表适配器：按首字母分组（sort_key的首字母），点击查看视频点或加入收藏
 */
public class VideoPointListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set in the constructor to the caller's list itself; rows are read from it on every bind.
	 */
	private List<ContentValues> list = new ArrayList<ContentValues>();
	/**
	 * One loader per adapter. Its cached drawables let rebinding a row show the picture at once.
	 */
	private AsyncImageLoader asyncImageLoader;

	/**
	 * VideoPointListActivity.SHOW_VIDEO_POINT or ADD_FAVORITE
	 */
	private int mLaunchMode = VideoPointListActivity.SHOW_VIDEO_POINT;

	public VideoPointListAdapter(Context context, List<ContentValues> list) {
		mContext = context;
		// The rows stay in the caller's order, which is the order of its trafficList1, so a
		// position can be handed back to addFavorite.
		this.list = list;
		mInflater = LayoutInflater.from(context);
		asyncImageLoader = new AsyncImageLoader();
	}

	/**
	 * 设置启动模式
	 */
	public void setLaunchMode(int mode) {
		// The click listeners read mLaunchMode at click time, so a change applies to clicks right
		// away. The "added" markers only change on the next redraw.
		mLaunchMode = mode;
	}

	/**
	 * 字母对应的第一行
	 * @param letter 字母
	 * @return 行号，没有以该字母开头的行时返回-1
	 */
	public int alphaIndexer(String letter) {
		// Returns the first row whose letter matches. For sort keys "bridge", "Central", "9th":
		// "B" gives 0, "C" gives 1, "#" gives 2, and "Z" gives -1.
		for (int i = 0; i < list.size(); i++) {
			if (getAlpha(list.get(i).getAsString("sort_key")).equals(letter)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 首字母：A-Z，其它为"#"
	 */
	private String getAlpha(String sortKey) {
		if (Util.isStringEmpty(sortKey)) {
			return "#";
		}
		// The key is trimmed and upper-cased, so "b" and " B" fall in the same group. Anything
		// outside A–Z, such as digits or Chinese characters, goes to "#".
		char c = Character.toUpperCase(sortKey.trim().charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.storelist_item, null);
			holder = new ViewHolder();
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.pointpic = (ImageView) convertView.findViewById(R.id.pointpic);
			holder.added = (TextView) convertView.findViewById(R.id.added);
			holder.name = (TextView) convertView.findViewById(R.id.DISPLAY_NAME);
			holder.direction = (TextView) convertView.findViewById(R.id.DIRECTION);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ContentValues cv = list.get(position);

		// 分组字母：只在每组的第一行显示
		String currentAlpha = getAlpha(cv.getAsString("sort_key"));
		// Row 0 compares against " ", which getAlpha never returns, so the first row always shows
		// its letter.
		String previewAlpha = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getAsString("sort_key")) : " ";
		if (!previewAlpha.equals(currentAlpha)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentAlpha);
		} else {
			holder.alpha.setVisibility(View.GONE);
		}

		holder.name.setText(cv.getAsString("DISPLAY_NAME"));
		holder.direction.setText(Util.stringProtect(cv.getAsString("DIRECTION")));

		// 收藏模式：已点过的行标为已收藏
		VideoPointListActivity activity = (VideoPointListActivity) mContext;
		// The selected map is keyed by row position, the same position addFavorite receives.
		if (mLaunchMode == VideoPointListActivity.ADD_FAVORITE && activity.selected.containsKey(position)
				&& activity.selected.get(position)) {
			holder.added.setVisibility(View.VISIBLE);
		} else {
			holder.added.setVisibility(View.GONE);
		}

		// 缩略图：缓存的行带imageUrl，网络返回的行带POINT_PIC，都是相对路径
		String pic = cv.getAsString("imageUrl");
		if (Util.isStringEmpty(pic)) {
			pic = cv.getAsString("POINT_PIC");
		}
		// The old drawable and tag are cleared first, so a recycled row never keeps the previous
		// point's thumbnail.
		holder.pointpic.setImageDrawable(null);
		holder.pointpic.setTag(null);
		if (!Util.isStringEmpty(pic)) {
			// The relative path from imageUrl or POINT_PIC is appended to the image server
			// address.
			final String url = Variable.SERVER_IMAGE_URL + pic;
			final ImageView imageView = holder.pointpic;
			// The tag tells the callback whether the row still shows this point.
			imageView.setTag(url);
			Drawable cachedImage = asyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					if (imageDrawable != null && imageUrl.equals(imageView.getTag())) {
						imageView.setImageDrawable(imageDrawable);
					}
				}
			});
			// A non-null return means the picture was already cached and is shown at once.
			// Otherwise the callback sets it later.
			if (cachedImage != null) {
				imageView.setImageDrawable(cachedImage);
			}
		}

		// A new listener is bound on every getView, so it captures this row's position and values
		// rather than those of the row the view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLaunchMode == VideoPointListActivity.ADD_FAVORITE) {
					// 加入收藏，结果由VideoPointListActivity处理
					((VideoPointListActivity) mContext).addFavorite(position);
					// Redraws the rows so the "added" marker reflects what addFavorite recorded in
					// selected.
					notifyDataSetChanged();
				} else {
					// 查看视频点：详情由VideoPointViewActivity按点号从服务器取
					Intent intent = new Intent(mContext, VideoPointViewActivity.class);
					intent.putExtra("isFromVideoList", true);
					intent.putExtra("POINTNO", cv.getAsString("POINT_NO"));
					intent.putExtra("DISPLAY_NAME", cv.getAsString("DISPLAY_NAME"));
					mContext.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	private class ViewHolder {
		TextView alpha; // 分组字母
		ImageView pointpic; // 缩略图
		TextView added; // 已收藏
		TextView name; // 视频点名称
		TextView direction; // 方向
	}
}
