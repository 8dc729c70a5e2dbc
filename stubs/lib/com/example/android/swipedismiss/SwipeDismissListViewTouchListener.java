// Stand-in for the Android sample's swipe-to-dismiss helper (com.example.android.swipedismiss): a row
// dragged sideways past a third of the list width, or flung sideways, is reported as dismissed;
// otherwise it slides back.
package com.example.android.swipedismiss;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Unlike the Android sample helper, a row counts as dismissed past a third of the list width
 * instead of half. Once slid out, the row is put straight back and reported on its own, whereas
 * the sample shrinks the row's height to nothing and then reports all pending positions together,
 * sorted from last to first.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	private static final long ANIMATION_TIME = 200;

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int position, View dismissedView);
	}

	private final ListView mListView;
	private final OnDismissCallback mCallback;
	private final int mMinFlingVelocity;
	private final int mTouchSlop;

	private boolean mPaused;
	private View mDownView;
	private int mDownPosition;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback, int minFlingVelocity) {
		mListView = listView;
		mCallback = callback;
		mMinFlingVelocity = minFlingVelocity;
		mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/** Pauses swiping while the list is being scrolled by touch. */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mPaused) {
				return false;
			}
			mDownView = findChildAt((int) event.getX(), (int) event.getY());
			if (mDownView != null) {
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mDownPosition = mListView.getPositionForView(mDownView);
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mVelocityTracker == null || mPaused) {
				break;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			if (!mSwiping && Math.abs(deltaX) > mTouchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
				mSwiping = true;
				mListView.requestDisallowInterceptTouchEvent(true);
				// The list gets a cancel, so the row is neither clicked nor scrolled.
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				mListView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mListView.getWidth()));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null) {
				break;
			}
			if (mSwiping) {
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				float deltaX2 = event.getRawX() - mDownX;
				float velocityX = mVelocityTracker.getXVelocity();
				// This fling has no upper speed limit, whereas the sample also requires the speed
				// to stay at or below the system's maximum fling velocity.
				boolean fling = Math.abs(velocityX) >= mMinFlingVelocity
						&& Math.abs(velocityX) > Math.abs(mVelocityTracker.getYVelocity())
						&& (velocityX < 0) == (deltaX2 < 0);
				if (Math.abs(deltaX2) > mListView.getWidth() / 3 || fling) {
					dismiss(mDownView, mDownPosition, deltaX2 < 0);
				} else {
					slideBack(mDownView);
				}
			}
			reset();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null) {
				break;
			}
			if (mSwiping) {
				slideBack(mDownView);
			}
			reset();
			break;
		}
		return false;
	}

	private View findChildAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	/** Slides the row out, puts it back in place and then reports it to the callback. */
	private void dismiss(final View row, final int position, boolean toLeft) {
		float width = mListView.getWidth();
		row.animate().translationX(toLeft ? -width : width).alpha(0f).setDuration(ANIMATION_TIME)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						row.setTranslationX(0f);
						row.setAlpha(1f);
						mCallback.onDismiss(mListView, position, row);
					}
				});
	}

	private void slideBack(View row) {
		row.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_TIME);
	}

	private void reset() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownView = null;
		mSwiping = false;
	}
}
