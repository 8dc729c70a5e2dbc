/*
 * Writes formatted log lines to Android logcat, dropping those whose level is numerically below a
 * threshold.
 */
package com.obravia.android.services.logging;

import android.util.Log;

public class LogcatLoggingService extends FormattedLoggingService {

	/**
	 * With the default threshold of PUBLIC (3), DEBUG (2) and ERROR (1) are both dropped, so only
	 * PUBLIC messages print.
	 */
	private int mLoggingLevel = LoggingService.PUBLIC;

	public LogcatLoggingService() {
		// use default logging level
	}

	public LogcatLoggingService(int loggingLevel) {
		mLoggingLevel = loggingLevel;
	}

	protected void log(int obraViaLevel, String tag, String message) {
		int logcatLevel;
		// Calls made with the sentinel default level are treated as DEBUG, both for the logcat
		// priority and for the threshold check.
		if (obraViaLevel == DEFAULT_LEVEL)
			obraViaLevel = LoggingService.DEBUG;

		switch (obraViaLevel) {
		case LoggingService.DEBUG:
			logcatLevel = Log.DEBUG;
			break;
		case LoggingService.ERROR:
			logcatLevel = Log.ERROR;
			break;
		case LoggingService.PUBLIC:
			logcatLevel = Log.VERBOSE;
			break;
		// Unknown levels get ERROR priority, but the threshold still compares their raw numeric
		// value.
		default:
			logcatLevel = Log.ERROR;
			break;
		}
		if (obraViaLevel >= mLoggingLevel)
			Log.println(logcatLevel, tag, message);
	}

}
