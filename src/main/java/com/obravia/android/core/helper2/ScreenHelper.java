/*
 * Reports the default display's size, orientation, rotation and pixel format, sets fullscreen and
 * brightness on a given activity or window, and forwards density conversions to ScreenUtils. The
 * size methods use Display.getSize from HONEYCOMB_MR2 on and the older getWidth/getHeight below
 * it.
 */
package com.obravia.android.core.helper2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;

import com.obravia.android.core.R;
import com.obravia.android.device.ScreenUtils;

public class ScreenHelper extends AbstractHelper
{
	private static ScreenHelper instance = null;

	public static ScreenHelper get()
	{
		if (instance == null)
		{
			instance = new ScreenHelper();
		}
		return instance;
	}

	private ScreenHelper()
	{
	}

	/**
	 * @deprecated  
 	 * use {@link ScreenUtils#getDensityMultiplier(android.content.Context)} instead
	 */
	@Deprecated
	public float getDensityMultiplier()
	{
		// This deprecated wrapper, like the others here, only passes the application context to
		// ScreenUtils.
		return ScreenUtils.getDensityMultiplier(getContext());
	}

	/**
	 * @deprecated  
 	 * use {@link ScreenUtils#getScaledDensityMultiplier(android.content.Context)} instead
	 */
	@Deprecated
	public float getScaledDensityMultiplier()
	{
		return ScreenUtils.getScaledDensityMultiplier(getContext());
	}

	public int getScreenWidth()
	{
		// The value follows the current rotation, so width and height swap between portrait and
		// landscape.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		}
		else
		{
			Point size = new Point();
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
			return size.x;
		}
	}

	public int getScreenHeight()
	{
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		}
		else
		{
			Point size = new Point();
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
			return size.y;
		}
	}

	@Deprecated
	public float px2dp(float px)
	{
		return ScreenUtils.px2dp(getContext(), px);
	}

	@Deprecated
	public float dp2px(float dp)
	{
		return ScreenUtils.dp2px(getContext(), dp);

	}

	public int getScreenOrientation()
	{
		// Returns a Configuration.ORIENTATION_* constant, which isLandscape compares against.
		return getContext().getResources().getConfiguration().orientation;
	}

	public int getScreenRotation()
	{
		// Returns a Surface.ROTATION_* constant giving the display's rotation from its natural
		// orientation.
		return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	/**
	 * Set the fullscreen flag of the activity
	 * 
	 * @param activity
	 */
	public void setFullScreen(Activity activity, boolean value)
	{
		if (value)
		{
			// Each branch clears the opposite flag, so FLAG_FULLSCREEN and
			// FLAG_FORCE_NOT_FULLSCREEN are never left set together.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Sets screen brightness for a window.
	 * 
	 * @param window the window
	 * @param brightness full brightness is 1.0f, low brightness is 0.05f
	 */
	public void setScreenBrightness(Window window, float brightness)
	{
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = brightness;
		// The attributes are written back with setAttributes, because changing the returned
		// LayoutParams alone does not update the window.
		window.setAttributes(lp);
	}

	/**
	 * Gets the screen PIXEL_FORMAT
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public int getPixelFormat()
	{
		// From JELLY_BEAN_MR1 on this returns RGBA_8888 without querying the display; earlier
		// versions read the default display's format.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return PixelFormat.RGBA_8888;
		}
		else
		{
			return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getPixelFormat();
		}
	}

	/**
	 * Returns if the current orientation is landscape.
	 * @return
	 */
	public Boolean isLandscape()
	{
		return (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Returns true if the screen size is large
	 * @return
	 */
	public Boolean isLarge()
	{
		// Reads a boolean resource of this library, so the answer comes from whichever resource
		// configuration the system picks for the current screen.
		return getContext().getResources().getBoolean(R.bool.__utils_screensize_large);
	}

	/**
	 * Returns true if the screen size is extra large
	 * @return
	 */
	public Boolean isXlarge()
	{
		return getContext().getResources().getBoolean(R.bool.__utils_screensize_xlarge);
	}
}
