package com.norvitia.traffic.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * PullToRefreshBase for list views: ready to pull down when the first row shows in full, ready to
 * pull up when the last row does (an empty list is ready for both).
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (listView.getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = listView.getChildAt(0);
		return first == null || first.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int lastPosition = listView.getCount() - 1;
		int lastVisiblePosition = listView.getLastVisiblePosition();
		if (lastVisiblePosition < lastPosition) {
			return false;
		}
		View last = listView.getChildAt(lastVisiblePosition - listView.getFirstVisiblePosition());
		return last == null || last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}
}
