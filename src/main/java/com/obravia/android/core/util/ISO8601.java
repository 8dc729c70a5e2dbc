/*
 * Checks the text against one pattern, rewrites it into the fixed form yyyy-MM-dd'T'HH:mm:ss.SSSZ
 * and parses that strictly into a Calendar. Text that does not match, such as a time without
 * seconds or zone, throws ParseException at offset 0.
 */
package com.obravia.android.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ISO 8601 date-time text such as "2015-05-12T10:15:30Z", "2015-05-12T10:15:30.250+02:00"
 * or "2015-05-12T10:15:30+0200".
 */
public final class ISO8601 {

	/**
	 * Group 1 is date and time, group 2 an optional dot with fraction, group 3 "Z" or an offset
	 * with an optional colon.
	 */
	private static final Pattern	PATTERN	= Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})");

	private ISO8601() {
	}

	public static Calendar toCalendar(String iso8601string) throws ParseException {
		Matcher matcher = PATTERN.matcher(iso8601string.trim());
		if (!matcher.matches()) {
			throw new ParseException("Not an ISO 8601 date: " + iso8601string, 0);
		}

		// Fractions are cut or padded to milliseconds, the zone is written as +hhmm for the
		// formatter.
		String fraction = matcher.group(2) == null ? "000" : (matcher.group(2).substring(1) + "00").substring(0, 3);
		// Worked case: ".25" gives "2500", cut to "250"; "+02:00" becomes "+0200".
		String zone = "Z".equals(matcher.group(3)) ? "+0000" : matcher.group(3).replace(":", "");

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		// Strict parsing rejects values such as month 13 instead of rolling them over.
		format.setLenient(false);
		Date date = format.parse(matcher.group(1) + "." + fraction + zone);

		// The Calendar uses the default time zone, holding the parsed instant.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
}
