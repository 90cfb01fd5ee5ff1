/*
 * A linear layout manager whose smooth scrolls always move downward at a fixed speed per inch and
 * end with the target row at the top of the list. smoothScrollToPosition builds a
 * TopSnappedSmoothScroller, overrides its direction and speed, and starts it for the target
 * position.
 */
package com.fenrarex.manaport_android;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * {@link LinearLayoutManager} with Smooth Scrolling support for views having different heights.
 */
public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    /**
     * Milliseconds to scroll one inch; calculateSpeedPerPixel divides it by densityDpi, e.g. 35 /
     * 420 dpi ≈ 0.083 ms per pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 35f;
    private Context mContext;

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.mContext = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The anonymous override replaces the inner class's direction lookup, so the scroller
        // heads down even when the target lies above.
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // always scroll downwards
                return new PointF(0f, 1f);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Scroll speed is controlled by MILLISECONDS_PER_INCH.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return SmoothScrollLinearLayoutManager.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START lines the target row's top up with the list's top when the scroll
            // ends, whatever the row heights.
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }

}
