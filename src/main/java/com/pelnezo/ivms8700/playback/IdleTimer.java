/*
 * Runs a background loop that ticks every half second and, on the UI thread, calls the listener's
 * onIdle on each tick once more than 8000 ms have passed since the last resetTimer call. It keeps
 * firing on every tick until it is reset or cancelled.
 */
package com.pelnezo.ivms8700.playback;

import android.os.AsyncTask;

import java.util.Calendar;

public class IdleTimer extends AsyncTask<Object, Object, Object>
{

    private IdleListener listener;
    private long         lastResetTime = 0;

    public IdleTimer(IdleListener listener)
    {
        this.listener = listener;
    }

    public void resetTimer()
    {
        lastResetTime = Calendar.getInstance().getTimeInMillis();
    }
    
    @Override
    protected Object doInBackground(Object... params)
    {
        resetTimer();
         while (!isCancelled()) 
         {
             try 
             { 
                 Thread.sleep(500); 
             } 
             catch (InterruptedException e) 
             {  
                 e.printStackTrace(); 
             } 
            // Checked again after the sleep so that a cancel during the wait publishes no further
            // tick.
            if (isCancelled()) break;
            publishProgress(); 
         }  
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... progress)
    {
        long time = Calendar.getInstance().getTimeInMillis();
        long delta = time - lastResetTime;
        if (delta > 8000 && listener != null)
        {
            listener.onIdle();
        }
    }
    
    public static interface IdleListener
    {
        void onIdle();
    }
}
