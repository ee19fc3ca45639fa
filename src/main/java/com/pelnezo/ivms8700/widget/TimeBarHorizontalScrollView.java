/*
 * Keeps a horizontal scroll view that can be locked against touch scrolling and that reports to
 * one listener each scroll change, each drag move and the moment scrolling comes to rest. Rest is
 * found by polling: when a drag ends or is cancelled, a handler message runs a check that compares
 * the current horizontal position with the one seen at the previous check. If the two differ, the
 * check saves the new position and queues itself again after a delay; once they match, the stop is
 * reported and polling ends.
 */
package com.pelnezo.ivms8700.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Customized horizontal scroll view for the selection bar
 * We override onTouch event to disable scrolling
 * And based on handler posted message to check when drag the scroll view be stopped ( Mouse up event)
 */
public class TimeBarHorizontalScrollView extends HorizontalScrollView
        implements View.OnTouchListener {
    private ScrollListener scrollListener = null;
    private Handler handler;
    /**
     * Milliseconds between two position checks while waiting for a scroll or fling to settle.
     */
    private final int scrollCheckDelay = 100;
    /**
     * Position seen at the previous check; a check that finds the same value reports the stop.
     */
    private int lastScrollX;
    private boolean scrollEnabled = true;
    /**
     * Set by any move in the current gesture, so a tap without a drag does not start stop
     * detection on release.
     */
    private boolean moved = false;

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
        initListeners();
    }

    public TimeBarHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public TimeBarHorizontalScrollView(Context context) {
        super(context);
        initListeners();
    }

    /**
     * Reports a stop when the scroll position did not change since the last check,
     * otherwise schedules the next check.
     */
    private void checkScrollStopped() {
        int scrollX = getScrollX();
        if (lastScrollX == scrollX) {
            if (scrollListener != null)
                scrollListener.onScrollStopped(TimeBarHorizontalScrollView.this);
            return;
        }
        lastScrollX = scrollX;
        // Removing queued checks before sending keeps a single polling chain, so at most one check
        // message waits at a time.
        handler.removeMessages(100);
        handler.sendMessageDelayed(handler.obtainMessage(100), scrollCheckDelay);
    }

    private void initListeners() {

        this.setOnTouchListener(this);

        // The handler is tied to the looper of the thread that builds the view, so every check
        // runs there; only messages of kind 100 start a check.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        checkScrollStopped();
                        break;
                    default:
                        break;
                }

            }
        };
    }

    public void setTimeScrollBarScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener {
        void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY,
                        HorizontalScrollView scrollView);

        void onDragging(HorizontalScrollView scrollView);

        void onScrollStopped(HorizontalScrollView scrollView);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Forwards every position change, from drags and flings alike, before the parent's own
        // handling.
        if (scrollListener != null)
            scrollListener.onScrolled(x, y, oldX, oldY, this);
        super.onScrollChanged(x, y, oldX, oldY);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true while disabled consumes the event before the scroll view's own touch
        // handling, so nothing scrolls; returning false lets normal scrolling go on.
        if (scrollEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (moved) {
                        // Checks at once; during a fling the position keeps changing, so checks
                        // repeat every 100 ms until two of them match.
                        Message msg = new Message();
                        msg.what = 100;
                        this.handler.removeMessages(100);
                        this.handler.sendMessage(msg);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scrollListener != null)
                        scrollListener.onDragging(this);
                    moved = true;
                    break;
                case MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture starts a check even when nothing moved.
                    Message msg = new Message();
                    msg.what = 100;
                    this.handler.removeMessages(100);
                    this.handler.sendMessage(msg);
                    break;
                }
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    break;
            }
            return false;
        } else {
            return true;
        }
    }

    public void setEnable(boolean enable) {
        this.scrollEnabled = enable;
    }
}
