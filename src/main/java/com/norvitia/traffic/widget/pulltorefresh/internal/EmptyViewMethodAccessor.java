package com.norvitia.traffic.widget.pulltorefresh.internal;

import android.view.View;

/**
 * Simple Interface to allow setting the Empty View for an AdapterView. This is
 * so that PullToRefreshBase can delegate the calls to the wrapped
 * AdapterView.
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls upto AdapterView.setEmptyView()
	 * 
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Should call PullToRefreshBase.setEmptyView() which will then
	 * automatically call through to setEmptyView().
	 * 
	 * @param emptyView
	 *            - Empty View to be used.
	 */
	public void setEmptyViewInternal(View emptyView);

}
