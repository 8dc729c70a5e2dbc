/*
 * Gives the shorter log overloads defaults and funnels all of them into the single abstract
 * three-argument log.
 */
package com.obravia.android.services.logging;

public abstract class AbstractLoggingService implements LoggingService {

	/**
	 * Sentinel level used when the caller gives none. LogcatLoggingService maps it to DEBUG.
	 */
	public static final int		DEFAULT_LEVEL	= 49957;
	public static final Object	DEFAULT_TAG		= null;

	public void log(Object message) {
		log(DEFAULT_LEVEL, DEFAULT_TAG, message);
	}

	public void log(Object tag, Object message) {
		log(DEFAULT_LEVEL, tag, message);
	}

	public void log(int level, Object message) {
		log(level, DEFAULT_TAG, message);
	}

	public abstract void log(int level, Object tag, Object message);

}
