/*
 * Reacts to Firebase token refreshes by reading the new registration token and, for app versions
 * from 3.3.0 on, sending it to the server through MessageUtils. The outcome of that request is
 * stored as the message-push flag in AppSettings, which the notification code checks before
 * showing anything.
 */
package com.pelnezo.ivms8700.googlepush;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.MessageUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class AppFireBaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = AppFireBaseInstanceIDService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "IdService  started");
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.debug(TAG, "Refreshed token: " + refreshedToken);

        // A null token means no registration is available yet, so nothing is sent and the push
        // flag is left as it was.
        if(refreshedToken==null){
            return;
        }

        // Registration is sent only when compareVersions returns zero or more for the configured
        // app version against "3.3.0".
        if (DeviceUtil.compareVersions(ApiConfig.appVersion, "3.3.0") >= 0) {
            MessageUtils.requestWithToken(TAG, refreshedToken, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failed upload turns push off, so later incoming messages are not shown as
                    // system notifications.
                    AppSettings.getInstance().setMessagePush(false);
                    Logger.info(TAG, "sendRegistrationToServer onFailure response--->" + statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // A successful upload turns push on, which both the messaging service and
                    // NotificationHelper read.
                    AppSettings.getInstance().setMessagePush(true);
                    Logger.info(TAG, "sendRegistrationToServer onSuccess response--->" + statusCode);
                }
            });
        }
    }
}
