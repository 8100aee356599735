package ru.pelraro.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Formats the dates the screens show. Formatters are kept per pattern and take the time zone that
 * is current when they are made, so a zone change needs {@link #resetTimeZone()} and
 * {@link #clearCache()}.
 */
public class DateFormatHelper {
    private static final String TIME_24 = "HH:mm";
    private static final String TIME_12 = "h:mm a";
    private static final String DAY_MONTH = "d MMM";
    private static final String SHORT_DATE = "dd.MM.yy";
    private static final String FULL_DATE = "EEE, d MMM yyyy, HH:mm";
    private static final String LONG_DATE = "d MMMM yyyy";
    private static final String LONG_DATE_NO_YEAR = "d MMMM";

    private static DateFormatHelper instance;
    /**
     * Keyed by pattern. SimpleDateFormat is not thread-safe, so every use goes through the
     * synchronized cachedFormat.
     */
    private static final Map<String, SimpleDateFormat> formats = new HashMap<String, SimpleDateFormat>();

    public static synchronized DateFormatHelper getInstance() {
        if (instance == null) {
            instance = new DateFormatHelper();
        }
        return instance;
    }

    /**
     * Makes the next lookup of the default zone read the system zone again.
     */
    public static void resetTimeZone() {
        // Clears the cached default, so the next TimeZone.getDefault reads the system zone again.
        TimeZone.setDefault(null);
    }

    public static synchronized void clearCache() {
        formats.clear();
    }

    private static synchronized String cachedFormat(String pattern, Date date) {
        SimpleDateFormat format = formats.get(pattern);
        if (format == null) {
            // Takes the default locale and zone as they are now; both stay fixed in the cached
            // formatter until clearCache.
            format = new SimpleDateFormat(pattern);
            formats.put(pattern, format);
        }
        return format.format(date);
    }

    /**
     * Date of a message in lists and headers: the time for today, day and month for an earlier day
     * of this year, the numeric date for other years.
     */
    public String formatDate(long millis, Context context) {
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        String pattern;
        // The year is compared first, so the same day of year in another year still gets the
        // numeric date.
        if (date.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = SHORT_DATE;
        } else if (date.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = DAY_MONTH;
        } else {
            // Only today's times follow the user's 12/24-hour setting.
            pattern = android.text.format.DateFormat.is24HourFormat(context) ? TIME_24 : TIME_12;
        }
        return cachedFormat(pattern, date.getTime());
    }

    /**
     * A calendar day with the month written out, e.g. "5 March 1990".
     */
    public static String formatDate(Calendar calendar, boolean withYear, Context context) {
        // The context is not used; the pattern alone decides the output.
        return cachedFormat(withYear ? LONG_DATE : LONG_DATE_NO_YEAR, calendar.getTime());
    }

    /**
     * Date and time for the quoted header of a reply or forward.
     */
    public static String formatFullDate(long millis) {
        return cachedFormat(FULL_DATE, new Date(millis));
    }
}
