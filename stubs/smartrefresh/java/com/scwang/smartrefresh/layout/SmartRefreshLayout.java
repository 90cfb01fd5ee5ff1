// Stand-in for SmartRefreshLayout 1.x (stubs/smartrefresh): only what the app calls.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.util.DensityUtil;

/**
 * Holds a header (first of two children) and the content (last child). The header is shown
 * above the content only while pulling or refreshing. Pulling down at least 60dp while the
 * content (and any scrollable view under the finger inside it) is at its top, then releasing,
 * starts a refresh.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private final int mTouchSlop;
    private final int mThreshold = DensityUtil.dp2px(60);
    private RefreshState mState = RefreshState.None;
    private OnRefreshListener mListener;
    private float mDownX;
    private float mDownY;
    private boolean mPulling;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public void finishRefresh() {
        // Goes straight back to None with no closing animation or delay, unlike the library, which
        // first shows a finished state and animates the header shut.
        setState(RefreshState.None);
    }

    @Override
    public RefreshState getState() {
        return mState;
    }

    private View header() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private boolean canPull() {
        View content = content();
        return isEnabled() && mState != RefreshState.Refreshing
                && (content == null || !canScrollUp(content, mDownX - content.getLeft(), mDownY - content.getTop()));
    }

    /** True if the view, or a descendant under the touch point (x, y in its coordinates), can scroll up. */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float gx = x + group.getScrollX();
            float gy = y + group.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && gx >= child.getLeft() && gx < child.getRight()
                        && gy >= child.getTop() && gy < child.getBottom()
                        && canScrollUp(child, gx - child.getLeft(), gy - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setState(RefreshState state) {
        if (state == mState) {
            return;
        }
        RefreshState old = mState;
        mState = state;
        View header = header();
        if (header != null) {
            header.setVisibility(state == RefreshState.None ? GONE : VISIBLE);
            // Only a ClassicsFooter header is told of state changes in this stub, while the
            // library notifies any header that implements its header interface.
            if (header instanceof ClassicsFooter) {
                ((ClassicsFooter) header).onStateChanged(this, old, state);
            }
        }
        requestLayout();
    }

    /**
     * Only the state follows the drag in this stub, unlike the library, which also moves the
     * header and content with the finger.
     */
    private void pull(float dy) {
        mPulling = true;
        if (dy >= mThreshold) {
            setState(RefreshState.ReleaseToRefresh);
        } else if (dy > 0) {
            setState(RefreshState.PullDownToRefresh);
        } else {
            setState(RefreshState.None);
        }
    }

    private void release() {
        boolean refresh = mPulling && mState == RefreshState.ReleaseToRefresh;
        mPulling = false;
        if (refresh) {
            setState(RefreshState.Refreshing);
            if (mListener != null) {
                mListener.onRefresh(this);
            }
        } else if (mState != RefreshState.Refreshing) {
            setState(RefreshState.None);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mPulling && dy > mTouchSlop && canPull()) {
                    pull(dy);
                }
                return mPulling;
            default:
                return mPulling;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulling = false;
                return canPull();
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (mPulling || (dy > 0 && canPull())) {
                    pull(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                release();
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                release();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        View header = header();
        if (header != null) {
            header.setVisibility(mState == RefreshState.None ? GONE : VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        int headerHeight = 0;
        View header = header();
        if (header != null && header.getVisibility() != GONE) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
            headerHeight = header.getMeasuredHeight();
        }

        int contentHeight = 0;
        View content = content();
        if (content != null) {
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, hPadding, content.getLayoutParams().width);
            int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, height - vPadding - headerHeight), MeasureSpec.EXACTLY);
            content.measure(childWidthSpec, childHeightSpec);
            contentHeight = content.getMeasuredHeight();
        }

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = vPadding + headerHeight + contentHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View header = header();
        if (header != null && header.getVisibility() != GONE) {
            header.layout(left, top, left + header.getMeasuredWidth(), top + header.getMeasuredHeight());
            top += header.getMeasuredHeight();
        }
        View content = content();
        if (content != null) {
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
    }
}
