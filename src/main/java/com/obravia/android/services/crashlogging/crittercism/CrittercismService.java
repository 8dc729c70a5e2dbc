/*
 * Starts Crittercism crash reporting as a side effect of construction and exposes no further
 * methods.
 */
package com.obravia.android.services.crashlogging.crittercism;

import android.content.Context;

import com.obravia.android.services.crashlogging.CrashLoggingService;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

public class CrittercismService implements CrashLoggingService {

	public CrittercismService(Context context, String appId) {

        CrittercismConfig crittercismConfig = new CrittercismConfig();
        crittercismConfig.setLogcatReportingEnabled(true);
		// Passes the application context rather than the given one, and enables logcat reporting
		// in the config beforehand.
		Crittercism.initialize(context.getApplicationContext(), appId, crittercismConfig);
	}
	
}
