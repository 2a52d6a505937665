package com.vallaza.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Month names are English (dd-MMM-yyyy gives 01-Jan-2000), as the SQL built from them
 * expects.
 */
public class DateUtil {

	/** Forms tried by getDate(String) after the JDBC forms yyyy-MM-dd HH:mm:ss[.f...] and yyyy-MM-dd. */
	private static final String[] FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
			"dd-MMM-yyyy HH:mm:ss", "dd-MMM-yy", "dd-MMM-yyyy", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
			"EEE MMM dd HH:mm:ss zzz yyyy" };

	/** Now, as a Timestamp. */
	public static Timestamp getCurrentDate() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Reads a date written in one of the usual forms, first of all the toString() of java.sql.Timestamp
	 * (yyyy-MM-dd HH:mm:ss.fffffffff) and java.sql.Date (yyyy-MM-dd), also java.util.Date.toString().
	 * IllegalArgumentException when no form fits.
	 */
	public static Date getDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		try {
			return Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			// not the JDBC timestamp form
		}
		try {
			return new Date(java.sql.Date.valueOf(s).getTime());
		} catch (IllegalArgumentException e) {
			// not the JDBC date form
		}
		for (String format : FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(s, pos);
			if (date != null && pos.getIndex() == s.length()) {
				return date;
			}
		}
		throw new IllegalArgumentException("Unparseable date: " + text);
	}

	/** Reads the text in the SimpleDateFormat pattern; IllegalArgumentException when it does not fit. */
	public static Date getDate(String text, String format) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.ENGLISH).parse(text.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Date " + text + " does not match " + format, e);
		}
	}

	/** The date in the SimpleDateFormat pattern; null for a null date. */
	public static String getFormattedDate(String format, Date date) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
	}
}
