/*
 * A pull-up loading footer built on the SmartRefreshLayout ClassicsFooter, with its own texts and
 * gray arrow and progress drawables. The three-argument constructor fills a set of static strings
 * once per process. It then applies sizes, margins, timing, spinner style, drawables and colors
 * from the ClassicsFooter XML attributes. onStateChanged later swaps the title text and the
 * arrow's visibility and rotation as the refresh layout changes state.
 */
package com.fenrarex.manaport_android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.internal.ArrowDrawable;
import com.scwang.smartrefresh.layout.internal.ProgressDrawable;
import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * Customized ClassicsFooter for displaying the various states of pull-up loading.
 */
public class CustomPullToRefreshHeader extends ClassicsFooter {

    /**
     * While true, onStateChanged returns at once and leaves the footer as it is.
     */
    protected boolean noMoreData=false;


    /**
     * Static, so the resource lookups run only for the first footer built with the three-argument
     * constructor; later instances reuse the cached texts.
     */
    private static String
            refreshFooterPulling,
            refreshFooterRefreshing,
            refreshFooterLoading,
            refreshFooterNothing,
            refreshFooterFinish,
            refreshFooterRelease,
            refreshFooterFailed;


    /**
     * Only calls super, so it neither fills the static texts nor applies the custom styling below.
     */
    public CustomPullToRefreshHeader(Context context) {
        super(context);
    }

    public CustomPullToRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPullToRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (refreshFooterPulling == null) {
            refreshFooterPulling = getResources().getString(R.string.pullPTR);
        }
        if (refreshFooterRelease == null) {
            refreshFooterRelease = getResources().getString(R.string.releasePTR);
        }
        if (refreshFooterLoading == null) {
            refreshFooterLoading = context.getString(R.string.srl_footer_loading);
        }
        if (refreshFooterRefreshing == null) {
            refreshFooterRefreshing = context.getString(R.string.srl_footer_refreshing);
        }
        if (refreshFooterFinish == null) {
            refreshFooterFinish = context.getString(R.string.srl_footer_finish);
        }
        if (refreshFooterFailed == null) {
            refreshFooterFailed = context.getString(R.string.srl_footer_failed);
        }
        if (refreshFooterNothing == null) {
            refreshFooterNothing = context.getString(R.string.srl_footer_nothing);
        }
        View arrowView = this.mArrowView;
        View progressView = this.mProgressView;
        DensityUtil density = new DensityUtil();

        mTitleText.setTextColor(0xff666666);
        // In the layout editor the loading text is shown instead of the pulling text.
        mTitleText.setText(isInEditMode() ? refreshFooterLoading : REFRESH_FOOTER_PULLING);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClassicsFooter);

        RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        RelativeLayout.LayoutParams lpProgress = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
        // Arrow and progress views share one right margin, 20 dp by default.
        lpProgress.rightMargin = ta.getDimensionPixelSize(R.styleable.ClassicsFooter_srlDrawableMarginRight, density.dip2px(20));
        lpArrow.rightMargin = lpProgress.rightMargin;

        lpArrow.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableArrowSize, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableArrowSize, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableProgressSize, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableProgressSize, lpProgress.height);

        // srlDrawableSize is read after the separate arrow and progress sizes, so when present it
        // overrides both. Each getLayoutDimension keeps the current value when its attribute is
        // absent.
        lpArrow.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpProgress.height);

        mFinishDuration=ta.getInt(R.styleable.ClassicsFooter_srlFinishDuration,mFinishDuration);
        // The attribute is an ordinal into SpinnerStyle.values(), defaulting to the current
        // style's ordinal.
        mSpinnerStyle=SpinnerStyle.values()[ta.getInt(R.styleable.ClassicsFooter_srlClassicsSpinnerStyle,mSpinnerStyle.ordinal())];

        // Without a custom drawable, the arrow and progress views get library drawables tinted
        // opaque gray 0xff666666 to match the title.
        if (ta.hasValue(R.styleable.ClassicsFooter_srlDrawableArrow)) {
            mArrowView.setImageDrawable(ta.getDrawable(R.styleable.ClassicsFooter_srlDrawableArrow));
        } else {
            mArrowDrawable= new ArrowDrawable();
            mArrowDrawable.setColor(0xff666666);
            mArrowView.setImageDrawable(mArrowDrawable);
        }

        if (ta.hasValue(R.styleable.ClassicsFooter_srlDrawableProgress)) {
            mProgressView.setImageDrawable(ta.getDrawable(R.styleable.ClassicsFooter_srlDrawableProgress));
        } else {
            mProgressDrawable= new ProgressDrawable();
            mProgressDrawable.setColor(0xff666666);
            mProgressView.setImageDrawable(mProgressDrawable);
        }

        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextSizeTitle)) {
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ta.getDimensionPixelSize(R.styleable.ClassicsFooter_srlTextSizeTitle, DensityUtil.dp2px(16)));
        } else {
            // With no attribute, setTextSize(float) treats 16 as scaled pixels, while the
            // attribute path passes raw pixels.
            mTitleText.setTextSize(16);
        }

        if (ta.hasValue(R.styleable.ClassicsFooter_srlPrimaryColor)) {
            setPrimaryColor(ta.getColor(R.styleable.ClassicsFooter_srlPrimaryColor,Color.TRANSPARENT));
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlAccentColor)) {
            setAccentColor(ta.getColor(R.styleable.ClassicsFooter_srlAccentColor, Color.TRANSPARENT));
        }

        // Releases the TypedArray once all attributes are read; none may be read after this.
        ta.recycle();
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        View arrowView = this.mArrowView;
        if (noMoreData) return;
        // None has no break and falls into PullUpToLoad, so it shows the arrow and then sets the
        // pulling text with an upright arrow. ReleaseToLoad flips the arrow 180 degrees. The
        // loading and refreshing states hide it, and any other state restores the pulling
        // appearance.
        switch (newState) {
            case None:
                arrowView.setVisibility(VISIBLE);
            case PullUpToLoad:
                mTitleText.setText(refreshFooterPulling);
                arrowView.animate().rotation(0);
                break;
            case Loading:
            case LoadReleased:
                arrowView.setVisibility(GONE);
                mTitleText.setText(refreshFooterLoading);
                break;
            case ReleaseToLoad:
                mTitleText.setText(refreshFooterRelease);
                arrowView.animate().rotation(180);
                break;
            case Refreshing:
                mTitleText.setText(refreshFooterRefreshing);
                arrowView.setVisibility(GONE);
                break;
            default:
                arrowView.setVisibility(VISIBLE);
                mTitleText.setText(refreshFooterPulling);
                arrowView.animate().rotation(0);
                break;
        }
    }

}
