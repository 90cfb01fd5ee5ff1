// Stand-in for MPAndroidChart 2.x (stubs/mpandroidchart): only what the app calls.
package com.github.mikephil.charting.components;

/** Legend settings. The stand-in chart draws no legend. */
public class Legend {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
