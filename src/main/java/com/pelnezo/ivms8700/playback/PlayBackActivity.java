/*
 * Hosts a playback fragment built from the launching intent and forwards every touch event to it
 * before normal dispatch.
 */
package com.pelnezo.ivms8700.playback;

import android.os.Bundle;
import android.view.MotionEvent;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.util.Logger;

/**
 * 回放 界面
 */
public class PlayBackActivity extends BaseFragmentActivity
{
	
	private static final String TAG = PlayBackActivity.class.getSimpleName();
	protected PlaybackFragment fragment = null;
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_activity);
		Logger.log(TAG, "onCreate");
		// The camera extra is cast to Camera, and both flags default to false when the intent
		// lacks them.
		fragment =
	                PlaybackFragment.newInstance((Camera) getIntent().getSerializableExtra("Camera"), getIntent().getBooleanExtra("HandleNewLivePlaybackUI", false),
	                    getIntent().getBooleanExtra("ShowChooseNotice", false));
	    // Replacing rather than adding leaves one fragment in the container, tagged with its class
	    // name.
	    getSupportFragmentManager().beginTransaction().
	        replace(R.id.playback_layout_activity, 
	                        fragment, 
	                        fragment.getClass().getName()).commit();
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (fragment != null)
        {
            // The fragment sees the event first, but the return value still comes from the normal
            // dispatch.
            fragment.dispatchTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    } 
	
}
