package com.OBVANIA.Bluetooth.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    public static String ToString(Date date, String pattern) {
        if (date == null) return "";
        // Formats in the default time zone and locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses in the default time zone; throws an unchecked exception when the text does not match. */
    public static Date ToData(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static Date DateAddHours(Date date, double hours) {
        if (date == null) return null;
        // Rounded to the millisecond; 1.5 hours adds 5,400,000 ms.
        return new Date(date.getTime() + Math.round(hours * 3600000));
    }

    /** Now as UTC wall-clock: ToString of it shows the UTC time. */
    public static Date GetUTCTime() {
        long now = System.currentTimeMillis();
        // At UTC+8, 20:00 local gives a Date that formats as 12:00. The epoch value is shifted,
        // not the true instant.
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    /** The phone's UTC offset in minutes. */
    public static int GetTimeZone() {
        // Includes any daylight saving in effect now, e.g. UTC+5:30 gives 330.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /** end - begin as H:mm:ss (hours not wrapped into days). */
    public static String TimeSpanString(Date end, Date begin) {
        if (end == null || begin == null) return "";
        // The absolute difference is used, so argument order does not matter. For example, 90,061
        // s gives "25:01:01".
        long s = Math.abs(end.getTime() - begin.getTime()) / 1000;
        return (s / 3600) + ":" + StringUtil.PadLeft("" + (s / 60 % 60), 2) + ":" + StringUtil.PadLeft("" + (s % 60), 2);
    }
}
