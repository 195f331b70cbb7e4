package com.norvitia.traffic.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that can be pulled down (and up) to refresh. getRefreshableView() gives
 * the ExpandableListView.
 */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

	public PullToRefreshExpandableListView(Context context) {
		super(context);
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
		// 同 PullToRefreshListView：列表沿用 XML 属性，但 id 和可见性留给外层
		ExpandableListView listView = new ExpandableListView(context, attrs);
		listView.setId(android.R.id.list);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}
}
