package com.OBVANIA.Bluetooth.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MeasuringDistance {
    /**
     * Calculate the distance based on RSSI
     *
     * @param iRssiAt1m 1m标准
     * @param iRSSI     rssi:信号强度
     * @return distance, or -1 on failure
     */

    public static double calculateAccuracy(int iRssiAt1m, double iRSSI) {
        double iRatio = iRSSI / iRssiAt1m;
        double iDestVal = 0.00;
        try {
            // A ratio below 1 means a stronger signal than the 1m reference.
            if (iRatio < 1.0)
                iDestVal = Math.pow(iRatio, 10);
            else {
                iDestVal = (0.89976) * Math.pow(iRatio, 7.7095) + 0.111;
            }
            // Format with US symbols so the "." separator parses back into a Double. Example: -59
            // at 1m and -59 measured gives ratio 1.0, 1.01076, returned as 1.01.
            return new Double(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US)).format(iDestVal));
        } catch (Exception e) {
            return -1.0;
        }
    }
}
