/*
 * Adds a pull-down header and a pull-up footer to a ListView, both driven from onTouchEvent. While
 * the finger moves, its travel divided by OFFSET_RADIO grows the header's content height at the
 * top or the footer's bottom margin at the bottom. On release, a pull past the threshold starts a
 * refresh or a load-more and reports it to the IXListViewListener. mPullRefreshing and
 * mPullLoading stop a second start until stopRefresh or stopLoadMore clears them. Load-more starts
 * disabled, with the footer hidden, until setPullLoadEnable(true).
 */
package com.norvitia.traffic.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvitia.traffic.R;

/**
 * ListView with a pull-down-to-refresh header and a load-more footer. The header is the list's
 * first row (position 0), the footer its last. Pulling the header open past its height and letting
 * go calls onRefresh(); pulling the footer up, or tapping it, calls onLoadMore() when loading more
 * is enabled. stopRefresh() / stopLoadMore() close them again.
 */
public class XListView extends ListView {

	// 手指移动距离与头部拉开距离之比
	private final static float OFFSET_RADIO = 1.8f;
	// 上拉超过此距离(dp)松手即加载更多
	private final static int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * These states are shared by setHeaderState and setFooterState and only choose which icons and
	 * texts show.
	 */
	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_LOADING = 2;

	/**
	 * -1 means no gesture is being tracked; a release resets it to this value.
	 */
	private float mLastY = -1;

	private IXListViewListener mListViewListener;

	// 头部
	private View mHeaderContent;
	private ImageView mArrowImageView;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHintTextView;
	private TextView mHeaderTimeView;
	// 头部内容的高度(布局中固定)，拉开超过它松手即刷新
	private int mHeaderViewHeight;
	/**
	 * Set by startRefresh and cleared by stopRefresh. While it is set, the header stays open at
	 * mHeaderViewHeight and dragging does not change its state text.
	 */
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHintView;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * The load-more threshold in pixels; 50 dp at density 3.0 is 150 px.
	 */
	private int mPullLoadMoreDelta;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View headerView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = headerView.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintTextView = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		// The layout's fixed height must be read before setHeaderVisibleHeight(0) overwrites the
		// same layout params.
		mHeaderViewHeight = mHeaderContent.getLayoutParams().height;
		setHeaderVisibleHeight(0);
		addHeaderView(headerView);

		View footerView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// Tapping the footer follows the same path as a pull; startLoadMore ignores it while
		// disabled or already loading.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView);

		mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * context.getResources().getDisplayMetrics().density);
		setPullLoadEnable(false);
	}

	/**
	 * 是否可以上拉(点击)加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterContent.setVisibility(View.GONE);
		} else {
			// Enabling again clears mPullLoading, so a load still running is no longer tracked.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void stopRefresh() {
		// Does nothing when no refresh is running, so extra calls do no harm.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	/**
	 * 加载更多结束
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * 设置头部显示的上次刷新时间
	 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose ACTION_DOWN never arrived here, so the first delta is 0 rather
		// than measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down the screen.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// At the top, the header opens further when the finger moves down, or shrinks when it
			// is already open and the finger moves up. A 36 px move down grows it by 36 / 1.8 = 20
			// px.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：打开头部
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 在底部上拉：拉高底部
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Any other action counts as a release: UP, CANCEL and also pointer changes.
		default:
			// 松手
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				// A pull past the full header height starts a refresh. Any other release collapses
				// the header, or returns it to full height while a refresh is already running.
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderViewHeight) {
					startRefresh();
				} else {
					resetHeaderHeight();
				}
			}
			if (getFooterBottomMargin() > 0) {
				// Past mPullLoadMoreDelta a load starts; in every case the margin drops back to 0.
				if (mEnablePullLoad && getFooterBottomMargin() > mPullLoadMoreDelta) {
					startLoadMore();
				}
				setFooterBottomMargin(0);
			}
			break;
		}
		// The list still gets every event, so normal scrolling keeps working.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		// The flag is set before resetHeaderHeight so that the header stays at full height rather
		// than closing.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		resetHeaderHeight();
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Returns early so that a tap or pull during a load does not call onLoadMore twice.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void updateHeaderHeight(float delta) {
		// The cast truncates toward zero, so a move of 0.9 px adds nothing; a negative sum is
		// clamped to 0 by the setter.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
		}
		// 拉动头部时列表停在顶部
		setSelection(0);
	}

	// 刷新中保留头部内容的高度，否则完全收起
	private void resetHeaderHeight() {
		setHeaderVisibleHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}

	private int getHeaderVisibleHeight() {
		// The content's layout height serves as the header's visible height.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// The cast requires the header content to sit in a LinearLayout; heights below 0 are
		// stored as 0.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// LOADING shows the spinner in place of the arrow; READY turns the arrow by 180 degrees.
		mArrowImageView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// 松手即刷新时箭头朝上
		mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
		if (state == STATE_READY) {
			mHeaderHintTextView.setText(R.string.xlistview_header_hint_ready);
		} else if (state == STATE_LOADING) {
			mHeaderHintTextView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHintTextView.setText(R.string.xlistview_header_hint_normal);
		}
	}

	private void updateFooterHeight(float delta) {
		// The state is chosen from the unclamped sum, while the stored margin is clamped at 0.
		int height = getFooterBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			setFooterState(height > mPullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
		}
		setFooterBottomMargin(height);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		// Assumes a LinearLayout parent, as setHeaderVisibleHeight does.
		lp.bottomMargin = Math.max(0, margin);
		mFooterContent.setLayoutParams(lp);
	}

	private void setFooterState(int state) {
		// The footer swaps its hint for the spinner only while loading; NORMAL and LOADING both
		// set the normal hint text.
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mFooterHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mFooterHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Both callbacks run on the thread that handles touch or clicks. The list stays in its
		 * loading state until stopRefresh or stopLoadMore is called.
		 */
		public void onRefresh();

		public void onLoadMore();
	}
}
