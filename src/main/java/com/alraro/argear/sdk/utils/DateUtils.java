/*
 * Two date helpers: the calendar for the current time in the default zone, and epoch milliseconds
 * formatted with a pattern using US locale symbols.
 */
package com.alraro.argear.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
