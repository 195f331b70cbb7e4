package com.norvitia.traffic.widget.wheelview;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {

	/**
	 * Returns item at specified position
	 * @param index the item index
	 * @return the item or null if item is empty  
	 */
	public String getItem(int index);

	/**
	 * Returns items count
	 * @return the items count
	 */
	public int getItemsCount();

	/**
	 * Returns maximum length of text item
	 * @return the maximum length of text items
	 */
	public int getMaximumLength();
}
