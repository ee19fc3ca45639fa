/*
 * Base handler for text HTTP responses that belong to an Activity. On failure it can toast a
 * connection error, and on success it checks the body for a session-expiry status and offers a
 * logout dialog. Both reactions are posted to the activity's UI thread because these callbacks may
 * arrive on another thread. A subclass that overrides onSuccess or onFailure without calling super
 * loses these reactions.
 */
package com.pelnezo.ivms8700.http;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.widget.LogoutDialog;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 
 * 可以显示错误信息的ResponseHandler
 * 
 */
public abstract class ActivityResponseHandler extends TextHttpResponseHandler {
    private final String tag = ActivityResponseHandler.class.getSimpleName();
    private Activity activity;

    /**
     * Off by default; only the two-argument constructor can turn on the failure toast.
     */
    private boolean showError = false;

    public ActivityResponseHandler(Activity activity) {
        this.activity = activity;
    }

    public ActivityResponseHandler(Activity activity,
            boolean showError) {
        this.activity = activity;
        this.showError = showError;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString,
            Throwable throwable) {
        // When showError is false, failures are silent here; the status code, body and throwable
        // are all ignored.
        if (showError) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ToastUtil.showShortToast(activity,
                            R.string.serverWrokConnectError);
                }
            });
        }
    }

    @Override
    public void onSuccess(final int statusCode, Header[] headers, String responseString) {
        // A plain substring match on the raw body, so any response containing this exact element
        // triggers the dialog; responseString must be non-null here.
        if (responseString.contains("<Status>206</Status>")) {
            activity.runOnUiThread(new Runnable() {
    
                @Override
                public void run() {
                    String title = activity.getString(R.string.prompt_title);
                    String msg = activity.getString(R.string.session_time_out);
                    LogoutDialog dialog = new LogoutDialog(activity, title, msg);
                    dialog.setOnConfirmListener(new View.OnClickListener() {
    
                        @Override
                        public void onClick(View v) {
                            // Clear-top plus single-top brings back an existing LoginActivity in
                            // the task and drops the activities above it. The stored session id,
                            // auto-login flag and password are then cleared so the next start
                            // cannot log in silently, and this activity is finished.
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                            AppSettings.getInstance().setSessionId("");
                            AppSettings.getInstance().setAutoLogin(false);
                            AppSettings.getInstance().setPsw("");
                            activity.finish();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }
}
