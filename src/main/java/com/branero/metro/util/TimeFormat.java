/*
 * Converts between dates, text and int times of day counted in seconds since midnight. Formatters
 * are shared static fields, and several methods read or set the hour, minute and second fields in
 * the default time zone.
 */
package com.branero.metro.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormat {

    /**
     * Pattern is day, month and two-digit year; dateToString and stringToDate both use it.
     */
    private static DateFormat df = new SimpleDateFormat(
            "dd/MM/yy");
    private static SimpleDateFormat wdAndDateFormat = new SimpleDateFormat(
            "EEEE dd/MM/yy");
    public static String dateToString(Date de) {
        return df.format(de);
    }

    public static String dateToStringWithWeekDay(Date d){
        return wdAndDateFormat.format(d);
    }

    public static Date stringToDate(String string) {
        try {
            return df.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            // Parse failures become an unchecked Error, with the input appended straight after the
            // message text.
            throw new Error("Bad date format" + string);
        }
    }


    /**
     * Example: 3725 gives s=5, minutes=62, h=1, m=2, so "01:02:05". Hours do not wrap at 24.
     */
    public static String timeIntToString(int secondsInInt) {
        int s = secondsInInt % 60;
        int minutesInInt = secondsInInt / 60;
        int h = minutesInInt / 60;
        int m = minutesInInt % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Seconds are dropped from the output: 3725 gives "01:02".
     */
    public static String timeIntToStringOnlyHoursAndMinutes(int secondsInInt) {
        int s = secondsInInt % 60;
        int minutesInInt = secondsInInt / 60;
        int h = minutesInInt / 60;
        int m = minutesInInt % 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Matches dateToInt, but reads the fields through Date's own hour, minute and second getters.
     */
    public static int dateToTimeInt(Date de) {
        return (de.getHours() * 60 * 60)
                + (de.getMinutes() * 60) + (de.getSeconds());
    }

    /**
     * Needs three colon-separated numeric parts; "08:05:30" gives 28800+300+30 = 29130. Fewer
     * parts throw ArrayIndexOutOfBoundsException, non-numbers NumberFormatException.
     */
    public static int horaStringToSeconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 * 60 + Integer.parseInt(parts[1])
                * 60 + Integer.parseInt(parts[2]);
    }

    /**
     * Floors to the last ten-minute mark and drops seconds: 4330 (01:12:10) gives h=1, m=12, r=10,
     * so 4200.
     */
    public static int roundTo10Minutes(int time) {
        int minutes = time / 60;
        int h = minutes / 60;
        int m = minutes % 60;
        int r;
        r = m - (m % 10);
        return h * 60 * 60 + r * 60;
    }

    /**
     * Return a date of the same day and with time
     */
    public static Date dateFromInt(int timeInt) {
        // Keeps today's date and current milliseconds, replacing only hour, minute and second;
        // since Calendar is lenient by default, values of 86400 or more roll into the next day.
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        today.set(Calendar.HOUR_OF_DAY, timeInt / 3600);
        today.set(Calendar.MINUTE, timeInt / 60 % 60);
        today.set(Calendar.SECOND, timeInt % 60);
        return today.getTime();
    }

    public static int dateToInt(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    /**
     * Fraction of the way from start to end, clamped to 0..1: start 100, end 200, time 150 gives
     * 0.5. When end equals start the first two branches take every time, so there is no division
     * by zero.
     */
    public static double timePercent(int start, int end, long time) {
        if (time <= start) {
            return 0;
        } else if (end <= time) {
            return 1;
        } else {
            return (double) (time - start) / (end - start);
        }
    }
}
