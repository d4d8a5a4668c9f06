// Stand-in for MPAndroidChart v3.0.3's Highlight (the library is not served): passed to MarkerView.refreshContent for a tapped point.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
