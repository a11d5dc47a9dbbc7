/* Stand-in for aphidmobile's FlipViewController (not to be had here): shows the adapter's view for
 * the current page as its one child and moves one page on a swipe or fling (up/left = next,
 * down/right = previous), telling the ViewFlipListener. No flip animation: the bitmap format is only
 * kept. Taps are not intercepted, so they reach the page's own listeners. Written from the app's
 * calls. */
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class FlipViewController extends FrameLayout {

	public interface ViewFlipListener {
		void onViewFlipped(View view, int position);
	}

	private Adapter mAdapter;
	private int mPosition;
	private View mPage;
	private boolean mBinding;
	private ViewFlipListener mOnViewFlipListener;
	private Bitmap.Config mAnimationBitmapFormat = Bitmap.Config.ARGB_8888;

	private final GestureDetector mGestureDetector;
	private final int mTouchSlop;
	private final float mSwipeDistance;
	private float mDownX;
	private float mDownY;
	private boolean mFlung;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			bindPage();
		}

		@Override
		public void onInvalidated() {
			bindPage();
		}
	};

	public FlipViewController(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mSwipeDistance = 48 * context.getResources().getDisplayMetrics().density;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mFlung = true;
				boolean next = Math.abs(velocityY) >= Math.abs(velocityX) ? velocityY < 0 : velocityX < 0;
				return flip(next ? 1 : -1);
			}
		});
	}

	public void setOnViewFlipListener(ViewFlipListener onViewFlipListener) {
		mOnViewFlipListener = onViewFlipListener;
	}

	public void setAnimationBitmapFormat(Bitmap.Config format) {
		mAnimationBitmapFormat = format;
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int activeIndex) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mPage = null;
		removeAllViews();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		setSelection(activeIndex);
	}

	public int getSelectedItemPosition() {
		return mPosition;
	}

	/** Shows the page at position (kept within the adapter's pages); no ViewFlipListener call. */
	public void setSelection(int position) {
		mPosition = position;
		bindPage();
	}

	/** Binds the page again if it is the one shown; ignored while that page is being bound. */
	public void refreshPage(int position) {
		if (position == mPosition && !mBinding) {
			bindPage();
		}
	}

	/** The view of the page shown, or null when there is none. */
	public View getSelectedView() {
		return mPage;
	}

	private void bindPage() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			mPosition = 0;
			mPage = null;
			removeAllViews();
			return;
		}
		mPosition = Math.max(0, Math.min(mPosition, count - 1));
		mBinding = true;
		View page;
		try {
			page = mAdapter.getView(mPosition, mPage, this);
		} finally {
			mBinding = false;
		}
		if (page != mPage) {
			removeAllViews();
			addView(page);
			mPage = page;
		}
	}

	private boolean flip(int delta) {
		int position = mPosition + delta;
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return false;
		}
		mPosition = position;
		bindPage();
		if (mOnViewFlipListener != null) {
			mOnViewFlipListener.onViewFlipped(mPage, mPosition);
		}
		return true;
	}

	private void track(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mFlung = false;
		}
		mGestureDetector.onTouchEvent(ev);
	}

	/** Takes the gesture over from the page once it moves farther than a tap. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mFlung) {
			// A slow swipe: no fling, but far enough.
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			if (Math.max(Math.abs(dx), Math.abs(dy)) > mSwipeDistance) {
				flip((Math.abs(dy) >= Math.abs(dx) ? dy < 0 : dx < 0) ? 1 : -1);
			}
		}
		return true;
	}
}
