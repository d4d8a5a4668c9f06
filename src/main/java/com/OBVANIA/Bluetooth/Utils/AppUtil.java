/*
 * Small helpers that take a Context: whether the UI language is Chinese, dp-to-pixel conversion,
 * and the app's versionName.
 */
package com.OBVANIA.Bluetooth.Utils;

import android.content.Context;

public class AppUtil {

    public static boolean IsZh(Context c) {
        return c.getResources().getConfiguration().locale.getLanguage().equals("zh");
    }

    public static int dip2px(Context c, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3 dp at density 1.5 is
        // 4.5 + 0.5 = 5.0, giving 5.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** versionName of the app, "" when unknown. */
    public static String getVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            return "";
        }
    }
}
