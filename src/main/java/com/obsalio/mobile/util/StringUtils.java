package com.obsalio.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String helpers shared by the SDK.
 */
public class StringUtils {

	/**
	 * True when the text holds at least one character that is not whitespace.
	 */
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Joins the string values of the items with the separator, in iteration order.
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		Iterator<?> it = items.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String convertInputStreamToString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * Parses a server date in ObsalioMobileConstants.DATE_FORMAT, which is UTC; null or an
	 * unparsable text gives null.
	 */
	public static Date convertStringToDate(String date) {
		if (!isNotBlank(date)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(ObsalioMobileConstants.DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
