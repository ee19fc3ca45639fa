/*
 * Hosts a single LiveFragment. onCreate passes the intent's Camera extra and two boolean flags to
 * LiveFragment.newInstance and puts the fragment into the activity's layout container. Every touch
 * reaching the activity is handed to the fragment before normal dispatch.
 */
package com.pelnezo.ivms8700.live;

import android.os.Bundle;
import android.view.MotionEvent;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;

public class LiveActivity extends BaseFragmentActivity
{
    public static final String TAG = LiveActivity.class.getSimpleName();
    
    protected LiveFragment liveFragment = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.liveview_activity);
        
        // The extra keys here are the same keys LiveFragment stores in its arguments; a missing
        // Camera extra gives a null camera, and then the fragment loads nothing when it resumes.
        liveFragment = LiveFragment.newInstance(
            (Camera)getIntent().getSerializableExtra("Camera"),
            getIntent().getBooleanExtra("HandleNewLivePlaybackUI", false),
            getIntent().getBooleanExtra("ShowChooseNotice", false));
        
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.liveview_layout_activity, liveFragment, liveFragment.getClass().getSimpleName())
            .commit();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (null != liveFragment)
        {
            liveFragment.onTouchEvent(ev);
        }
        
        return super.dispatchTouchEvent(ev);
    }
}
