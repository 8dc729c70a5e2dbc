/*
 * Fans each log call out to a list of child loggers. Every call runs under one lock, so adding or
 * removing children cannot interleave with a dispatch. Each overload forwards to the same overload
 * on every child, so each child applies its own defaults.
 */
package com.obravia.android.services.logging;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class ListLoggingService implements LoggingService {

	/**
	 * Guards every read and change of mLoggingServiceList.
	 */
	private final Object			mLoggingServiceListLock	= new Object();
	private List<LoggingService>	mLoggingServiceList;

	public ListLoggingService() {
	}

	/**
	 * Keeps the caller's list itself. Later add and remove calls change that list.
	 */
	public ListLoggingService(List<LoggingService> loggingServiceList) {
		mLoggingServiceList = loggingServiceList;
	}

	public ListLoggingService(LoggingService... loggindServiceList) {
		// Copies the varargs into a new Vector, so add and remove work even though Arrays.asList
		// has a fixed size.
		mLoggingServiceList = new Vector<LoggingService>(Arrays.asList(loggindServiceList));
	}

	/**
	 * Creates an empty list when none was supplied, so the no-argument constructor and a null list
	 * both behave as "no children". It must be called while the lock is held.
	 */
	private void ensureInstantiated() {
		if (mLoggingServiceList == null) {
			mLoggingServiceList = new Vector<LoggingService>();
		}
	}

	public void add(LoggingService loggingService) {
		synchronized (mLoggingServiceListLock) {
			ensureInstantiated();
			mLoggingServiceList.add(loggingService);
		}
	}

	public void remove(LoggingService loggingService) {
		synchronized (mLoggingServiceListLock) {
			ensureInstantiated();
			mLoggingServiceList.remove(loggingService);
		}
	}

	/**
	 * Children are called in list order while the lock is held. If one child throws, the children
	 * after it are not called.
	 */
	public void log(Object message) {
		synchronized (mLoggingServiceListLock) {
			ensureInstantiated();
			for (LoggingService loggingService : mLoggingServiceList) {
				loggingService.log(message);
			}
		}
	}

	public void log(Object tag, Object message) {
		synchronized (mLoggingServiceListLock) {
			ensureInstantiated();
			for (LoggingService loggingService : mLoggingServiceList) {
				loggingService.log(tag, message);
			}
		}
	}

	public void log(int level, Object message) {
		synchronized (mLoggingServiceListLock) {
			ensureInstantiated();
			for (LoggingService loggingService : mLoggingServiceList) {
				loggingService.log(level, message);
			}
		}
	}

	public void log(int level, Object tag, Object message) {
		synchronized (mLoggingServiceListLock) {
			ensureInstantiated();
			for (LoggingService loggingService : mLoggingServiceList) {
				loggingService.log(level, tag, message);
			}
		}
	}

}
