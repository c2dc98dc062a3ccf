/*
 * Gives the current time in a pattern, shifts a formatted time by whole hours, or converts it from
 * one pattern to another, building a new UTC formatter for each call.
 */
package kr.co.callalin.mdev.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.callalin.mdev.log.NXLog;

/**
 * All times are read and written in UTC. A date that does not match its format is returned as it
 * was.
 */
public class NXDateUtil {
	private static final long HOUR_MILLIS = 60 * 60 * 1000L;

	public static String getCurrentTimeFormat(String format) {
		return getFormat(format).format(new Date());
	}

	public static String changeHour(String date, String format, int hour) {
		SimpleDateFormat dateFormat = getFormat(format);

		try {
			// The shift works on epoch milliseconds, so 23:00 plus 2 hours becomes 01:00 of the
			// next day and a negative hour moves back; hour is widened to long by HOUR_MILLIS
			// before multiplying.
			return dateFormat.format(new Date(dateFormat.parse(date).getTime() + hour * HOUR_MILLIS));
		} catch (ParseException e) {
			NXLog.debug("changeHour : " + e);
			return date;
		}
	}

	public static String formattedDate(String date, String fromFormat, String toFormat) {
		try {
			return getFormat(toFormat).format(getFormat(fromFormat).parse(date));
		} catch (ParseException e) {
			NXLog.debug("formattedDate : " + e);
			return date;
		}
	}

	/**
	 * A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
	 * between threads.
	 */
	private static SimpleDateFormat getFormat(String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}
}
