/*
 * Keeps the current page index, set from page-change callbacks or setCurrentItem, and redraws on
 * each change; its measured size follows the adapter's page count. Scroll, selection and
 * scroll-state events are passed on to at most one outside listener. setViewPager must run before
 * setCurrentItem, which calls the pager directly.
 */
package com.obravia.android.core.view.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one short line per page of a ViewPager, centred in the view; the line of the current page
 * is drawn in the selected colour.
 */
public class LinePageIndicator extends View implements PageIndicator {

	private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 12dp line and 4dp gap in pixels: density 2 gives 24 and 8.
	 */
	private final float mLineWidth;
	private final float mGapWidth;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public LinePageIndicator(Context context) {
		this(context, null);
	}

	public LinePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		float density = getResources().getDisplayMetrics().density;
		mLineWidth = 12 * density;
		mGapWidth = 4 * density;

		mPaintUnselected.setColor(Color.LTGRAY);
		// Both strokes are 2dp thick; measureHeight takes this thickness as the content height.
		mPaintUnselected.setStrokeWidth(2 * density);
		mPaintSelected.setColor(Color.WHITE);
		mPaintSelected.setStrokeWidth(2 * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		final int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}

		// Worked case at density 1, 3 pages, content width 100: lineAndGap 16, indicatorWidth
		// 3*16-4 = 44, offset (100-44)/2 = 28, so lines span 28-40, 44-56 and 60-72 past the left
		// padding. Narrower content gives a negative offset and the lines are clipped evenly at
		// both sides.
		final float lineAndGap = mLineWidth + mGapWidth;
		final float indicatorWidth = count * lineAndGap - mGapWidth;
		final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		final float verticalOffset = getPaddingTop() + contentHeight / 2.0f;
		final float horizontalOffset = getPaddingLeft() + (contentWidth - indicatorWidth) / 2.0f;

		for (int i = 0; i < count; i++) {
			float dx1 = horizontalOffset + i * lineAndGap;
			float dx2 = dx1 + mLineWidth;
			// A current page outside 0..count-1 leaves every line unselected.
			canvas.drawLine(dx1, verticalOffset, dx2, verticalOffset, (i == mCurrentPage) ? mPaintSelected : mPaintUnselected);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// Without an adapter there is no count, so the spec size is taken as it is.
		if (specMode == MeasureSpec.EXACTLY || mViewPager == null || mViewPager.getAdapter() == null) {
			return specSize;
		}
		final int count = mViewPager.getAdapter().getCount();
		// Same span as indicatorWidth in onDraw, plus the horizontal padding, rounded up.
		int result = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * mLineWidth + (count - 1) * mGapWidth);
		// AT_MOST caps the width; UNSPECIFIED keeps the computed one.
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		// Density 2 gives 4 pixels plus the vertical padding.
		int result = (int) Math.ceil(mPaintSelected.getStrokeWidth() + getPaddingTop() + getPaddingBottom());
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * An ObraviaViewPager relays its page changes to listeners added with addOnPageChangeListener,
	 * so the indicator joins those instead of replacing the relay.
	 */
	@Override
	public void setViewPager(ViewPager viewPager) {
		// Returning on the same pager keeps the indicator from joining its listeners twice.
		if (mViewPager == viewPager) {
			return;
		}
		mViewPager = viewPager;
		if (viewPager instanceof ObraviaViewPager) {
			((ObraviaViewPager) viewPager).addOnPageChangeListener(this);
		} else {
			// A listener set on a plain pager earlier is replaced; one handed to the indicator's
			// setOnPageChangeListener still gets the events through the methods below.
			viewPager.setOnPageChangeListener(this);
		}
		// Taken now, so the first draw highlights the right line without waiting for a callback.
		mCurrentPage = viewPager.getCurrentItem();
		// Layout is requested because the measured width depends on the page count.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// The pager may call onPageSelected back with the same index; mCurrentPage is also set
		// here directly.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Holds one listener; a later call replaces it and null stops forwarding.
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// To be called when the page count changes, since neither the size nor the lines update
		// otherwise.
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Swipes change the highlighted line only through this callback.
		mCurrentPage = position;
		invalidate();

		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
