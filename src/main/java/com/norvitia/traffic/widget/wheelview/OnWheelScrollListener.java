package com.norvitia.traffic.widget.wheelview;

/**
 * Interface defining an action that have to be performed when the wheel starts stops scrolling
 */
public interface OnWheelScrollListener {
    /**
     * Wheel scrolling has stared
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Wheel scrolling has finished
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
