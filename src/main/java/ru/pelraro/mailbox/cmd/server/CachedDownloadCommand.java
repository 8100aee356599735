/*
 * Downloads a resource from a fixed absolute URL, streams every response byte into an OutputStream
 * supplied by the caller, and records when the cached copy should expire. The base command's
 * execution drives the flow. buildUri ignores the supplied builder and parses the stored url.
 * readResponse copies the body to the stream and closes both streams. handleResponse derives the
 * expiry from the Expires header. Response checking is turned off and string bodies are rejected,
 * since the payload is binary.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class CachedDownloadCommand extends GzipServerCommand {

	private static final String HEADER_EXPIRES = "Expires";
	private static final int DEFAULT_EXPIRY_DAYS = 2;

	/**
	 * Null until handleResponse runs; read it through getExpiration after execution.
	 */
	private Date expiration;
	/**
	 * readResponse closes this stream, so one command instance serves a single download into it.
	 */
	private OutputStream output;
	private final String url;

	public CachedDownloadCommand(OutputStream output, Context context,
			ApiHandler dispatchHandler, MailboxContext mailboxContext,
			String url) {
		super(context, dispatchHandler, mailboxContext);
		this.url = url;
		this.output = output;
	}

	@Override
	protected void handleResponse(HttpResult result) {
		expiration = parseExpires();
	}

	// Falls back to the default expiry when the header is missing, unparsable or same-day.
	private Date parseExpires() {
		Date date = null;
		String expires = getConnection().getHeaderField(HEADER_EXPIRES);
		if (expires != null) {
			// Uses the HTTP date pattern with Locale.US so English day and month names parse
			// whatever the device locale is. A valid header whose date falls on today is replaced
			// by now plus two days.
			SimpleDateFormat format = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			try {
				date = format.parse(expires);
				if (isSameDay(date, new Date())) {
					date = getDefaultExpiration();
				}
			} catch (ParseException e) {
				date = getDefaultExpiration();
			}
		} else {
			date = getDefaultExpiration();
		}
		return date;
	}

	/**
	 * Adds calendar days to the current moment in the default time zone, so a call at 14:30 yields
	 * 14:30 two days later.
	 */
	private Date getDefaultExpiration() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.DATE, DEFAULT_EXPIRY_DAYS);
		return calendar.getTime();
	}

	public Date getExpiration() {
		return expiration;
	}

	@Override
	protected boolean checksResponse() {
		return false;
	}

	@Override
	protected String extractBody(String responseBody) {
		// Throws because the body is binary and is handled only by readResponse.
		throw new UnsupportedOperationException("Not string response");
	}

	@Override
	protected byte[] readResponse(InputStream responseBody) throws IOException {
		// The bytes go to output instead of memory, so an empty array is returned.
		byte[] byteArray = {};
		try {
			int b;
			// Copies one byte at a time until read returns -1 at end of stream.
			while ((b = responseBody.read()) != -1) {
				output.write(b);
			}
		} finally {
			// Both streams are closed even if copying fails. An IOException while closing is only
			// printed, so it does not replace an exception thrown by the copy loop.
			try {
				if (null != output) {
					output.close();
				}
				if (responseBody != null) {
					responseBody.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return byteArray;
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) {
		// Ignores the builder from the base class; the request goes exactly to the url given to
		// the constructor.
		return Uri.parse(url);
	}

	/**
	 * Converts both instants to calendars in the default time zone before comparing. Throws
	 * IllegalArgumentException if either argument is null.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The date must not be null");
		}
		// Era is compared as well, so the same year number in two different eras does not count as
		// the same day.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
					.get(Calendar.DAY_OF_YEAR) == cal2
					.get(Calendar.DAY_OF_YEAR));
	}

}
