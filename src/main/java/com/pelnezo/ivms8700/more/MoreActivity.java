/*
 * Hosts MoreFragment in the activity_more container, adding each fragment to the back stack under
 * its simple class name. Back on the last entry closes the activity, and every resume checks
 * whether the pattern lock must be shown.
 */
package com.pelnezo.ivms8700.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.util.PatternLockUtils;

public class MoreActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		if (savedInstanceState == null) {
			showFragment(new MoreFragment());
		}
	}

	protected void showFragment(Fragment fragment) {
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.activity_more, fragment,
							fragment.getClass().getSimpleName())
					.addToBackStack(fragment.getClass().getSimpleName())
					.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// With only one back-stack entry, popping it would leave an empty container, so the
		// activity finishes instead.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& getSupportFragmentManager().getBackStackEntryCount() == 1) {
			MoreActivity.this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		PatternLockUtils.showLockIfNeeded();
	}
}
