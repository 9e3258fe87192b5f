/*
 * Static helpers that read the device's default time zone and report the current epoch time in
 * seconds, that time shifted by the zone's offset, or the offset itself in milliseconds or
 * minutes.
 */
package com.tormetor.xedflixedu.com.tormetor.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {

    public static long getCurrentUnixTimeUTC() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // Offset for this instant, including daylight saving; at UTC+2 it is 7200000, so the
        // result is 7200 seconds more than getCurrentUnixTime.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        return (cal.getTimeInMillis() + offsetInMillis) / 1000;
    }

    public static long getCurrentUnixTime() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        return cal.getTimeInMillis() / 1000;
    }

    public static long getTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        return offsetInMillis;
    }

    public static long getTimezoneOffsetInMinutes() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        // Integer division truncates toward zero; -19800000 ms (UTC-5:30) gives -330.
        return offsetInMillis / 1000 / 60;
    }

}
