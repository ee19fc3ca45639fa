/*
 * Builds the "more" settings screen and routes each tap on its rows to another screen, a stored
 * setting or a server call. onCreateView inflates the layout, then initTitleBar and initViews bind
 * the views, restore the push, decode and stream-type settings from AppSettings, and register a
 * receiver that refreshes the stream-type label. The update check posts to the server through
 * ApiClient and hands the outcome to a Handler as message code 4, 5 or 6; the Handler dismisses
 * the progress dialog and shows a dialog or a toast. Logout runs from a confirmation dialog and,
 * when a session id is stored, clears it and returns to the login screen. The receiver registered
 * in initViews is unregistered in onDestroy.
 */
package com.pelnezo.ivms8700.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.framework.base.ActivityStack;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.images.activity.PictureVideoActivity;
import com.pelnezo.ivms8700.login.ApkUpdateManager;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.login.UpdateDialog;
import com.pelnezo.ivms8700.login.bean.UpdateInfoParam;
import com.pelnezo.ivms8700.login.bean.UpdateInfoResponse;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.more.bean.LogoutBody;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.MessageUtils;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Acts as the one click listener for every clickable row; onClick dispatches on the view id.
 */
public class MoreFragment extends Fragment implements View.OnClickListener {
    
    /**
     * Inflated layout, set in onCreateView and used as the root for every findViewById in this
     * class.
     */
    private View rootView;
    /**
     * Host activity captured in onCreateView; every toast, dialog, intent and receiver call here
     * goes through it, so it is only usable after onCreateView has run.
     */
    private Activity activity;
    /**
     * Simple class name, used both as the log tag and as the tag passed to MessageUtils requests.
     */
    private final String tag = getClass().getSimpleName();
    private final int version = 1;
    /**
     * Label showing the current stream quality; it stays null until initViews sets it, and
     * updateStreamTypeText checks for that.
     */
    private TextView streamTypeText;
    private CheckBox decodeCheckBox;
    
    /**
     * Mirrors AppSettings.isMessagePush; its listener keeps the local setting and the server
     * registration in step.
     */
    private CheckBox pushCheckBox;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before the helpers run because initViews registers the receiver on it and builds
        // its listeners around it.
        activity = getActivity();
        rootView = inflater.inflate(R.layout.pelnezo_more, container, false);
        initTitleBar();
        initViews();
        return rootView;
    }
    
    private void initViews() {
        // Registered on each view creation and matched by the unregister in onDestroy;
        // streamReceiver checks for the same action string.
        activity.registerReceiver(streamReceiver, new IntentFilter("com.pelnezo.ivms8700.stream_type_refresh"));
        View rl_stream = rootView.findViewById(R.id.rl_stream);
        View rl_about = rootView.findViewById(R.id.rl_about);
        View rl_update = rootView.findViewById(R.id.rl_check_update);
        View btn_eixt = rootView.findViewById(R.id.btn_eixt);
        View rl_img_manage = rootView.findViewById(R.id.rl_img_manage);
        View rl_check_logs = rootView.findViewById(R.id.rl_check_logs);
        View rl_pswd_change = rootView.findViewById(R.id.rl_pswd_change);
        View rl_gesture_set = rootView.findViewById(R.id.rl_gesture_set);
        View rl_set_decode = rootView.findViewById(R.id.rl_set_decode);
        // The decode row is hidden on API levels below 16 and shown on all others.
        if (Build.VERSION.SDK_INT < 16) {
            rl_set_decode.setVisibility(View.GONE);
        } else {
            rl_set_decode.setVisibility(View.VISIBLE);
        }
        
        pushCheckBox = (CheckBox)rootView.findViewById(R.id.cb_is_push);
        decodeCheckBox = (CheckBox) rootView.findViewById(R.id.cb_is_decode);
        rl_stream.setOnClickListener(this);
        rl_about.setOnClickListener(this);
        rl_update.setOnClickListener(this);
        btn_eixt.setOnClickListener(this);
        rl_img_manage.setOnClickListener(this);
        rl_check_logs.setOnClickListener(this);
        rl_pswd_change.setOnClickListener(this);
        rl_gesture_set.setOnClickListener(this);
        
        // The saved state is applied before the listener is attached, so restoring it does not
        // send a server request.
        pushCheckBox.setChecked(AppSettings.getInstance().isMessagePush());
        
        pushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling fetches the current Firebase token and marks push as on locally at
                // once. When compareVersions returns zero or more for appVersion against "3.3.0",
                // the token is sent through MessageUtils; otherwise only the local setting changes
                // and the progress dialog closes.
                if (isChecked) {
                    ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
                    String token = FirebaseInstanceId.getInstance().getToken();
                    // The box is already checked here, and CompoundButton only notifies on a
                    // change, so this call does not re-enter the listener.
                    pushCheckBox.setChecked(true);
                    AppSettings.getInstance().setMessagePush(true);
                    Log.e("FCM", "**********************************registerId = "+token);
                    if (DeviceUtil.compareVersions(ApiConfig.appVersion, "3.3.0") >= 0) {
                        MessageUtils.requestWithToken(tag,token, new ActivityResponseHandler(activity) {
                            
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                Logger.info(tag, "sendRegistrationToServer onSuccess response--->" + response);
                                super.onSuccess(statusCode, headers, response);
                                ProgressDialogUtil.dismissProgress();
                                // Confirms the local state that was set before the request.
                                pushCheckBox.setChecked(true);
                                AppSettings.getInstance().setMessagePush(true);

                            }
                            
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Logger.info(tag, "sendRegistrationToServer onFailure response--->" + responseString);
                                ProgressDialogUtil.dismissProgress();
                                ToastUtil.showShortToast(activity, R.string.kOpenAlarmPushFaild);
                                // Rolls back the state set before the request. Because the value
                                // changes to false, this listener runs again and takes the
                                // disabling branch below.
                                pushCheckBox.setChecked(false);
                                AppSettings.getInstance().setMessagePush(false);
                            }
                            
                        });
                        
                    } else {
                        ProgressDialogUtil.dismissProgress();
                    }
                } else {
                    // Disabling turns the local setting off first. On the same version condition
                    // it then calls MessageUtils.requestSessionInfo and only logs the outcome, so
                    // the box stays unchecked even if that call fails.
                    ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
                    pushCheckBox.setChecked(false);
                    AppSettings.getInstance().setMessagePush(false);
                    
                    if (DeviceUtil.compareVersions(ApiConfig.appVersion, "3.3.0") >= 0) {
                        MessageUtils.requestSessionInfo(tag, new ActivityResponseHandler(activity) {
                            
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                super.onSuccess(statusCode, headers,response);
                                ProgressDialogUtil.dismissProgress();
                                Logger.info(tag, "logoutRegistrationToServer onSuccess response--->"+statusCode + headers + response);
                            }
                            
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers,responseString, throwable);
                                ProgressDialogUtil.dismissProgress();
                                Logger.info(tag, "logoutRegistrationToServer onFailure response--->"+statusCode + headers + responseString);
                            }
                        });
                    } else {
                        ProgressDialogUtil.dismissProgress();
                    }
                }
            }
        });
                
        // The decode box follows the same order as the push box: restore the saved value first,
        // then attach the listener.
        boolean deCheck = AppSettings.getInstance().isDecode();
        decodeCheckBox.setChecked(deCheck);
        
        decodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning toast shows on each enable, but the choice is saved either way.
                if (isChecked) {
                    ToastUtil.showLongToast(activity.getApplicationContext(), activity.getApplicationContext()
                            .getString(R.string.decode_not_support_tos));
                }
                AppSettings.getInstance().setDecode(isChecked);
            }
        });
        
        streamTypeText = (TextView) rootView.findViewById(R.id.tv_stream_type);
        // Fills the label from the saved stream type now; later changes arrive through
        // streamReceiver.
        updateStreamTypeText();
    }
    
    /**
     * Maps the saved stream type to a label: 1 is high, 2 is fluent, 3 is standard, and any other
     * value, such as 0, falls back to fluent.
     */
    private void updateStreamTypeText() {
        // Guards against a broadcast that arrives before initViews has found the label.
        if (streamTypeText == null) {
            return;
        }
        int streamType = AppSettings.getInstance().getStreamType();
        switch (streamType) {
            case 3:
                streamTypeText.setText(activity.getResources().getString(R.string.kQualityStandard));
                break;
            case 2:
                streamTypeText.setText(activity.getResources().getString(R.string.kQualityFluent));
                break;
            case 1:
                streamTypeText.setText(activity.getResources().getString(R.string.kQualityHigh));
                break;
            
            default:
                streamTypeText.setText(activity.getResources().getString(R.string.kQualityFluent));
                break;
        }
    }
    
    private void initTitleBar() {
        View btnBack = rootView.findViewById(R.id.title_back);
        btnBack.setVisibility(View.VISIBLE);
        TextView txtTitle = (TextView) rootView.findViewById(R.id.title_title);
        txtTitle.setText(R.string.tx_more);
        View btnSearch = rootView.findViewById(R.id.title_operation);
        // INVISIBLE rather than GONE keeps the space of the operation button, so the rest of the
        // title bar keeps its position in the layout.
        btnSearch.setVisibility(View.INVISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Back finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
    }
    
    @Override
    public void onClick(View view) {
        // Each row id maps to one action; ids without a case are ignored.
        switch (view.getId()) {
            case R.id.rl_stream:
                openStreamSelect();
                break;
            case R.id.rl_about:
                openAbout();
                break;
            case R.id.rl_check_update:
                checkUpdate();
                break;
            case R.id.btn_eixt:
                showLogoutDialog();
                break;
            case R.id.rl_img_manage:
                openPictureManage();
                break;
            case R.id.rl_check_logs:
                startActivity(new Intent(activity, SendLogsActivity.class));
                break;
            case R.id.rl_pswd_change:
                startActivity(new Intent(activity, PasswordChangeActivity.class));
                break;
            case R.id.rl_gesture_set:
                startActivity(new Intent(activity, GestureSetActivity.class));
                break;
            default:
                break;
        }
    }
    
    /**
     * Asks the server whether a newer client exists. It returns early with a toast when the
     * network is down or ApkUpdateManager reports a download in progress, so no second request or
     * dialog starts.
     */
    private void checkUpdate() {
        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance().getApplicationContext())) {
            ToastUtil.showShortToast(activity, R.string.networkOffline);
            Logger.info(tag, "checkUpdate: off-line");
            return;
        }
        
        if (ApkUpdateManager.getInstance().isDownloading()) {
            ToastUtil.showShortToast(activity, R.string.update_start_to_download);
            return;
        }
        
        // This progress dialog is dismissed by UpdateHandler, which runs once for each message
        // that the callbacks below post.
        ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
        RequestParams params = new RequestParams();
        // Stays empty if the package lookup fails, and is sent that way.
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            Logger.info(tag, "versionName:" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // clientType is sent as 1, alongside the installed versionName.
        params.put("clientType", 1);
        params.put("curVersionCode", versionName);
        final String url =
                String.format(ApiConfig.ApiUrls.getNewVersionInfoUrl, ApiConfig.ApiUrls.getBaseHost());
        ApiClient.getInstance().postWithParams(url, params, new ActivityResponseHandler(activity, false) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Logger.info(tag, "onSuccess response--->" + response);
                super.onSuccess(statusCode, headers, response);
                
                /* 状态为206的响应不解析 */
                if (response.contains("<Status>206</Status>")) {
                    // No handler message is posted on this path, so UpdateHandler does not run for
                    // such a reply.
                    return;
                }
                
                // A null parse result takes the same path as a non-200 status.
                UpdateInfoResponse res = (UpdateInfoResponse) ApiClient.getInstance().fromXml(response, UpdateInfoResponse.class);
                // Example: status 200 with newVersionExist 1 stores the info and posts 4 (update
                // dialog); status 200 with newVersionExist 0 or no params posts 6 (no new
                // version); an unparsable reply or any other status posts 5 (error).
                if (res != null && 200 == res.getStatus()) {
                    UpdateInfoParam info = res.getParams();
                    if (info != null && info.getNewVersionExist() != 0) {
                        // Stored before posting 4, so the info is in place by the time
                        // showUpdateDialog runs.
                        ApkUpdateManager.getInstance().setUpdateInfo(info);
                        updateHandler.sendEmptyMessage(4);
                    } else {
                        updateHandler.sendEmptyMessage(6);
                    }
                } else {
                    updateHandler.sendEmptyMessage(5);
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.info(tag, "onFailure response--->" + responseString);
                // Transport failures share code 5 with bad statuses.
                updateHandler.sendEmptyMessage(5);
            }
        });
    }
    
    @SuppressLint("HandlerLeak")
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed for every message, unknown codes included, before the switch.
            ProgressDialogUtil.dismissProgress();
            switch (msg.what) {
                case 4:
                    showUpdateDialog();
                    break;
                case 6:
                    ToastUtil.showShortToast(activity, R.string.update_no_new_version);
                    break;
                case 5:
                    ToastUtil.showShortToast(activity, R.string.update_error);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Created along with the fragment, so the no-argument Handler constructor binds it to the
     * looper of the thread that constructs the fragment.
     */
    private final UpdateHandler updateHandler = new UpdateHandler();
    
    /**
     * Runs for message 4; the dismiss listener is empty, so closing the dialog triggers nothing in
     * this class.
     */
    private void showUpdateDialog() {
        UpdateDialog dialog = new UpdateDialog(activity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
            
        });
        dialog.show();
    }
    
    private void openPictureManage() {
        startActivity(new Intent(activity, PictureVideoActivity.class));
    }
    
    private void openAbout() {
        startActivity(new Intent(activity, AboutActivity.class));
    }
    
    private void openStreamSelect() {
        startActivity(new Intent(activity, StreamSelectActivity.class));
    }
    
    /**
     * 注销
     */
    private void showLogoutDialog() {
        // The dialog is shown before its window content is replaced, so the dialog_notice layout
        // set below is what appears.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        // Taps outside do not close it; only the two buttons do.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // All of the content and button wiring below depends on the window being present.
        if (null != window) {
            window.setContentView(R.layout.dialog_notice);
            TextView title = (TextView) window.findViewById(R.id.tv_title);
            TextView content = (TextView) window.findViewById(R.id.tv_content);
            Button cancelBtn = (Button) window.findViewById(R.id.cancel_btn);
            Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
            title.setText(getResources().getString(R.string.dialog_notice));
            content.setText(getResources().getString(R.string.tx_logout) + " ?");
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // logout starts the login screen and finishes the host activity before the
                    // dialog is cancelled; setPaused(false) is applied to the application in
                    // between.
                    logout();
                    MyApplication.getInstance().setPaused(false);
                    dialog.cancel();
                }
            });
        }
    }
    
    /**
     * 注销登录，跳转到登录
     */
    private void logout() {
        // Any exception thrown in these steps is caught and printed, and the steps after the
        // failing one do not run.
        try {

            // Writes the MAG_Register flag as true on a separate thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    activity.getSharedPreferences("androidpn_preferences", Activity.MODE_PRIVATE).edit().putBoolean("MAG_Register",true).apply();
                }
            }).start();
            
            String id = AppSettings.getInstance().getSessionId();
            // A blank session id only shows a toast: no request is sent, nothing is cleared and
            // the screen does not change.
            if (Md5Util.isBlank(id)) {
                ToastUtil.showLongToast(activity.getApplicationContext(), activity.getApplicationContext().getString(
                        R.string.txtExceptionOper));
            } else {
                
                RequestParams params = new RequestParams();
                params.put("sessionID", id);
                final String url =
                        String.format(ApiConfig.ApiUrls.logoutUrl, ApiConfig.ApiUrls.getBaseHost());
                Logger.info(tag, "url--->" + url);

                // When compareVersions returns zero or more for appVersion against "3.3.0", the
                // push session is released first, with the same call that the push toggle uses;
                // its outcome is only logged.
                if (DeviceUtil.compareVersions(ApiConfig.appVersion, "3.3.0") >= 0) {
                    
                    MessageUtils.requestSessionInfo(tag, new ActivityResponseHandler(activity) {
                        
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            super.onSuccess(statusCode, headers,response);
                            Logger.info(tag, "logoutRegistrationToServer onSuccess response--->"+statusCode + headers + response);
                        }
                        
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers,responseString, throwable);
                            Logger.info(tag, "logoutRegistrationToServer onFailure response--->"+statusCode + headers + responseString);
                        }
                    });
                }
                
                // The logout response only chooses a toast: a parsed body with status 200 shows
                // success, while a null body, any other status or a failure shows failure.
                ApiClient.getInstance().postWithParams(url, params, new ActivityResponseHandler(activity) {
                    
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        Logger.info(tag, "onSuccess response--->" + response);
                        LogoutBody body = (LogoutBody) ApiClient.getInstance().fromXml(response, LogoutBody.class);
                        if (body == null) {
                            showLogoutFailed();
                            return;
                        }
                        if (body.getStatus() == 200) {
                            showLogoutSuccess();
                        } else {
                            showLogoutFailed();
                        }
                    }
                    
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Logger.info(tag, "onFailure response--->" + responseString);
                        showLogoutFailed();
                    }
                });
                // Local credentials are cleared right after the request is queued, without waiting
                // for its response, so the user is logged out locally whatever the server replies.
                AppSettings.getInstance().setSessionId("");
                AppSettings.getInstance().setAutoLogin(false);
                AppSettings.getInstance().setPsw("");
                
                Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                intent.putExtra("isLogout", true);
                
                // Removes every notification of the app before leaving the screen.
                NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancelAll();
                }
                
                // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and drops
                // the activities above it, instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                activity.finish();
                // Also finishes MainActivity through ActivityStack, in addition to the host
                // activity finished above.
                ActivityStack.getInstance().finishActivity(MainActivity.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the application context because the host activity may already be finished when the
     * logout response arrives.
     */
    private void showLogoutFailed() {
        ToastUtil.showLongToast(activity.getApplicationContext(), activity.getApplicationContext().getString(
                R.string.logout_failed));
    }
    
    private void showLogoutSuccess() {
        ToastUtil.showLongToast(activity.getApplicationContext(), activity.getApplicationContext().getString(
                R.string.logout_success));
    }
    
    /**
     * Refreshes the stream-type label when the stream_type_refresh action arrives. A blank action
     * is ignored, and exceptions from the refresh are printed rather than thrown.
     */
    final private BroadcastReceiver streamReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Md5Util.isBlank(intent.getAction())) {
                    return;
                }
                if (intent.getAction().equals("com.pelnezo.ivms8700.stream_type_refresh")) {
                    updateStreamTypeText();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Unregisters the receiver registered in initViews. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the catch keeps that
     * exception inside this method.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (streamReceiver != null) {
                activity.unregisterReceiver(streamReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
}
