/*
 * ListView whose measured height covers all of its items instead of a scrolling window, with the
 * constructors passing straight through.
 */
package com.fenrarex.manaport_android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyWrapContentListView extends ListView {

    public MyWrapContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWrapContentListView(Context context) {
        super(context);
    }

    public MyWrapContentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // let the list take the full height of all its items
        int mExpandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, since its top two
        // bits store the mode. AT_MOST with it lets ListView add up every item's height.
        super.onMeasure(widthMeasureSpec, mExpandSpec);

    }
}
