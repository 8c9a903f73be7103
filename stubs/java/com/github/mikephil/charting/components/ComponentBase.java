// Stand-in for MPAndroidChart, which no registry serves: the chart parts WeightActivity uses.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
