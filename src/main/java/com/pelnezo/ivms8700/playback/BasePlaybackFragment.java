/*
 * Base fragment for playback screens: in landscape it hides the on-screen controls after an idle
 * period, and it can keep the screen awake. An IdleTimer is created when the app helper reports
 * landscape and is torn down in portrait or on pause. The timer's idle callback calls pauseTask,
 * which subclasses override to hide controls, while touches routed through the listener call
 * runTaskStep to restart the countdown. The wake lock and keyguard lock are prepared here but only
 * acquired or disabled when a caller invokes the public methods, and onDestroy re-enables the
 * keyguard.
 */
package com.pelnezo.ivms8700.playback;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.ActivityHolderFragment;

/**
 * 抽象了回放器屏幕常亮逻辑的父类 <br/>
 * 实现播放器任务待机模式功能<br/>
 * 
 */
public abstract class BasePlaybackFragment extends ActivityHolderFragment {
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Idle countdown; null whenever no timer exists, which startTask and stopTask use as the
     * started/stopped state.
     */
    private IdleTimer task;
    /**
     * True while controls are shown and the countdown matters; toggleTask reads it to choose
     * between hiding and showing.
     */
    protected boolean taskRunning = false;
    /**
     * Default listener restarts the idle countdown; setListener may replace it.
     */
    protected RefreshListener listener;

    /**
     * 初始化wakeLock锁 <br/>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        powerManager = (PowerManager) getActivity().getSystemService(
                Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and keeps it
        // bright; the tag is the runtime class name.
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                getClass().getName());

        // Touch handling calls onRefresh, which restarts the idle countdown without changing
        // taskRunning.
        listener = new RefreshListener() {
            @Override
            public void onRefresh() {
                runTaskStep();
            }
        };

        super.onCreate(savedInstanceState);

        PlaybackState.reset(); // 清除之前设置的时间
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // On each press, hides the soft keyboard of whichever view in the activity has focus;
            // returning false lets the touch continue to the view's normal handling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            && getActivity().getCurrentFocus() != null
                            && getActivity().getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                .getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation comes from the app helper, not newConfig: landscape creates the timer if
        // absent and shows controls, while portrait hides controls first, then cancels and drops
        // the timer.
        if(MyApplication.getInstance().getAppHelper().isLandscape()) {
            startTask();
            resumeTask();
        } else {
            pauseTask();
            stopTask();
        }
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onResume() {
        // Only landscape gets a timer on resume; resumeTask is not called, so taskRunning keeps
        // its previous value.
        if(MyApplication.getInstance().getAppHelper().isLandscape()) {
            startTask();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // A timer only exists after landscape, and a switch to portrait through
        // onConfigurationChanged already stops it, so only landscape needs stopping here.
        if(MyApplication.getInstance().getAppHelper().isLandscape()) {
            stopTask();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(MyApplication.getInstance().getAppHelper().isLandscape()) {
            stopTask();
        }
        // Undoes disableKeyguard if it was called, so the lock screen is not left disabled after
        // this fragment is destroyed.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
        super.onDestroy();
    }

    public void toggleTask() {
        if (taskRunning) {
            pauseTask();
        } else {
            resumeTask();
        }
    }

    /**
     * 恢复任务
     */
    protected void resumeTask() {
        // Does nothing until startTask has created the timer, so taskRunning stays false in that
        // case.
        if (task != null) {
            taskRunning = true;
            task.resetTimer();
        }
    }

    public void runTaskStep() {
        if (task != null) {
            task.resetTimer();
        }
    }

    protected void pauseTask() {
        taskRunning = false;
    }

    private void startTask() {
        // The null guard keeps repeated calls from onResume and onConfigurationChanged from
        // starting a second timer.
        if(task == null) {
            task = new IdleTimer(new IdleTimer.IdleListener() {
                @Override
                public void onIdle() {
                    // When the countdown expires the controls are hidden through the overridable
                    // pauseTask.
                    pauseTask();
                }
            });
            task.execute(null, null, null);
        }
    }

    private void stopTask() {
        if (task != null) {
            // cancel(false) asks the timer to stop without interrupting it; clearing the field
            // lets the next startTask build a fresh one.
            task.cancel(false);
            task = null;
        }
    }

    public void acquireWakeLock() {
        // The isHeld checks keep acquire and release paired, so repeated calls do not stack holds
        // on the reference-counted lock.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private KeyguardManager.KeyguardLock keyguardLock;
    private boolean keyguardDisabled = false;

    public void disableKeyguard() {
        // Runs at most once per fragment; if the fragment has no activity it does nothing and
        // leaves keyguardDisabled false, so a later call can retry.
        if (!keyguardDisabled) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                KeyguardManager keyguardManager = (KeyguardManager) activity
                        .getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager
                        .newKeyguardLock(getClass().getName());

                keyguardLock.disableKeyguard();
                keyguardDisabled = true;
            }
        }
    }
}
