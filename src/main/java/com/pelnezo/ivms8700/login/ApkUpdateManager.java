/*
 * Downloads a new APK into the public Downloads directory and hands it to the package installer.
 * SplashPresenter stores the server's update info through setUpdateInfo, then startDownload builds
 * a notification and runs an AsyncTask that reads the download URL and force flag from that stored
 * info. Progress and failure go either to the caller's Handler (force flag 1: what 10 with the
 * percent in arg1, what 11 on failure) or to status-bar notification id 0 (force flag 0). The
 * single instance's notification fields are shared with the running task through its manager
 * reference.
 */
package com.pelnezo.ivms8700.login;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.login.bean.UpdateInfoParam;
import com.pelnezo.ivms8700.util.ListenerHolder;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.io.File;

public class ApkUpdateManager {

    public static final String CLASS_NAME = ApkUpdateManager.class.getName();
    private static ApkUpdateManager instance;
    /**
     * The same name builds both the download target and the installer URI, so the two paths always
     * match.
     */
    private final String APK_FILE_NAME = "ivms_8700_newVersion.apk";
    private String mDownloadDir;
    private ApkDownloadTask mApkDownloadTask;           // 异步下载任务
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private UpdateInfoParam mUpdateInfoParam;

    /**
     * Runs once, from the first getInstance call, and keeps the absolute path for both downloading
     * and installing.
     */
    private ApkUpdateManager() {
        File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        mDownloadDir = destDir.getAbsolutePath();
    }

    public static synchronized ApkUpdateManager getInstance() {
        if (instance == null) {
            instance = new ApkUpdateManager();
        }
        return instance;
    }

    /**
     * Requires setUpdateInfo to have been called first, since the task reads the URL and force
     * flag from mUpdateInfoParam. When offline it only shows a toast and returns, leaving any
     * earlier task and notification fields as they were. Each call replaces the notification
     * fields and the task reference, and the task reaches them through its manager field.
     */
    public synchronized void startDownload(Activity activity, Handler handler) {
        if (!NetworkUtil.isNetworkAvailable(
                MyApplication.getInstance().getApplicationContext())) {
            ToastUtil.showShortToast(activity, R.string.networkOffline);
            Logger.info(CLASS_NAME, "executeApkDownloadTask: off-line");
            return;
        }
        mNotificationManager = (NotificationManager) MyApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The ticker text appears when the first progress update posts this notification.
        mNotification = new Notification();
        mNotification.icon = R.drawable.icon;
        mNotification.tickerText = MyApplication.getInstance().getString(R.string.update_start_to_download);
        mApkDownloadTask = new ApkDownloadTask();
        mApkDownloadTask.manager = this;
        mApkDownloadTask.handler = handler;
        mApkDownloadTask.execute();
    }

    /**
     * Only RUNNING counts: a task still PENDING or already FINISHED reports false, and the
     * reference to a finished task is kept.
     */
    public boolean isDownloading() {
        boolean isDownloading = false;

        if ((mApkDownloadTask != null) && (mApkDownloadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            // 有任务在运行中
            Logger.info(CLASS_NAME, "mApkDownloadTask is running");
            isDownloading = true;
        }

        return isDownloading;
    }

    public UpdateInfoParam getUpdateInfo() {
        return mUpdateInfoParam;
    }


    public void setUpdateInfo(UpdateInfoParam mUpdateInfoParam) {
        this.mUpdateInfoParam = mUpdateInfoParam;
    }

    /**
     * downloadApk runs on a background thread; progress and the result come back on the main
     * thread through onProgressUpdate and onPostExecute, which forward to updateProgress and
     * onDownloadFinished.
     */
    private class ApkDownloadTask extends AsyncTask<Void, Integer, Boolean> {
        ApkUpdateManager manager;
        private Handler handler;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean res = downloadApk(params);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * 版本更新下载
         *
         * @param params
         */
        protected Boolean downloadApk(Void... params) {
            // One-element arrays let the anonymous listener write values this method reads, since
            // captured locals must be effectively final. shown starts at -1 so that the first 0%
            // update is still published.
            final boolean[] res = {false};
            final int[] shown = {-1};

            new ListenerHolder().setListener(new ListenerHolder.Listener() {
                @Override
                public void onStart(long total) {
                    Logger.info(CLASS_NAME, "downloadApk: size " + total);
                }

                @Override
                public void onUpdate(double per) {
                    // Only whole-percent steps are passed on, so the notification is not redrawn
                    // for every block read.
                    if ((int) per != shown[0]) {
                        shown[0] = (int) per;
                        publishProgress(shown[0]);
                    }
                }

                @Override
                public void onComplete(String path) {
                    res[0] = true;
                    // Makes sure a final 100 reaches updateProgress, which removes the progress
                    // notification at 100.
                    if (shown[0] != 100) {
                        publishProgress(100);
                    }
                }

                @Override
                public void onError(String err) {
                    Logger.error(CLASS_NAME, "downloadApk: " + err);
                }
            }).download(manager.mUpdateInfoParam.getDownloadUrl(), new File(manager.mDownloadDir, APK_FILE_NAME));
            // True only if onComplete ran before download returned; onError leaves it false.
            return res[0];
        }

        /**
         * 更新进度
         *
         * @param values
         */
        protected void updateProgress(Integer... values) {
            // Force flag 1 routes progress only to the handler; any other value redraws
            // notification 0 with a fresh RemoteViews on each step, so 37 sets the bar to 37 of
            // 100 and the text to "37%".
            super.onProgressUpdate(values);

            // 更新界面提示
            if (1 == manager.mUpdateInfoParam.getForceUpdate()) {
                if (handler != null) {
                    Message message = Message.obtain();
                    message.arg1 = values[0];
                    message.what = 10;
                    handler.sendMessage(message);
                }
            } else {

                // 更新状态栏提示
                manager.mNotification.contentView = new RemoteViews(MyApplication.getInstance().getPackageName(),
                        R.layout.layout_notification_update);
                manager.mNotification.contentView.setProgressBar(R.id.bar, 100, values[0], false);
                manager.mNotification.contentView.setTextViewText(R.id.cur_percent, values[0] + "%");
                manager.mNotificationManager.notify(0, manager.mNotification);

                // 更新完毕，取消通知
                if (values[0].intValue() == 100) {
                    // At 100 the progress notification that was just posted is removed.
                    manager.mNotificationManager.cancel(0);
                }
            }
        }

        /**
         * 下载结束
         *
         * @param result
         */
        protected void onDownloadFinished(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // On success the saved file is opened with the APK MIME type; NEW_TASK is needed
                // because startActivity is called on the application context rather than on an
                // activity.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(manager.mDownloadDir, APK_FILE_NAME)),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.getInstance().startActivity(intent);
            } else {
                // 下载出现错误，更新通知
                switch (manager.mUpdateInfoParam.getForceUpdate()) {
                    case 0: {
                        manager.mNotificationManager.cancelAll();
                        manager.mNotification = new Notification();
                        manager.mNotification.icon = R.drawable.icon;
                        manager.mNotification.tickerText = MyApplication.getInstance().getResources().
                                getString(R
                                        .string.update_error);
                        manager.mNotification.contentView = new RemoteViews(MyApplication.getInstance().
                                getPackageName(), R
                                .layout.layout_notification_update_error);
                        manager.mNotification.contentView.setTextViewText(R.id.txt_notification_error,
                                MyApplication.getInstance().getResources().getString(R.string.update_error));
                        manager.mNotificationManager.notify(0, manager.mNotification);
                        break;
                    }
                    case 1:
                        if (handler != null) {
                            Message message = Message.obtain();
                            message.what = 11;
                            handler.sendMessage(message);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
