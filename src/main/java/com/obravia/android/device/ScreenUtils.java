package com.obravia.android.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.jetbrains.annotations.NotNull;

public class ScreenUtils {
	
	public static int smallestScreenWidthDp(@NotNull Context context) {
		int screenWidthDp;
		// On API 13 and later the configuration field is used directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			screenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Dividing pixels by dpi gives inches, not dp, so this branch yields whole inches,
			// e.g. 480px / 240dpi = 2.
			float screenWidth = dm.widthPixels / dm.xdpi;
			float screenHeight = dm.heightPixels / dm.ydpi;
			// The smaller side is taken so the result does not change with orientation; the cast
			// truncates toward zero.
			screenWidthDp = (int) Math.min(screenWidth, screenHeight);
		}
		
		return screenWidthDp;
	}
	
	/**
	 *  Get the screen density multiplier. On an MDPI (160dpi) screen
	 *  this method will return 1. A value of 1.5 is a HDPI display, 2 for XHDPI, etc.
	 * @param context the context to use
	 * @return The calulated multiplier as float
	 */
	public static float getDensityMultiplier(@NotNull Context context) {
		return (context.getResources().getDisplayMetrics().density);
	}

	/**
	 *  Get the scaled screen density multiplier. On an MDPI (160dpi) screen
	 *  this method will return 1. A value of 1.5 is a HDPI display, 2 for XHDPI, etc.
	 * @param context the context to use
	 * @return The calulated multiplier as float
	 */
	public static float getScaledDensityMultiplier(@NotNull Context context) {
		return (context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Converter helpers
	 */
	public static float dp2px(@NotNull Context context, float dpVal) {
		// Adding 0.5 rounds when the caller truncates to int, e.g. 10dp at density 1.5 gives 15.5,
		// which becomes 15.
		return (dpVal * getDensityMultiplier(context) + 0.5f);
	}

	public static float px2dp(@NotNull Context context, float pxVal) {
		// The same 0.5 is added after dividing, e.g. 30px at density 2 gives 15.5.
		return (pxVal / getDensityMultiplier(context) + 0.5f);
	}
	
}
