package com.github.mikephil.charting.charts;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineChartTest {
    @Test
    public void chartBitmapHoldsALineOfEachDataSetsColour() {
        LineChart chart = new LineChart(RuntimeEnvironment.getApplication(), null);
        LineData data = new LineData();
        data.addDataSet(line(0xFFFF7F00, 20f, 25f, 22f));
        data.addDataSet(line(0xFF008000, 60f, 55f, 70f));
        chart.getLegend().setEnabled(false);
        chart.getXAxis().setValueFormatter((v, axis) -> "t" + (int) v);
        chart.setData(data);
        chart.layout(0, 0, 400, 300);
        Bitmap bitmap = chart.getChartBitmap();
        assertTrue(has(bitmap, 0xFFFF7F00));
        assertTrue(has(bitmap, 0xFF008000));
    }

    private static LineDataSet line(int color, float... ys) {
        LineDataSet set = new LineDataSet(Arrays.asList(new Entry(0, ys[0]), new Entry(1, ys[1]), new Entry(2, ys[2])), "");
        set.setDrawCircles(false);
        set.setColor(color);
        return set;
    }

    private static boolean has(Bitmap b, int color) {
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == color) return true;
        return false;
    }
}
