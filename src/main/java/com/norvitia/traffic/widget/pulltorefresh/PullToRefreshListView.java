package com.norvitia.traffic.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that can be pulled down (and up) to refresh. getRefreshableView() gives the ListView.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The XML attributes (divider, selector, cache colour...) go to the list as well. Its own
		// id and visibility are not taken from them: the id stays with this view, and
		// setVisibility is called on this view.
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	/**
	 * 设置上拉时显示的文字，如 "换一批"
	 */
	public void resetPullUpLabel(String label) {
		getFooterLayout().setPullLabel(label);
	}
}
