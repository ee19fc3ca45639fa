/*
 * Lock screen that requires the stored gesture before the user may continue. It registers itself
 * with MyApplication and listens for clear_gesture_password, finishing when the gesture is removed
 * elsewhere. Patterns that are too short or wrong are shown as errors and cleared after two
 * seconds. Wrong ones also spend the retry count shared on MyApplication, and using it up logs out
 * remotely, clears the gesture and offers the logout dialog. A correct pattern broadcasts
 * confirm_gesture_password and resets the count and lock flag, then either opens MainActivity when
 * isAutoLogin is set or just finishes. Two side buttons lead to gesture management or to a
 * different account.
 */
package com.pelnezo.ivms8700.gesture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.more.GestureSetActivity;
import com.pelnezo.ivms8700.more.bean.LogoutBody;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.AppConstants;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.PrefsUtil;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.widget.AccessibilityUtils;
import com.pelnezo.ivms8700.widget.LogoutDialog;
import com.pelnezo.ivms8700.widget.PatternView;
import com.pelnezo.ivms8700.widget.PatternView.Cell;
import com.pelnezo.ivms8700.widget.PatternView.DisplayMode;
import com.pelnezo.ivms8700.widget.PatternView.PatternListener;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class PatternLockActivity extends BaseActivity implements PatternListener {

    public static final String TAG = PatternLockActivity.class.getSimpleName();

    /**
     * Outer-instance reference used by the anonymous listeners, the background thread and the
     * response handler.
     */
    private PatternLockActivity activity = this;
    
    /**
     * Counts wrong patterns on this screen and is saved across recreation; the lockout goes by the
     * shared retry count instead.
     */
    protected int failedAttempts;

    private TextView messageView;

    private TextView usernameView;

    private PatternView patternView;
    
    private TextView manageButton;
    
    private TextView otherAccountButton;
    
    /**
     * Kept as a field so onDestroy can cancel a dialog that is still on screen when the activity
     * is destroyed.
     */
    private LogoutDialog logoutDialog;
    
    /**
     * Taken from the isAutoLogin extra; decides whether a correct pattern also starts
     * MainActivity.
     */
    private boolean isAutoLogin = false;

    // Resets the drawn pattern after a wrong or too short input has been shown
    private final Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clear();
        }
    };
    
    /**
     * Closes this lock screen when another screen clears the gesture. A blank action is skipped,
     * and any exception is printed and ignored.
     */
    private BroadcastReceiver clearReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                if (!Md5Util.isBlank(intent.getAction()) && intent.getAction().equals("com.pelnezo.ivms8700.clear_gesture_password")) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_lock_activity);
        // Registration lets other screens check whether this lock screen exists, as
        // ConfirmPatternActivity does; onDestroy removes it again.
        MyApplication.addActivity(activity);
        
        isAutoLogin = getIntent().getBooleanExtra("isAutoLogin", false);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(clearReceiver, new IntentFilter("com.pelnezo.ivms8700.clear_gesture_password"));
        usernameView = (TextView) findViewById(R.id.pl_message_username);
        messageView = (TextView) findViewById(R.id.pl_message_text);
        patternView = (PatternView) findViewById(R.id.pl_pattern);
        manageButton = (TextView) findViewById(R.id.pl_left_tv);
        otherAccountButton = (TextView) findViewById(R.id.pl_right_tv);

        // Shows the stored account name above the pattern.
        usernameView.setText(AppSettings.getInstance().getName());
        patternView.setOnPatternListener(this);
        
        manageButton.setText(R.string.tx_gesture_pwd_manage);
        manageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                forgetGesture();
            }
        });
        
        otherAccountButton.setText(R.string.login_other_account);
        otherAccountButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching accounts refills the shared retry budget and drops the pending lock
                // request before the stored credentials are cleared.
                MyApplication.getInstance().resetRetryCount();
                PatternLockUtils.lockRequested = false;
                loginWithOtherAccount();
            }
        });

        AccessibilityUtils.announceText(messageView, messageView.getText());

        if (savedInstanceState == null) {
            failedAttempts = 0;
        } else {
            failedAttempts = savedInstanceState.getInt("num_failed_attempts");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once in onCreate, so a change to the visibility
        // preference made on another screen applies when the user returns.
        patternView.setInStealthMode(isStealthMode());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_failed_attempts", failedAttempts);
    }

    @Override
    public void onPatternCorrect() {
        cancelClearPattern();
        patternView.setDisplayMode(DisplayMode.Correct);
        // Clears any error text left from an earlier attempt.
        messageView.setText("");
    }

    @Override
    public void onPatternStart(List<Cell> list) {

    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        // Four cells is the minimum, and the 4 also fills the too-short message.
        if (pattern.size() < 4) {
            messageView.setText(getString(R.string.pl_pattern_too_short, 4));
            messageView.setTextColor(getResources().getColor(R.color.gesture_password_color_error));
            scheduleClearPattern();
        } else if (isPatternCorrect(pattern)) {
            unlockAndEnter();
        } else {
            // This counter is shared with ConfirmPatternActivity. Example: at 1, a wrong pattern
            // leaves 0 and triggers the lockout; at 3 it leaves 2 and the remaining count is
            // shown. On this screen the count is reset only when the logout dialog is confirmed.
            MyApplication.getInstance().retryCount--;
            if (MyApplication.getInstance().retryCount <1 ) {
                // The remote logout does not block; the dialog and gesture clearing proceed
                // without waiting for the response.
                logoutRemote();
                showLogoutDialog();
                PatternLockUtils.clearGesture();
            } else {
                showRemainingAttempts();
            }
            patternView.setDisplayMode(DisplayMode.Wrong);
            scheduleClearPattern();
            AccessibilityUtils.announceText(messageView, messageView.getText());
            incrementFailedAttempts();
        }
    }

    private void showRemainingAttempts() {
        messageView.setText(String.format(getResources().getString(R.string.change_pswd_gesture_count_info),
                MyApplication.getInstance().retryCount));
        messageView.setTextColor(getResources().getColor(R.color.gesture_password_color_error));
    }

    private void showLogoutDialog() {
        // Each lockout replaces the stored reference, so onDestroy cancels only the latest dialog.
        logoutDialog = new LogoutDialog(activity);
        logoutDialog.setOnConfirmListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Confirming drops the lock request, clears stored credentials and auto-login, and
                // opens LoginActivity marked isLogout. It then resets the retry count and finishes
                // this screen before MyApplication.exitApp.
                PatternLockUtils.lockRequested = false;
                AppSettings.getInstance().setName("");
                AppSettings.getInstance().setAutoLogin(false);
                AppSettings.getInstance().setPsw("");
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                intent.putExtra("isLogout", true);
                activity.startActivity(intent);
                MyApplication.getInstance().resetRetryCount();
                activity.finish();
                MyApplication.exitApp();
            }
        });

        logoutDialog.show();
    }

    private void logoutRemote() {
        try {
            // Writes MAG_Register on a background thread, so commit() blocks only that thread and
            // not the UI.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences sharedPrefs = activity.getSharedPreferences("androidpn_preferences",
                            Context.MODE_PRIVATE);
                    Editor editor = sharedPrefs.edit();
                    editor.putBoolean("MAG_Register", true);
                    editor.commit();
                }
            }).start();

            String sessionId = AppSettings.getInstance().getSessionId();
            // With no session id, no request is sent and only an error toast appears.
            if (Md5Util.isBlank(sessionId)) {
                ToastUtil.showLongToast(activity.getApplicationContext(),
                        activity.getApplicationContext().getString(R.string.txtExceptionOper));
            } else {
                RequestParams requestParams = new RequestParams();
                requestParams.put("sessionID", sessionId);

                String url = String.format(ApiConfig.ApiUrls.logoutUrl,
                        ApiConfig.ApiUrls.getBaseHost());
                Logger.log(TAG, "url--->" + url);
                ApiClient.getInstance().postWithParams(url, requestParams,
                        new ActivityResponseHandler(activity) {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                Logger.log(TAG, "onFailure response--->" + responseString);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                super.onSuccess(statusCode, headers, responseString);
                                Logger.log(TAG, "onSuccess response--->" + responseString);
                                // The response XML is mapped onto LogoutBody, and the outcome is
                                // only logged.
                                LogoutBody logoutBody = (LogoutBody) ApiClient.getInstance().fromXml(responseString,
                                        LogoutBody.class);
                                if (null == logoutBody) {
                                    Logger.log(TAG, "body == null");
                                } else {
                                    if (logoutBody.getStatus() == 200) {
                                        Logger.log(TAG, "body.getStatus() == 200, success");
                                    } else {
                                        Logger.log(TAG, "body.getStatus() != 200, failed");
                                    }
                                }
                            }
                        });

            }
        } catch (Exception e) {
            // Exceptions are printed and not passed on, so the caller's dialog and gesture
            // clearing still run.
            e.printStackTrace();
        }
    }

    @Override
    public void onPatternCancelled() {
        cancelClearPattern();
    }

    protected boolean isStealthMode() {
        // The trail is hidden when the pattern-visible preference is false; when unset, it
        // defaults to AppConstants.trueFlag.
        return !PrefsUtil.getBoolean("pref_key_pattern_visible", AppConstants.trueFlag, this);
    }

    protected boolean isPatternCorrect(List<Cell> pattern) {
        return PatternLockUtils.verifyGesture(pattern);
    }

    protected void unlockAndEnter() {
        // Listeners are told of the unlock, and the retry count and lockRequested flag are reset
        // so the next lock starts with a full budget.
        sendBroadcast(new Intent("com.pelnezo.ivms8700.confirm_gesture_password"));
        MyApplication.getInstance().resetRetryCount();
        PatternLockUtils.lockRequested = false;
        // Without isAutoLogin nothing new is started, and finishing reveals the screen beneath.
        if (isAutoLogin) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    protected void incrementFailedAttempts() {
        failedAttempts++;
    }

    protected void forgetGesture() {
        // The lock request is dropped and this screen stays open while GestureSetActivity, flagged
        // with ForgetGesture, takes over.
        PatternLockUtils.lockRequested = false;
        sendBroadcast(new Intent("com.pelnezo.ivms8700.forget_gesture_password"));
        Intent intent = new Intent(this, GestureSetActivity.class);
        intent.putExtra("ForgetGesture", true);
        startActivity(intent);
    }

    protected void loginWithOtherAccount() {
        // The stored name, password and auto-login are cleared before LoginActivity starts and
        // MyApplication.exitApp is called.
        AppSettings.getInstance().setName("");
        AppSettings.getInstance().setAutoLogin(false);
        AppSettings.getInstance().setPsw("");
        startActivity(new Intent(this, LoginActivity.class));
        MyApplication.exitApp();
    }

    protected void cancelClearPattern() {
        // Removing the callback first makes repeated scheduling safe to repeat: only the latest
        // clear stays pending.
        patternView.removeCallbacks(clearPatternTask);
    }

    protected void scheduleClearPattern() {
        cancelClearPattern();
        // Error feedback stays visible for 2000 ms before clearPatternTask wipes the pattern.
        patternView.postDelayed(clearPatternTask, 2000);
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped in try because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(clearReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (null != logoutDialog) {
            logoutDialog.cancel();
            logoutDialog = null;
        }
        
        // Dismisses any progress dialog shown through ProgressDialogUtil, then takes this activity
        // out of the application registry.
        ProgressDialogUtil.dismissProgress();
        MyApplication.removeActivity(activity);
        super.onDestroy();
    }
}
