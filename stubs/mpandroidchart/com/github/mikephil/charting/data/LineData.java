/* Stand-in for com.github.mikephil.charting.data.LineData (MPAndroidChart): a chart's series, kept as given. */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets;
    private int valueTextColor;
    private float valueTextSize;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    /** The chart reads the series' bounds when it draws, so nothing is cached to refresh. */
    public void notifyDataChanged() {
    }
}
