// Stand-in for MPAndroidChart 2.x (stubs/mpandroidchart): only what the app calls.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseOutBack
    }
}
