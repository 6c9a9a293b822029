// Stand-in for the host framework's date helper: ISO dates (yyyy-MM-ddTHH:mm:ss); application time is UTC, system time the JVM's zone.
package com.ec.eccore.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {

	private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

	/** The date and time of an ISO date, as a java.sql.Date that keeps the time. */
	public static java.sql.Date toDate(String isoDate) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(isoDate.length() > 10 ? ISO : "yyyy-MM-dd");
		format.setLenient(false);
		return new java.sql.Date(format.parse(isoDate).getTime());
	}

	public static String toIsoDate(Date date) {
		return new SimpleDateFormat(ISO).format(date);
	}

	/** The date's fields read as UTC (application time), written in the system's zone. */
	public static String SystemDateFromApplicationDate(Date date) {
		SimpleDateFormat utc = new SimpleDateFormat(ISO);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return toIsoDate(utc.parse(toIsoDate(date)));
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String SystemNow() {
		return toIsoDate(new Date());
	}

	public static String getNow() {
		return SystemNow();
	}

	public static String getToday() {
		return toIsoDate(startOfDay(new Date(), 0));
	}

	public static String getTomorrow(String isoDate) throws ParseException {
		return toIsoDate(startOfDay(toDate(isoDate), 1));
	}

	private static Date startOfDay(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}
}
