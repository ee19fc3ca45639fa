package com.pelnezo.ivms8700.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.framework.base.ActivityStack;
import com.framework.base.AppActivity;
import com.framework.base.BaseFragment;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.widget.verifycodeview.VerifyCodeUtils;

/**
 * 应用程序功能选择主页面
 */
public class MainActivity extends AppActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private long lastBackPressTime = 0;

    protected FrameLayout contentFrame;

    /**
     * 消息中心实例对象
     */
    private Message message;

    private MainFragment mainFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.content_Frame;
    }

    /**
     * The model list is rebuilt from the stored platform id and model string each time this
     * activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentFrame = (FrameLayout) findView(R.id.content_Frame);

        IntentFilter filter = new IntentFilter("com.pelnezo.ivms8700.msg_unred_refresh");
        // Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
        // activity.
        registerReceiver(unreadReceiver, filter);
        VerifyCodeUtils.verifySignature(this);

        // 初始化模块列表
        ModelManager.getInstance().initPlatform(AppSettings.getInstance().getPlatformId(),
                AppSettings.getInstance().getModel());
    }

    /**
     * Shows or hides the unread dot on the first module tile. Broadcasts that arrive before
     * createFragment has set mainFragment are ignored.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Intents without an action are dropped here, so getAction() is never null in the
            // equals check below.
            if (TextUtils.isEmpty(arg1.getAction())) {
                return;
            }
            if (arg1.getAction().equals("com.pelnezo.ivms8700.msg_unred_refresh")) {
                // A missing extra counts as false, which hides the dot.
                boolean isShowDots = arg1.getBooleanExtra("is_show_dots", false);
                if (mainFragment != null) {
                    mainFragment.setUnreadDotVisibility(isShowDots ? View.VISIBLE : View.GONE);
                }
            }
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        PatternLockUtils.showLockIfNeeded();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(unreadReceiver);
        message = null;
        super.onDestroy();

    }

    @Override
    protected BaseFragment createFragment() {
        mainFragment = MainFragment.newInstance();
        return mainFragment;
    }

    /**
     * On the last back-stack entry, Back must be pressed twice within 2000 ms to exit; deeper
     * entries are popped instead. Example: presses at 0 and 1500 ms exit. Presses at 0 and 2500 ms
     * only show the hint again and restart the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down events are always consumed here and never reach super.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                // lastBackPressTime starts at 0, so the first press always shows the hint.
                if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                    Snackbar.make(contentFrame, getString(R.string.moreexit), Snackbar.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    MyApplication.getInstance().finishAllActivities();
                    ActivityStack.getInstance().exitApp((Context) this);
                    MyApplication.getInstance().setPaused(false);
                }
            } else {
                getSupportFragmentManager().popBackStackImmediate();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
