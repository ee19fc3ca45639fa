/*
 * Drives the live-view grid: it builds a PlayWindow for each child container of the panel's
 * WindowGroup, lays them out for the current window mode, and starts or stops playback so only the
 * devices whose window index falls on the visible page play. Devices reach a window either
 * directly or through LiveVideoLoader, then go to PlayManager2's live manager by surface view.
 * Player results come back through one shared listener that finds the window by surface identity
 * and updates its State and overlay views. The devices list, the windows list and the
 * WindowGroup's mode and page are the state shared by the layout, paging and playback paths.
 */
package com.pelnezo.ivms8700.live.control;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.play.PlayManager;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.component.play.PlayerBase;
import com.pelnezo.ivms8700.live.LiveFragment;
import com.pelnezo.ivms8700.live.LivePlayManager;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.live.loader.LiveVideoLoader;
import com.pelnezo.ivms8700.live.loader.LiveVideoManager;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.live.bean.LocalVideo;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.UIWindowParam;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.PlayItemCallback;
import com.pelnezo.ivms8700.widget.PlayItemContainer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 播放窗口控制类<br>
 * <p>
 * 1.管理窗口拖动、页面切换，布局变化等逻辑<br>
 * 2.播放，停止，停止出错等的相关处理<br>
 * </p>
 *
 */
public class LiveWindowController extends LivePlayManager implements Observer {

    public static final String TAG = LiveWindowController.class.getSimpleName();
    /**
     * Host fragment, used for the activity intent ("LiveInOne" flag), wake lock, keyguard and
     * toasts; the player callbacks return early when its activity is null.
     */
    private LiveFragment liveFragment;
    private LiveViewPanel liveView;
    /**
     * Single loader used by startPlayback when no device is passed; each such call sets its
     * callback and camera before startLive.
     */
    private LiveVideoLoader channelLoader;
    /**
     * Must be set through setChannelListener before stopPlayback, onPlayFailed or stopAllPlaying
     * runs, since all three call it without a null check.
     */
    private WindowStopListener windowStopListener;
    private PlayManager.Listener playCallback;
    private PlayerBase.OnRecordListener recordListener;
    /**
     * Created with the controller, so observer updates from LiveVideoManager are posted to this
     * handler's looper before any window UI is touched.
     */
    private Handler handler = new Handler();
    /**
     * One-shot switch: the loader's error path clears it before stopping a playing window, so the
     * next onStart callback skips its idle reset and sets it back to true.
     */
    private boolean stopCallbackEnabled = true;

    /**
     * Order matters: the windows must exist before the mode is set and laid out, and the listeners
     * (including the play callback) are bound before the first showPage. Because devices is a
     * fresh empty list here, that first showPage starts nothing and only yields the page's start
     * index.
     */
    public LiveWindowController(LiveFragment liveFragment, LiveViewPanel liveView) {
        super(true);
        this.liveView = liveView;
        this.liveFragment = liveFragment;
        devices = new ArrayList<BaseDevice>();
        channelLoader = new LiveVideoLoader(this.liveFragment);
        initWindows();
        
        // "LiveInOne" picks mode 1 with paging scroll and split buttons off; otherwise mode 2 with
        // split buttons shown.
        boolean isInLiveMode = this.liveFragment.getActivity().getIntent().getBooleanExtra("LiveInOne", false);
        windowGroup.setWindowMode(isInLiveMode ? 1 : 2);
        windowGroup.setLastWindowMode(isInLiveMode ? 1 : 2);
        this.liveView.setPageMode(isInLiveMode ? 1 : 2);
        this.liveView.updatePageCount(this.getPlayWindowIndex());

        this.liveView.setSplitFrameVisible(isInLiveMode ? false : true);
        bindWindowListeners();

        if (isInLiveMode) {
            windowGroup.setAllowScorll(false);
        }

        showPage(windowGroup.getCurrentPage());
        
        // Registered last, so observer failure reports only arrive once the windows and listeners
        // exist.
        LiveVideoManager.getInstance().addObserver(this);
    }
    /**
     * Syncs gridSize with the group's window mode, refreshes page and window flags, and returns
     * layoutWindows' result, which callers pass to liveView.updatePageCount.
     */
    public int getPlayWindowIndex(){
        gridSize = windowGroup.getWindowMode(); 
        updateWindowState();
        return layoutWindows(windowGroup, windows);
    }
    
    /**
     * 初始化播放窗口
     */
    private void initWindows() {
        // One PlayWindow per child of the group, in child order, so a window's position in windows
        // equals its play index.
        windowGroup = liveView.getWindowGroup();
        deleteImage = liveView.getDeleteImage();
        windows.clear();
        for (int i = 0; i < windowGroup.getChildCount(); i++) {
            PlayItemContainer container = (PlayItemContainer) windowGroup.getChildAt(i);
            container.initView();
            PlayWindow window = new PlayWindow(container);
            window.getContainer().setVisibility(View.VISIBLE);
            window.setPlayIndex(i);
            // Only the first four windows get a serial equal to their index, and window 0 starts
            // selected; every later window gets serial -1.
            if (i < 4) {
                if (i == 0)
                    container.getWindowLayout().setViewSelected(true);
                window.getContainer().setWindowSerial(i);
            } else {
                window.getContainer().setWindowSerial(-1);
            }
            window.getContainer().setHavePlayingChannel(false);
            windows.add(window);
        }
    }
    /**
     * 根据播放窗口模式更新当前页和窗口状态<br>
     */
    private void updateWindowState() {
        // Recomputes the current page and each container's playing flag; devices never shifts the
        // page count beyond whether it is empty.
        int screenCount = windowGroup.getScreenCount(); //screen个数
        ArrayList<Integer> windowIndexList = new ArrayList<Integer>();
        for (BaseDevice device : devices) {
            if (device != null) {
                windowIndexList.add(device.getWindowIndex());
            }
        }
        int pageCount = 1;
        if (windowIndexList.size() > 0) {
            // Pages needed for four windows at gridSize×gridSize per page, rounded up: gridSize 1
            // gives 4, gridSize 2 gives 1, gridSize 3 gives 4/9=0 plus 1, so 1. With no devices it
            // stays 1.
            pageCount =
                    (4 % (gridSize * gridSize)) == 0 ? (4 / (gridSize * gridSize))
                            : (4 / (gridSize * gridSize)) + 1;
        }

        //修改当前窗口索引
        int index = getSelectedIndex();
        // Keep the selection's page when the selected window is among the first four or the pages
        // fill the group's screens; for example, index 3 with gridSize 2 goes to page 3/4 = 0.
        boolean isFillScrollPage = index < 4 || (pageCount != 1 && pageCount == screenCount);

        if (isFillScrollPage) {
            windowGroup.setCurrentPage(index / (gridSize * gridSize));
        } else {
            // Otherwise fall back to page 0, and move the selection to window 0 if the old one
            // lies past the first page.
            windowGroup.setCurrentPage(0);
            if(index >= (gridSize * gridSize))
            {
                selectWindow(0);
            }
        }

        // Windows beyond gridSize² × pageCount are always flagged as having no playing channel,
        // whatever their state; inside that range the flag follows whether the state is non-IDLE.
        for (int i = 0; i < windows.size(); i++) {
            PlayWindow window = windows.get(i);
            if (i < gridSize * gridSize * pageCount) {
                if (window.getState() != State.IDLE) {
                    window.getContainer().setHavePlayingChannel(true);
                } else {
                    window.getContainer().setHavePlayingChannel(false);
                }
            } else {
                window.getContainer().setHavePlayingChannel(false);
            }
        }
    }
    
    /**
     * 绑定播放窗口监听器
     */
    private void bindWindowListeners() {
        // 窗口区域的长按监听
        windowGroup.setOnWindowLongClickListener(new WindowGroup.OnWindowLongClickListener() {

            @Override
            public void onWindowLongClick(PlayItemContainer container) {

                // The intent is read again on each event; in single-camera mode long press, drag
                // and drop do nothing.
                boolean isInLiveMode =
                        liveFragment.getActivity().getIntent()
                                .getBooleanExtra("LiveInOne", false);
                if (!isInLiveMode) {
                    updateScreenLocation();
                    if (container.isOccupied()) {
                        liveView.onExit();
                        liveView.setTitleVisible(true);
                    }
                }
            }
          
            @Override
            public void onLongClickEnd() {
                boolean isInLiveMode =
                        liveFragment.getActivity().getIntent()
                                .getBooleanExtra("LiveInOne", false);
                if (!isInLiveMode) {
                    liveView.setTitleVisible(false);
                    // 根据拖动区域来决定是使用哪一种回调函数：去除末尾镜头
                    if (inDeleteArea) {
                        PlayWindow.sEnabled = false;
                        clearWindow();
                    } else {
                        liveView.updatePageCount(getPlayWindowIndex());
                        finishDrag();
                    }
                    // Either way the delete target is returned to its disabled colour and
                    // drawable.
                    int color =
                            MyApplication.getInstance().getApplicationContext().getResources()
                                    .getColor(R.color.delete_dis_bg_color);
                    Drawable drawable =
                            MyApplication.getInstance().getApplicationContext().getResources()
                                    .getDrawable(R.drawable.delete_dis);
                    deleteImage.setBackgroundColor(color);
                    deleteImage.setImageDrawable(drawable);
                }
            }
            /**
             * 修改窗口模式
             */
            @Override
            public void onWindowModeChanged(int currentPage, PlayItemContainer container,
                    int mode, int layoutMode) {
                // layoutMode -1 toggles: from any mode other than 1 it remembers that mode and
                // goes single-window, and from mode 1 it returns to the remembered mode; any other
                // layoutMode is applied directly.
                if (layoutMode == -1)
                {
                    if (1 != mode)
                    {
                        windowGroup.setLastWindowMode(mode);
                        windowGroup.setWindowMode(1);
                        liveView.setPageMode(1);
                    }
                    else
                    {
                        windowGroup.setWindowMode(windowGroup.getLastWindowMode());
                        liveView.setPageMode(windowGroup.getLastWindowMode());
                    }
                }
                else
                {
                    windowGroup.setWindowMode(layoutMode);
                    liveView.setPageMode(layoutMode);
                }
                liveView.selectWindowModeView();
                liveView.updatePageCount(getPlayWindowIndex());
                // The incoming currentPage is replaced by the page holding the selected window:
                // selected index 5 in mode 2 gives 5/4 = page 1.
                currentPage =
                        getSelectedIndex()
                                / (windowGroup.getWindowMode() * windowGroup
                                        .getWindowMode());
                showPage(currentPage);
            }

            @Override
            public void onWindowDragged(PlayItemContainer from, PlayItemContainer to) {
                boolean isInLiveMode =
                        liveFragment.getActivity().getIntent()
                                .getBooleanExtra("LiveInOne", false);
                if (!isInLiveMode) {
                    startDrag(from, to);
                }
            }
        });
        // 翻页控律
        windowGroup.setOnPageChangeListener(new WindowGroup.OnPageChangeListener() {

            @Override
            public void onPageChanged(int currentPage, int oldPage) {
                liveView.updateSelectIndex(currentPage);
                // showPage returns the first window index of the new page, which then becomes the
                // selected window.
                int beginIndex = showPage(currentPage);
                selectWindow(beginIndex);
            }
        });
        // 播放回调，修改UI显示
        playCallback = new PlayManager.Listener() {
            // Shared by all callbacks below; each one resets it and finds the window whose
            // container surface view is the same object as the player's.
            PlayWindow currentWindow = null;

            @Override
            public void onProgress(PlayerBase player) {
                currentWindow = null;
                for (PlayWindow window : windows) {
                    if (window.getContainer().getSurfaceView() == player.getSurfaceView()) {
                        currentWindow = window;
                        break;
                    }
                }
                if (currentWindow == null || liveFragment == null
                        || liveFragment.getActivity() == null) {
                    return;
                }
                // 播放失败
                currentWindow.setState(State.PLAY_FAIL);
                DeviceUtil.showWindowInfo(currentWindow, player.getDevice().getName(),
                        5302, false);
                currentWindow.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                currentWindow.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onStop(PlayerBase player) {

            }

            @Override
            public void onStart(PlayerBase player) {
                // Returns the window to IDLE with empty info text and the add-channel icon, unless
                // stopCallbackEnabled was cleared, in which case that one call is consumed and the
                // flag restored.
                if (stopCallbackEnabled) {
                    // 获取当前播放选中窗口
                    currentWindow = null;
                    for (PlayWindow window : windows) {
                        if (window.getContainer().getSurfaceView() == player.getSurfaceView()) {
                            currentWindow = window;
                            break;
                        }
                    }
                    if (currentWindow == null || liveFragment == null
                            || liveFragment.getActivity() == null) {

                        return;
                    }
                    currentWindow.setState(State.IDLE);
                    currentWindow.getContainer().getProgressBar().setVisibility(View.GONE);
                    // The add-channel icon is hidden only when the new live UI is active in
                    // landscape.
                    boolean needShowAddImage =
                            !(LiveFragment.isHandleNewLiveUi() && MyApplication.getInstance()
                                    .getAppHelper().isLandscape());
                    currentWindow.getContainer().getAddChannelImageView()
                            .setVisibility(needShowAddImage ? View.VISIBLE : View.GONE);
                    currentWindow.getContainer().getRefreshImageView().setVisibility(View.GONE);
                    currentWindow.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                    currentWindow.getContainer().getWindowInfoText().setText("");
                    currentWindow.getContainer().getWindowInfoText().requestLayout();
                    currentWindow.getContainer().setHavePlayingChannel(false);
                    Logger.debug(TAG, "onStopFinishUI done.");
                } else {
                    stopCallbackEnabled = true;
                }
            }

            @Override
            public void onFinish(PlayerBase player) {
            }

            @Override
            public void onError(boolean successToResume, int errorCode, String info,
                    PlayerBase player) {
                Logger.debug(TAG, "onStartFinishUI is==" + successToResume);
                // Unlike the other callbacks this dereferences liveFragment before its null check,
                // so it relies on the fragment being set.
                if (liveFragment.getActivity() == null) {
                    return;
                }
                // 获取当前播放选中窗口
                currentWindow = null;
                for (PlayWindow window : windows) {
                    if (window.getContainer().getSurfaceView() == player.getSurfaceView()) {
                        currentWindow = window;
                        break;
                    }
                }
                if (currentWindow == null || liveFragment == null) {
                    Logger.debug(TAG, "windowStruct == null");
                    return;
                }
                currentWindow.getContainer().getProgressBar().setVisibility(View.GONE);
                currentWindow.getContainer().getAddChannelImageView().setVisibility(View.GONE);
                currentWindow.getContainer().setHavePlayingChannel(true);
                // On success the screen is kept awake and the window marked PLAYING; the device is
                // cast to LocalVideo, and a non-null user capability shows the voice-talk button
                // on both toolbars, while a null one only shows a toast.
                if (successToResume) {
                    liveFragment.acquireWakeLock();
                    liveFragment.disableKeyguard();
                    currentWindow.setState(State.PLAYING);
                    currentWindow.getContainer().getRefreshImageView().setVisibility(View.GONE);
                    
                    if(((LocalVideo) currentWindow.getDevice()).getUserCapability() != null)
                    {
                        liveView.getPortraitToolbar()
                        .findButton(ActionType.VOICE_TALK)
                        .setVisibility(View.VISIBLE);
                        liveView.getLandscapeToolbar()
                        .findButton(ActionType.VOICE_TALK)
                        .setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ToastUtil.showShortToast(liveFragment.getHostActivity(), R.string.device_dont_have_channal);
                    }
                    // 设置视频格式
                    DeviceUtil.showStreamQuality(currentWindow, player.getDevice().getName());
                } else {
                    // On failure the window shows the error code and info text with the refresh
                    // icon instead of the video surface.
                    currentWindow.setState(State.PLAY_FAIL);
                    DeviceUtil.showWindowInfoFull(currentWindow, player.getDevice().getName(),
                            errorCode, false, info);
                    currentWindow.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                    currentWindow.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);

                }
                // Runs after both branches, refreshing the popup for the selected window rather
                // than the one that reported.
                liveView.showPopupWindow(true, getSelectedWindow());
            }
        };
        // 设置播放结束回调callback
        registerPlayCallback();
        // 窗口点击和双击监听
        for (PlayWindow window : windows) {
            window.setActionListener(new PlayItemCallback() {

                @Override
                public void onRefresh(PlayWindow window) {
                    // Refresh selects the window by its serial and reloads through the loader
                    // (null device), so a window with serial -1 passes -1 to selectWindow.
                    selectWindow(window.getContainer().getWindowSerial());
                    startPlayback(window, null, false);
                }

                @Override
                public void onAddChannel(PlayWindow window) {
                    if (null != liveFragment.getLiveView()) {
                        liveFragment.getLiveView().onAddDeviceClick();
                    }
                }
            });
        }

        // 修改录像状态
        recordListener = new PlayerBase.OnRecordListener() {
            @Override
            public void onRecord(PlayerBase player) {

                // Acts only while the channel is flagged as recording and stopRecording succeeds; it
                // then clears the recording flag, hides the record frame and unselects the record
                // button.
                if (!player.getChannel().isRecording()) {
                    return;
                }
                boolean result =
                        PlayManager2.getLiveManager().stopRecording(player.getSurfaceView());
                if (!result)
                {
                    return;
                }

                // The stopped recording is matched to a window by surface view identity; the
                // record button is unselected only when that window is the selected one, and only
                // on the portrait toolbar.
                PlayWindow selectWindow = null;
                for (PlayWindow window : windows) {
                    if (window.getContainer().getSurfaceView() == player.getSurfaceView()) {
                        selectWindow = window;
                        break;
                    }
                }
                
                if (selectWindow == null)
                {
                    return;
                }

                if (selectWindow.getChannel() != null) {
                    selectWindow.getChannel().setRecording(false);
                }
                selectWindow.getContainer().setRecordFrameVisible(false);
                
                if(selectWindow == getSelectedWindow())
                {
                    liveView.getPortraitToolbar().setItemSelected(ActionType.RECORD, false);
                }
            }

        };

        // 设置录像回调
        PlayManager2.getLiveManager().setRecordListener(recordListener);
    }
    
    /**
     * 开启播放
     */
    public void startPlayback(PlayWindow currentWindow, BaseDevice device, boolean isSelectWindow) {

        PlayItemContainer currentContainer = currentWindow.getContainer();
        currentContainer.getProgressBar().setVisibility(View.VISIBLE);
        currentContainer.getAddChannelImageView().setVisibility(View.GONE);
        currentContainer.getRefreshImageView().setVisibility(View.GONE);
        currentContainer.getSurfaceView().setVisibility(View.INVISIBLE);

        // 设置是否播放
        PlayWindow.sEnabled = isSelectWindow;

        // 如果获取不到设备，通过平台获取
        if (device == null) {
            channelLoader.setCallback(new LiveVideoLoader.LoadListener() {

                @Override
                public void onVideoLoaded(LocalVideo video) {
                    playVideoInWindow(currentWindow, video, isSelectWindow);
                }

                @Override
                public void onError() {

                    // On load failure a playing window is stopped first with the next onStart idle
                    // reset suppressed, so the PLAY_FAIL state and refresh icon set next stay
                    // visible.
                    if (State.PLAYING == currentWindow.getState()) {
                        stopCallbackEnabled = false;
                        stopPlayback(currentWindow);
                    }
                    // 播放失败
                    currentWindow.setState(State.PLAY_FAIL);
                    currentWindow.getContainer().getProgressBar().setVisibility(View.GONE);
                    currentWindow.getContainer().getAddChannelImageView().setVisibility(View.GONE);
                    currentWindow.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
                    DeviceUtil.showWindowInfo(currentWindow, currentWindow.getCamera().getName(),
                            5302, false);
                }
            });

            int streamType;
            // Stream type comes from the window's current channel when there is one, else from the
            // app-wide setting; resetCurrentWindow clears the channel to force the latter.
            if (currentWindow.getChannel() == null) {
                streamType = AppSettings.getInstance().getStreamType();
            } else {
                streamType = currentWindow.getChannel().getStreamType();
            }
            channelLoader.setCamera(currentWindow.getCamera());
            channelLoader.startLive(streamType);
        } else {

            DeviceUtil.showWindowInfoResource(currentWindow,
                    device.getName() != null ? device.getName() : "",
                    R.string.kStartingLiveView, false);

            // A passed device must be a LocalVideo when the window has a channel, because the
            // channel's stream type is copied onto it by cast.
            if (currentWindow.getChannel() != null) {
                int streamType = currentWindow.getChannel().getStreamType();
                ((LocalVideo) device).setStreamType(streamType);
            }

            currentWindow.setDevice(device);
            startLivePlay(currentWindow, device, currentWindow.getChannel(), isSelectWindow);
        }
    }
    
    /**
     * 播放视频
     */
    private void playVideoInWindow(PlayWindow currentWindow, LocalVideo video,
            boolean isSelectWindow) {
        if (video == null) {
            currentWindow.getContainer().getProgressBar().setVisibility(View.GONE);
            currentWindow.getContainer().getAddChannelImageView().setVisibility(View.GONE);
            currentWindow.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
            DeviceUtil.showWindowInfo(currentWindow, "", 5609, true);
        } else {
            // The video's window index is this window's position in windows, which is what
            // showPage later uses to decide whether it plays.
            video.setWindowIndex(windows.indexOf(currentWindow));
            bindVideoToWindow(currentWindow, video);
            // The fragment is marked paused exactly when the video's cascade flag is 1.
            liveFragment.setPaused(video.getCascadeFlag() == 1);

            // 创建本地通道并设置码流类型
            BaseChannel channel = new LocalChannel(video.getDBId(), video.getDeviceName(), 1, 1, true);
            channel.setStreamType(video.getStreamType());
            currentWindow.setDevice(video);
            currentWindow.setChannel(channel);
            startLivePlay(currentWindow, video, channel, isSelectWindow);
        }
    }
    
    /**
     * 将视频绑定到窗口索引，替换该窗口原有的设备
     */
    private void bindVideoToWindow(PlayWindow window, LocalVideo video) {
        if (video == null || window == null) {
            return;
        }
        int removePos = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getWindowIndex() == windows.indexOf(window)) {
                removePos = i;
                break;
            }
        }
        if (-1 != removePos) {
            devices.remove(removePos);
        }
        devices.add(video);
    }
    
    /**
     * 去除当前选中窗口的镜头
     */
    private void clearWindow() {
        PlayWindow window = getSelectedWindow();
        BaseDevice device = window.getDevice();
        if (device != null) {
            stopPlayback(window);
            BaseDevice remove = null;
            for (BaseDevice d : devices) {
                if (device.equals(d)) {
                    remove = d;
                    break;
                }
            }
            if (remove != null) {
                devices.remove(remove);
                
                window.setDevice(null);
                window.setChannel(null);
                window.setCamera(null);
            }
        } else {
            window.getContainer().getAddChannelImageView().setVisibility(View.VISIBLE);
            window.getContainer().getRefreshImageView().setVisibility(View.GONE);
            window.getContainer().getProgressBar().setVisibility(View.GONE);
            window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
            window.getContainer().getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
            window.getContainer().getWindowInfoText().setText("");
            window.getContainer().getWindowInfoText().requestLayout();
        }
    }
    
    /**
     * 开始实时预览
     * 
     * @param playingWindow 当前播放窗口
     */
    private void startLivePlay(PlayWindow playingWindow, BaseDevice device, BaseChannel chl,
            boolean displayInFullWindow) {
        playingWindow.setState(State.REQUEST_PLAYING);
        PlayItemContainer container = playingWindow.getContainer();
        container.getProgressBar().setVisibility(View.VISIBLE);
        container.getAddChannelImageView().setVisibility(View.GONE);
        container.getRefreshImageView().setVisibility(View.GONE);
        container.getSurfaceView().setVisibility(View.VISIBLE);
        container.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
        if (displayInFullWindow) {
            DeviceUtil.showModifyingQuality(
                    (device.getName() == null ? "" : device.getName()), playingWindow);
        } else {
            if (chl != null) {
                chl.setIsAudioOpen(false);
            }
            DeviceUtil.showWindowInfoResource(playingWindow,
                    (device.getName() == null ? "" : device.getName()),
                    R.string.kStartingLiveView, false);

        }

        if (device instanceof LocalVideo) {
            LocalVideo localDevice = (LocalVideo) device;
            PlayManager2.getLiveManager().startLive(container.getSurfaceView(), localDevice,
                    (LocalChannel) chl);
        }
    }
    
    /**
     * 停止播放
     */
    public void stopPlayback(PlayWindow window) {
        if (window != null) {
            // The state changes and the stop listener runs before the UI is reset; createPlayer is
            // then called with the window's surface view and true.
            window.setState(State.REQUEST_STOPING);
            windowStopListener.onWindowStop(window);
            window.getContainer().getAddChannelImageView().setVisibility(View.GONE);
            window.getContainer().getRefreshImageView().setVisibility(View.GONE);
            window.getContainer().getProgressBar().setVisibility(View.VISIBLE);
            window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
            window.getContainer().getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
            window.getContainer().getWindowInfoText().setText("");
            window.getContainer().getWindowInfoText().requestLayout();
            PlayManager2.getLiveManager().createPlayer(window.getContainer().getSurfaceView(), true);
            BaseDevice device = window.getDevice();
            if (device != null) {
                // The stop text is shown only when a device is bound; the record frame and the
                // portrait record button are cleared in every case.
                DeviceUtil.showWindowInfoResource(window, device.getName(), R.string.video_stop,
                        false);
            }
            // 关闭录像的UI显示
            hideRecordFrame(window);
        }
    }
    
    /**
     * 显示指定页：播放页内窗口，停止页外窗口
     * 
     * @param index 页索引
     * @return 该页的起始窗口索引
     */
    public int showPage(int index) {
        int startIndex = index * this.windowGroup.getWindowMode() * this.windowGroup.getWindowMode();
        int endIndex = (index + 1) * (this.windowGroup.getWindowMode() * this.windowGroup.getWindowMode()) - 1;
        Logger.debug(TAG, " page:" + index + ",startIndex:" + startIndex + ",endIndex:" + endIndex);
        BaseDevice device;
        int windowIndex;
        for (int i = 0, size = devices.size(); i < size; i++) {
            device = devices.get(i);
            windowIndex = device.getWindowIndex();
            PlayWindow window = windows.get(windowIndex);
            // 在当前窗口，并且没有播放的视频
            if (startIndex <= windowIndex && windowIndex <= endIndex) {
                if (window.getState() != State.PLAYING
                        && window.getState() != State.REQUEST_PLAYING) {
                    startPlayback(window, device, false);
                }
            } else {
                // 停止播放
                if (window.getState() != State.IDLE
                        && window.getState() != State.REQUEST_STOPING) {
                    stopPlayback(window);
                }
            }
        }
        return startIndex;
    }
    
    /**
     * 重置当前窗口并重新播放
     */
    public void resetCurrentWindow() {
        // Clears the channel so startPlayback falls back to the app-wide stream type, and resets
        // the window params before reloading through the loader.
        PlayWindow playingWindow = getSelectedWindow();
        playingWindow.setChannel(null);
        UIWindowParam windowParam = new UIWindowParam();
        playingWindow.setWindowParam(windowParam);
        startPlayback(playingWindow, null, false);
    }

    /**
     * 设置Listener回调
     */
    public void setWindowCallback(PlayWindow.Callback listener) {
        // A null listener is ignored, leaving each window's existing listener in place.
        if (listener != null) {
            for (PlayWindow window : windows) {
                window.setListener(listener);
            }
        }
    }
    
    /**
     * 设置当前选中的window listener
     */
    public void setSelectedWindowListener(WindowGroup.OnCurrentSelectedWindowListener listener) {
        if (listener != null) {
            liveView.getWindowGroup().setOnCurrentSelectedWindowListener(listener);
        }
    }
    
    /**
     * 当播放失败时，显示停止状态
     */
    public void onPlayFailed(PlayWindow window) {
        if (windows == null || window == null) {
            return;
        }
        windowStopListener.onWindowStop(window);
        window.setState(State.PLAY_FAIL);
        window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
        window.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
    }
    
    /**
     * 停止所有窗口
     */
    public void stopAllWindows() {
        // Stops every non-IDLE window through stopPlayback, so each gets the stop UI and has its
        // record frame hidden.
        if (windows != null) {
            for (PlayWindow window : windows) {
                if (window.getState() != State.IDLE) {
                    stopPlayback(window);
                }
            }
        }
    }
    
    /**
     * 停止所有窗口
     */
    public void stopAllPlaying() {
        for (PlayWindow window : windows) {
            if (window.getState() != State.IDLE) {
                windowStopListener.onWindowStop(window);
                PlayManager2.getLiveManager().createPlayer(window.getContainer().getSurfaceView(), true);
            }
        }
    }
    
    /**
     * 更新录像框
     */
    public void updateRecordFrame(PlayWindow selectWindow) {
        // Requires the window to have a channel, since its recording flag is read without a null
        // check.
        selectWindow.getContainer().setRecordFrameVisible(selectWindow.getChannel().isRecording());
    }

    /**
     * 隐藏录像框
     */
    public void hideRecordFrame(PlayWindow selectWindow) {
        selectWindow.getContainer().setRecordFrameVisible(false);
        liveView.getPortraitToolbar().setItemSelected(ActionType.RECORD, false);
    }
    

    
    /**
     * 暂停所有窗口的音频
     */
    public void pauseAllAudio() {
        for (PlayWindow window : windows) {
            if (window.getState() == State.PLAYING) {
                if (window.getChannel() != null && window.getChannel().isAudioOpen()) {
                    window.getWindowParam().setNeedAudioOpen(true);
                }
                PlayManager2.getLiveManager().stopSound(window.getContainer().getSurfaceView());
                if(window.getChannel() != null)
                {
                    window.getChannel().setIsAudioOpen(false);
                }
            }
        }
    }
    
    /**
     * 关闭视频音频
     */
    public boolean closeAudio(PlayWindow window)
    {
        // Allowed while PLAYING or REQUEST_STOPING; the flags are cleared and true returned only
        // when stopSound succeeds, and a channel must be set.
        if (window.getState() == State.REQUEST_STOPING || window.getState() == State.PLAYING) {
            boolean result =  PlayManager2.getLiveManager().stopSound(window.getContainer().getSurfaceView());
            if(result)
            {
                window.getWindowParam().setNeedAudioOpen(false);
                window.getChannel().setIsAudioOpen(false);
                return true;
            }
            
        }
        
        return false;
    }
    
    /**
     * 开启视频音频
     */
    public boolean openAudio(PlayWindow window)
    {
        // Only a PLAYING window can start sound; on failure a toast is shown and nothing is
        // changed.
        if(window.getState() == State.PLAYING)
        {
            boolean result =  PlayManager2.getLiveManager().startSound(window.getContainer().getSurfaceView());
            if(result)
            {
                window.getWindowParam().setNeedAudioOpen(true);
                window.getChannel().setIsAudioOpen(true);
                return true;
            }
            else
            {
                ToastUtil.showShortToast(liveFragment.getHostActivity(), liveFragment.getString(R.string.open_audio_fail));
                return false;
            }
            
        }
        
        return false;
    }
    
    /**
     * 自定义窗口停止监听器
     * 
     */
    public interface WindowStopListener {
        
        public void onWindowStop(PlayWindow window);
    }
    
    /**
     * The split buttons show unless the screen was opened for one camera ("LiveInOne").
     */
    public boolean isSplitFrameVisible() {
        return !liveFragment.getActivity().getIntent().getBooleanExtra("LiveInOne", false);
    }

    /**
     * Lays the windows out for the group's window mode and shows the given page.
     */
    public void setCurrentPage(int page) {
        // The layout is refreshed before the page is set, so showPage uses the current window
        // mode's page size.
        liveView.updatePageCount(getPlayWindowIndex());
        windowGroup.setCurrentPage(page);
        showPage(page);
    }

    /**
     * Sets the stop listener that stopPlayback, onPlayFailed and stopAllPlaying call
     * unconditionally.
     */
    public void setChannelListener(WindowStopListener stopListener) {
        windowStopListener = stopListener;
    }
    
    /**
     * 注册播放停止回调
     */
    public void registerPlayCallback() {
        // Does nothing until bindWindowListeners has created playCallback; otherwise it sets it as
        // the live manager's finish listener.
        if (this.playCallback != null) {
            PlayManager2.getLiveManager().setFinishListener(playCallback);
        }
    }
    
    /**
     * 调整镜头
     */
    public void changeCamera(Camera camera) {
        // A null camera is ignored; otherwise both the selected window and the shared loader get
        // the camera, so the next loader-based start uses it.
        if (camera != null) {
            getSelectedWindow().setCamera(camera);
            channelLoader.setCamera(camera);
        }
    }
    public void setAddChannelVisibility(int visibility){
        for(PlayWindow window :windows){
            // Only IDLE windows change, and a visible progress bar overrides the requested
            // visibility by hiding the add-channel icon.
            if(window != null &&  State.IDLE == window.getState() ){
                window.getContainer().getAddChannelImageView().setVisibility(visibility);
                if(window.getContainer().getProgressBar().getVisibility() == View.VISIBLE){
                    window.getContainer().getAddChannelImageView().setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public ArrayList<PlayWindow> getWindows() {
        // Returns the controller's own list, so changes a caller makes apply to the windows used
        // here.
        return windows;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications from LiveVideoManager are handled, and their data must be a
        // SurfaceHolder; the first window whose surface holder is that same object is failed on
        // the handler's thread.
        if(observable instanceof LiveVideoManager)
        {
            SurfaceHolder surfaceHolder = (SurfaceHolder) data;
            for(PlayWindow window : getWindows()){
                if(surfaceHolder == (window.getContainer().getSurfaceView().getHolder())){
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            onPlayFailed(window);
                        }
                    });
                    break;
                }
            }
        }
    }
    
}
