/*
 * Keeps weak references to activities in the order they were registered, so they can later be
 * finished together or all but the newest. The weak references let finished activities be garbage
 * collected while they are still listed.
 */
package com.obravia.android.core.helper2;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ActivityHelper extends AbstractHelper
{

	private static ActivityHelper instance = null;
	private Vector<WeakReference<Activity>> mActivityHistory;

	public static ActivityHelper get()
	{
		if (instance == null)
		{
			instance = new ActivityHelper();
		}

		return instance;
	}

	private ActivityHelper()
	{
		mActivityHistory = new Vector<WeakReference<Activity>>();
	}
	
	public void registerNewActivity(Activity activity)
	{
		mActivityHistory.add(new WeakReference<Activity>(activity));
	}
	
	/**
	 * Finishes all registered activities and clears the history.
	 */
	public void finishAll()
	{
		synchronized (mActivityHistory)
		{
			for (WeakReference<Activity> ref : mActivityHistory)
			{
				Activity a = ref.get();
				if (a != null)
				{
					a.finish();
				}
			}

			mActivityHistory.clear();
		}
	}
	
	/**
	 * Finishes all registered activities except the most recent one.
	 */
	public void finishHistory()
	{
		synchronized (mActivityHistory)
		{
			// Removes from the front, so the oldest go first and only the last registered entry
			// survives. Entries whose activity was already collected are dropped too.
			while (mActivityHistory.size() > 1)
			{
				try
				{
					Activity a = mActivityHistory.get(0).get();
					if (a != null)
					{
						a.finish();
					}
				}
				catch (Exception e)
				{
				}

				mActivityHistory.remove(0);
			}
		}
	}
}
