// Stand-in for MPAndroidChart (see ComponentBase.java): the x axis, drawn by LineChart as a line,
// grid lines and labels at its position.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class XAxis extends ComponentBase {

    /**
     * Two positions only; MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    public int labelCount = 6;
    public XAxisPosition position = XAxisPosition.TOP;
    public boolean drawGridLines = true;
    public int gridColor = Color.GRAY;
    public int axisLineColor = Color.GRAY;
    public int textColor = Color.BLACK;
    public Typeface typeface;

    /**
     * Stored unclamped here; MPAndroidChart keeps the count between 2 and 25.
     */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
