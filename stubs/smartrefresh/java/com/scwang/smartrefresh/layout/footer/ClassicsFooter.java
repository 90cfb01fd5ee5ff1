// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.internal.ArrowDrawable;
import com.scwang.smartrefresh.layout.internal.ProgressDrawable;
import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * A centred title with an arrow and a progress ring to its left. Views are built in code.
 */
public class ClassicsFooter extends RelativeLayout {

    public static String REFRESH_FOOTER_PULLING = "Pull to refresh";

    protected TextView mTitleText;
    protected ImageView mArrowView;
    protected ImageView mProgressView;
    protected ArrowDrawable mArrowDrawable;
    protected ProgressDrawable mProgressDrawable;
    protected int mFinishDuration = 500;
    protected SpinnerStyle mSpinnerStyle = SpinnerStyle.Translate;

    public ClassicsFooter(Context context) {
        this(context, null, 0);
    }

    /**
     * Attrs reach RelativeLayout only in this stub, unlike the library, which reads its
     * srlClassics attributes such as spinner style, colours and finish duration, so mSpinnerStyle
     * stays Translate and mFinishDuration stays 500.
     */
    public ClassicsFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int size = DensityUtil.dp2px(20);
        setMinimumHeight(DensityUtil.dp2px(60));

        mTitleText = new TextView(context);
        mTitleText.setId(generateViewId());
        mTitleText.setGravity(Gravity.CENTER);
        mTitleText.setTextColor(0xff666666);
        mTitleText.setText(REFRESH_FOOTER_PULLING);
        LayoutParams lpTitle = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(CENTER_IN_PARENT);
        addView(mTitleText, lpTitle);

        mArrowDrawable = new ArrowDrawable();
        mArrowView = new ImageView(context);
        mArrowView.setImageDrawable(mArrowDrawable);
        addView(mArrowView, besideTitle(size));

        mProgressDrawable = new ProgressDrawable();
        mProgressView = new ImageView(context);
        mProgressView.setImageDrawable(mProgressDrawable);
        mProgressView.setVisibility(GONE);
        addView(mProgressView, besideTitle(size));
    }

    private LayoutParams besideTitle(int size) {
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(LEFT_OF, mTitleText.getId());
        lp.rightMargin = DensityUtil.dp2px(20);
        return lp;
    }

    public void setPrimaryColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        mTitleText.setTextColor(color);
        if (mArrowDrawable != null) {
            mArrowDrawable.setColor(color);
        }
        if (mProgressDrawable != null) {
            mProgressDrawable.setColor(color);
        }
    }

    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        boolean busy = newState == RefreshState.Refreshing || newState == RefreshState.Loading;
        mArrowView.setVisibility(busy ? GONE : VISIBLE);
        mProgressView.setVisibility(busy ? VISIBLE : GONE);
        mTitleText.setText(busy ? "Refreshing…" : REFRESH_FOOTER_PULLING);
    }
}
