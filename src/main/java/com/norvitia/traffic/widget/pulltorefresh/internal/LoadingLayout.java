/*
 * Builds and drives the indicator row that a pull-to-refresh view shows at its top or bottom edge.
 * The constructor inflates the row, pins the inner content to the edge nearest the list, and picks
 * the three labels for its direction. After that, pullToRefresh, releaseToRefresh, refreshing and
 * reset switch the label, the arrow rotation and the spinner as the pull moves through its states.
 * The setters change labels, colours, typeface and background, and a new label shows at once if
 * its old text is on screen.
 */
package com.norvitia.traffic.widget.pulltorefresh.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.widget.pulltorefresh.ILoadingLayout;

/**
 * The header (or footer) shown while a PullToRefreshBase is pulled: an arrow image, a progress
 * spinner, a label for the current state and an optional sub label (last update time). Its content
 * (fl_inner) has a fixed height in the layout, which is also the pull distance that triggers a
 * refresh.
 */
public class LoadingLayout implements ILoadingLayout {

	private View rootView;
	private View innerLayout;
	private ImageView headerImage;
	private ProgressBar headerProgress;
	private TextView headerText;
	private TextView subHeaderText;

	// 从底部上拉的布局箭头朝上
	private boolean fromEnd;

	/**
	 * Text shown for each state, chosen by fromEnd in the constructor and replaceable through the
	 * setters.
	 */
	private CharSequence pullLabel;
	private CharSequence refreshingLabel;
	private CharSequence releaseLabel;

	public LoadingLayout(Context context, boolean fromEnd) {
		this.fromEnd = fromEnd;
		// Inflated with no parent, so rootView's own layout attributes are dropped and the caller
		// sizes it; the child views below are looked up inside it.
		rootView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, null);
		innerLayout = rootView.findViewById(R.id.fl_inner);
		headerImage = (ImageView) rootView.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) rootView.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) rootView.findViewById(R.id.pull_to_refresh_text);
		subHeaderText = (TextView) rootView.findViewById(R.id.pull_to_refresh_sub_text);

		// 只露出一部分时，头部贴着列表的上沿，尾部贴着列表的下沿
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) innerLayout.getLayoutParams();
		lp.gravity = fromEnd ? Gravity.TOP : Gravity.BOTTOM;
		innerLayout.setLayoutParams(lp);

		if (fromEnd) {
			pullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
			refreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
			releaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
		} else {
			pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
			refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
			releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		}
		// Puts the row in its idle look: pull label shown, arrow visible and turned for the
		// direction, spinner gone.
		reset();
	}

	public View getView() {
		return rootView;
	}

	/**
	 * 内容高度(px)，即触发刷新所需的拉动距离
	 */
	public int getContentSize() {
		// Reads the height given in the layout, so fl_inner needs a fixed pixel height there;
		// MATCH_PARENT or WRAP_CONTENT would come back as their negative constants.
		return innerLayout.getLayoutParams().height;
	}

	public void pullToRefresh() {
		headerText.setText(pullLabel);
		// The header arrow sits at 0 degrees and the footer arrow at 180 while the pull is short
		// of the threshold; releaseToRefresh turns each one by half a turn.
		headerImage.setRotation(fromEnd ? 180 : 0);
	}

	public void releaseToRefresh() {
		headerText.setText(releaseLabel);
		headerImage.setRotation(fromEnd ? 0 : 180);
	}

	public void refreshing() {
		headerText.setText(refreshingLabel);
		// INVISIBLE keeps the arrow's space in the layout while the spinner takes over.
		headerImage.setVisibility(View.INVISIBLE);
		headerProgress.setVisibility(View.VISIBLE);
	}

	public void reset() {
		headerText.setText(pullLabel);
		headerImage.setVisibility(View.VISIBLE);
		headerImage.setRotation(fromEnd ? 180 : 0);
		headerProgress.setVisibility(View.GONE);
	}

	public void setHeaderBackground(Drawable background) {
		// Paints behind the whole inflated row, not only fl_inner.
		rootView.setBackgroundDrawable(background);
	}

	public void setTextColor(ColorStateList color) {
		headerText.setTextColor(color);
	}

	public void setSubTextColor(ColorStateList color) {
		subHeaderText.setTextColor(color);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		// 正显示旧文字时立即换成新的
		if (TextUtils.equals(headerText.getText(), this.pullLabel)) {
			headerText.setText(pullLabel);
		}
		this.pullLabel = pullLabel;
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		// Same swap as setPullLabel: the shown text changes only while it is the old refreshing
		// label.
		if (TextUtils.equals(headerText.getText(), this.refreshingLabel)) {
			headerText.setText(refreshingLabel);
		}
		this.refreshingLabel = refreshingLabel;
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		headerImage.setImageDrawable(drawable);
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		if (TextUtils.equals(headerText.getText(), this.releaseLabel)) {
			headerText.setText(releaseLabel);
		}
		this.releaseLabel = releaseLabel;
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		headerText.setTypeface(tf);
		subHeaderText.setTypeface(tf);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		subHeaderText.setText(label);
		// A null or empty label hides the second line instead of leaving a blank row.
		subHeaderText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}
}
