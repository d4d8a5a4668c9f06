// Stand-in for MPAndroidChart v3.0.3's Legend (the library is not served): whether LineChart draws the data sets' labels.
package com.github.mikephil.charting.components;

public class Legend {
    public boolean Enabled = true;

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }
}
