/*
 * Base screen for playback that keeps a "refreshing" mode alive only while an idle timer runs in
 * landscape, and offers wake-lock and keyguard helpers. onCreate builds the wake lock and a
 * default listener whose onRefresh resets the idle timer, then resets PlaybackState. Orientation
 * changes, resume, pause and finish start or stop the timer by orientation. When the timer reports
 * idle, refreshing is cleared.
 */
package com.pelnezo.ivms8700.playback;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;

/**
 * 回放基Activyt
 */
public class PlayBaseAcitvity extends BaseActivity
{

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock kgLock;
    /**
     * Guards against making a second keyguard lock; once set it is not cleared here.
     */
    private boolean keyguardDisabled = false;
    /**
     * Null means no timer is running; startIdleTimer creates one only when null, and stopIdleTimer
     * sets it back to null.
     */
    private IdleTimer idleTimer;

    protected RefreshListener refreshListener;
    /**
     * Set only by startRefresh while a timer exists, and cleared by stopRefresh or by the timer's
     * idle callback.
     */
    protected boolean         refreshing = false;
    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the class name
        // serves as the tag.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
        refreshListener = new RefreshListener()
        {

            @Override
            public void onRefresh()
            {
                refresh();
            }
        };
        // The wake lock and listener exist before super.onCreate runs.
        super.onCreate(savedInstanceState);
        PlaybackState.reset();
    }
    public void setRefreshListener(RefreshListener refreshListener)
    {
        this.refreshListener = refreshListener;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Activity.onTouchEvent sees only touches no view consumed, so a press on empty space
        // hides the soft keyboard of the focused view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && 
            getCurrentFocus() != null && 
            getCurrentFocus().getWindowToken() != null)
        {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(ev);
    }  
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Timer and refresh run only in landscape; a change to portrait stops both.
        if (MyApplication.getInstance().getAppHelper().isLandscape())
        {
            startIdleTimer();
            startRefresh();
        }
        else
        {
            stopRefresh();
            stopIdleTimer();
        }
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onResume()
    {
        // Only the timer is restarted here; refreshing keeps whatever value it had.
        if (MyApplication.getInstance().getAppHelper().isLandscape())
        {
            startIdleTimer();
        }
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        if (MyApplication.getInstance().getAppHelper().isLandscape())
        {
            stopIdleTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (kgLock != null)
        {
            // Undoes disableKeyguard so the lock screen returns once this screen is gone.
            kgLock.reenableKeyguard();
            kgLock = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void finish()
    {
        if (MyApplication.getInstance().getAppHelper().isLandscape())
        {
            stopIdleTimer();
        }
        super.finish();
    }

    public void toggleRefresh()
    {
        if (refreshing)
        {
            stopRefresh();
        }
        else
        {
            startRefresh();
        }
    }
    
    protected void startRefresh()
    {
        // Without a timer, as in portrait, this does nothing, so toggleRefresh leaves refreshing
        // false.
        if (idleTimer != null)
        {
            refreshing = true;
            idleTimer.resetTimer();
        }
    }
    /**
     * Restarts the idle countdown whether or not refreshing is set; the default onRefresh calls
     * this.
     */
    public void refresh()
    {
        if (idleTimer != null)
        {
            idleTimer.resetTimer();
        }
    }
    protected void stopRefresh()
    {
        refreshing = false;
    }

    private void startIdleTimer()
    {
        if (idleTimer == null)
        {
            idleTimer = new IdleTimer(new IdleTimer.IdleListener()
                    {
                        @Override
                        public void onIdle()
                        {
                            // Idle clears refreshing but leaves the timer object in place, so a
                            // later startRefresh can reset it.
                            stopRefresh();
                        }
                    });
            idleTimer.execute(null, null, null);
        }
    }

    private void stopIdleTimer()
    {
        if (idleTimer != null)
        {
            // Setting the field to null afterwards lets a later startIdleTimer create a fresh
            // timer.
            idleTimer.cancel(false);
            idleTimer = null;
        }
    }

    public void acquireWakeLock()
    {
        // The isHeld checks keep acquire and release paired, so repeated calls do not stack the
        // lock.
        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock()
    {
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    public void disableKeyguard()
    {
        if (!keyguardDisabled)
        {
            KeyguardManager kgManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            kgLock = kgManager.newKeyguardLock(getClass().getName());
            kgLock.disableKeyguard();
            keyguardDisabled = true;
        }
    }


}
