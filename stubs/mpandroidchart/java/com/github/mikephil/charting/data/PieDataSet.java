// Stand-in for MPAndroidChart 2.x (stubs/mpandroidchart): only what the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The slice values and their colours; colours repeat when there are fewer than values. */
public class PieDataSet {

    private final List<Entry> mYVals;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private float mValueTextSize = 17f;
    private ValueFormatter mValueFormatter;

    public PieDataSet(List<Entry> yVals, String label) {
        mYVals = yVals != null ? yVals : new ArrayList<Entry>();
        mLabel = label;
        mColors.add(0xff8ceaff);
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public void setColors(List<Integer> colors) {
        mColors = colors;
    }

    /** Colour of the slice at index, or transparent when no colours are set. */
    public int getColor(int index) {
        return mColors.isEmpty() ? 0 : mColors.get(index % mColors.size());
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
