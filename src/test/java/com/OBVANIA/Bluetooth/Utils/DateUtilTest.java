/*
 * Checks that DateUtil.ToData reports a format mismatch as an unchecked exception. It also checks
 * that calculateAccuracy gives 1.01 when RSSI equals the reference power, even under a German
 * default locale, which writes decimals with a comma.
 */
package com.OBVANIA.Bluetooth.Utils;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class DateUtilTest {
    @Test(expected = RuntimeException.class)
    public void toDataThrowsUncheckedOnAMismatch() {
        DateUtil.ToData("2024/01/02 03:04:05", "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void distanceIsWorkedOutUnderACommaLocale() {
        Locale l = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.01, MeasuringDistance.calculateAccuracy(-59, -59), 0);
        } finally {
            // Restores the locale so later tests format numbers as before.
            Locale.setDefault(l);
        }
    }
}
