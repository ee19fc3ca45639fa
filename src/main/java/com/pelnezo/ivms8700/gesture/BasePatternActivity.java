/*
 * Shared base for the gesture-drawing screens. It inflates the pattern layout, finds the message,
 * login-password hint and pattern view for subclasses, and sets up the title bar. It also offers a
 * delayed clear of the drawn path, which subclasses start after showing an error and cancel when a
 * new drawing should stay.
 */
package com.pelnezo.ivms8700.gesture;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.widget.PatternView;

public class BasePatternActivity extends BaseActivity {

    protected TextView messageView;

    protected TextView loginPwdHint;

    protected PatternView patternView;

    // Resets the drawn pattern after a wrong or too short input has been shown
    private final Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clear();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pl_base_pattern_activity);

        messageView = (TextView) findViewById(R.id.pl_message_error_pswd);
        patternView = (PatternView) findViewById(R.id.pl_pattern);
        loginPwdHint = (TextView) findViewById(R.id.tv_check_login_pwd);
        // Runs after the three views are found, so subclass overrides of initTitleBar, which run
        // here during super.onCreate, can already use them.
        initTitleBar();
    }

    protected void initTitleBar() {
        mTitle = (TextView) this.findViewById(R.id.title_title);
        mBack = this.findViewById(R.id.title_back);
        findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
    }

    protected void cancelClearPattern() {
        patternView.removeCallbacks(clearPatternTask);
    }

    protected void scheduleClearPattern() {
        // Removing any pending clear first keeps at most one queued, so a second error restarts
        // the full two-second wait instead of clearing early.
        cancelClearPattern();
        patternView.postDelayed(clearPatternTask, 2000);
    }

}
