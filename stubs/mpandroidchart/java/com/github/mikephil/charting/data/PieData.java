// Stand-in for MPAndroidChart 2.x (stubs/mpandroidchart): only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData {

    private final List<String> mXVals;
    private final PieDataSet mDataSet;
    private boolean mDrawValues = true;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        mXVals = xVals;
        mDataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    /** The stand-in chart never draws values, so this is only kept as a setting. */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
