package com.norvitia.traffic.widget.wheelview.area.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple adapter interface for wheel
 */
public interface WheelViewAdapter {

	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer the object that gets notified when the data set changes.
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister an observer that has previously been registered with this adapter via {@link #registerDataSetObserver}.
	 * @param observer the object to unregister.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);

	/**
	 *  Return a View that displays the data at the specified position in the data set.
	 * @param index the logical position of the item whose view we want.
	 * @param cachedView a view that can be used to display the specified position, may be null.
	 * @param parent the parent that this view will eventually be attached to.
	 * @return a View corresponding to the data at the specified position.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent);

	/**
	 *  Items count
	 */
	public int getItemsCount();

	/**
	 *  Return a View that displays any data or spacer item.
	 * @param cachedView a view that can be used to display the specified position, may be null.
	 * @param parent the parent that this view will eventually be attached to.
	 * @return a View corresponding to the spacer item.
	 */
	public View getEmptyItem(View cachedView, ViewGroup parent);

}
