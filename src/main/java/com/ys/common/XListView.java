/*
 * ListView with pull-down refresh, plus load-more by pulling up or tapping the footer. The
 * constructor adds a header whose content height follows the finger; the footer is added once,
 * when the first adapter is set. onTouchEvent tracks the drag, switches the hint texts, and on
 * release calls onRefresh or onLoadMore once the pull passes mPullDistance. mPullRefreshing and
 * mPullLoading block repeat triggers until the owner calls stopRefresh or stopLoadMore.
 */
package com.ys.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmerix.R;

/**
 * 下拉刷新、上拉加载更多的ListView：固定有一个头部行（点击位置需减1），底部行只添加一次。
 */
public class XListView extends ListView {

	/** 刷新、加载更多的回调 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * The finger's movement is divided by this value, so the header grows more slowly than the
	 * drag.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 拉动阻尼
	private static final int PULL_DP = 50; // 触发刷新/加载的距离

	private IXListViewListener mListViewListener;
	private View mHeaderContent, mHeaderArrow, mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	private View mFooterView, mFooterProgress;
	private TextView mFooterHint;
	private boolean mPullLoadEnable = false;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;
	private boolean mFooterAdded = false;
	/**
	 * -1 means no gesture is being tracked; set on down, reset on release.
	 */
	private float mLastY = -1, mStartY = -1;
	private int mPullDistance;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Threshold in pixels: at density 2.0 the 50 dp distance becomes 100 px.
		mPullDistance = (int) (PULL_DP * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// The header starts collapsed and only gets height while it is pulled or refreshing.
		setHeaderHeight(0);
		addHeaderView(header);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// On older Android versions footers must be added before setAdapter; the flag stops a
		// second setAdapter call from adding the footer again.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		// GONE hides the footer, but its row still counts in getCount.
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
			showHeaderState(R.string.xlistview_header_hint_normal, false);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void showHeaderState(int hint, boolean loading) {
		mHeaderHint.setText(hint);
		mHeaderArrow.setVisibility(loading ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void startLoadMore() {
		// Ignored while disabled or while a load is running, so a tap and a drag can't start two
		// loads.
		if (!mPullLoadEnable || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = mStartY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Starts tracking from the first move if no down event was seen.
			if (mLastY == -1) {
				mLastY = mStartY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int height = mHeaderContent.getLayoutParams().height;
			// The header grows while the list is at the top and is either already open or the
			// finger moves down. Moving up shrinks it, and setHeaderHeight clamps it at 0. For
			// example, a 90 px downward move adds 50 px.
			if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				setHeaderHeight((int) (height + deltaY / OFFSET_RADIO));
				// The hint is chosen from the height before this move, so it switches one event
				// late.
				showHeaderState(height > mPullDistance ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal, false);
			} else if (mPullLoadEnable && !mPullLoading && getLastVisiblePosition() == getCount() - 1) {
				mFooterHint.setText(mStartY - mLastY > mPullDistance ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		// Up, cancel and every other action are handled as a release.
		default:
			// Releasing with the header taller than mPullDistance starts a refresh and leaves the
			// header open until stopRefresh.
			if (mLastY != -1 && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& mHeaderContent.getLayoutParams().height > mPullDistance) {
				mPullRefreshing = true;
				showHeaderState(R.string.xlistview_header_hint_loading, true);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
				// A load starts when the finger ends more than mPullDistance above where it went
				// down and the last row is visible.
				if (mLastY != -1 && mStartY - ev.getRawY() > mPullDistance
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}
			mLastY = -1;
			break;
		}
		// The event is always passed on, so the list still scrolls normally.
		return super.onTouchEvent(ev);
	}
}
