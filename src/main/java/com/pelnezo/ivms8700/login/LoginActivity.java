/*
 * Signs the user in to a server whose address is kept in AppSettings. A login-button click reads
 * the two inputs and validates them, then checks the network and any APK download. It then queues
 * handler messages that show a progress dialog and run doLogin. doLogin posts the MD5 of the
 * password, a strength level, the device MAC, the server host and any captcha to the login URL,
 * then acts on the numeric status in the XML reply. Non-success statuses can reveal a captcha
 * field, refreshed through fetchCaptcha. Success stores the session and account in AppSettings,
 * then opens the gesture lock, a pushed message or the main screen. UI steps run through
 * LoginMessageHandler codes.
 */
package com.pelnezo.ivms8700.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.gesture.PatternLockActivity;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.login.bean.FetchCaptchaResponse;
import com.pelnezo.ivms8700.login.bean.LoginBody;
import com.pelnezo.ivms8700.login.bean.LoginData;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.more.PasswordChangeActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.MessageUtils;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.verifycodeview.VerifyCodeView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;
import java.net.URLEncoder;

import org.apache.http.Header;

import com.framework.base.ActivityStack;

/**
 * The same instance is the click listener for the login button, the settings row and icon, and the
 * captcha view; onClick tells them apart by view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final String logTag = getClass().getSimpleName();
    // view
    private EditText userNameInput;
    private EditText passwordInput;
    private View loginButton;
    private ImageView settingsIcon;
    private ImageView logoIcon;
    private LinearLayout settingsLayout;
    private LinearLayout loginLayout;


    private View verifyCodeLayout;
    private EditText verifyCodeInput;
    private VerifyCodeView verifyCodeView;


    /**
     * Becomes true on any text change in the name or password field once the watchers are
     * attached. It decides in onLoginSuccess whether the gesture-unlock screen may be skipped to.
     */
    private boolean loginInfoEdited = false;
    /**
     * A single shared watcher instance, so registerTextWatchers can remove it by reference before
     * adding it again.
     */
    private LoginTextWatcher textWatcher = new LoginTextWatcher();
    private String userName = "";
    private String password = "";
    private String serverAddress;
    /**
     * Carries every UI step of the login flow by message code: 0 hides the progress dialog, 1
     * shows it, 2 finishes a successful login, 4 swaps progress for the upgrade dialog, 5, 6 and 7
     * all run doLogin, and 20 draws the current captcha.
     */
    private final LoginMessageHandler handler = new LoginMessageHandler();
    /**
     * Alias of this for use as a Context inside the anonymous dialog and response-handler classes.
     */
    private Activity activity = this;

    // time of the last back key press, used for "press again to exit"
    private long lastBackPressTime = 0;

    /**
     * Captcha text drawn by verifyCodeView on message 20; it is set from a 205 reply or from a
     * successful fetchCaptcha.
     */
    private String captcha = "";
    /**
     * Key sent as "captchaKey" with each login so the server can match the typed captcha. It stays
     * empty until a 205 reply or a captcha fetch supplies one.
     */
    private String captchaKey = "";

    /**
     * Set from the launching intent's "is_from_push_service" extra. When true, a successful login
     * opens the message detail screen instead of the main screen, and the flag is then cleared.
     */
    private boolean fromPushService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_login);
        ActivityStack.getInstance().addActivity(this);
        bindViews();
        // Runs after bindViews because it writes into userNameInput. Watchers are only attached
        // later in onResume, so filling in the saved name here does not set loginInfoEdited.
        loadSavedAccount();
    }

    private void bindViews() {
        userNameInput = (EditText) findViewById(R.id.edt_name);
        if (Md5Util.isNotEmpty(userName)) {
            userNameInput.setText(userName);
        }

        passwordInput = (EditText) findViewById(R.id.edt_psw);

        loginButton = findViewById(R.id.but_login);
        loginButton.setOnClickListener(this);

        verifyCodeLayout = findViewById(R.id.layout_verify_code);
        verifyCodeInput = (EditText) findViewById(R.id.edt_verify_code);
        verifyCodeView = (VerifyCodeView) findViewById(R.id.verify_code);
        verifyCodeView.setOnClickListener(this);

        settingsLayout = (LinearLayout) findViewById(R.id.lin_login_set);
        settingsLayout.setOnClickListener(this);

        settingsIcon = (ImageView) findViewById(R.id.iv_login_set);
        settingsIcon.setOnClickListener(this);

        logoIcon = (ImageView) findViewById(R.id.iv_login_icon);
        loginLayout = (LinearLayout) findViewById(R.id.lin_login);

    }

    /**
     * Prefills the name field with the last saved user name, cursor at its end, and reads the
     * push-service flag from the intent extras; with no extras the flag stays false.
     */
    private void loadSavedAccount() {
        userName = AppSettings.getInstance().getName();
        if (!Md5Util.isBlank(userName)) {
            userNameInput.setText(userName);
            userNameInput.setSelection(userName.length());
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            fromPushService = bundle.getBoolean("is_from_push_service", false);
        }
    }


    /**
     * Checks every rule instead of stopping at the first failure, so a blank name and a blank
     * password show two toasts in one call; returns false if any check failed.
     */
    private boolean validateInputs() {
        boolean valid = true;
        if (Md5Util.isBlank(userName)) {
            ToastUtil.showShortToast(this, R.string.tx_name_isnull);
            valid = false;
        }
        if (Md5Util.isBlank(password)) {
            ToastUtil.showShortToast(this, R.string.tx_psw_isnull);
            valid = false;
        }

        // The captcha is required only while its field is shown, which happens after a 205 reply
        // carrying a captcha or a 231 reply whose description matches the verify-code error text.
        if (verifyCodeLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(verifyCodeInput.getText())) {
            ToastUtil.showShortToast(this, R.string.tx_verify_code_isnull);
            valid = false;
        }
        return valid;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Dismisses a progress dialog that may still be up from a login that handed off to another
        // screen, such as server settings or password change.
        hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerTextWatchers();
        MyApplication.markFirstRun();
    }

    /**
     * Re-entry with a new intent hides the captcha field, clears the password and turns auto-login
     * off in AppSettings. With the watchers already attached, clearing the password also sets
     * loginInfoEdited.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        this.verifyCodeLayout.setVisibility(View.GONE);
        this.passwordInput.setText("");
        AppSettings.getInstance().setAutoLogin(false);
    }

    /**
     * Back needs two presses to exit: the first shows a snackbar and records the time, and a
     * second within 2000 ms finishes all activities and exits the app. For example, presses at t
     * and t+1500 exit, while a second press at t+2500 only shows the snackbar again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Snackbar.make(loginLayout, getString(R.string.moreexit), Snackbar.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().finishAllActivities();
                ActivityStack.getInstance().exitApp(this);
                MyApplication.getInstance().setPaused(false);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removing before adding keeps onResume, which runs on every return to this screen, from
     * stacking duplicate watchers on each field.
     */
    private void registerTextWatchers() {
        userNameInput.removeTextChangedListener(textWatcher);
        passwordInput.removeTextChangedListener(textWatcher);
        userNameInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
    }

    /**
     * Extracts the host part between the last '/' and the last ':' of the server address.
     */
    private String parseServerHost(String addr) {
        if (Md5Util.isBlank(addr))
            return null;
        int delim = addr.lastIndexOf("/");
        if (delim == -1)
            return null;
        int port_state = addr.lastIndexOf(":");
        if (port_state == -1 || port_state < delim) {
            return addr.substring(delim + 1);
        } else {
            return addr.substring(delim + 1, port_state);
        }
    }

    /**
     * Runs from handler codes 5, 6 and 7 and after a successful upgrade dialog, with the progress
     * dialog already shown; every failure path sends message 0 to hide it.
     */
    private void doLogin() {
        try {
            serverAddress = AppSettings.getInstance().getServerAddr();
            // With no saved server there is nothing to post to, so the progress is hidden and the
            // server settings screen opens instead.
            if (Md5Util.isBlank(serverAddress)) {
                handler.sendEmptyMessage(0);
                ToastUtil.showShortToast(this, R.string.server_address_empty);
                openServerSettings();
                return;
            }

            RequestParams params = new RequestParams();
            params.put("username", URLEncoder.encode(userName));

            // The password goes out only as its MD5 hash; the same hash is what gets saved in
            // AppSettings on success.
            params.put("password", Md5Util.md5(password));
            params.put("passwordLevel", LoginHelper.getInstance().evaluatePasswordStrength(userName, password).value);
            params.put("mac", DeviceUtil.getMacAddress(this));
            params.put("loginAddr", parseServerHost(serverAddress));
            // Whatever is in the captcha field is sent on every attempt, even when the field is
            // hidden, together with the latest captchaKey.
            params.put("captcha",URLEncoder.encode(verifyCodeInput.getText().toString()));
            params.put("captchaKey",captchaKey);

            final String url = String.format(ApiUrls.loginUrl, ApiUrls.getBaseHost());
            Logger.debug(logTag, "url--->" + url);

            ApiClient.getInstance().postWithParams(url, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    Logger.debug(logTag, "onSuccess response--->" + s);
                    // The reply body is XML mapped onto LoginBody; a null result means it could
                    // not be read and is treated as a data error.
                    LoginBody loginBody = ApiClient.getInstance().fromXml(s, LoginBody.class);
                    if (loginBody == null) {
                        MyApplication.getInstance().setPaused(false);
                        handler.sendEmptyMessage(0);
                        ToastUtil.showShortToast(LoginActivity.this, R.string.getDataErr);
                        return;
                    }
                    // Any status other than 200 is a failure: the paused flag is reset and the
                    // progress hidden before the status-specific message is shown.
                    if (200 != loginBody.getStatus()) {
                        MyApplication.getInstance().setPaused(false);
                        handler.sendEmptyMessage(0);

                        LoginData data = loginBody.getParams();
                        String desc = loginBody.getDescription();

                        switch (loginBody.getStatus()) {
                            case 207: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.serverErr);
                                break;
                            }
                            case 241: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.userIsLogin);
                                break;
                            }
                            case 220: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.nameNotExist);

                                break;
                            }
                            // User / password not match
                            case 205: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.pswErr);
                                //输错密码，清空密码框（不是清除记住的密码）
                                passwordInput.setText("");
                                //清空验证码
                                verifyCodeInput.setText("");
                                // Only a reply that carries both a captcha and its key switches on
                                // the captcha field; a fresh image is then requested, and that
                                // request overwrites both fields if it succeeds.
                                if(null != data
                                        && !TextUtils.isEmpty(data.getCaptcha())
                                        && !TextUtils.isEmpty(data.getCaptchaKey())){

                                    captcha = data.getCaptcha();
                                    captchaKey = data.getCaptchaKey();

                                    //显示验证码输入框
                                    verifyCodeLayout.setVisibility(View.VISIBLE);
                                    //获取验证码
                                    fetchCaptcha();
                                }
                                break;
                            }
                            // Same toast as 205 and the password is cleared, but the captcha field
                            // and captcha values are left unchanged.
                            case 221: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.pswErr);
                                passwordInput.setText("");
                                break;
                            }
                            // Statuses 203, 202 and 204 each open the notice dialog with their own
                            // text, and its confirm button leads to the password change screen.
                            case 203:
                            {
                                String pswLowStr = getResources().getString(R.string.login_pswd_level_low);
                                showNoticeDialog(pswLowStr);
                                break;

                            }
                            case 202:
                            {
                                String pswExpireStr = getResources().getString(R.string.login_pswd_login_first);
                                showNoticeDialog(pswExpireStr);
                                break;

                            }
                            case 204://password expire
                            {
                                String pswExpireStr = getResources().getString(R.string.login_pswd_overtime);
                                showNoticeDialog(pswExpireStr);
                                break;

                            }
                            case 240: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.userFrozen);
                                break;
                            }
                            // Shows the server's description when it has one. If the description
                            // equals the local verify-code error text, the captcha field is
                            // revealed, and any visible captcha field gets a new image.
                            case 231: {
                                if (Md5Util.isBlank(desc)) {
                                    ToastUtil.showShortToast(LoginActivity.this, R.string.getDataErr);
                                } else {
                                    ToastUtil.showShortToast(LoginActivity.this, desc);
                                }

                                if(getResources().getString(R.string.verify_code_error).equals(desc)){
                                    verifyCodeLayout.setVisibility(View.VISIBLE);
                                }
                                passwordInput.setText("");
                                verifyCodeInput.setText("");
                                if(verifyCodeLayout.getVisibility() == View.VISIBLE){
                                    fetchCaptcha();
                                }

                                break;
                            }

                            default: {
                                ToastUtil.showShortToast(LoginActivity.this, R.string.loginErr);
                                break;
                            }
                        }
                        return;
                    }

                    // A 200 status still needs a non-blank session id; without one the login
                    // counts as a data error.
                    if (Md5Util.isBlank(loginBody.getParams().getSessionID())) {
                        handler.sendEmptyMessage(0);
                        ToastUtil.showShortToast(LoginActivity.this, R.string.getDataErr);
                    } else {
                        // Everything below saves the new session: hashed password, strength level,
                        // name, base host, session id and auto-login. The host also goes into the
                        // server address history read by the settings screen.
                        MyApplication.getInstance().setPaused(true);
                        AppSettings.getInstance().setPsw(Md5Util.md5(password));
                        AppSettings.getInstance().setPswLevel(LoginHelper.getInstance().evaluatePasswordStrength(userName, password).value);
                        AppSettings.getInstance().setName(userName);
                        AppSettings.getInstance().setServerAddr(ApiConfig.ApiUrls.getBaseHost());
                        AppSettings.getInstance().setSessionId(loginBody.getParams().getSessionID());

                        AppSettings.getInstance().setAutoLogin(true);
                        // 保存当前登陆地址
                        AppSettings.getInstance().addServerAddress(parseServerHost(serverAddress));
                        // 记录登陆session
                        SessionState.getInstance().setLoginData(loginBody.getParams());
                        // parse version info
                        VersionManager.getInstance().parseVersionInfo(loginBody.getParams().getVersion());
                        MyApplication.isFirstRun = true;

                        AppSettings.getInstance().setPlatformId(loginBody.getParams().getPlatformId());
                        // client model
                        AppSettings.getInstance().setModel(loginBody.getParams().getModel());
                        // Message 2 runs onLoginSuccess, which navigates away. The push-token
                        // upload below does not delay it.
                        handler.sendEmptyMessage(2);

                        // Runs only when push is enabled in settings: the Firebase token is sent
                        // to the server, but only when the app version compares at or above
                        // "3.3.0".
                        if (AppSettings.getInstance().isMessagePush()) {
                            // 上传registerId到服务器端
                            final String registerId = FirebaseInstanceId.getInstance().getToken();
                            Log.e(logTag, "**********************************registerId = " + registerId);
                            if (!Md5Util.isBlank(registerId)) {
                                Logger.info(logTag, registerId);
                            }
                            if (DeviceUtil.compareVersions(ApiConfig.appVersion, "3.3.0") >= 0) {
                                MessageUtils.requestWithToken(logTag, registerId, new TextHttpResponseHandler() {

                                    @Override
                                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                        // A failed upload turns push off in AppSettings and a
                                        // successful one turns it back on, so the setting follows
                                        // the last upload result.
                                        AppSettings.getInstance().setMessagePush(false);
                                        Logger.debug(logTag, "sendRegistrationToServer onFailure response--->" + i);
                                    }

                                    @Override
                                    public void onSuccess(int i, Header[] headers, String s) {
                                        AppSettings.getInstance().setMessagePush(true);
                                        Logger.debug(logTag, "sendRegistrationToServer onSuccess response--->" + i);
                                    }

                                });
                            }

                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    // Network or HTTP failure: show the generic login-failed toast and hide the
                    // progress.
                    Logger.debug(logTag, "onFailure response--->" + s);
                    ToastUtil.showShortToast(LoginActivity.this, R.string.login_failed);
                    handler.sendEmptyMessage(0);
                }
            });

        } catch (Exception e) {
            // Anything thrown while building or posting the request hides the progress and shows
            // the same login-failed toast as a network failure.
            e.printStackTrace();
            handler.sendEmptyMessage(0);
            ToastUtil.showShortToast(this, R.string.login_failed);
        }
    }

    /**
     * Called after 205 and 231 replies and when the captcha view is tapped. It posts mimeType=json
     * to the captcha URL and expects JSON back, unlike the XML login reply.
     */
    private void fetchCaptcha() {

        RequestParams params = new RequestParams();
        params.put("mimeType", "json");

        final String url = String.format(ApiUrls.fetchCaptchaUrl, ApiUrls.getBaseHost());
        Logger.debug("debug", "url--->" + url + "?" + params.toString());

        ApiClient.getInstance().postWithParams(url, params, new ActivityResponseHandler(activity) {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                Logger.debug(logTag, "onSuccess response--->" + s);

                FetchCaptchaResponse response = null;
                try {
                    Type type = new TypeToken<FetchCaptchaResponse>() {
                    }.getType();
                    // A parse error is logged and leaves response null, so the status check below
                    // skips the update and the old captcha stays on screen.
                    response = new Gson().fromJson(s, type);
                } catch (Exception e) {
                    Logger.debug(logTag, e.getMessage());
                    e.printStackTrace();
                }

                // Only a 200 status updates anything. The stored captcha and key change only when
                // params are present, but message 20 redraws either way.
                if (null != response && 200 == response.getStatus()) {
                    FetchCaptchaResponse.Params params = response.getParams();
                    if (null != params) {
                        captcha = params.getCaptcha();
                        captchaKey = params.getCaptchaKey();
                    }
                    handler.sendEmptyMessage(20);
                }
            }


            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                Logger.debug(logTag, "onFailure response--->" + s);
            }
        });
    }

    /**
     * Builds a two-button notice dialog that cannot be dismissed by touching outside it. Cancel
     * just closes it; confirm opens the password change screen with the typed user name.
     */
    private void showNoticeDialog(final String message) {
        final AlertDialog dlg = new AlertDialog.Builder(activity).create();
        // show() comes before setContentView on the window so that the custom layout is set after
        // the dialog's own view has been created.
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_notice);
        TextView title = (TextView) window.findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.dialog_notice));

        TextView content = (TextView) window.findViewById(R.id.tv_content);
        content.setText(message);

        final Button cancelBtn = (Button) window.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });

        final Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                // Clears both PatternLockUtils flags before leaving for another screen, as
                // openServerSettings does.
                PatternLockUtils.lockRequested = false;
                PatternLockUtils.checkPending = false;
                Intent intent = new Intent(activity, PasswordChangeActivity.class);
                intent.putExtra("KEY_USER_NAME", userNameInput.getText().toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Only onTextChanged does work; the other two callbacks exist because TextWatcher requires
     * them.
     */
    private class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Set on any edit, including clearing a field from code, and never reset in this
            // class. One change during this screen's lifetime rules out the gesture-unlock route.
            loginInfoEdited = true;
            Logger.debug(logTag, "onTextChanged: UserName Or Pswd Editted");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * Runs after validation on a login click. Offline, only a toast is shown; while an APK
     * download is in progress, a different toast is shown; either way no login is attempted.
     */
    private void checkUpdate() {
        // 有可用网络
        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance().getApplicationContext())) {
            ToastUtil.showShortToast(activity, R.string.networkOffline);
            Logger.debug(logTag, "checkUpdate: off-line");
        } else {
            if (ApkUpdateManager.getInstance().isDownloading()) {
                ToastUtil.showShortToast(activity, R.string.update_start_to_download);
                return;
            }

            // Sets the global ApiConfig.minVersion and builds the version parameters and URL; the
            // URL is logged with them.
            ApiConfig.minVersion = "2.5";
            RequestParams params = new RequestParams();
            String versionName = "";
            try {
                versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                Logger.debug(logTag, "versionName:" + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            params.put("clientType", 1);
            params.put("curVersionCode", versionName);

            final String url = String.format(ApiUrls.getNewVersionInfoUrl, ApiUrls.getBaseHost());
            Logger.debug(logTag, "checkUpdate url--->" + url + "?" + params.toString());

            // Queued in this order so the progress dialog (1) is up before doLogin runs (5).
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Opens the server settings screen, clearing both PatternLockUtils flags first.
     */
    private void openServerSettings() {
        PatternLockUtils.lockRequested = false;
        PatternLockUtils.checkPending = false;
        Intent intent = new Intent(this, SetServerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_login:
                this.userName = userNameInput.getText().toString();
                this.password = passwordInput.getText().toString();
                // The name and password are copied into fields first, because validateInputs and
                // doLogin read the fields, not the inputs.
                if (validateInputs()) {
                    checkUpdate();
                }
                break;

            case R.id.iv_login_set:
                openServerSettings();
                break;

            case R.id.verify_code:
                fetchCaptcha();
                break;
        }

    }

    private void showLoginProgress() {
        ProgressDialogUtil.showProgress(this, getString(R.string.login_process_tip));
    }

    private void hideProgress() {
        ProgressDialogUtil.dismissProgress();
    }

    /**
     * Shown on handler code 4. When the dialog is dismissed with its updateOk flag set, the
     * progress is shown and the login runs; otherwise nothing more happens.
     */
    private void showUpgradeDialog() {
        final UpdateDialog dialog = new UpdateDialog(activity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.updateOk) {
                    handler.sendEmptyMessage(1);
                    doLogin();
                }
            }
        });
        dialog.show();
    }

    /**
     * Picks the next screen and finishes this one, so back from there does not return to the login
     * form.
     */
    private void onLoginSuccess() {
        ToastUtil.showShortToast(this, R.string.login_success);
        hideProgress();
        Intent intent = null;
        // The gesture screen opens only when a gesture is set and neither field was edited, which
        // means the name came from settings and the password was not changed in this session. It
        // gets isAutoLogin=true.
        if (!loginInfoEdited && PatternLockUtils.hasGesture()) {
            // 如果本次登陆和上次登陆用户名和密码一致，并且已设置手势密码，则进入手势解锁页面
            intent = new Intent(this, PatternLockActivity.class);
            intent.putExtra("isAutoLogin", true);
        } else {
            if (fromPushService) {
                intent = new Intent(this, MsgDetailHomeActivity.class);
                intent.putExtra("is_from_push_service", fromPushService);
                // Forwards the "Message" extra from the intent that launched this activity, then
                // clears fromPushService so a later login goes to the main screen.
                intent.putExtra("Message", getIntent().getSerializableExtra("Message"));
                fromPushService = false;
            } else {
                intent = new Intent(this, MainActivity.class);
            }
        }
        startActivity(intent);
        this.finish();
    }

    @SuppressLint("HandlerLeak")
    private class LoginMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes not listed here fall to the empty default and are ignored.
            switch (msg.what) {
                case 0:
                    hideProgress();
                    break;
                case 1:
                    showLoginProgress();
                    break;
                case 2: {
                    onLoginSuccess();
                    break;
                }
                case 4: {
                    hideProgress();
                    showUpgradeDialog();
                    break;
                }
                case 5:
                    doLogin();
                    break;
                case 6: {
                    doLogin();
                    break;
                }
                case 7: {
                    doLogin();
                    break;
                }
                case 20:{
                    verifyCodeView.setVerifyCode(captcha);
                    break;
                }
                default:
            }
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.removeActivity(this);
        // Drops queued messages so that doLogin or onLoginSuccess cannot run after the activity is
        // gone, then dismisses any progress dialog still shown.
        handler.removeCallbacksAndMessages(null);
        ProgressDialogUtil.dismissProgress();
        super.onDestroy();
    }

}
