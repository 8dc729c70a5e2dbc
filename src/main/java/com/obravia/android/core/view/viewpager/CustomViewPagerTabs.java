/*
 * Draws a row of equal-width tab labels for an ObraviaViewPager and keeps a highlight and an
 * optional indicator bitmap in step with the pager's scroll. setAdapter inflates one TextView per
 * page, onMeasure sizes the strip and gives each label one tab width, and onDraw paints from the
 * position and offset that onPageScrolled records. A tap's x coordinate is turned into a tab index
 * and sent back to the pager. setAdapter, and the adapter's setViewPager, must run before page
 * events or touches arrive, because those handlers read both without null checks.
 */
package com.obravia.android.core.view.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravia.android.core.helper2.FontsHelper;

/**
 * Tab strip for an ObraviaViewPager. Tabs get equal widths, a highlight drawable follows the
 * scroll offset, and a tap picks a tab by its x position.
 */
public class CustomViewPagerTabs extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {

	private CustomViewPagerTabsAdapter mAdapter;
	/**
	 * One label per adapter page, indexed by page position; its selected state marks the current
	 * page.
	 */
	private TextView[] mTextViews;
	
	private Drawable mBackgroundDrawable;
	private Rect mRectBackground;
	private Drawable mHighlightDrawable;
	private Bitmap mIndicatorBitmap;
	private Rect mRectHighlight;

	private int mCurrentTab = 0;
	private int mNumTabs = 0;

	/**
	 * Last position and fraction reported by the pager; the highlight's left edge is (position +
	 * offset) * mTabWidth.
	 */
	private int mCurrentTabPosition = 0;
	private float mCurrentTabOffset = 0.0f;
	
	private boolean mDrawingPrepared = false; // When false, onDraw recomputes the drawing bounds first
	private int mTabWidth = 1; // Will be set on measure event
	private int mTabHeight = 1; // -- " --
	private int mAvailableWidth = 1; // -- " --
	private int mAvailableHeight = 1; // -- " --

	/**
	 * Tab height of this strip: setAdapter overwrites it with the last tab's layout height when
	 * that is a size in pixels.
	 */
	private int mTabLayoutHeight = 30;
	/**
	 * Preferred width per tab, used only when the width spec is not EXACTLY: four tabs under
	 * AT_MOST 300 give min(400, 300) = 300.
	 */
	private static final int TAB_WIDTH = 100;

	public CustomViewPagerTabs(Context context) {
		super(context);
		construct();
	}

	public CustomViewPagerTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}
	
	private void construct() {
		setOrientation(HORIZONTAL);
		setOnTouchListener(this);
		// Tab sizes are still 1 here, so this rectangle is only a placeholder until onDraw
		// rebuilds it.
		updateHighlightPosition(0, 0.0f);
		setWillNotDraw(false);
	}

	public void setBackgroundDrawable(int id) {
		// A failed lookup keeps the previous drawable, and a null drawable is simply not painted.
		try {
			mBackgroundDrawable = getResources().getDrawable(id);
		} catch (Exception e) {}
	}
	
	public void setHighlightDrawable(int id) {
		try {
			mHighlightDrawable = getResources().getDrawable(id);
		} catch (Exception e) {}		
	}

	public void setIndicatorDrawable(int id) {
		try {
			// A drawable that is not a BitmapDrawable throws ClassCastException, which is
			// swallowed and leaves the indicator unchanged.
			mIndicatorBitmap = ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
		} catch (Exception e) {}		
	}
	
	public void setAdapter(CustomViewPagerTabsAdapter adapter, int tabLayout) {
		mAdapter = adapter;
		
		mNumTabs = adapter.getCount();
		
		mTextViews = new TextView[mNumTabs];
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < mNumTabs; i++) {
			mTextViews[i] = (TextView) inflater.inflate(tabLayout, this, false);
			// Only the first label starts selected, matching mCurrentTab's initial 0.
			mTextViews[i].setSelected(i == 0);
			mTextViews[i].setText(adapter.getTitle(i));
			mTextViews[i].setTypeface(FontsHelper.get().getTypeface(0));
			// The view was inflated against this parent, so it carries LinearLayout params whose
			// height can be read below.
			addView(mTextViews[i]);
			// MATCH_PARENT and WRAP_CONTENT are negative and keep the previous height.
			if (mTextViews[i].getLayoutParams().height > 0)
				mTabLayoutHeight = mTextViews[i].getLayoutParams().height;
		}
	}
	
	private void updateHighlightPosition(int position, float offset) {
		mCurrentTabPosition = position;
		mCurrentTabOffset = offset;
		// Width 120, position 1, offset 0.5: the left edge is 180 and the right edge is 300. The
		// bottom stops above the indicator bitmap's height.
		float highlightPos = mCurrentTabPosition * mTabWidth + mCurrentTabOffset * mTabWidth;
		mRectHighlight = new Rect((int) highlightPos, 0, (int) highlightPos + mTabWidth, mTabHeight - (mIndicatorBitmap != null ? mIndicatorBitmap.getHeight() : 0));
	}
	
	private void prepareDraw() {
		// Integer division drops the remainder: five tabs in 302 px are 60 px each, and the
		// background is 300 px wide.
		mTabWidth = (mNumTabs == 0 ? 0 : mAvailableWidth / mNumTabs);
		mTabHeight = mAvailableHeight;

		int totalTabWidth = mTabWidth * mNumTabs;
		int totalHeight = mTabHeight - (mIndicatorBitmap != null ? mIndicatorBitmap.getHeight() : 0);
		mRectBackground = new Rect(0, 0, totalTabWidth, totalHeight);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mTabHeight = mTabLayoutHeight;
		for (int i = 0; i < mNumTabs; i++) {
			mTabHeight = Math.max(mTabHeight, mTextViews[i].getLayoutParams().height);
		}
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		
		mTabWidth = (mNumTabs == 0 ? 0 : getWidth()	/ mNumTabs);
		mTabHeight = getHeight();
		// prepareDraw replaces the sizes just taken from getWidth and getHeight, which reflect the
		// previous layout, with the measured mAvailable values.
		prepareDraw();
					
		for (int i = 0; i < mNumTabs; i++) {
			// Every label gets exactly one tab width and keeps its own height, so the horizontal
			// layout places them edge to edge.
			mTextViews[i].setLayoutParams(new LayoutParams(mTabWidth, mTextViews[i].getLayoutParams().height));
		}
		
		// Makes the next onDraw recompute the bounds once more before painting.
		mDrawingPrepared = false;
		
		invalidate();
	}

	private int measureWidth(int widthMeasureSpec) {
		int preferredWidth = (mAdapter != null ? mAdapter.getCount() : 0) * TAB_WIDTH;
		int width = getMeasurement(widthMeasureSpec, preferredWidth);
		
		mAvailableWidth = width;
		
		return width;
	}
	
	private int measureHeight(int heightMeasureSpec) {
		int preferredHeight = mTabLayoutHeight;
		if (mIndicatorBitmap != null)
			preferredHeight += mIndicatorBitmap.getHeight();
		int height = getMeasurement(heightMeasureSpec, preferredHeight);
		
		mAvailableHeight = height;
		
		return height;
	}

	/**
	 * EXACTLY takes the spec size, AT_MOST caps the preferred size at the spec size, and any other
	 * mode takes the preferred size.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;
		
		switch (MeasureSpec.getMode(measureSpec)) {
			case MeasureSpec.EXACTLY:
				measurement = specSize;
				break;
			
			case MeasureSpec.AT_MOST:
				measurement = Math.min(preferred, specSize);
				break;
			
			default:
				measurement = preferred;
				break;
		}
		
		return measurement;
	}
	
	/**
	 * This method is overridden to make custom drawing:
	 * It draws background AND highlighting, then the
	 * indicator bitmap below the current tab.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt on every draw, because mTabWidth may have changed since the last scroll event.
		updateHighlightPosition(mCurrentTabPosition, mCurrentTabOffset);
		
		if (!mDrawingPrepared) {
			prepareDraw();
			mDrawingPrepared = true;
		}
			
		// The labels are child views drawn after onDraw, so they appear over the background and
		// highlight.
		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setBounds(mRectBackground);
			mBackgroundDrawable.draw(canvas);
		}

		if (mHighlightDrawable != null) {
			mHighlightDrawable.setBounds(mRectHighlight);
			mHighlightDrawable.draw(canvas);
		}
		
		super.onDraw(canvas);
		
		if (mIndicatorBitmap != null) {
			int imgWidth = mIndicatorBitmap.getWidth();
			int imgHeight = mIndicatorBitmap.getHeight();
			
			// Width 120, position 2, offset 0: the centre is at 300. The bitmap's bottom sits on
			// the strip's bottom.
			int imgCenterX = (int) (mCurrentTabPosition * mTabWidth + mCurrentTabOffset * mTabWidth + mTabWidth/2);
			
			canvas.drawBitmap(mIndicatorBitmap, imgCenterX - imgWidth / 2, mTabHeight - imgHeight, new Paint());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		updateHighlightPosition(position, positionOffset);
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentTab = position;
		for (int i = 0 ; i < mNumTabs; i++)
			mTextViews[i].setSelected(mCurrentTab == i);
		
		// With paging disabled, the highlight is set straight onto the chosen tab with no offset;
		// it shows at the next draw.
		if (!mAdapter.getViewPager().isPagingEnabled())
			updateHighlightPosition(position, 0.0f);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for ACTION_DOWN keeps the gesture coming to this listener until
		// ACTION_UP. Other actions are not consumed.
		boolean eventHandled = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
				
			case MotionEvent.ACTION_UP:
				ObraviaViewPager vp = mAdapter.getViewPager();
				if (vp != null) {
    				float eventX = event.getX();
    				// Width 120, x 250: the overlap is 10, evenTabX is 240, and the selected tab
    				// is 2.
    				float overlap = eventX % mTabWidth;
    				float evenTabX = eventX - overlap;
    				int selectedTab = (int) (evenTabX / mTabWidth);

	    			// The pager animates to the tapped page only while paging is enabled.
	    			vp.setCurrentItem(selectedTab, mAdapter.getViewPager().isPagingEnabled());
				}
				
				break;

			default:
				eventHandled = false;
		}
		
		return eventHandled;
	}
	
	/**
	 * Adds a title per page and a reference to the pager that the strip drives.
	 */
	public static abstract class CustomViewPagerTabsAdapter extends FragmentPagerAdapter {

		private ObraviaViewPager mViewPager;

		public CustomViewPagerTabsAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		public abstract String getTitle(int postion);
		
		public void setViewPager(ObraviaViewPager viewpager) {
			mViewPager = viewpager;
		}

		public ObraviaViewPager getViewPager() {
			return mViewPager;
		}
		
	}
	
}
