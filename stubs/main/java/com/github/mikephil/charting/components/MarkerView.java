// Stand-in for MPAndroidChart v3.0.3's MarkerView (the library is not served): the inflated layout that LineChart
// draws at a tapped point, moved by getOffset().
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        fit();
    }

    public void refreshContent(Entry e, Highlight highlight) {
        fit();
    }

    public MPPointF getOffset() {
        return new MPPointF(0, 0);
    }

    private void fit() {
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
