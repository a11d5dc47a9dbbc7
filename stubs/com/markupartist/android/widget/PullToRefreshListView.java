/* Stand-in for markupartist's PullToRefreshListView (not to be had here): a ListView with a
 * pull-to-refresh header row at position 0. Tapping that row, or dragging down from the top of the
 * list by more than the header's height, shows the refreshing text and calls the OnRefreshListener;
 * onRefreshComplete puts the idle text back. Written from the app's calls. */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public static final String PULL_LABEL = "Povuci za osvježavanje";
	public static final String REFRESHING_LABEL = "Osvježavanje...";

	private TextView mHeader;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	/** Y of the ACTION_DOWN of a drag that started with the top row shown, else -1. */
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(padding, padding, padding, padding);
		mHeader.setText(PULL_LABEL);
		addHeaderView(mHeader, null, true);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/** Back to the idle header text. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setText(PULL_LABEL);
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	private void refresh() {
		mRefreshing = true;
		mHeader.setText(REFRESHING_LABEL);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/** The header row refreshes; it never reaches the app's OnItemClickListener. */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (position < getHeaderViewsCount()) {
			refresh();
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startDrag(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(ev);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && getFirstVisiblePosition() == 0 && ev.getY() - mDownY > pullDistance()) {
				mDownY = -1;
				refresh();
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				mDownY = -1;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startDrag(MotionEvent ev) {
		mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
	}

	/** The header's height, or 48dp while it has not been laid out. */
	private float pullDistance() {
		return Math.max(mHeader.getHeight(), 48 * getResources().getDisplayMetrics().density);
	}
}
