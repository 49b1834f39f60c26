/*
 * Small null-tolerant helpers for strings, comparisons and closing resources, plus date and
 * stack-trace formatting. Failures when closing are logged as warnings instead of thrown.
 */
package com.welsaza.spodtronic.httpserver;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MiscUtils {
	static final String LOG_TAG = "SIC! MiscUtils";
	
	/**
	 * Throwing here blocks instantiation, even through reflection.
	 */
	private MiscUtils() {
		throw new Error();
	}

	/**
	 * With nullIsLess true, comparing null to "a" gives -1 and "a" to null gives +1. Two nulls
	 * compare as 0.
	 */
	public static <T extends Comparable<? super T>> int nullCompare(final T o1, //
			final T o2, final boolean nullIsLess) {
		final int nullCompareToObject = nullIsLess ? -1 : +1;
		if (o1 == null) {
			return (o2 == null) ? 0 : nullCompareToObject;
		}
		if (o2 == null) {
			return -nullCompareToObject;
		}
		return o1.compareTo(o2);
	}

	/**
	 * Returns the original string, untrimmed, when it has any non-whitespace char.
	 */
	public static String nullIfEmptyOrWhitespace(final String str) {
		if (str == null) {
			return null;
		}
		return (str.trim().length() == 0) ? null : str;
	}

	public static String emptyIfNull(final String str) {
		if (str == null) {
			return "";
		}
		return str;
	}

	public static boolean isEmptyOrWhitespace(final String str) {
		return nullIfEmptyOrWhitespace(str) == null;
	}

	public static boolean isEmpty(final String str) {
		return str == null || str.length() == 0;
	}

	public static <T> boolean nullEquals(final T o1, final T o2) {
		if (o1 == null) {
			return o2 == null;
		}
		return o1.equals(o2);
	}

	/**
	 * Catches every Exception from close, not just IOException, and logs it.
	 */
	public static void closeQuietly(final Closeable c) {
		if (c != null) {
			try {
				
				c.close();
				
			} catch (final Exception e) {
				Log.w(LOG_TAG, "Failed to close object", e);
			}
		}
	}

	public static void closeQuietly(final Socket socket) {
	    if (socket != null) {
	    	// Wrapping the socket in a Closeable sends its close through the same catch-and-log
	    	// path.
	    	closeQuietly(new Closeable() {
				
				@Override
				public void close() throws IOException {
					socket.close();
				}
			});
	    }
	  }

	  public static void closeQuietly(final ServerSocket serverSocket) {
	    if (serverSocket != null) {
			closeQuietly(new Closeable() {
				
				@Override
				public void close() throws IOException {
					serverSocket.close();
				}
			});
	    }
	  }

	public static String getRFC2822Date(final Date date) {
		// A new formatter per call means no SimpleDateFormat state is shared across threads.
		// Locale.ENGLISH keeps day and month names in English whatever the device locale is.
		final SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		return sdf.format(date);
	}

	public static String getStackTrace(final Throwable throwable) {
		final StringWriter writer = new StringWriter();
		final PrintWriter pw = new PrintWriter(writer);
		throwable.printStackTrace(pw);
		// Flushing makes sure the PrintWriter's buffered text reaches the StringWriter before it
		// is read.
		pw.flush();
		return writer.toString();
	}

}
