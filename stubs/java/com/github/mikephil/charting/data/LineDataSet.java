// Stand-in for MPAndroidChart (see components/ComponentBase.java): the entries of one line and how
// LineChart draws them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    public final List<Entry> entries;
    public final String label;
    public int fillAlpha = 85;
    public boolean drawFilled;
    public int fillColor = Color.LTGRAY;
    public int[] colors = {Color.DKGRAY};
    public boolean drawCircleHole = true;
    public float circleRadius = 8f;
    public float circleHoleRadius = 4f;
    public int circleColorHole = Color.WHITE;
    public int circleColor = Color.DKGRAY;
    public float lineWidth = 1f;

    /**
     * Copies the list; MPAndroidChart keeps the caller's list, so the caller's later changes show
     * there.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }

    public void setCircleColorHole(int color) {
        circleColorHole = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    /**
     * Stored as given; MPAndroidChart caps the width at 10 dp.
     */
    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
