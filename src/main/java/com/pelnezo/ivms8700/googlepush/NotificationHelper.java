/*
 * Posts a system notification for an incoming push message when message push is enabled in the app
 * settings and neither the splash nor the login screen is showing in the foreground. The
 * constructor caches the context, the preference file that holds the sound and vibrate flags, and
 * the notification manager. showNotification then builds the notification from those flags and
 * attaches a tap intent that carries the Message.
 */
package com.pelnezo.ivms8700.googlepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.login.SplashActivity;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;

import java.util.Random;

public class NotificationHelper {

    private final String TAG = getClass().getSimpleName();

    /**
     * Seeded once per process and shared by all instances. It supplies both the PendingIntent
     * request code and the notification id, so successive messages normally get separate entries
     * instead of replacing one another.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private Context context;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("androidpn_preferences",
                Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification( String title, Message message,String body) {

        if (isNotificationEnabled()) {

            // Posts when the app is in the background, or when it is in the foreground but neither
            // SplashActivity nor LoginActivity is on top. A message that arrives while the login
            // screen is visible is dropped without any log line.
            if(!MyApplication.getInstance().isAppOnForeground()
                    || ( !MyApplication.getInstance().isActivityOnForeground(SplashActivity.class)
                    && !MyApplication.getInstance().isActivityOnForeground(LoginActivity.class) )){
                Notification.Builder builder = new Notification.Builder(context);

                if(Build.VERSION.SDK_INT>=21){
                    builder.setSmallIcon(R.drawable.ic_aphla_logo);
                    builder.setColor(context.getResources().getColor(R.color.main_red_default));
                }else{
                    builder.setSmallIcon(R.drawable.ic_logo);
                }

                // Lights are always requested, and sound and vibration are OR-ed in from the
                // stored flags. With the default preferences (sound off, vibrate on) the result is
                // DEFAULT_LIGHTS | DEFAULT_VIBRATE.
                int defaults = Notification.DEFAULT_LIGHTS;
                if (isSoundEnabled()) {
                    defaults |= Notification.DEFAULT_SOUND;
                }

                if (isVibrateEnabled()) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                }
                builder.setDefaults(defaults);

                builder.setAutoCancel(true);

                builder.setWhen(System.currentTimeMillis());

                Intent intent=null;

                boolean isPaused = MyApplication.getInstance().isPaused();
                // A foreground app, or one where isPaused() is true, opens the message detail
                // directly. Otherwise the tap starts SplashActivity with the message attached,
                // which sends Splash on to the message after its auto-login.
                if(MyApplication.getInstance().isAppOnForeground()){
                    intent = new Intent(context,MsgDetailHomeActivity.class);
                    intent.putExtra("Message",message);
                }else{
                    if(isPaused){
                        intent = new Intent(context,MsgDetailHomeActivity.class);
                        intent.putExtra("Message",message);
                    }else{
                        intent = new Intent(context,SplashActivity.class);
                        intent.putExtra("Message",message);
                    }
                }

                // A random request code normally keeps this PendingIntent from matching an earlier
                // one, so FLAG_UPDATE_CURRENT does not overwrite the Message extra of a
                // notification that is still showing.
                PendingIntent contentIntent = PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentTitle(title);
                builder.setContentText(body);
                builder.setContentIntent(contentIntent);

                Notification notification = builder.getNotification();
                notificationManager.notify(random.nextInt(), notification);
            }
        } else {
            // Reached only when the message push setting is off; the sound and vibrate preferences
            // are not consulted in that case.
            Logger.warn(TAG,"Notificaitons disabled.");
        }
    }

    /**
     * Read from AppSettings rather than from the androidpn_preferences file that the two flags
     * below use.
     */
    private boolean isNotificationEnabled() {
        return AppSettings.getInstance().isMessagePush();
    }

    private boolean isSoundEnabled() {
        return prefs.getBoolean("SETTINGS_SOUND_ENABLED", false);
    }

    private boolean isVibrateEnabled() {
        return prefs.getBoolean("SETTINGS_VIBRATE_ENABLED", true);
    }
}
