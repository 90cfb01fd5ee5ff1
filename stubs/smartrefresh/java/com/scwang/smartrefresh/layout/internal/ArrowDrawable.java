// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/** A downward arrow (shaft and head) filling the bounds, drawn in one colour. */
public class ArrowDrawable extends PaintedDrawable {

    private final Path mPath = new Path();

    public ArrowDrawable() {
        super(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width();
        float h = b.height();
        float cx = b.left + w / 2f;
        float shaft = w / 7f;
        float headTop = b.top + h / 2f;
        mPath.reset();
        mPath.moveTo(cx - shaft, b.top);
        mPath.lineTo(cx + shaft, b.top);
        mPath.lineTo(cx + shaft, headTop);
        mPath.lineTo(b.right, headTop);
        mPath.lineTo(cx, b.bottom);
        mPath.lineTo(b.left, headTop);
        mPath.lineTo(cx - shaft, headTop);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

}
