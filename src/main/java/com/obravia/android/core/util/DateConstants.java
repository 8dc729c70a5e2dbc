/*
 * Time spans as longs, in seconds (S_) and milliseconds (MS_), each built from the one before. For
 * example, MS_ONE_DAY is 86400 × 1000 = 86,400,000.
 */
package com.obravia.android.core.util;

public class DateConstants {
	public static final long S_ONE_SECOND = 1;
	public static final long S_ONE_MINUTE = S_ONE_SECOND * 60;
	public static final long S_ONE_HOUR = S_ONE_MINUTE * 60;
	public static final long S_ONE_DAY = S_ONE_HOUR * 24;
	public static final long S_ONE_WEEK = S_ONE_DAY * 7;
	
	public static final long MS_ONE_SECOND = S_ONE_SECOND * 1000;
	public static final long MS_ONE_MINUTE = S_ONE_MINUTE * 1000;
	public static final long MS_ONE_HOUR = S_ONE_HOUR * 1000;
	public static final long MS_ONE_DAY = S_ONE_DAY * 1000;
	public static final long MS_ONE_WEEK = S_ONE_WEEK * 1000;
}
