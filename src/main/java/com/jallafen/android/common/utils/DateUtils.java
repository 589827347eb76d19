package com.jallafen.android.common.utils;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

/**
 * Date helpers. Day names are the lower-case English names the API uses for a plan's workout
 * days ("monday" ... "sunday"). Day-of-week numbers returned here follow java.util.Calendar
 * (Sunday = 1 ... Saturday = 7), whichever form the day came in.
 */
public class DateUtils {

    /**
     * Indexed by Joda's day of week (Monday = 1 ... Sunday = 7).
     */
    private static final String[] FULL_DAY_NAMES = {
            "", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"
    };

    /**
     * Lower-case full name of a Joda day of week: 1 gives "monday", 7 gives "sunday".
     */
    public static String getFullDayString(int jodaDayOfWeek) {
        return FULL_DAY_NAMES[jodaDayOfWeek];
    }

    /**
     * Joda's Monday = 1 ... Sunday = 7 as Calendar's Sunday = 1 ... Saturday = 7.
     */
    public static int getDayOfWeekFromJoda(int jodaDayOfWeek) {
        return jodaDayOfWeek % 7 + 1;
    }

    /**
     * A full day name (any case) as Calendar's Sunday = 1 ... Saturday = 7, or -1 for anything
     * else.
     */
    public static int getDayOfWeekFromString(String dayName) {
        for (int i = 1; i < FULL_DAY_NAMES.length; i++) {
            if (FULL_DAY_NAMES[i].equalsIgnoreCase(dayName)) {
                return getDayOfWeekFromJoda(i);
            }
        }
        return -1;
    }

    /**
     * The start of the given day, in that DateTime's zone.
     */
    public static DateTime toMidnight(DateTime dateTime) {
        return dateTime.withTimeAtStartOfDay();
    }

    /**
     * Midnight of the first day of a month in the default zone. The month is zero-based, as
     * Calendar counts it: getFirstDayOfMonth(2024, 0) is January 1st 2024.
     */
    public static DateTime getFirstDayOfMonth(int year, int zeroBasedMonth) {
        return new DateTime(year, zeroBasedMonth + 1, 1, 0, 0);
    }

    public static boolean isCurrentDay(DateTime dateTime) {
        return dateTime.toLocalDate().equals(LocalDate.now(dateTime.getZone()));
    }

    public static boolean isYesterday(DateTime dateTime) {
        return dateTime.toLocalDate().equals(LocalDate.now(dateTime.getZone()).minusDays(1));
    }

    /**
     * A unix time in seconds as a date like "Mar 5, 2024", in the default zone.
     */
    public static String getBirthday(long unixSeconds) {
        return DateTimeFormat.forPattern("MMM d, yyyy").withLocale(Locale.US).print(unixSeconds * 1000);
    }
}
