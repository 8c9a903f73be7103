// Stand-in for MPAndroidChart (see ComponentBase.java): the chart's description, never drawn here.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
