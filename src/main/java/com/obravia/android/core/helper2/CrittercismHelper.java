/*
 * Starts Crittercism crash reporting on the first get() when the shared parameters enable it, and
 * leaves breadcrumbs for an activity's creation, pauses and resumes. PARAM_ENABLED and PARAM_APPID
 * must be set through setParam before the first get(), since the constructor reads them only once.
 */
package com.obravia.android.core.helper2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obravia.android.core.app.IImprovedActivity;
import com.obravia.android.core.app.ImprovedActivityHelper;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

public class CrittercismHelper extends AbstractHelper
{
	public static final String PARAM_ENABLED = "enabled";
	public static final String PARAM_APPID = "appid";

	private static CrittercismHelper instance = null;

	public static CrittercismHelper get()
	{
		if (instance == null)
		{
			instance = new CrittercismHelper();
		}
		
		return instance;
	}

	private CrittercismHelper()
	{
		if (hasParam(PARAM_ENABLED))
		{
			// Must be a Boolean: any other type fails the cast, and a stored null throws
			// NullPointerException on unboxing.
			boolean enabled = (Boolean) getParam(PARAM_ENABLED);
			if (enabled)
			{
				if (hasParam(PARAM_APPID) == false)
					throw new IllegalArgumentException("Parameter " + PARAM_APPID + " missing");

				CrittercismConfig config = new CrittercismConfig();
				config.setLogcatReportingEnabled(true);
				Crittercism.initialize(getContext(), (String) getParam(PARAM_APPID), config);
			}
		}
	}

	public void throwBreadcrumbs(IImprovedActivity activity, final Class<?> clazz)
	{
		// The argument must be both an IImprovedActivity and an Activity, or this cast fails. Each
		// call registers a new pair of listeners, so calling it twice for one activity logs each
		// pause and resume twice.
		Intent intent = ((Activity) activity).getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null)
			Crittercism.leaveBreadcrumb("onCreate; " + clazz.getName() + " | " + intent.getDataString() + " | " + extras.toString());
		else
			Crittercism.leaveBreadcrumb("onCreate; " + clazz.getName() + " | " + intent.getDataString());

		activity.registerOnPauseListener(new ImprovedActivityHelper.OnPauseListener() {
			@Override
			public void onPause()
			{
				Crittercism.leaveBreadcrumb("onPause; " + clazz.getName());
			}
		});
		activity.registerOnResumeListener(new ImprovedActivityHelper.OnResumeListener() {
			@Override
			public void onResume()
			{
				Crittercism.leaveBreadcrumb("onResume; " + clazz.getName());
			}
		});
	}
}
