package com.norvitia.traffic.widget.wheelview.area;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() and onScrollingFinished() will be invoked when the wheel start(finish) scrolling.
 */
public interface OnWheelScrollListener {

	/**
	 * Callback method to be invoked when scrolling started
	 * @param wheel the wheel view whose state has changed
	 */
	public void onScrollingStarted(WheelView wheel);

	/**
	 * Callback method to be invoked when scrolling finished
	 * @param wheel the wheel view whose state has changed
	 */
	public void onScrollingFinished(WheelView wheel);

}
