package com.obravia.android.graphics.view;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Compatibility methods for pre/post honeycomb views.
 */
public class ViewCompat {
	
	/**
	 * Sets the alpha value
	 * @param view the view
	 * @param value the alpha val
	 */
	public static void setAlpha(@NotNull ImageView view, int value) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Maps 0..255 to 0..1, e.g. 128 gives about 0.5.
			view.setAlpha(convertValueForRange(value, 0F, 255F, 0F, 1F));
		} else {
			// Before Honeycomb the int overload of ImageView.setAlpha takes 0..255 directly.
			view.setAlpha(value);
		}
	}
	
    private static float convertValueForRange(float oldValue, float oldMin, float oldMax, float newMin, float newMax) {
        return (((oldValue - oldMin) * (newMax - newMin)) / (oldMax-oldMin) + newMin);
    }
	
	/**
	 * Sets the alpha value
	 * @param view the view
	 * @param value the alpha val
	 */
	public static void setAlpha(@NotNull View view, float value) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// specifically request for older then honeycomb, so we're adding support for pre honeycomb devices
			ViewHelper.setAlpha(view, value);
		} else {
			view.setAlpha(value);
		}
	}
	
	/**
	 * Sets the alpha value
	 * @param view the view
	 * @param alpha the alpha val
	 * @param animate whether to fade to the new value
	 */
	public static void setAlpha(@NotNull final View view, final float alpha, boolean animate) {
		// Without animation the change always runs, from fully opaque in no time; an animated fade
		// to the current alpha does nothing.
		float fromValue = 1.0f;
		if(animate) {
			fromValue = ViewHelper.getAlpha(view);
		}

		if(!animate || fromValue != alpha) {
			AlphaAnimation fadeAnim = new AlphaAnimation(fromValue, alpha);
			fadeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
			fadeAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation anim) {
					// Applies the real alpha after the fade so the value persists; pre-Honeycomb
					// relies on fill-after instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						view.setAlpha(alpha);
					}
				}

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			// From Honeycomb on the view's own alpha keeps the value, and a fill-after would apply it
			// a second time.
			fadeAnim.setFillAfter(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
			// A zero duration still runs the animation, applying the new alpha through fill-after
			// or the end listener.
			fadeAnim.setDuration(animate ? 170L : 0L);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The fade alone gives the alpha until the end listener sets the view's own.
				view.setAlpha(1.0f);
			}
			view.startAnimation(fadeAnim);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	/**
	 * Sets the background
	 * @param view the view
	 * @param d the drawable
	 */
	public static void setBackground(View view, Drawable d) {
		
		// setBackground only exists from API 16, so older versions use the deprecated method.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// specifically request for older then jelly bean, so we're adding support for pre jelly bean
			view.setBackgroundDrawable(d);
		} else {
			view.setBackground(d);
		}		
	}
}
