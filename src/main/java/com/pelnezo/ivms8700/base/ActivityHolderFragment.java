/*
 * Fragment that stores the Activity it is attached to in onAttach, so getHostActivity returns null
 * until attachment.
 */
package com.pelnezo.ivms8700.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class ActivityHolderFragment extends Fragment {

	private Activity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
	}

	public Activity getHostActivity(){
		return hostActivity;
	}
}
