/*
 * Stand-in for com.github.mikephil.charting.components.ComponentBase (MPAndroidChart), which the registry does not
 * serve: the settings the app gives a chart's parts, kept as given.
 */
package com.github.mikephil.charting.components;

/**
 * Unlike MPAndroidChart, offsets, text color and text size start at 0 and are stored as given,
 * without dp conversion.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private float xOffset;
    private float yOffset;
    private int textColor;
    private float textSize;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getXOffset() {
        return xOffset;
    }

    public void setXOffset(float xOffset) {
        this.xOffset = xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
