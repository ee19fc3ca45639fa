/*
 * Hosts the live-view and playback fragments in one content area and switches between them from
 * the two title tabs, carrying the camera across when the tab changes. A resource panel holding
 * PreviewResourceFragment slides down over the content when the camera name is tapped, and slides
 * back up. SlideAnimationListener fixes the panel's margins after each slide. The mode field, the
 * two fragment tags and the panel's visibility form the state that onTabSelected, the show methods
 * and the click handlers read. In landscape the title and name bars are hidden, the window goes
 * full screen and an open panel is closed; portrait restores the bars and leaves full screen.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.live.LiveFragment;
import com.pelnezo.ivms8700.live.listener.LiveActionListener;
import com.pelnezo.ivms8700.playback.PlaybackFragment;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.newinterface.callback.Refreshable;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.widget.LogoutDialog;
import com.pelnezo.ivms8700.widget.PlayWindow;

/**
 * 实况监控和录像回放首页
 */
public class PreviewPlaybackHomeActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private static final String logTag = PreviewPlaybackHomeActivity.class
            .getSimpleName();

    /**
     * 实况监控标签
     */
    private static final String liveFragmentTag = LiveFragment.class.getName();

    /**
     * 录像回放标签
     */
    private static final String playbackFragmentTag = PlaybackFragment.class
            .getName();

    /**
     * 标题和窗口名栏
     */
    private View titleBar, nameBar;

    private TextView cameraNameView;

    private View functionLayout;

    // 动画插值器
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    // 动画监听
    private final SlideAnimationListener animationListener = new SlideAnimationListener();

    private FragmentManager fragmentManager;

    // 是否需要初始加载
    private boolean needsInitialLoad = true;

    // 播放模式
    public PlaybackMode mode = PlaybackMode.LIVE;

    public enum PlaybackMode {
        LIVE, PLAYBACK
    }

    // 自动播放
    private boolean autoPlay = true;

    // 删除按钮
    private ImageView removeButton;

    public ImageView getRemoveButton() {
        return removeButton;
    }

    /**
     * 点击触发事件
     */
    private LiveActionListener liveActionListener = new LiveActionListener() {
        // Adding a device is offered only in portrait, where it opens or closes the resource
        // panel. In landscape a dialog is shown instead, and its confirm button just dismisses it.
        @Override
        public void onAddDeviceClick() {
            if (!MyApplication.getInstance().getAppHelper()
                    .isLandscape()) {
                toggleFunctionPanel();
            } else {
                final LogoutDialog logoutDialog = new LogoutDialog(PreviewPlaybackHomeActivity.this,
                        getString(R.string.prompt_title),
                        getString(R.string.kNotSupportLandAddDevice));
                logoutDialog.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logoutDialog.dismiss();
                    }
                });
                logoutDialog.show();
            }
        }
    };


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN, a touch outside the focused text field first clears its focus and hides
        // the soft keyboard, then the event is dispatched as usual. Every other action goes to the
        // window first and falls back to onTouchEvent when no view consumed it.
        boolean flag = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutside(v, ev)) {
                if (v != null) {
                    v.clearFocus();
                }
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (im != null && v != null) {
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            flag = super.dispatchTouchEvent(ev);
        } else {
            if (getWindow().superDispatchTouchEvent(ev)) {
                flag = true;
            } else {
                flag = onTouchEvent(ev);
            }
        }
        return flag;
    }

    /**
     * Compares the touch point with the view's rectangle in window coordinates. Only a focused
     * EditText can give true; a null or any other view gives false. For a field at (20, 100) sized
     * 200 by 40, a touch at (50, 120) is inside and gives false, while one at (50, 200) gives
     * true. The bounds are strict, so a touch exactly on an edge counts as outside.
     */
    public boolean isTouchOutside(View view, MotionEvent ev) {
        boolean flag = false;
        if (view != null && view instanceof EditText) {
            int[] pos = {0, 0};
            view.getLocationInWindow(pos);
            int left = pos[0];
            int top = pos[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if ((ev.getX() > left) && (ev.getX() < right)
                    && (ev.getY() > top) && (ev.getY() < bottom)) {
                flag = false;
            } else {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    protected void onCreate(Bundle arg0) {
        // Order matters here. The title views and panel views must exist before
        // showFunctionFragment fills the panel and before setBarsVisibility uses them. The live
        // fragment itself is added later, in onResume.
        super.onCreate(arg0);
        Logger.info(logTag, "onCreate");
        setContentView(R.layout.activity_review_playback_home);
        fragmentManager = getSupportFragmentManager();
        initTitleBar();
        initViews();
        showFunctionFragment();
        int visibility = View.GONE;
        if (!MyApplication.getInstance().getAppHelper().isLandscape()) {
            visibility = View.VISIBLE;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            visibility = View.GONE;
            if (isFunctionPanelVisible()) {
                toggleFunctionPanel();
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        setBarsVisibility(visibility);
    }

    private void initViews() {
        // 标题栏
        titleBar = findViewById(R.id.layout_title_bar);
        // 窗口名栏
        nameBar = findViewById(R.id.layout_name_bar);
        // 相机名
        cameraNameView = (TextView) findViewById(R.id.review_playback_camera_name);
        cameraNameView.setOnClickListener(this);
        // 删除按钮
        removeButton = (ImageView) findViewById(R.id.layout_review_window_remove);
        // 功能布局
        functionLayout = findViewById(R.id.layout_res_function);
        // Posted so it runs after the first layout pass, when getHeight returns the measured panel
        // height; the bottom margin is then set to that height.
        functionLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) functionLayout.getLayoutParams();
                params.setMargins(0, 0, 0, functionLayout.getHeight());
                functionLayout.requestLayout();
            }
        });
    }

    private void showFunctionFragment() {
        // 显示资源列表
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The resource list is placed into the panel container once, when the activity is created.
        transaction.replace(R.id.layout_res_function, new PreviewResourceFragment());
        transaction.commit();
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        // 初始化标题控件
        initBaseView();
        // Tab 0 is live view and tab 1 is playback, matching the mapping in onTabSelected. The
        // edit button starts hidden until setRightButtonVisibility shows it.
        setTabTitles(new String[]{getResources().getString(R.string.kLiveView),
                getResources().getString(R.string.kPlayback)});
        backView.setOnClickListener(this);
        rightImageView.setImageResource(R.drawable.ic_edit_white);
        rightImageView.setOnClickListener(this);
        rightImageView.setVisibility(View.GONE);
    }

    // 设置标题栏右侧按钮可见性
    public void setRightButtonVisibility(int visibility) {
        // Values other than VISIBLE, GONE and INVISIBLE are ignored.
        if (View.VISIBLE == visibility
                || View.GONE == visibility
                || View.INVISIBLE == visibility) {
            rightImageView.setVisibility(visibility);
        }
    }

    @Override
    protected void onTabSelected(int position) {
        // Position 0 selects live mode; any other position selects playback.
        mode = position == 0 ? PlaybackMode.LIVE
                : PlaybackMode.PLAYBACK;
        Camera camera = null;
        // 切换到回放时、查询实况的相机
        if (PlaybackMode.PLAYBACK == mode) {
            // The live camera is carried over only if the selected live window is playing;
            // otherwise camera stays null.
            LiveFragment liveFragment = (LiveFragment)
                    fragmentManager
                            .findFragmentByTag(LiveFragment.class.getName());
            if (liveFragment != null && liveFragment.getWindowController().getSelectedWindow().getState() == PlayWindow.State.PLAYING) {
                camera = liveFragment.getCamera();
            }
        }
        // 切换到实况时、查询回放的相机
        if (PlaybackMode.LIVE == mode) {
            // The playback camera is carried over whenever the playback fragment exists, even if
            // nothing is playing.
            PlaybackFragment playbackFragment = (PlaybackFragment)
                    fragmentManager
                            .findFragmentByTag(PlaybackFragment.class.getName());
            if (playbackFragment != null) {
                camera = playbackFragment.getCamera();
            }
        }
        showCameraInMode(camera, false);
    }

    /**
     * 将要播放某个相机
     */
    public void playCamera(Camera camera) {
        // 关闭功能设置页
        toggleFunctionPanel();
        // 播放相机
        showCameraInMode(camera, true);
    }

    // 显示相机
    private void showCameraInMode(Camera camera, boolean isFromRes) {
        // 回放模式
        if (PlaybackMode.PLAYBACK == mode) {
            // isFromRes is true only for picks from the resource panel. Tab switches pass false,
            // so an existing live fragment keeps its own camera.
            showPlayback(camera);
            // 实况模式
        } else if (PlaybackMode.LIVE == mode) {
            showLiveView(camera, isFromRes);
        }
    }

    // 显示实况监控
    private void showLiveView(Camera camera, boolean isFromRes) {
        // Hiding, adding and showing are done in one transaction, so the two fragments switch in a
        // single commit. The live fragment is created only the first time, with the given camera
        // and autoPlay. After that it is shown again, and it loads a camera only for a non-null
        // pick from the resource panel.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        LiveFragment liveFragment = (LiveFragment) fragmentManager
                .findFragmentByTag(liveFragmentTag);
        PlaybackFragment playbackFragment = (PlaybackFragment) fragmentManager
                .findFragmentByTag(playbackFragmentTag);
        if (playbackFragment != null) {
            transaction.hide(playbackFragment);
        }
        if (liveFragment == null) {
            liveFragment = LiveFragment
                    .newInstance(camera, true, autoPlay);
            liveFragment.setLiveListener(liveActionListener);
            transaction.add(R.id.layout_review_playback_content, liveFragment,
                    liveFragmentTag);
        } else {
            transaction.show(liveFragment);
            if (camera != null && isFromRes) {
                liveFragment.loadCamera(camera);
            }
        }
        transaction.commit();
    }

    // 显示回放
    private void showPlayback(Camera camera) {
        // A new playback fragment auto-plays only when it has no camera, because a non-null camera
        // passes false. An existing one always takes the camera, even a null one, and is then
        // shown if hidden or refreshed in place if already visible.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        LiveFragment liveFragment = (LiveFragment) fragmentManager
                .findFragmentByTag(liveFragmentTag);
        PlaybackFragment playbackFragment = (PlaybackFragment) fragmentManager
                .findFragmentByTag(playbackFragmentTag);
        if (liveFragment != null) {
            transaction.hide(liveFragment);
        }
        if (playbackFragment == null) {
            playbackFragment = PlaybackFragment
                    .newInstance(camera, true, camera == null ? autoPlay : false);
            playbackFragment.setLiveListener(liveActionListener);
            transaction.add(R.id.layout_review_playback_content,
                    playbackFragment, playbackFragmentTag);
        } else {
            playbackFragment.setCamera(camera);
            if (playbackFragment.isHidden()) {
                transaction.show(playbackFragment);
            } else {
                playbackFragment.refreshPlayback();
            }
        }
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Starts as VISIBLE, so any orientation other than landscape, including undefined, shows
        // the bars. Only portrait and landscape change the window flags.
        int visibility = View.VISIBLE;
        super.onConfigurationChanged(newConfig);
        Logger.info(logTag, "onConfigurationChanged, newConfigorientation=" + newConfig.orientation);
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
            visibility = View.GONE;
            // 收起功能面板
            if (isFunctionPanelVisible()) {
                toggleFunctionPanel();
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // 设置视图可见性
        setBarsVisibility(visibility);
    }

    // 设置标题栏和窗口名栏可见性
    private void setBarsVisibility(int visibility) {
        // Does nothing until initViews has found the views.
        if (titleBar != null && cameraNameView != null) {
            titleBar.setVisibility(visibility);
            nameBar.setVisibility(visibility);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(logTag, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 初始加载时、显示实况监控
        if (needsInitialLoad) {
            // Cleared before showing, so the live fragment is added with no camera on the first
            // resume only; later resumes keep the existing fragments.
            needsInitialLoad = false;
            showLiveView(null, true);
        }
        Logger.info(logTag, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The edit button refreshes the visible content fragment, the camera name opens or closes
        // the panel, and back closes the activity.
        switch (v.getId()) {
            case R.id.title_ic_right:
                refreshVisibleFragment();
                break;
            case R.id.review_playback_camera_name:
                toggleFunctionPanel();
                break;
            case R.id.title_back:
                finish();
                break;
            default:
                break;
        }
    }

    // 刷新当前可见的Fragment
    private void refreshVisibleFragment() {
        // Skipped while the resource panel is open. Otherwise the first visible fragment that
        // implements Refreshable is refreshed and the loop stops, so at most one fragment
        // refreshes per click.
        if (functionLayout.getVisibility() == View.VISIBLE
                || fragmentManager == null) {
            return;
        }
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null
                    && fragment.isVisible()
                    && fragment instanceof Refreshable) {
                ((Refreshable) fragment).refresh();
                break;
            }
        }
    }

    // 开关功能列表面板
    private void toggleFunctionPanel() {
        // INVISIBLE is the closed state. Opening makes the panel visible and slides it down from
        // minus its height to 0 over 300 ms, for example from -400 px for a 400 px panel. Closing
        // slides it up by its height and sets it INVISIBLE straight away. A GONE panel is not
        // animated but still gets the down arrow.
        int resId = R.drawable.ic_arrow_down;
        if (View.INVISIBLE == functionLayout.getVisibility()) {
            resId = R.drawable.ic_arrow_up;
            functionLayout.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, 0,
                    -functionLayout.getHeight(), 0);
            animation.setDuration(300);
            animation.setInterpolator(decelerateInterpolator);
            animation.setAnimationListener(animationListener);
            functionLayout.startAnimation(animation);
        } else if (functionLayout.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                    -functionLayout.getHeight());
            animation.setDuration(300);
            animation.setInterpolator(decelerateInterpolator);
            animation.setAnimationListener(animationListener);
            functionLayout.startAnimation(animation);
            functionLayout.setVisibility(View.INVISIBLE);
        }
        // 修改右侧指示箭头
        Drawable drawable = getResources().getDrawable(resId);
        // Bounds are set to the drawable's minimum size because setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, draws with whatever bounds are already set.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        cameraNameView.setCompoundDrawables(null, null, drawable, null);
    }

    // 判断功能列表是否可见
    private boolean isFunctionPanelVisible() {
        // Only VISIBLE counts as open; INVISIBLE and GONE both count as closed.
        return functionLayout.getVisibility() == View.VISIBLE;
    }

    // 滑动动画监听器
    private class SlideAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // 调整边距
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) functionLayout.getLayoutParams();
            // When an animation ends, the panel's layout position is made to match its final
            // state: margin 0 when open, or a bottom margin of minus its height when closed.
            // clearAnimation then drops the finished transform before the new layout is requested.
            if (functionLayout.getVisibility() == View.VISIBLE) {
                params.setMargins(0, 0, 0, 0);
            } else if (View.INVISIBLE == functionLayout.getVisibility()) {
                params.setMargins(0, 0, 0, -functionLayout.getHeight());
            }
            functionLayout.clearAnimation();
            // 移动视图
            functionLayout.requestLayout();
        }
    }
}
