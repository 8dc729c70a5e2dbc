package com.obravia.android.core.helper2;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public class HelperManager
{
	private static Context mContext;
	
	/**
	 * Initializes the ObraVia HelperManager.
	 * The HelperManager  delivers recurrent use cases to you.
	 * 
	 * @param context the application context
	 */
	public static void init(@NotNull Context context)
	{
		// Only the application context is kept, so no activity is leaked through this static
		// field.
		mContext = context.getApplicationContext();
	}
	
	@NotNull
	public static Context getContext()
	{
		return mContext;
	}

}
