// Stand-in for MPAndroidChart v3.0.3's LineData (the library is not served): the data sets of a LineChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    public List<LineDataSet> DataSets = new ArrayList<>();
    public boolean DrawValues = true;

    public void addDataSet(LineDataSet d) {
        DataSets.add(d);
    }

    public void setDrawValues(boolean enabled) {
        DrawValues = enabled;
    }
}
