// Stand-in for MPAndroidChart v3.0.3's MPPointF (the library is not served): a point, here the marker's offset.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x, y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
