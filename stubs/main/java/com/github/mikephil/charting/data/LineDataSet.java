// Stand-in for MPAndroidChart v3.0.3's LineDataSet (the library is not served): the points, label, colours and dash
// of one line that LineChart draws.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import java.util.List;

public class LineDataSet {
    public List<Entry> Entries;
    public String Label;
    public int LineColor = Color.rgb(140, 234, 255), CircleColor = LineColor;
    public boolean DrawCircles = true;
    public DashPathEffect Dash;

    public LineDataSet(List<Entry> yVals, String label) {
        // A null yVals stays null here; the library substitutes an empty list.
        Entries = yVals;
        Label = label;
    }

    public void setDrawCircles(boolean enabled) {
        DrawCircles = enabled;
    }

    public void setColor(int color) {
        LineColor = color;
    }

    public void setCircleColor(int color) {
        CircleColor = color;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        Dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public int getEntryCount() {
        return Entries.size();
    }
}
