package com.obravia.android.core.view.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import com.obravia.android.core.R;
import com.obravia.android.core.view.ContextWrapperEdgeEffect;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * ViewPager that relays page-change events to several listeners, can block swiping, and can run a
 * carousel thread and a circular page layout.
 */
public class ObraviaViewPager extends ViewPager {

	private boolean mPagingEnabled = true;
	private Vector<OnPageChangeListener> mPageChangeListeners;
	private boolean mIsCircular = false;
	private long mCarouselDuration = 3000; // Duration for Carousel mode
	private boolean mCarouselMode = false; // Need to set to true in order to
											// activate
	private Thread mCarouselThread; // Thread start/stop is handled in
									// startCarouselMode, stopCarouselMode and
									// onDetachedFromWindow
	private ScrollerCustomDuration mScroller = null;
	private boolean mTouched = false;

	private int mEdgeColor = Color.WHITE;
	
	
	public ObraviaViewPager(Context context, AttributeSet attrs) {
		// The edge-glow colour is set through this wrapped context, so getContext() must stay a
		// ContextWrapperEdgeEffect for setEdgeEffectColor to work.
		super(new ContextWrapperEdgeEffect(context), attrs);
		init(context, attrs);
	}

	/**
	 * A circular ViewPager removes the first and last page from the pager and
	 * instead places the last page before the first and so on (opposite for the
	 * last page).
	 */
	public void setCircular() {
		mIsCircular = true;
	}

	/**
	 * Setting a listener via this method replaces the internal listener that
	 * relays events to the listeners added via addOnPageChangeListener.
	 * Therefore deprecating to inform the user.
	 */
	@Deprecated
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Any touch makes the carousel skip its next slide; slideNext clears the flag again.
		mTouched = true;
		return mPagingEnabled ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPagingEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	/**
	 * Controls whether onTouchEvent and onInterceptTouchEvent handle the
	 * user's swiping.
	 * 
	 * @param enabled
	 *            - page effectively scrollable or not
	 */
	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	public boolean isPagingEnabled() {
		return mPagingEnabled;
	}

	/**
	 * Listeners are kept in a Vector and called by the internal listener
	 * registered in init, instead of being passed to the ViewPager itself.
	 */
	public void addOnPageChangeListener(OnPageChangeListener listener) {
		mPageChangeListeners.add(listener);
	}

	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		mPageChangeListeners.remove(listener);
	}

	public void clearOnPageChangeListeners() {
		mPageChangeListeners.clear();
	}

	/**
	 * This method is provided as a duration mutator on the fly. It also starts
	 * the thread in case it did not exist yet. Wrong duration can crash your
	 * application!
	 */
	public void startCarouselMode(long durationMSeconds) {
		mCarouselMode = true;
		mCarouselDuration = durationMSeconds;
		if (mCarouselThread == null) {
			// The thread is created once; a later call only changes mCarouselMode and
			// mCarouselDuration, which the loop reads on each pass.
			mCarouselThread = new Thread() {
				@Override
				public void run() {
					while (mCarouselMode) {
						slideNext();
						try {
							// An interrupt from stopCarouselMode ends the sleep early; the loop
							// then exits because mCarouselMode is already false.
							Thread.sleep(mCarouselDuration);
						} catch (InterruptedException e) {
						}
					}
				}

				public void slideNext() {
           			if (!mTouched) {
					// Runs on the carousel thread and fails there if no adapter is set yet.
					final int numItems = getAdapter().getCount();
					final int currentItem = getCurrentItem();

					if (currentItem + 1 < numItems) {
						// Page changes are posted because setCurrentItem must run on the UI
						// thread.
						post(new Runnable() {
							@Override
							public void run() {
								setCurrentItem(currentItem + 1, true);
							}
						});
					} else {
						// After the last page the carousel wraps to page 0, e.g. with 5 pages it
						// goes 3 to 4, then 4 to 0.
						post(new Runnable() {
							@Override
							public void run() {
								setCurrentItem(0, true);
							}
						});
					}
           			}
					mTouched = false;                 	
				}
			};
			mCarouselThread.start();
		}
	}

	private void init(Context context, AttributeSet attrs) {
		// The scroller is swapped before anything else, so every scroll from here on uses
		// ScrollerCustomDuration.
		postInitViewPager();

		// enable paging on init of an ObraviaViewPager
		mPagingEnabled = true;

		mPageChangeListeners = new Vector<OnPageChangeListener>();
		// The single real listener fans out to mPageChangeListeners, which is why
		// setOnPageChangeListener is deprecated.
		super.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				for (OnPageChangeListener listener : mPageChangeListeners) {
					listener.onPageScrollStateChanged(state);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (mIsCircular) {
					// Jump from the extra edge pages to the matching real
					// page without animation

					int numPages = getAdapter().getCount();

					// With 5 real pages the circular size is 7: reaching position 6 jumps to 1,
					// and resting on 0 jumps to 5.
					if (position == numPages - 1) {
						setCurrentItem(1, false);

						for (OnPageChangeListener listener : mPageChangeListeners) {
							listener.onPageScrolled(1, positionOffset,
									positionOffsetPixels);
						}
					} else if (position == 0 && positionOffset == 0.0f) {
						setCurrentItem(numPages - 2, false);

						for (OnPageChangeListener listener : mPageChangeListeners) {
							listener.onPageScrolled(numPages - 2,
									positionOffset, positionOffsetPixels);
							// onPageSelected is only sent to the listeners in this branch, not
							// when jumping from the last edge page.
							listener.onPageSelected(numPages - 2);
						}
					} else {
						// normal operation, simply relay events to registered
						// listener
						for (OnPageChangeListener listener : mPageChangeListeners) {
							listener.onPageScrolled(position, positionOffset,
									positionOffsetPixels);
						}
					}

				} else {
					for (OnPageChangeListener listener : mPageChangeListeners) {
						listener.onPageScrolled(position, positionOffset,
								positionOffsetPixels);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				for (OnPageChangeListener listener : mPageChangeListeners) {
					listener.onPageSelected(position);
				}
			}
		});
		
		if (attrs != null) {
			// Only the edge colour is read from this styleable.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObraviaListView, 0, 0);
			mEdgeColor = a.getColor(R.styleable.ObraviaListView_edgeEffectColor, Color.WHITE);
			a.recycle();
		}
		
		// White is the default, so an explicit white attribute applies no colour.
		if (mEdgeColor != Color.WHITE)
			setEdgeEffectColor(mEdgeColor);
	}

	/**
	 * Replaces ViewPager's private scroller through reflection. If the fields can't be found, the
	 * failure is swallowed and mScroller stays null.
	 */
	private void postInitViewPager() {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class
					.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);

			mScroller = new ScrollerCustomDuration(getContext(),
					(Interpolator) interpolator.get(null));
			scroller.set(this, mScroller);
		} catch (Exception e) {
		}
	}

	/**
	 * Scroll factor is used to scale the page change animation duration.
	 */
	public void setScrollDurationFactor(double scrollFactor) {
		// Throws NullPointerException if the reflective scroller swap in postInitViewPager failed.
		mScroller.setScrollDurationFactor(scrollFactor);
	}

	public void setEdgeEffectColor(int edgeEffectColor) {
		((ContextWrapperEdgeEffect)getContext()).setEdgeEffectColor(edgeEffectColor);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// A pager taken off its screen stops its carousel, which would otherwise run on and keep
		// the view alive.
		stopCarouselMode();
		super.onDetachedFromWindow();
	}

	/**
	 * Stops background carousel thread if started.
	 */
	public void stopCarouselMode() {
		mCarouselMode = false;
		if (mCarouselThread != null) {
			mCarouselThread.interrupt();
			mCarouselThread = null;
		}
	}

	public Fragment getFragmentForIndex(FragmentManager fm, int index) {
		if (getAdapter() instanceof FragmentStatePagerAdapter) {
			return ((FragmentStatePagerAdapter) getAdapter()).getItem(index);
		} else {
			if (fm == null)
				return null;

			// The tag matches the one FragmentPagerAdapter gives its fragments, so this finds the
			// fragment that is already attached.
			Fragment fragment = fm.findFragmentByTag("android:switcher:"
					+ getId() + ":" + index);
			return fragment;
		}
	}

	/**
	 * Little helper to convert between REAL and CIRCULAR positions.
	 * 
	 * @see ObraviaViewPager#setCircular()
	 */
	public static class CircularAdapterHelper {
		/**
		 * Maps padded positions to 0-based real ones. With size 5: 6 gives 0, 0 gives 4, and 3
		 * gives 2.
		 */
		public static int toCircularPosition(int actualPosition,
				int actualAdapterSize) {
			actualPosition = (actualPosition == actualAdapterSize + 1) ? 1
					: actualPosition;
			actualPosition = (actualPosition == 0) ? actualAdapterSize
					: actualPosition;

			return actualPosition - 1;
		}

		public static int toRealPosition(int circularPosition) {
			return circularPosition + 1;
		}

		public static int toCircularSize(int actualSize) {
			return actualSize + 2;
		}
	}
}
