/*
 * Text helpers: fixed-decimal numbers, left padding with zeros, and a null-or-empty test.
 */
package com.OBVANIA.Bluetooth.Utils;

import java.util.Locale;

public class StringUtil {

    /** Fixed decimals, half-up, '.' as the decimal point and no grouping. */
    public static String ToString(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    public static String PadLeft(String s, int totalWidth) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < totalWidth) sb.insert(0, '0');
        return sb.toString();
    }

    public static boolean IsNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
