package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Small working replacement of the pull-to-refresh library the app was built on; only the members
 * the app calls. The refreshable view sits between two progress indicators; pulling it past a
 * distance at its start or end (as the mode allows) starts a refresh and calls the listener.
 * Children given in a layout go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final int PULL_START = 1;
    private static final int PULL_END = 2;

    private final T refreshableView;
    private final View header;
    private final View footer;
    private final int touchSlop;
    private final int pullDistance;
    private Mode mode;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private a firstAutoLoadListener;
    private boolean refreshing;
    private int pulling;
    private float startY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = (int) (64 * getResources().getDisplayMetrics().density);
        header = indicator(context);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        footer = indicator(context);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private View indicator(Context context) {
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setVisibility(GONE);
        super.addView(bar, -1, params);
        return bar;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    /** Without setMode, an OnRefreshListener2 pulls at both ends and an OnRefreshListener at the start. */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public void setFirstAutoLoadListener(a listener) {
        firstAutoLoadListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** true starts a refresh from the start, as a pull down would, unless one is running; false ends it. */
    public void setRefreshing(boolean refresh) {
        if (!refresh) {
            onRefreshComplete();
        } else if (!refreshing) {
            startRefresh(true);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        (fromStart ? header : footer).setVisibility(VISIBLE);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null && fromStart) {
            onRefreshListener2.onPullDownToRefresh(this);
        } else if (onRefreshListener2 != null) {
            onRefreshListener2.onPullUpToRefresh(this);
        }
    }

    private int pullFor(float dy) {
        // The library itself starts in PULL_FROM_START for either listener kind unless a mode is
        // set, whereas this stub picks BOTH when an OnRefreshListener2 is set.
        Mode m = mode != null ? mode : onRefreshListener2 != null ? Mode.BOTH : Mode.PULL_FROM_START;
        if (refreshing) {
            return 0;
        }
        if (dy > touchSlop && (m == Mode.PULL_FROM_START || m == Mode.BOTH)
                && !refreshableView.canScrollVertically(-1)) {
            return PULL_START;
        }
        if (dy < -touchSlop && (m == Mode.PULL_FROM_END || m == Mode.BOTH)
                && !refreshableView.canScrollVertically(1)) {
            return PULL_END;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            pulling = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pulling == 0) {
            pulling = pullFor(event.getY() - startY);
        }
        return pulling != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dy = event.getY() - startY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                pulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling == 0) {
                    pulling = pullFor(dy);
                }
                if (pulling != 0) {
                    refreshableView.setTranslationY((pulling == PULL_START ? Math.max(0, dy) : Math.min(0, dy)) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                refreshableView.setTranslationY(0);
                boolean pulled = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (pulling == PULL_START ? dy : -dy) >= pullDistance;
                int from = pulling;
                pulling = 0;
                if (from != 0 && pulled) {
                    startRefresh(from == PULL_START);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (firstAutoLoadListener != null) {
            final a listener = firstAutoLoadListener;
            firstAutoLoadListener = null;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a();
                }
            });
        }
    }
}
