// Stand-in for MPAndroidChart v3.0.3's YAxis (the library is not served).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public boolean StartAtZero;

    public void setStartAtZero(boolean startAtZero) {
        StartAtZero = startAtZero;
    }
}
