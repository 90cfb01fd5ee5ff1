// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** A three-quarter progress ring inside the bounds, drawn in one colour. */
public class ProgressDrawable extends PaintedDrawable {

    private final RectF mOval = new RectF();

    public ProgressDrawable() {
        super(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float stroke = Math.min(b.width(), b.height()) / 8f;
        mPaint.setStrokeWidth(stroke);
        mOval.set(b);
        mOval.inset(stroke / 2f, stroke / 2f);
        canvas.drawArc(mOval, -90, 270, false, mPaint);
    }

}
