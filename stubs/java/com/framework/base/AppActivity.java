package com.framework.base;

import android.os.Bundle;
import android.view.View;

/**
 * Small working replacement of the MVP base library the app was built on; only the members the app
 * calls. Shows getLayoutId() and puts createFragment() in the container as the first back-stack entry.
 */
public abstract class AppActivity extends BaseActivity {

    protected abstract int getLayoutId();

    protected abstract int getFragmentContainerId();

    protected abstract BaseFragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        if (getSupportFragmentManager().findFragmentById(getFragmentContainerId()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getFragmentContainerId(), createFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    protected View findView(int id) {
        return findViewById(id);
    }
}
