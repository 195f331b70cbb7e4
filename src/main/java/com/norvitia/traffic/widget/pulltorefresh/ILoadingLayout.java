package com.norvitia.traffic.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that allows a little bit of customization on the Loading Layout's of the PullToRefresh View.
 * 
 */
public interface ILoadingLayout {

	/**
	 * Each label is the text for one state: pulling, ready to release, or refreshing.
	 */
	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setLoadingDrawable(Drawable drawable);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setTextTypeface(Typeface tf);

	public void setLastUpdatedLabel(CharSequence label);

}
