// Stand-in for MPAndroidChart (see components/ComponentBase.java): the data sets of a LineChart and
// how their values are labelled.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Arrays;
import java.util.List;

public class LineData {

    public final List<LineDataSet> dataSets;
    public Typeface valueTypeface;
    public int valueTextColor = Color.BLACK;
    public float valueTextSize = 9f;
    public IValueFormatter valueFormatter;

    /**
     * Wraps the arguments in a fixed-size list; MPAndroidChart copies them into a list that can
     * grow.
     */
    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
