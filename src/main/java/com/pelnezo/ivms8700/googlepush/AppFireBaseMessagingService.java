/*
 * Receives Firebase messages and handles only those with a data payload. The "notification_ext"
 * entry is parsed into a Message; if parsing gives null, the message is logged and dropped.
 * Otherwise two broadcasts tell the app to refresh its unread marker and its message list. A
 * system notification is then shown through a lazily created NotificationHelper, but only when the
 * message-push flag is on.
 */
package com.pelnezo.ivms8700.googlepush;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.MessageUtils;

import java.util.Map;

public class AppFireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AppFireBaseMessagingService.class.getSimpleName();

    /**
     * Created on the first notification that is actually shown and reused for later messages on
     * this service instance.
     */
    private NotificationHelper notificationHelper;

    /**
     * Overwritten on every message and then passed to the notification, so values never carry over
     * in a meaningful way between messages.
     */
    private String title;
    private String body;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "MessagingService  started");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.debug(TAG, "Message is coming");
        Logger.debug(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> map = remoteMessage.getData();
            String push_data = map.get("notification_ext");

            Logger.debug(TAG, "notificationExt :" + push_data );

            // A null result stops all further handling: no broadcasts and no notification.
            Message msg = MessageUtils.parseMessage(TAG,push_data);

            // 解析消息体
            title = map.get("title");
            body = map.get("body");
            if(msg==null){
                Logger.debug(TAG, "msg is null");
            }else {
                // When the message also carries a notification block, its title and body replace
                // the ones taken from the data map.
                if (remoteMessage.getNotification() != null) {
                    Logger.debug(TAG, "Message body :" +
                            remoteMessage.getNotification().getBody());
                    title = remoteMessage.getNotification().getTitle();
                    body = remoteMessage.getNotification().getBody();
                }

                // 更新消息列表
                Intent broadIntent = new Intent("com.pelnezo.ivms8700.msg_unred_refresh");
                // Receivers of the unread-refresh action get is_show_dots set to true with every
                // parsed message.
                broadIntent.putExtra("is_show_dots", true);
                this.sendBroadcast(broadIntent);
                // 更新消息记录
                // msg_noti_refresh
                Intent intent = new Intent("com.pelnezo.ivms8700.msg_noti_refresh");
                this.sendBroadcast(intent);

                // The two broadcasts above are sent whatever this setting is; only the system
                // notification depends on it.
                if( AppSettings.getInstance().isMessagePush()){
                    if (notificationHelper == null) {
                        notificationHelper = new NotificationHelper(this);
                    }

                    notificationHelper.showNotification(title, msg, body);
                }
            }
        }
    }
}
