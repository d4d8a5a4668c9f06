// Stand-in for MPAndroidChart v3.0.3's XAxis (the library is not served); its labels are always drawn below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public boolean AvoidFirstLastClipping;
    public float LabelRotationAngle;

    /**
     * pos is ignored, unlike the library, which stores it.
     */
    public void setPosition(XAxisPosition pos) {
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        AvoidFirstLastClipping = enabled;
    }

    public void setLabelRotationAngle(float angle) {
        LabelRotationAngle = angle;
    }
}
