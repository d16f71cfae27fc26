/*
 * Wraps an AdapterView in a vertical layout, with an inflated header above it and a footer below.
 * All three move together by changing only the header's top margin. Pulling down while the list is
 * at its top slides the header into view; pulling up at the bottom shifts everything up to reveal
 * the footer. Releasing past the threshold pins that view and calls its listener, which must later
 * call the matching complete method. Releasing short snaps back. A direction is intercepted only
 * when its listener is set.
 */
package cn.allezo.meet.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.meet.R;

/**
 * 下拉刷新、上拉加载：包住一个网格，顶部时下拉回调 onHeaderRefresh，底部时上拉回调 onFooterRefresh
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * mPullState holds one of these two values, or 0 when no pull is in progress.
	 */
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View mHeaderView;
	private View mFooterView;
	/**
	 * Taken from the inflated layout params, so the header and footer layouts must declare fixed
	 * pixel heights.
	 */
	private int mHeaderHeight;
	private int mFooterHeight;
	private AdapterView<?> mAdapterView;
	private float mLastY;
	private int mPullState;
	private final int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderHeight = mHeaderView.getLayoutParams().height;
		// The header goes first and the footer last, around the children declared in XML.
		addView(mHeaderView, 0);
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterHeight = mFooterView.getLayoutParams().height;
		addView(mFooterView);
		// The last AdapterView child wins. With none, pulls are never intercepted.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		// Starts with the header hidden above the top edge.
		setHeaderTopMargin(-mHeaderHeight);
	}

	private void setHeaderTopMargin(int margin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = margin;
		mHeaderView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	private boolean isAtTop() {
		// An empty list, or one not yet laid out, counts as being at the top.
		View first = mAdapterView.getChildAt(0);
		return mAdapterView.getCount() == 0 || first == null
				|| (mAdapterView.getFirstVisiblePosition() == 0 && first.getTop() >= mAdapterView.getPaddingTop());
	}

	private boolean isAtBottom() {
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		// A list with no children also counts as being at the bottom.
		return last == null || (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
				&& last.getBottom() <= mAdapterView.getHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Only the down event records the start point, so intercept decisions measure the
			// whole drag from there.
			mLastY = e.getRawY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && mAdapterView != null) {
			float deltaY = e.getRawY() - mLastY;
			// The drag must exceed the touch slop: with a 24 px slop, a 25 px drag is taken.
			if (deltaY > mTouchSlop && isAtTop() && mOnHeaderRefreshListener != null) {
				mPullState = PULL_DOWN;
				return true;
			}
			if (deltaY < -mTouchSlop && isAtBottom() && mOnFooterRefreshListener != null) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// From here each move updates mLastY, so deltas become per-event.
				float deltaY = e.getRawY() - mLastY;
				mLastY = e.getRawY();
				// The content moves half the finger travel: a 60 px drag moves it 30 px.
				int margin = (int) (getHeaderTopMargin() + deltaY / 2);
				if (mPullState == PULL_DOWN) {
					// The header can never go above its hidden position. A margin of 0 or more
					// means it is fully shown and a release will refresh.
					margin = Math.max(-mHeaderHeight, margin);
					setLabel(mHeaderView, R.id.pull_to_refresh_text, margin >= 0
							? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
				} else if (mPullState == PULL_UP) {
					// Content can never move down past its resting spot. The footer is fully shown
					// once the margin reaches minus the header height minus the footer height: a
					// 100 px header and 80 px footer give -180.
					margin = Math.min(-mHeaderHeight, margin);
					setLabel(mFooterView, R.id.pull_to_load_text, margin <= -mHeaderHeight - mFooterHeight
							? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
				}
				setHeaderTopMargin(margin);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int top = getHeaderTopMargin();
				// On release, a pull past its threshold pins the view. Anything else, including a
				// cancel, snaps back to the hidden position.
				if (mPullState == PULL_DOWN && top >= 0) {
					headerRefreshing();
				} else if (mPullState == PULL_UP && top <= -mHeaderHeight - mFooterHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderHeight);
				}
				// Cleared so the next gesture must be intercepted again before it moves anything.
				mPullState = 0;
				return true;
		}
		return super.onTouchEvent(e);
	}

	private void setLabel(View parent, int id, int text) {
		((TextView) parent.findViewById(id)).setText(text);
	}

	private void showProgress(View parent, int image, int progress, boolean refreshing) {
		parent.findViewById(image).setVisibility(refreshing ? View.GONE : View.VISIBLE);
		parent.findViewById(progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	private void headerRefreshing() {
		// Pins the header fully in view and swaps the arrow for the progress view before calling
		// back, so the listener runs with the refreshing state already shown.
		setHeaderTopMargin(0);
		setLabel(mHeaderView, R.id.pull_to_refresh_text, R.string.pull_to_refresh_refreshing_label);
		showProgress(mHeaderView, R.id.pull_to_refresh_image, R.id.pull_to_refresh_progress, true);
		mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		// Keeps the content shifted up by the footer height, so the footer stays in view while
		// loading.
		setHeaderTopMargin(-mHeaderHeight - mFooterHeight);
		setLabel(mFooterView, R.id.pull_to_load_text, R.string.pull_to_refresh_footer_refreshing_label);
		showProgress(mFooterView, R.id.pull_to_load_image, R.id.pull_to_load_progress, true);
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/** 刷新结束，收起头部 */
	public void onHeaderRefreshComplete() {
		// Restores the hidden position, the label and the arrow image. Nothing else ends the
		// refreshing state, so the listener must call this.
		setHeaderTopMargin(-mHeaderHeight);
		setLabel(mHeaderView, R.id.pull_to_refresh_text, R.string.pull_to_refresh_pull_label);
		showProgress(mHeaderView, R.id.pull_to_refresh_image, R.id.pull_to_refresh_progress, false);
	}

	/** 加载结束，收起底部 */
	public void onFooterRefreshComplete() {
		// The resting margin is the same for both ends: the header is hidden and the list sits at
		// the top.
		setHeaderTopMargin(-mHeaderHeight);
		setLabel(mFooterView, R.id.pull_to_load_text, R.string.pull_to_refresh_footer_pull_label);
		showProgress(mFooterView, R.id.pull_to_load_image, R.id.pull_to_load_progress, false);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
