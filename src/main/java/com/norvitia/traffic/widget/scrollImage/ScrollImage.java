/*
 * Shows one bitmap at a time, stretched over the whole view, with a row of dots along the bottom
 * whose highlighted dot matches the shown index. setBitmapList copies the list, builds one dot per
 * bitmap, and shows either the kept index or the first one. start posts a runnable on the handler
 * that advances the index with wrap-around and reposts itself every interval ms. Attaching to a
 * window restarts that loop with the stored interval, and detaching removes it.
 */
package com.norvitia.traffic.widget.scrollImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner that shows a list of bitmaps one at a time and moves to the next one every interval ms
 * once start() is called. A row of dots at the bottom (the control view) marks the one shown.
 */
public class ScrollImage extends FrameLayout {

	/**
	 * Added before controlView, so the dots are drawn over the picture.
	 */
	private ImageView imageView;
	// 底部圆点指示
	private LinearLayout controlView;

	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	// 当前显示的图片序号
	private int position = 0;
	// 轮播间隔，0 表示未开启
	private int interval = 0;

	/**
	 * Bound to the looper of the thread that builds the view, which is where scrollRunnable runs.
	 */
	private Handler handler = new Handler();

	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (!bitmapList.isEmpty()) {
				// Wraps to the start: with three bitmaps, index 2 goes to (2 + 1) % 3 = 0.
				showImage((position + 1) % bitmapList.size());
			}
			// Reposts even while the list is empty, so the loop keeps running and picks up bitmaps
			// set later.
			handler.postDelayed(this, interval);
		}
	};

	public ScrollImage(Context context) {
		super(context);
		init(context);
	}

	public ScrollImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		controlView = new LinearLayout(context);
		controlView.setOrientation(LinearLayout.HORIZONTAL);
		int padding = dip(6);
		controlView.setPadding(padding, padding, padding, padding);
		addView(controlView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * 隐藏底部圆点
	 */
	public void hideControlView() {
		controlView.setVisibility(View.GONE);
	}

	/**
	 * 设置控件高度(px)
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null) {
			// The view has no params before it is added to a parent, so new ones are made and take
			// the full width.
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			lp.height = height;
		}
		setLayoutParams(lp);
	}

	/**
	 * 设置轮播的图片。列表会被复制，调用方之后可以清空自己的列表；为 null 的图片显示为空白，
	 * 序号仍与列表一致。
	 */
	public void setBitmapList(List<Bitmap> list) {
		bitmapList = new ArrayList<Bitmap>();
		if (list != null) {
			bitmapList.addAll(list);
		}

		controlView.removeAllViews();
		int size = dip(6);
		for (int i = 0; i < bitmapList.size(); i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			// Each dot gets half its size as margin on both sides, so neighbouring dots sit one
			// dot width apart.
			lp.leftMargin = size / 2;
			lp.rightMargin = size / 2;
			controlView.addView(dot, lp);
		}

		// Keeps the shown index if it still fits: index 4 with a new list of three falls back to
		// 0. An empty list shows no image.
		showImage(position < bitmapList.size() ? position : 0);
	}

	/**
	 * 开启自动轮播
	 * @param interval 间隔毫秒
	 */
	public void start(int interval) {
		this.interval = interval;
		// Removes any pending step first, so repeated calls never run two loops; an interval of
		// zero or less only stops the loop.
		handler.removeCallbacks(scrollRunnable);
		if (interval > 0) {
			handler.postDelayed(scrollRunnable, interval);
		}
	}

	/**
	 * 点击图片的监听，用 getPosition() 得到被点击的图片序号
	 */
	public void setClick(View.OnClickListener onClickListener) {
		imageView.setOnClickListener(onClickListener);
	}

	public int getPosition() {
		return position;
	}

	private void showImage(int index) {
		position = index;
		imageView.setImageBitmap(index < bitmapList.size() ? bitmapList.get(index) : null);
		for (int i = 0; i < controlView.getChildCount(); i++) {
			// Each dot gets its own new oval drawable, filled with the first colour at index and
			// the second colour everywhere else.
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == index ? 0xFFFFFFFF : 0x88888888);
			controlView.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	private int dip(int value) {
		// Rounds dp to the nearest pixel: 6 at density 1.5 gives (int) (9 + 0.5) = 9.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 重新显示时恢复轮播
		start(interval);
	}

	@Override
	protected void onDetachedFromWindow() {
		// 离开窗口后停止轮播，不再占用消息队列
		handler.removeCallbacks(scrollRunnable);
		super.onDetachedFromWindow();
	}
}
