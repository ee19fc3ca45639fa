package com.framework.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/** Small working replacement of the MVP base library the app was built on; only the members the app calls. */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
