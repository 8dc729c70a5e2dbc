package com.obravia.android.core.util.date;

import com.obravia.android.core.util.DateConstants;

import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Returns boolean if the given days are on the same day
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		long localDay1 = 0;
		long localDay2 = 0;

		// Integer division by 86,400,000 ms gives whole days since the epoch; the local zone's
		// offset is added first, so the days end at local midnight, not at midnight UTC.
		localDay1 = (date1.getTime() + TimeZone.getDefault().getOffset(date1.getTime())) / DateConstants.MS_ONE_DAY;
		localDay2 = (date2.getTime() + TimeZone.getDefault().getOffset(date2.getTime())) / DateConstants.MS_ONE_DAY;

		return localDay1 == localDay2;
	}

	public static boolean isSameDay(long date1, long date2) {
		long localDay1 = 0;
		long localDay2 = 0;

		localDay1 = (date1 + TimeZone.getDefault().getOffset(date1)) / DateConstants.MS_ONE_DAY;
		localDay2 = (date2 + TimeZone.getDefault().getOffset(date2)) / DateConstants.MS_ONE_DAY;

		return localDay1 == localDay2;
	}

	/**
	 * Returns the days between two days in integer
	 */
	public static int getDaysBetween(Date date1, Date date2) {
		long diff = date2.getTime() - date1.getTime();
		// The sign follows date2 minus date1, and part days are truncated toward zero: 36 hours
		// gives 1 and minus 36 hours gives -1.
		return (int) (diff / DateConstants.MS_ONE_DAY);
	}
}
