/*
 * Defines the logging contract: three numbered levels plus overloads that make the level and the
 * tag optional.
 */
package com.obravia.android.services.logging;

import com.obravia.android.services.IService;

public interface LoggingService extends IService {
	/**
	 * LogcatLoggingService compares these values numerically, so ERROR (1) ranks below DEBUG (2),
	 * which ranks below PUBLIC (3).
	 */
	public static final int	DEBUG	= 2;
	public static final int	ERROR	= 1;
	public static final int	PUBLIC	= 3;

	public void log(int level, Object message);

	public void log(Object message);

	public void log(Object tag, Object message);

	public void log(int level, Object tag, Object message);
}
