// Stand-in for MPAndroidChart v3.0.3's Description (the library is not served): the text LineChart draws bottom right.
package com.github.mikephil.charting.components;

public class Description {
    public String Text = "Description Label";

    public void setText(String text) {
        Text = text;
    }
}
