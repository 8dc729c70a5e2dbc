/*
 * Wraps android.util.Log so that messages are written only when the "logcat_enabled" parameter was
 * true at the first get(). The flag is read once in the constructor, so later parameter changes
 * are not seen. Null messages are dropped.
 */
package com.obravia.android.core.helper2;

import android.util.Log;

public class LogcatHelper extends AbstractHelper
{
	public static final String PARAM_ENABLED = "logcat_enabled";

	private static LogcatHelper instance = null;

	private boolean mEnabled = false;

	public static LogcatHelper get()
	{
		if (instance == null)
		{
			instance = new LogcatHelper();
		}
		return instance;
	}
	
	/**
	 * Static shortcuts that forward to the singleton.
	 */
	public static class Logcat
	{
		public static boolean enabled()
		{
			return get().enabled();
		}

		public static void d(String tag, String message)
		{
			get().d(tag, message);
		}

		public static void e(String tag, String message)
		{
			get().e(tag, message);
		}
	}

	private LogcatHelper()
	{
		if (hasParam(PARAM_ENABLED))
			mEnabled = (Boolean) getParam(PARAM_ENABLED);
	}

	public boolean enabled()
	{
		return mEnabled;
	}

	public void d(String tag, String message)
	{
		if (mEnabled && message != null)
		{
			Log.d(tag, message);
		}
	}

	public void w(String tag, String message)
	{
		if (mEnabled && message != null)
		{
			Log.w(tag, message);
		}
	}

	public void e(String tag, String message)
	{
		if (mEnabled && message != null)
		{
			Log.e(tag, message);
		}
	}
}
