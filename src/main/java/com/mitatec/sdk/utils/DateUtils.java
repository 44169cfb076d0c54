/*
 * Helpers that read the clock in the fixed GMT+8 zone rather than the device zone, plus one that
 * works out an age from the birth date inside an ID card number.
 */
package com.mitatec.sdk.utils;

import android.icu.text.SimpleDateFormat;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static void printLocalTime() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        String date = calendar.get(Calendar.YEAR) +
                "-" + (calendar.get(Calendar.MONTH) + 1) +
                "-" + calendar.get(Calendar.DAY_OF_MONTH);
        String time = calendar.get(Calendar.HOUR_OF_DAY) +
                ":" + calendar.get(Calendar.MINUTE) +
                ":" + calendar.get(Calendar.SECOND);
        System.out.println("DateUtils.printLocalTime() date=" + date + ",time=" + time);
    }

    /**
     * Gives the hour of day as seen in GMT+8, whatever the device's time zone is.
     */
    public static int getLocalHour() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static String getLocalDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return f.format(new Date());
    }

    public static boolean isForbidTime() {
        int hour = getLocalHour();
        // True for hours 1 through 20 and 22 through 24, so the only hours of the day that give
        // false are 0 and 21. At 21:30 in GMT+8, for example, this returns false.
        return (hour > 0 && hour <= 20) || (hour > 21 && hour <= 24);
    }

    /**
     * 根据身份证号获取年龄
     */
    public static int getCardAge(String userCard) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        // A null or empty card gives 0. Otherwise the string needs at least 14 characters, with
        // digits at indexes 6 to 13 holding year, month and day, or substring or parseInt throws.
        if (TextUtils.isEmpty(userCard)) {
            return 0;
        } else {
            int userYear = Integer.parseInt(userCard.substring(6, 10));
            int userMonth = Integer.parseInt(userCard.substring(10, 12));
            int userDay = Integer.parseInt(userCard.substring(12, 14));
            // Subtracts the birth year, minus one more while this year's birthday is still ahead.
            // With birth month 6, day 15, it gives 23 on month 6, day 14 of the 24th year after
            // birth, and 24 a day later.
            if (userMonth < month || (userMonth == month && userDay <= day)) {
                return year - userYear;
            } else {
                return year - userYear - 1;
            }
        }
    }
}
