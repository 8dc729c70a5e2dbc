package com.obravia.android.viewgroup;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.obravia.android.core.helper2.LogcatHelper;

/**
 * A framelayout that can change it's size with an animation.
 */
public class AnimationFramelayout extends FrameLayout {
	/**
	 * Main log tag
	 */
	private final static String TAG = "obravia_animation_framelayout";

	/**
	 * This is the default param set in the XML definition
	 */
	private int mLayoutParamsHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * This is the initial height of the layout computed with the WRAP_CONTENT feature
	 */
	private Integer mInitialHeight = null;

	/**
	 * This is the animation status for this view
	 */
	private boolean mIsAnimating = false;

	/**
	 * Whether the automatic size animation is enabled
	 */
	private boolean mEnabled = true;

	/**
	 * Size animation waiting for the view's running animation to end
	 */
	private Animation mPendingSizeAnimation = null;

	/**
	 * Basic constructor
	 *
	 * @param context The context
	 */
	public AnimationFramelayout(Context context) {
		super(context);
	}

	/**
	 * Basic constructor
	 *
	 * @param context The context
	 * @param attrs   XML attributes
	 */
	public AnimationFramelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Basic constructor
	 *
	 * @param context  The context
	 * @param attrs    XML attributes
	 * @param defStyle The theme style
	 */
	public AnimationFramelayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Standard measure for view
	 *
	 * @param widthMeasureSpec  This is the preferred width
	 * @param heightMeasureSpec This is the preferred height value
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size animation runs only when enabled and on API 14 or later; every other path is a
		// plain measure.
		if (mEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!mIsAnimating) {
					// If there isn't an initial height then do a first measure and save
					// the generated height
					if (mInitialHeight == null) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);

						// Save a measurement to compare later measurements against
						mInitialHeight = getMeasuredHeight();
					} else {
						// If there's an initial height then check if this value
						// has changed, if yes then start an animation with the old value and the new value
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);

						// Each branch below still calls super.onMeasure first, so getMeasuredWidth
						// and getMeasuredHeight are valid afterwards.
						if (getMeasuredHeight() != mInitialHeight) {
							// If there's a current animation that's still running
							// then redo another measure
							if (mIsAnimating) {
								super.onMeasure(widthMeasureSpec, heightMeasureSpec);
							} else {
								int measuredHeight = getMeasuredHeight();
								int measuredWidth = getMeasuredWidth();

								// Holding the old height only happens when no other animation is
								// running, so the view does not jump before the resize starts.
								if (getAnimation() == null || getAnimation().hasEnded()) {
									LogcatHelper.get().d(TAG, "Forcing the same size !");

									// Avoid the size change and force the same size
									setMeasuredDimension(getMeasuredWidth(), mInitialHeight);
								}

								// Animates from the saved initial height to the newly measured
								// height.
								animateSizeChange(measuredWidth, measuredHeight, measuredWidth, mInitialHeight);
							}
						} else {
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					}
				} else {
					// If the current view is animating just grab the current size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Older platforms just use the standard measurement
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();

		if (mPendingSizeAnimation != null) {
			Animation sizeAnimation = mPendingSizeAnimation;
			mPendingSizeAnimation = null;
			invalidate();
			// Starts the size animation only after the running animation has ended, so
			// the two do not overlap.
			startAnimation(sizeAnimation);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Save the default params from UI design
		mLayoutParamsHeight = getLayoutParams().height;
	}

	/**
	 * oldh is the start height and h is the end; the width arguments are not used.
	 */
	private void animateSizeChange(final int w, final int h, final int oldw, final int oldh) {
		// Fire this event only if there's no animation running
		if (!mIsAnimating) {
			// Example: h = 300 and oldh = 200 give diff = 100; at interpolatedTime 0.5 the height
			// is 250.
			final int diff = h - oldh;

			// Create a new animation that changes the height of this view
			final Animation sizeAnimation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if (mIsAnimating) {
						// Writing a fixed pixel height overrides WRAP_CONTENT until onAnimationEnd
						// restores it.
						getLayoutParams().height = (int) (oldh + (diff * interpolatedTime));

						// Force a layout because the animation will be fired
						// outside the standard layout box/callback
						requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};

			// Set the size change duration basing on the size, the bigger is oldh,
			// the longer is the animation itself
			sizeAnimation.setDuration((int) (oldh / getContext().getResources().getDisplayMetrics().density));

			// Set the interpolator as default and start it
			sizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			sizeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// mIsAnimating is set only when the animation actually starts, so a second
					// request made before that can queue another animation.
					mIsAnimating = true;

					// Force the hardware acceleration
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimating = false;

					// Restore the "layout_height" wrap content behaviour
					getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

					// Remove any previous size cache
					mInitialHeight = null;

					// Switch to a software layer
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			// If the host has already an animation in progress, start this
			// animation once that one has ended
			if (getAnimation() != null && !getAnimation().hasEnded()) {
				// Wait the end of this animation (onAnimationEnd) and then start a new one; the
				// running animation keeps its own listener
				mPendingSizeAnimation = sizeAnimation;
			} else {
				// If there's no animation then directly use this
				startAnimation(sizeAnimation);
			}
		}
	}

	public void setAutoAnimation(Boolean enable) {
		mEnabled = enable;
	}
}
