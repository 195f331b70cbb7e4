package com.norvitia.traffic.widget.wheelview.area;

/**
 * Wheel clicked listener interface.
 * <p>The onItemClicked() method will invoked when user click on wheel item.
 */
public interface OnWheelClickedListener {

	/**
	 * Callback method to be invoked when current item clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	public void onItemClicked(WheelView wheel, int itemIndex);

}
