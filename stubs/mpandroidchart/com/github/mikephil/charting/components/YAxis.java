/* Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart): a y axis's settings, kept. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }
}
