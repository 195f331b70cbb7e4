/*
 * Draws a vertical picker: the adapter's row views are painted one row height apart around the
 * current item, which sits in a tinted band between two lines. Touch moves the rows by pixels
 * through doScroll, which turns the running offset into whole-row steps through setCurrentItem.
 * After a fast release, flingRunnable replays Scroller positions on the handler until the fling
 * ends or reaches either end. startScrolling and finishScrolling frame each drag plus its fling
 * for the scroll listeners, while the change listeners hear every item change.
 */
package com.norvitia.traffic.widget.wheelview.area;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.norvitia.traffic.widget.wheelview.area.adapters.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple wheel: shows the adapter's rows around the current item, which sits in the middle
 * between two lines. A vertical drag or fling moves the current item; each change is reported to
 * the OnWheelChangedListeners, and a drag with its fling is framed by onScrollingStarted /
 * onScrollingFinished.
 */
public class WheelView extends View {

	/** 默认显示的行数 */
	private static final int DEF_VISIBLE_ITEMS = 5;

	/** 行高的默认值(dp)，没有数据时使用 */
	private static final int DEF_ITEM_HEIGHT = 40;

	// 选中行的底色和上下两条线的颜色
	private static final int CENTER_COLOR = 0x1A1E88E5;
	private static final int LINE_COLOR = 0xFF1E88E5;

	// 惯性滚动每一步的间隔(ms)
	private static final int FLING_STEP = 16;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEF_VISIBLE_ITEMS;

	// 拖动中当前项偏离中间的距离(px)，向下为正
	private int scrollingOffset = 0;
	/**
	 * True from the first drag past touchSlop until finishScrolling; it keeps onScrollingStarted
	 * and onScrollingFinished from being sent twice.
	 */
	private boolean isScrollingPerformed = false;

	/**
	 * downY is where the press began, used for the slop test; lastTouchedY is the previous event's
	 * Y, used for per-event deltas.
	 */
	private float downY;
	private float lastTouchedY;
	private VelocityTracker velocityTracker;
	private Scroller scroller;
	/**
	 * The Scroller's Y at the previous fling step, so each step scrolls only by the new distance.
	 */
	private int lastScrollY;
	private Handler animationHandler = new Handler();
	private int touchSlop;
	private int minFlingVelocity;

	// 每个显示位置复用的行视图
	private View[] itemViews;

	private Paint centerPaint;
	private Paint linePaint;

	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	/**
	 * Redraws on any data change; currentItem and the cached row views stay as they are.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidate();
		}

		@Override
		public void onInvalidated() {
			invalidate();
		}
	};

	// 惯性滚动：按 Scroller 的位置一步步移动
	private Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			// Scroller positions are measured from the fling start, so doScroll gets only the
			// difference from the last step.
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			int count = getItemsCount();
			// Stops early once the wheel is on the first item and still moving down, or on the
			// last item and moving up, since doScroll clamps there.
			boolean atEnd = (currentItem == 0 && delta > 0) || (currentItem == count - 1 && delta < 0);
			if (more && !atEnd) {
				animationHandler.postDelayed(this, FLING_STEP);
			} else {
				scroller.forceFinished(true);
				finishScrolling();
			}
		}
	};

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	private void initData(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

		centerPaint = new Paint();
		centerPaint.setColor(CENTER_COLOR);
		linePaint = new Paint();
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
	}

	/**
	 * 设置显示的行数
	 */
	public void setVisibleItems(int count) {
		// Fewer than one row is raised to one. The cached row views are dropped because their
		// count depends on visibleItems.
		visibleItems = Math.max(1, count);
		itemViews = null;
		requestLayout();
		invalidate();
	}

	/**
	 * 设置数据。当前项不变，超出新数据范围的部分不显示，直到调用 setCurrentItem
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		// The cached row views came from the old adapter, so they are not reused.
		itemViews = null;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项(超出范围时取两端)，有变化时通知 OnWheelChangedListener
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		// With no data the call is ignored, and currentItem keeps its value.
		if (count == 0) {
			return;
		}
		// With 10 items, -3 becomes 0 and 12 becomes 9.
		if (index < 0) {
			index = 0;
		} else if (index >= count) {
			index = count - 1;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			invalidate();
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	// 行高：已布局时按控件高度均分，否则按第一行的高度
	private int getItemHeight() {
		if (getHeight() > 0) {
			// A view 200 px high with five rows gives 40 px rows; max keeps the row height at
			// least one pixel when visibleItems exceeds the height.
			return Math.max(1, getHeight() / visibleItems);
		}
		return measureItemHeight();
	}

	private int measureItemHeight() {
		if (getItemsCount() > 0) {
			View view = viewAdapter.getItem(0, null, null);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				if (view.getMeasuredHeight() > 0) {
					return view.getMeasuredHeight();
				}
			}
		}
		return (int) (DEF_ITEM_HEIGHT * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getSuggestedMinimumWidth();
		if (getItemsCount() > 0) {
			// Width comes from the current row (or row 0 when currentItem is out of range) plus
			// padding. Height is one measured row times visibleItems, and both are then fitted to
			// the parent's spec.
			View view = viewAdapter.getItem(currentItem < getItemsCount() ? currentItem : 0, null, null);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				width = Math.max(width, view.getMeasuredWidth());
			}
		}
		int height = measureItemHeight() * visibleItems;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int itemHeight = getItemHeight();
		// Top of the middle band: (200 - 40) / 2 = 80 for five 40 px rows.
		int centerTop = (getHeight() - itemHeight) / 2;

		canvas.drawRect(0, centerTop, width, centerTop + itemHeight, centerPaint);

		int count = getItemsCount();
		// 中间一行上下各多画一行，拖动时边上的行能滑入
		int half = visibleItems / 2 + 1;
		if (itemViews == null) {
			// One slot per drawn row: with five visible rows half is 3, so seven slots cover
			// offsets -3 to 3.
			itemViews = new View[half * 2 + 1];
		}
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			// Rows past either end are skipped, which leaves blanks above the first item and below
			// the last.
			if (index < 0 || index >= count) {
				continue;
			}
			// The view last drawn in this slot is passed back to the adapter, and whatever it
			// returns is kept for the next frame.
			View view = viewAdapter.getItem(index, itemViews[i + half], null);
			if (view == null) {
				continue;
			}
			itemViews[i + half] = view;
			// Each row is forced to the full width and one row height, then drawn at its offset
			// from the band plus the drag offset.
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, itemHeight);
			canvas.save();
			canvas.translate(0, centerTop + i * itemHeight + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}

		canvas.drawLine(0, centerTop, width, centerTop, linePaint);
		canvas.drawLine(0, centerTop + itemHeight, width, centerTop + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed even when the wheel is disabled or empty, so nothing behind it
		// reacts to them.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 按下时停住惯性滚动
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
				animationHandler.removeCallbacks(flingRunnable);
				finishScrolling();
			}
			downY = event.getY();
			lastTouchedY = downY;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// The first move past touchSlop starts the drag; lastTouchedY still holds downY then,
			// so that first step includes the slop distance.
			if (!isScrollingPerformed && Math.abs(y - downY) > touchSlop) {
				startScrolling();
			}
			if (isScrollingPerformed) {
				doScroll((int) (y - lastTouchedY));
				lastTouchedY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isScrollingPerformed) {
				// Velocity is in pixels per second. A press that never passed the slop scrolls
				// nothing and sends no scroll events.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					lastScrollY = 0;
					// Starts at 0 with bounds at the int limits, so the Scroller itself does not
					// stop the fling; flingRunnable ends it at the data's ends.
					scroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
					animationHandler.post(flingRunnable);
				} else {
					finishScrolling();
				}
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			finishScrolling();
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	// 按移动的像素改变当前项：偏移过半行就换到相邻的一行
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		// With 40 px rows, offset 0 and delta 25: the offset 25 rounds to one row, the previous
		// item becomes current, and the offset becomes 25 - 40 = -15, so that item is drawn 15 px
		// above the band.
		scrollingOffset += delta;
		int items = Math.round((float) scrollingOffset / itemHeight);
		int newItem = currentItem - items;
		if (newItem < 0) {
			newItem = 0;
		} else if (newItem > count - 1) {
			newItem = count - 1;
		}
		// Takes away only the rows actually moved, so a clamped step keeps the rest of its offset.
		scrollingOffset -= (currentItem - newItem) * itemHeight;
		// 到了两端不再往外拉
		if ((newItem == 0 && scrollingOffset > 0) || (newItem == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		// Change listeners hear each step as it happens, so one large delta reports a jump across
		// several indices at once.
		setCurrentItem(newItem);
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	// 停在最近的一行上，通知滚动结束
	private void finishScrolling() {
		// Clearing the offset snaps the current row back into the band.
		scrollingOffset = 0;
		invalidate();
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// 离开窗口时结束惯性滚动，仍通知滚动结束
		animationHandler.removeCallbacks(flingRunnable);
		scroller.forceFinished(true);
		finishScrolling();
		super.onDetachedFromWindow();
	}
}
