/*
 * Sets up the process when the app starts: it initialises the native SDK libraries, the image
 * loader and crash reporting, and then registers receivers for the home key and for screen on/off.
 * On a version change it rebuilds the database tables and deletes the logs. It keeps a static list
 * of activities that callers add to and remove from; finishAllActivities and exitApp walk this
 * list to finish each entry. It also lazily builds a shared greenDAO DaoMaster and DaoSession on
 * "collect_db", plus shared image display options. setInstance must run before getDaoMaster,
 * because that method takes its context from getInstance().
 */
package com.pelnezo.ivms8700.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.dalsabex.mcrsdk.MCRSDK;
import com.dalsabex.mcrsdk.rtsp.RtspClient;
import com.dalsabex.mcrsdk.talk.TalkClientSDK;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.display.ScreenConfig;
import com.pelnezo.ivms8700.db.dao.DaoMaster;
import com.pelnezo.ivms8700.db.dao.DaoSession;
import com.pelnezo.ivms8700.receiver.HomeKeyWatcherReceiver;
import com.pelnezo.ivms8700.receiver.ScreenLockReceiver;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.CrashReportSender;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.FileUtils;
import com.pelnezo.ivms8700.util.Logger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA shows a dialog and collects only the listed fields. onCreate then swaps the default senders
 * for CrashReportSender, so reports go through that sender.
 */
@ReportsCrashes(
        mailTo = "crash-reports@mail.example",
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        mode = ReportingInteractionMode.DIALOG,
        customReportContent = {ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.BRAND,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT,
                ReportField.USER_COMMENT
        }
)
public class MyApplication extends Application {
    /** The app's own signature permission: broadcasts that carry its objects are sent and received only with it. */
    public static final String BROADCAST_PERMISSION = "com.pelnezo.ivms8700.permission.BROADCAST";
    // Assigned in onCreate through setInstance. Static helpers such as getDaoMaster read the
    // application context from it.
    private static MyApplication instance;
    private static DisplayImageOptions imageOptions = null;

    // Built once in onCreate with this application as its context, and returned by getAppHelper.
    private ScreenConfig appHelper = null;
    public static boolean isFirstRun = true;
    private Handler handler;
    // Starts at 5, and resetRetryCount restores that value. This class itself never reads or
    // lowers it.
    public int retryCount = 5;

    // Keeps activities in the order they were added. Duplicates can occur because addActivity does
    // not check for an existing entry.
    private static List<Activity> activityStack = new LinkedList<>();

    private HomeKeyWatcherReceiver homeKeyReceiver = null;
    private ScreenLockReceiver screenLockReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        setInstance(this);
        // The native libraries are initialised first, before any other setup in onCreate.
        MCRSDK.init();
        RtspClient.initLib();
        MCRSDK.setPrint(1, null);
        TalkClientSDK.initLib();
        handler = new Handler();

        appHelper = new ScreenConfig(this);
        initImageLoader(); //初始化图片加载

        Logger.debugEnabled = false;

        //注册异常捕捉sdk
        ACRA.init(this);
        // Every registered sender is cleared before the custom one is set, so crash reports go
        // only through CrashReportSender.
        ErrorReporter.getInstance().removeAllReportSenders();
        ErrorReporter.getInstance().setReportSender(new CrashReportSender(getApplicationContext()));

        // getVersionCode returns 0 if the lookup fails. For example, with 20 stored and 21
        // installed, 21 is stored, the tables are rebuilt and the logs are deleted. On the next
        // launch the codes match and this block is skipped.
        int versionCode = getVersionCode();
        if(versionCode != AppSettings.getInstance().getVersionCode()) {
            AppSettings.getInstance().setVersionCode(versionCode);

            //版本变化时重建数据库表
            MyApplication.getDaoMaster();
            // The getDaoMaster call just above is needed only for its side effect of filling the
            // static daoMaster field, which is read directly here. Dropping and then recreating
            // the tables throws away all data left by the previous version.
            DaoMaster.dropAllTables(daoMaster.getDatabase(), true);
            DaoMaster.createAllTables(daoMaster.getDatabase(), true);

            //删除本地缓存的日志文件
            try{
                // Logs are deleted only when the SD card is mounted. Any exception is printed and
                // startup carries on.
                if(DeviceUtil.isSdCardMounted()){
                    FileUtils.deletePath(Logger.getLogDirPath());
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }

        //注册锁屏广播
        registerLockScreenReceiver(this);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex.install runs right after the base context is attached and before onCreate, so
        // classes in secondary dex files can be loaded from then on.
        super.attachBaseContext(base);
        //MultiDex支持
        MultiDex.install(this);
    }

    // Each receiver is created once and reused. Registering on the application context ties the
    // receivers to the process rather than to an activity. The screen receiver is registered under
    // two filters, so it gets both SCREEN_OFF and SCREEN_ON.
    public void registerLockScreenReceiver(Context context){
        Logger.info("MyApplication", "registerLockScreenReceiver");
        //监测Home键锁屏广播
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyWatcherReceiver();
        }
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getApplicationContext().registerReceiver(homeKeyReceiver, homeFilter);

        //监测锁屏、解锁事件广播
        if(screenLockReceiver == null){
            screenLockReceiver = new ScreenLockReceiver();
        }
        final IntentFilter screenLockFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        final IntentFilter unLockFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        getApplicationContext().registerReceiver(screenLockReceiver, screenLockFilter);
        getApplicationContext().registerReceiver(screenLockReceiver, unLockFilter);
    }

    public void unregisterLockScreenReceiver(Context context){
        Logger.info("MyApplication", "unregisterLockScreenReceiver");

        // Each field is nulled after it is unregistered. A second call then skips both receivers,
        // and a later register call creates new ones.
        if (homeKeyReceiver != null) {
            context.getApplicationContext().unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
        if (screenLockReceiver != null){
            context.getApplicationContext().unregisterReceiver(screenLockReceiver);
            screenLockReceiver = null;
        }
    }

    // 初始化img配置信息
    private void initImageLoader() {
        ImageLoaderConfiguration.Builder loaderConfig = new ImageLoaderConfiguration.Builder(
                getApplicationContext());
        // Thread.NORM_PRIORITY - 2 is 5 - 2 = 3, which keeps image loading below normal threads.
        loaderConfig.threadPriority(Thread.NORM_PRIORITY - 2);// 设置加载线程的优先级
        loaderConfig.denyCacheImageMultipleSizesInMemory();// 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
        loaderConfig.memoryCache(new WeakMemoryCache());// 缓存使用的内存类型
        loaderConfig.diskCacheFileNameGenerator(new Md5FileNameGenerator());// 将保存的时候的URI名称用MD5加密
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
        loaderConfig.diskCacheSize(50 * 1024 * 1024); // 50 MiB sd卡(本地)缓存的最大值
        // With LIFO, the newest display requests run first, which suits scrolling lists where
        // older requests are no longer on screen.
        loaderConfig.tasksProcessingOrder(QueueProcessingType.LIFO);//设置任务的执行顺序

        loaderConfig.writeDebugLogs();//输出Debug信息
        // init must happen before any ImageLoader display call; the loader is configured once,
        // here in onCreate.
        ImageLoader.getInstance().init(loaderConfig.build());
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        // Built on first call and then shared by every caller. The same drawable is used for
        // loading and for an empty URI. RGB_565 uses 2 bytes per pixel, where ARGB_8888 uses 4.
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.img_loading)
                    .showImageForEmptyUri(R.drawable.img_loading)
                    .showImageOnFail(R.drawable.img_load_fail)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return imageOptions;
    }

    public static MyApplication getInstance() {
        // Normally returns the object stored by onCreate.
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public void resetRetryCount() {
        retryCount = 5;
    }

    private static void setInstance(MyApplication myApplication) {
        instance = myApplication;
    }

    public Handler getHandler() {
        return handler;
    }

    public ScreenConfig getAppHelper() {
        return appHelper;
    }

    public static void addActivity(Activity activity) {
        // Appends the activity and then logs the whole list, oldest first.
        activityStack.add(activity);

        for(Activity item : activityStack){
            Logger.info("MyApplication", ">>>>>in addActivity: mActivity is " + item.getClass().getName());
        }
        Logger.info("MyApplication", "-----");
    }

    public void finishAllActivities() {
        try{
            // Receivers are unregistered first. If that fails, the error is printed and the
            // activities are still finished.
            unregisterLockScreenReceiver(instance);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Entries are finished but stay in the list until removeActivity is called for them.
        for (Activity activity : activityStack) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    //exit project
    public static void exitApp() {
        // Like finishAllActivities, but static, and it leaves the receivers registered. Null
        // entries are logged as "null" and skipped.
        for (Activity activity : activityStack) {
            Logger.info("MyApplication", ">>>>>in exit: activity is " + (activity != null ? activity.getClass().getName() : "null"));
            if (activity != null) {
                activity.finish();
                Logger.info("MyApplication", "exitToLogin:name=" + activity.getClass().getName());
            }
        }
    }

    public static void markFirstRun(){
        isFirstRun = true;
    }

    /**
     * 判断指定的Activity是否存在
     *
     * @param activityName：Activity名字
     */
    public boolean isActivityExist(String activityName){
        // Matches the fully qualified class name from getClass().getName(), so a nested class
        // needs its '$' form. A null or empty name returns false.
        if(!TextUtils.isEmpty(activityName)){
            for (Activity activity : activityStack) {
                if(activity.getClass().getName().equals(activityName)){
                    Logger.info("MyApplication", "isActivityExist: mActivityName exist:" + activityName);
                    return true;
                }
            }

            return false;
        }
        else{
            return false;
        }
    }

    public void finishActivityByName(String activityName){
        if(!TextUtils.isEmpty(activityName)){
            Activity targetActivity = null;
            // Only the first matching activity is finished. The list itself is not changed.
            for (Activity activity : activityStack) {
                if(activity.getClass().getName().equals(activityName)){
                    targetActivity = activity;
                    break;
                }
            }
            if(targetActivity != null){
                targetActivity.finish();
            }
        }
    }

    /**
     * 从Activity列表中移除指定Activity
     */
    public static void removeActivity(Activity activity) {
        Logger.info("MyApplication", "removeActivity start, mActivity=" + activity);
        if(activity == null){
            return;
        }

        // Compares by identity and removes only the first occurrence, via the iterator so the list
        // is not changed mid-loop. Null entries are stepped over.
        Iterator<Activity> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity mActivity = iterator.next();
            if(mActivity == null){
                continue;
            }

            if(mActivity == activity){
                iterator.remove();
                break;
            }
        }

        Logger.info("MyApplication", "end of removeActivity");
        for(Activity item : activityStack){
            Logger.info("MyApplication", "activity is " + item.getClass().getName());
        }
        Logger.info("MyApplication", "------");
    }

    /**
     * 获取版本号
     */
    public int getVersionCode() {
        // Stays 0 when the package lookup throws, which onCreate then treats as a version code.
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取版本名称
     */
    public String getVersionName() {
        // "2.3.0" is returned only if the package lookup throws.
        String name = "2.3.0";
        try {
            name = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 获取应用名称
     *
     */
    public String getAppName() {
        PackageManager mPackageManager = null;
        ApplicationInfo mApplicationInfo = null;
        try {
            mPackageManager = getPackageManager();
            mApplicationInfo = mPackageManager.getApplicationInfo(
                    getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The label is cast to String.
        return (String) mPackageManager.getApplicationLabel(mApplicationInfo);
    }

    public boolean isAppOnForeground() {
        boolean isAppOnForeground = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the single top task is fetched. Both package names are trimmed and compared
        // ignoring case.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // A null task list counts as not in the foreground.
        if(tasks == null){
            return false;
        }
        // only the top of the task stack is looked at
        if(tasks.size() > 0) {
            // Get the top Activity component from the top task:
            String appPackageNamee = tasks.get(0).topActivity.getPackageName().trim();
            Logger.info("MyApplication", "isAppOnForeground: topActivity's package name is: " + appPackageNamee);
            isAppOnForeground = getPackageName().trim().equalsIgnoreCase(appPackageNamee);
            if (isAppOnForeground) {
                return true;
            }
        }

        return isAppOnForeground;
    }

    public boolean isActivityOnForeground(Class<?> activityCls) {
        if(activityCls == null){
            Logger.info("MyApplication", "isActivityOnForeground:activityCls is null");
            return false;
        }

        Logger.info("MyApplication", "isActivityOnForeground:activity class name=" + activityCls.getName());
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if(tasks == null){
            return false;
        }
        // only the top of the task stack is looked at
        if(tasks.size() > 0) {
            // Get the top Activity component from the top task:
            String topActivityName = tasks.get(0).topActivity.getClassName();
            Logger.info("MyApplication", "topActivityName is:" + topActivityName);

            // The class name must match the top activity's class name exactly, including case.
            return activityCls.getName().equals(topActivityName);
        }

        return false;
    }

    // Both are created on first request and kept for the life of the process.
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    /**
     * Get DaoMaster instance
     *
     * @return a greendao DaoMaster instance
     */
    public static DaoMaster getDaoMaster() {
        if (daoMaster == null) {
            // The helper opens or creates the "collect_db" database. getWritableDatabase runs on
            // the calling thread.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
                    MyApplication.getInstance().getApplicationContext(),
                    "collect_db", null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }

        return daoMaster;
    }

    /**
     * Get DaoSession instance
     *
     * @return a greendao DaoSession instance
     */
    public static DaoSession getDaoSession() {
        if (daoSession == null) {
            if (daoMaster == null) {
                daoMaster = getDaoMaster();
            }
            // One session is built on the shared master and then reused by all callers.
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

    // Only stored and returned here; nothing in this class sets it apart from setPaused.
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
