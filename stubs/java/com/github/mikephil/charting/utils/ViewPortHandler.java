// Stand-in for MPAndroidChart (see components/ComponentBase.java): the area LineChart draws in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    /**
     * Nothing in this class sizes it, unlike MPAndroidChart, which sets it from the chart.
     */
    public final RectF contentRect = new RectF();
}
