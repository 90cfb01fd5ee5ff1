// Stand-in for MPAndroidChart 2.x (stubs/mpandroidchart): only what the app calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
