/*
 * Stand-in for the pull-to-refresh library (com.stay.pull.lib, not served by any registry): a
 * layout holding one scrolling view; pulling up past its end asks the listener for more.
 */
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener {
        public void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 40;

    private final T refreshableView;
    private OnRefreshListener onRefreshListener;
    private boolean pullToRefreshEnabled = true;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        pullToRefreshEnabled = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && pullToRefreshEnabled && !refreshing
                && !refreshableView.canScrollVertically(1)
                && downY - event.getY() > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
            refreshing = true;
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh();
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
