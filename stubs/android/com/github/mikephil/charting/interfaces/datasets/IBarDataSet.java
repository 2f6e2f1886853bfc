// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's bar data set interface (not the real library): what the stand-in
 * bar chart reads from a bar series.
 */
public interface IBarDataSet {

    List<BarEntry> getEntries();

    int getColor(int index);

    int getValueTextColor();

    IValueFormatter getValueFormatter();

    boolean isDrawValuesEnabled();
}
