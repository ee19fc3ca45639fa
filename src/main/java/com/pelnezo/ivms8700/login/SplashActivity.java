/*
 * Startup screen that picks the first real screen. On creation it builds a SplashPresenter, which
 * binds itself back through setPresenter, and it records whether the launching intent carries a
 * pushed "Message". Each resume asks the presenter for an update check. If there is no update, or
 * the update dialog closes with updateOk set, autoLogin runs. Its result callback opens the
 * pattern lock, message detail, main or login screen and then finishes this activity. The static
 * fromPushService flag is shared by all instances and is cleared after each navigation.
 */
package com.pelnezo.ivms8700.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.framework.util.PresenterProxy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.gesture.PatternLockActivity;
import com.pelnezo.ivms8700.main.MainActivity;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.MessageUtils;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * @className SplashActivity
 */
public class SplashActivity extends AppCompatActivity implements SplashContract.View2{

    private SplashContract.Presenter presenter;

    /** 是否是推送服务跳转*/
    private static boolean fromPushService = false;

    private final static String TAG = SplashActivity.class.getSimpleName();
    /**
     * Sets the shared flag to true, but onCreate overwrites it from the intent, so a value set
     * before onCreate is replaced there.
     */
    public static void setFromPushService(){
        fromPushService = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor calls setPresenter on this view, so the presenter field is set before
        // onResume uses it; the new instance is not kept anywhere else here.
        new SplashPresenter(this);
        // Only a start from a push notification carries the message.
        fromPushService = getIntent().getSerializableExtra("Message") != null;

        // A non-null result from parseMessage on the "notification_ext" extra broadcasts an
        // unread-dot refresh. A null result is only logged, and startup goes on either way.
        if(getIntent().getExtras() != null) {
            String notificationExt  =  (getIntent().getExtras().getString("notification_ext"));
            Logger.debug(TAG , "notificationExt :" + notificationExt);
            if(null == MessageUtils.parseMessage(TAG , notificationExt ))
            {
                Logger.debug(TAG , "msg is null");
            }else{
                //通知变更红点
                Intent intent = new Intent("com.pelnezo.ivms8700.msg_unred_refresh");
                intent.putExtra("is_show_dots" ,true);
                sendBroadcast(intent);
            }
        }else{
            Logger.debug(TAG , "extras is null");
        }
    }

    @Override
    public void onResume() {
        // Every resume starts a fresh update check, and with it a new path toward autoLogin, until
        // finish runs.
        super.onResume();
        //检测更新
        presenter.checkUpdate(this);
    }

    @Override
    public void setPresenter(@NonNull SplashContract.Presenter presenter) {
        // Later calls on presenter go to the object returned by PresenterProxy.wrap rather than to
        // the one passed in.
        this.presenter = PresenterProxy.wrap(presenter);
    }

    @Override
    public void showAutoLoginResult(boolean isLogon) {
        if(isLogon){

            // The paused flag is set true on a successful login and false on the login-screen
            // branch.
            MyApplication.getInstance().setPaused(true);
            // 注册推送
            if(AppSettings.getInstance().isMessagePush()){
                String  registerId  = FirebaseInstanceId.getInstance().getToken();
                Log.e(TAG, "**********************************registerId = "+registerId);
                if (!Md5Util.isBlank(registerId))
                {
                    Logger.debug(TAG, registerId);
                }

                // The token is uploaded only when push is enabled and ApiConfig.appVersion
                // compares at or above "3.3.0". Failure turns the push setting off and success
                // turns it on, so the setting follows the last upload result.
                if(DeviceUtil.compareVersions(ApiConfig.appVersion ,"3.3.0") >= 0)
                {
                    MessageUtils.requestWithToken( TAG ,registerId, new TextHttpResponseHandler() {
                        @Override
                        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                            AppSettings.getInstance().setMessagePush(false);
                            Logger.info(TAG ,"sendRegistrationToServer onFailure response--->"+arg0);
                        }

                        @Override
                        public void onSuccess(int arg0, Header[] arg1, String arg2) {
                            AppSettings.getInstance().setMessagePush(true);
                            Logger.info(TAG ,"sendRegistrationToServer onSuccess response--->"+arg0);
                        }
                    });
                }
            }
            //是否有手势密码
            if(PatternLockUtils.hasGesture()){
                // A saved gesture takes priority over a push start: the Message is not forwarded
                // on this branch, and the flag is still cleared below.
                Intent intent = new Intent(SplashActivity.this, PatternLockActivity.class);
                intent.putExtra("isAutoLogin", true);
                startActivity(intent);
            }else if(fromPushService){
                Intent intent = new Intent(SplashActivity.this, MsgDetailHomeActivity.class);
                intent.putExtra("is_from_push_service" , fromPushService);
                intent.putExtra("Message", getIntent().getSerializableExtra("Message"));
                startActivity(intent);
                fromPushService = false;
            }else{
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            }
        } else{
            MyApplication.getInstance().setPaused(false);
            // 跳转到登录界面
            Intent intent = new Intent(SplashActivity.this  , LoginActivity.class);
            // The push flag and the Message are passed to the login screen, so they reach it even
            // though the login did not succeed.
            intent.putExtra("is_from_push_service" , fromPushService);
            intent.putExtra("Message", getIntent().getSerializableExtra("Message"));
            startActivity(intent);
        }
        // Every branch ends here, so the splash is closed, and the shared flag is reset so a later
        // launch starts clean.
        finish();
        fromPushService = false;
    }

    @Override
    public void showUpdateCheckResult(boolean hasUpdate) {
        // When an update exists, autoLogin is deferred until the dialog is dismissed.
        if (hasUpdate) {
            showUpdateDialog();
        } else {
            //继续执行登陆操作
            presenter.autoLogin();
        }
    }

    @Override
    public void showError(String msg) {
        // Shows the message, then opens the login screen without the push extras and closes the
        // splash.
        ToastUtil.showShortToast(SplashActivity.this, msg);
        startActivity(new Intent(SplashActivity.this  , LoginActivity.class));
        finish();
    }

    private void showUpdateDialog() {
        final UpdateDialog dialog = new UpdateDialog(SplashActivity.this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // autoLogin runs only when updateOk is set; otherwise this dialog starts no
                // further step.
                if (dialog.updateOk) {
                    //继续执行登陆操作
                    presenter.autoLogin();
                }
            }
        });
        dialog.show();
    }
}
