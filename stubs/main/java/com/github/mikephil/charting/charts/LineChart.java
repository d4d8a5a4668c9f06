// Stand-in for MPAndroidChart v3.0.3's LineChart (the library is not served): a View that draws each LineDataSet as a
// line in its colour, the axes (X labels through the given IAxisValueFormatter), the legend, the description and the
// MarkerView of a tapped point. getChartBitmap() returns what it draws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis left = new YAxis(), right = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private MarkerView marker;
    private Entry selected;
    private int gridBackground = Color.rgb(240, 240, 240);
    private boolean touch = true;
    private float zoomX = 1, minZoomX = 1, minX, maxX, minY, maxY;
    private final RectF plot = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
    }

    public void setGridBackgroundColor(int color) {
        gridBackground = color;
    }

    public void setDescription(Description d) {
        description = d;
    }

    public void setTouchEnabled(boolean enabled) {
        touch = enabled;
    }

    /** Dragging, pinching and scaling by gesture are not stood in for: a tap shows the marker, zoom() sets the range. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return left;
    }

    public YAxis getAxisRight() {
        return right;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Only scaleX has an effect here: it is clamped to the minimum set by setScaleMinima, and the
     * shown range always starts at the smallest X. The library instead scales both axes around the
     * pixel point (x, y).
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        zoomX = Math.max(minZoomX, zoomX * scaleX);
        invalidate();
    }

    public void setData(LineData d) {
        data = d;
        selected = null;
        invalidate();
    }

    /**
     * Redraws at once, where the library animates the lines drawing in along X over
     * durationMillis.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /**
     * scaleY is ignored here, while the library also keeps a minimum Y scale.
     */
    public void setScaleMinima(float scaleX, float scaleY) {
        minZoomX = scaleX;
        zoom(1, 1, 0, 0);
    }

    public void setMarkerView(MarkerView m) {
        marker = m;
    }

    public void clear() {
        setData(null);
    }

    public Bitmap getChartBitmap() {
        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (getBackground() == null) c.drawColor(Color.WHITE);
        draw(c);
        return b;
    }

    private float px(float x) {
        return plot.left + (x - minX) * zoomX / (maxX - minX) * plot.width();
    }

    private float py(float y) {
        return plot.bottom - (y - minY) / (maxY - minY) * plot.height();
    }

    private static String label(AxisBase a, float v) {
        return a.ValueFormatter != null ? a.ValueFormatter.getFormattedValue(v, a) : String.format("%.1f", v);
    }

    /** Label positions from min to max: a step of one significant digit near (max - min) / count, at least the granularity. */
    private static List<Float> ticks(AxisBase a, float min, float max) {
        double raw = (max - min) / a.LabelCount, mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = Math.max(a.Granularity, Math.round(raw / mag) * mag);
        List<Float> t = new ArrayList<>();
        for (long k = (long) Math.ceil(min / step); k * step <= max + step * 1e-6; k++) t.add((float) (k * step));
        return t;
    }

    @Override
    protected void onDraw(Canvas c) {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        if (data != null) for (LineDataSet s : data.DataSets) for (Entry e : s.Entries) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        float ts = 10 * dp, pad = 8 * dp;
        paint.setTextSize(ts);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp);
        paint.setPathEffect(null);
        if (minX > maxX) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        if (left.StartAtZero) minY = Math.min(minY, 0);
        if (maxX == minX) { minX--; maxX++; }
        if (maxY == minY) { minY--; maxY++; }
        float r = (maxY - minY) / 10;
        minY -= r;
        maxY += r;
        float range = (maxX - minX) / zoomX;

        // Both Y axes use these ticks, taken from the left axis's label count and granularity and
        // the range of all data. The library gives the right axis its own range and ticks.
        List<Float> yt = ticks(left, minY, maxY), xt = ticks(xAxis, minX, minX + range);
        List<String> xl = new ArrayList<>();
        float yw = 0, xw = 0, angle = xAxis.LabelRotationAngle;
        float sin = (float) Math.abs(Math.sin(Math.toRadians(angle))), cos = (float) Math.abs(Math.cos(Math.toRadians(angle)));
        for (float v : yt) yw = Math.max(yw, paint.measureText(label(left, v)));
        if (xAxis.Enabled && xAxis.DrawLabels) for (float v : xt) {
            xl.add(label(xAxis, v));
            xw = Math.max(xw, paint.measureText(xl.get(xl.size() - 1)));
        }
        boolean ly = left.Enabled && left.DrawLabels, ry = right.Enabled && right.DrawLabels;
        plot.set(pad + (ly ? yw + 4 * dp : 0), pad, getWidth() - pad - (ry ? yw + 4 * dp : 0),
                getHeight() - pad - (legend.Enabled ? ts + pad : 0) - (xl.isEmpty() ? 0 : xw * sin + 2 * ts));
        paint.setColor(gridBackground);
        c.drawRect(plot, paint);

        for (YAxis a : new YAxis[]{left, right}) {
            if (!a.Enabled) continue;
            boolean isLeft = a == left;
            paint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (float v : yt) {
                paint.setColor(Color.LTGRAY);
                if (a.DrawGridLines) c.drawLine(plot.left, py(v), plot.right, py(v), paint);
                paint.setColor(Color.BLACK);
                if (a.DrawLabels) c.drawText(label(a, v), isLeft ? plot.left - 4 * dp : plot.right + 4 * dp, py(v) + ts / 3, paint);
            }
            paint.setColor(Color.GRAY);
            if (a.DrawAxisLine) c.drawLine(isLeft ? plot.left : plot.right, plot.top, isLeft ? plot.left : plot.right, plot.bottom, paint);
        }
        if (xAxis.Enabled) {
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < xt.size(); i++) {
                float x = px(xt.get(i));
                paint.setColor(Color.LTGRAY);
                if (xAxis.DrawGridLines) c.drawLine(x, plot.top, x, plot.bottom, paint);
                if (xl.isEmpty()) continue;
                float w = paint.measureText(xl.get(i)), half = w * (1 - sin) / 2;
                if (xAxis.AvoidFirstLastClipping) x = Math.max(half * cos + ts, Math.min(x, getWidth() - (w - half) * cos - ts));
                paint.setColor(Color.BLACK);
                c.save();
                c.rotate(angle, x, plot.bottom + 4 * dp);
                c.drawText(xl.get(i), x - half, plot.bottom + 4 * dp + ts, paint);
                c.restore();
            }
            paint.setColor(Color.GRAY);
            if (xAxis.DrawAxisLine) c.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        }

        c.save();
        c.clipRect(plot);
        paint.setTextAlign(Paint.Align.CENTER);
        for (LineDataSet s : data.DataSets) {
            Path p = new Path();
            for (Entry e : s.Entries) {
                if (p.isEmpty()) p.moveTo(px(e.getX()), py(e.getY()));
                else p.lineTo(px(e.getX()), py(e.getY()));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(s.LineColor);
            paint.setPathEffect(s.Dash);
            c.drawPath(p, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            for (Entry e : s.Entries) {
                paint.setColor(s.CircleColor);
                if (s.DrawCircles) c.drawCircle(px(e.getX()), py(e.getY()), 3 * dp, paint);
                paint.setColor(s.LineColor);
                if (data.DrawValues) c.drawText(String.format("%.1f", e.getY()), px(e.getX()), py(e.getY()) - 5 * dp, paint);
            }
        }
        c.restore();

        float y = getHeight() - pad;
        if (legend.Enabled) {
            float x = pad;
            paint.setTextAlign(Paint.Align.LEFT);
            for (LineDataSet s : data.DataSets) {
                paint.setColor(s.LineColor);
                c.drawRect(x, y - ts * 0.8f, x + ts * 0.8f, y, paint);
                paint.setColor(Color.BLACK);
                c.drawText(s.Label, x + ts, y, paint);
                x += ts * 2 + paint.measureText(s.Label);
            }
        }
        if (description != null && description.Text != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.BLACK);
            c.drawText(description.Text, getWidth() - pad, y, paint);
        }
        if (selected != null && marker != null) {
            MPPointF o = marker.getOffset();
            c.save();
            c.translate(px(selected.getX()) + o.x, py(selected.getY()) + o.y);
            marker.draw(c);
            c.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!touch || data == null || plot.isEmpty()) return false;
        // Any lifted touch selects the entry nearest in pixels across all data sets, however far
        // away it is. The library ignores taps beyond its maximum highlight distance and clears
        // the highlight when the same value is tapped again.
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            float best = Float.MAX_VALUE;
            for (LineDataSet s : data.DataSets) for (Entry en : s.Entries) {
                float d = (float) Math.hypot(px(en.getX()) - e.getX(), py(en.getY()) - e.getY());
                if (d < best) {
                    best = d;
                    selected = en;
                }
            }
            // The marker gets an empty Highlight, where the library passes one holding the chosen
            // value's x, y and data set index.
            if (marker != null) marker.refreshContent(selected, new Highlight());
            invalidate();
        }
        return true;
    }
}
