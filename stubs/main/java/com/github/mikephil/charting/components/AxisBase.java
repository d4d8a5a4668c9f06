// Stand-in for MPAndroidChart v3.0.3's AxisBase with ComponentBase (the library is not served): what LineChart draws of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    public boolean Enabled = true, DrawAxisLine = true, DrawGridLines = true, DrawLabels = true;
    public int LabelCount = 6;
    public float Granularity;
    public IAxisValueFormatter ValueFormatter;

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        DrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        DrawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        DrawLabels = enabled;
    }

    /**
     * Keeps any count as given, where the library clamps it to between 2 and 25.
     */
    public void setLabelCount(int count) {
        LabelCount = count;
    }

    public void setGranularity(float granularity) {
        Granularity = granularity;
    }

    public void setValueFormatter(IAxisValueFormatter f) {
        ValueFormatter = f;
    }
}
