/*
 * Verifies the user's existing gesture before it may be changed or removed. Each drawn pattern
 * arrives through the PatternListener callbacks. A pattern of fewer than four cells is rejected
 * with a short message, and a match leads to onPatternConfirmed. A mismatch decrements the retry
 * count held on MyApplication, which this screen shares with PatternLockActivity. When that count
 * drops below one, the session is logged out on the server, the logout dialog is shown, the stored
 * gesture is cleared and the count is reset. The CancelGesture intent extra picks both the title
 * and what a confirmed pattern does: clear the gesture, or move on to SetPatternActivity.
 */
package com.pelnezo.ivms8700.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.more.bean.LogoutBody;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.AppConstants;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.PrefsUtil;
import com.pelnezo.ivms8700.widget.AccessibilityUtils;
import com.pelnezo.ivms8700.widget.LogoutDialog;
import com.pelnezo.ivms8700.widget.PatternView.Cell;
import com.pelnezo.ivms8700.widget.PatternView.DisplayMode;
import com.pelnezo.ivms8700.widget.PatternView.PatternListener;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class ConfirmPatternActivity extends BasePatternActivity implements PatternListener {

    public static final String TAG = ConfirmPatternActivity.class.getSimpleName();

    /**
     * Counts wrong patterns on this screen and is kept across recreation under
     * num_failed_attempts. The lockout itself goes by the shared retry count instead.
     */
    protected int failedAttempts;

    /**
     * Outer-instance reference used by the anonymous listeners, the background thread and the
     * response handler below.
     */
    private ConfirmPatternActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        // Stealth mode hides the drawn trail; the choice comes from the visibility preference read
        // in isStealthMode.
        patternView.setInStealthMode(isStealthMode());
        patternView.setOnPatternListener(this);

        loginPwdHint.setText(R.string.pl_check_login_pwd);
        loginPwdHint.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        AccessibilityUtils.announceText(messageView, messageView.getText());

        // A fresh start begins at zero; a recreated activity takes the count saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            failedAttempts = 0;
        } else {
            failedAttempts = savedInstanceState.getInt("num_failed_attempts");
        }
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        int resource = 0;
        // Reads the same extra as onPatternConfirmed, so the title matches the action a correct
        // pattern will take.
        boolean isCancelGesturePwd = getIntent().getBooleanExtra("CancelGesture", false);
        if (isCancelGesturePwd) {
            resource = R.string.confirm_pattern_title;
        } else {
            resource = R.string.tx_gesture_pwd_update;
        }
        mTitle.setText(resource);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("num_failed_attempts", failedAttempts);
    }

    @Override
    public void onPatternCorrect() {
        // Stops a scheduled clear so the pattern shown as correct is not wiped, and restores black
        // text after an earlier error message.
        cancelClearPattern();
        patternView.setDisplayMode(DisplayMode.Correct);
        messageView.setText(R.string.pl_access_pattern_old);
        messageView.setTextColor(getResources().getColor(android.R.color.black));
    }

    @Override
    public void onPatternStart(List<Cell> list) {

    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        // Four is the minimum length, and the same number fills the placeholder of the too-short
        // message.
        if (pattern.size() < 4) {
            messageView.setText(getString(R.string.pl_pattern_too_short, 4));
            messageView.setTextColor(getResources().getColor(R.color.gesture_password_color_error));
            scheduleClearPattern();
        } else if (isPatternCorrect(pattern)) {
            onPatternConfirmed();
        } else {
            // The counter lives on the application object, so failures here and on the lock screen
            // draw from one budget. Example: if it is 1 before this wrong pattern it becomes 0,
            // which is below 1, so the lockout branch runs; if it is 3 it becomes 2 and the
            // remaining count is shown.
            MyApplication.getInstance().retryCount--;
            if (MyApplication.getInstance().retryCount < 1) {
                // The server logout is asynchronous and its outcome is only logged; the dialog,
                // gesture clearing and counter reset go ahead without waiting for it.
                logoutRemote();
                showLogoutDialog();
                PatternLockUtils.clearGesture();
                MyApplication.getInstance().resetRetryCount();
            } else {
                showRemainingAttempts();
            }
            // Runs in both branches: the wrong pattern is shown in error style, then cleared after
            // the delay set by scheduleClearPattern.
            patternView.setDisplayMode(DisplayMode.Wrong);
            scheduleClearPattern();
            AccessibilityUtils.announceText(messageView, messageView.getText());
            incrementFailedAttempts();
        }
    }

    private void showRemainingAttempts() {
        // The resource string is a format with one placeholder, filled with the remaining retry
        // count.
        messageView.setText(String.format(getResources().getString(R.string.change_pswd_gesture_count_info),
                MyApplication.getInstance().retryCount));
        messageView.setTextColor(getResources().getColor(R.color.gesture_password_color_error));
    }

    private void showLogoutDialog() {
        final LogoutDialog logoutDialog = new LogoutDialog(activity);
        // The listener runs only when the user confirms the dialog. It clears the stored name,
        // password and auto-login flag, opens LoginActivity with isLogout set, and then calls
        // MyApplication.exitApp.
        logoutDialog.setOnConfirmListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                AppSettings.getInstance().setName("");
                AppSettings.getInstance().setAutoLogin(false);
                AppSettings.getInstance().setPsw("");
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                intent.putExtra("isLogout", true);
                activity.startActivity(intent);
                logoutDialog.dismiss();
                MyApplication.exitApp();
            }
        });

        logoutDialog.show();
    }

    private void logoutRemote() {
        try {
            // Sets MAG_Register in the androidpn_preferences file on a separate thread. Nothing
            // below waits for this thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences sharedPrefs = activity.getSharedPreferences("androidpn_preferences",
                            Context.MODE_PRIVATE);
                    Editor editor = sharedPrefs.edit();
                    editor.putBoolean("MAG_Register", true);
                    editor.apply();
                }
            }).start();

            String sessionId = AppSettings.getInstance().getSessionId();
            // Without a session id no request is sent and only an error toast appears; the
            // caller's local logout steps still run.
            if (Md5Util.isBlank(sessionId)) {
                ToastUtil.showLongToast(activity.getApplicationContext(),
                        activity.getApplicationContext().getString(R.string.txtExceptionOper));
            } else {
                RequestParams requestParams = new RequestParams();
                requestParams.put("sessionID", sessionId);

                // The logout URL is a format string that takes the base host.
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
                                // The response body is XML mapped onto LogoutBody. A null result
                                // or any status other than 200 is only logged; no retry or user
                                // message follows.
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
            // Exceptions raised while starting the request are printed and not passed to the
            // caller, so showLogoutDialog still runs afterwards.
            e.printStackTrace();
        }
    }

    @Override
    public void onPatternCancelled() {
        cancelClearPattern();
    }

    /**
     * The trail is hidden when the pattern-visible preference is false; when unset, it defaults to
     * AppConstants.trueFlag.
     */
    protected boolean isStealthMode() {
        return !PrefsUtil.getBoolean("pref_key_pattern_visible", AppConstants.trueFlag, this);
    }

    protected boolean isPatternCorrect(List<Cell> pattern) {
        return PatternLockUtils.verifyGesture(pattern);
    }

    protected void onPatternConfirmed() {
        // When a PatternLockActivity is in the registry kept by MyApplication, it is told through
        // a broadcast that gesture setting is finished. The result is set before finish so the
        // caller receives RESULT_OK.
        if (MyApplication.getInstance().isActivityExist(PatternLockActivity.class.getName())) {
            sendBroadcast(new Intent("com.pelnezo.ivms8700.gesture_set_finish"));
        }
        setResult(Activity.RESULT_OK);
        boolean isCancelGesturePwd = getIntent().getBooleanExtra("CancelGesture", false);
        // Removal path: the gesture is cleared, and PatternLockActivity instances receive
        // clear_gesture_password and finish themselves. The visibility preference also goes back
        // to true.
        if (isCancelGesturePwd) {
            PatternLockUtils.clearGesture();
            sendBroadcast(new Intent("com.pelnezo.ivms8700.clear_gesture_password"));
            PrefsUtil.putBoolean("pref_key_pattern_visible", true, this);
        } else {
            // Change path: the user draws a new gesture in SetPatternActivity, and the shared
            // retry budget is refilled because the old gesture was just proven.
            startActivity(new Intent(this, SetPatternActivity.class));
            MyApplication.getInstance().resetRetryCount();
        }
        finish();
    }

    protected void incrementFailedAttempts() {
        failedAttempts++;
    }

    protected void showForgotPasswordDialog() {
        CheckLoginPwdDialog dialog = new CheckLoginPwdDialog(this);
        dialog.show();
        // Set after show; touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the stopped activity comes back to the front; any soft keyboard
        // still open is hidden.
        DeviceUtil.hideKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent through exitActivity, the same path as the title bar's back
        // button, so super never sees it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exitActivity();
            return true;
         }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void exitActivity() {
        finish();
    }
}
