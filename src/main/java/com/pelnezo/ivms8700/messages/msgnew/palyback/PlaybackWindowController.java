/*
 * Drives the window grid of an event playback screen. It wraps each child of the layout's
 * WindowGroup in a PlayWindow and starts timeline playback of the recording named by the intent's
 * ChainRecord. It keeps the window states, the time bar and the toolbar in step with player
 * events. startPlayback builds a fresh LocalChannel for the event's day, then either reuses the
 * video cached in LiveVideoLoader with the segment list in SessionState, or queries the loader and
 * continues in its callback; both paths end in requestPlayingWindow. Player events come back
 * through the one listener registered in bindWindowListeners, which finds the window by surface
 * and sets it to PLAYING, PLAY_FAIL or IDLE. The windows, gridSize, windowGroup and deleteImage
 * fields are inherited from LivePlayManager and filled in here.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.component.play.PlayerBase;
import com.pelnezo.ivms8700.live.LivePlayManager;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.CameraInfo;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.live.bean.LocalVideo;
import com.pelnezo.ivms8700.live.loader.LiveVideoLoader;
import com.pelnezo.ivms8700.messages.bean.ChainRecord;
import com.pelnezo.ivms8700.playback.bean.RecordSegment;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DayBounds;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.widget.PlayItemCallback;
import com.pelnezo.ivms8700.widget.PlayItemContainer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 描述:录像回放窗口管理器
 */
public class PlaybackWindowController extends LivePlayManager {

    /**
     * Host activity. Its top bar controller is used during construction, and its time bar, toolbar
     * and window controllers are used from the callbacks and public methods.
     */
    private MsgPlayBackActivity activity;
    /**
     * Kept as a field so the same listener object stays referenced after it is handed to the
     * playback manager.
     */
    private PlayManager.Listener playListener;
    /**
     * Event record read from the intent. It supplies the system code, camera id, storage type and
     * guid, and in startPlayback the start time that playback is placed around.
     */
    private ChainRecord chainRecord;
    /**
     * Created once per controller with the record's system code and camera id. It holds the cached
     * playback video, which stopAllWindows and pauseAllWindows clear.
     */
    private LiveVideoLoader videoLoader;
    /**
     * Storage position passed to queryPlayback. It starts as the record's storage type and is then
     * overwritten by the record position of whichever camera the loader returns.
     */
    private String recordPos;
    private View rootView;
    /**
     * Record guid passed to queryPlayback; it stays null when the intent carries no ChainRecord.
     */
    private  String guid;

    public void refreshWindowMode() {
        // Reads the mode back from the group rather than trusting gridSize, then lays the windows
        // out for it.
        this.gridSize = this.windowGroup.getWindowMode();
        layoutWindows(this.windowGroup, this.windows);
    }

    /**
     * Steps run in a fixed order: the loader needs the record ids, initWindows needs rootView, the
     * mode must be set before refreshWindowMode lays out, and listeners are bound last because
     * they loop over the windows initWindows filled. With no ChainRecord extra, the loader gets
     * empty ids.
     */
    public PlaybackWindowController(MsgPlayBackActivity activity, View rootView) {
        super(false);
        this.activity = activity;
        chainRecord =   (ChainRecord) activity.getIntent().getSerializableExtra("ext_chainrecord");
        String encoderID="";
        String cameraID="";
        if(chainRecord !=null ){
            encoderID= chainRecord.getSysCode();
            cameraID = chainRecord.getCameraID();
            recordPos = chainRecord.getStorageType();
            guid = chainRecord.getGuid();
        }
        this.videoLoader = new LiveVideoLoader(encoderID, cameraID, this.activity);
        this.rootView = rootView;
        initWindows();
        this.gridSize = 1;
        this.windowGroup.setWindowMode(1); // 默认为1TV
        this.windowGroup.setLastWindowMode(1);
        refreshWindowMode();
        bindWindowListeners();
    }

    // **********************************************************************************************
    // 初始化窗口
    // **********************************************************************************************

    // 初始化WindowGroup
    private void initWindows() {
        // Builds one PlayWindow per child container, so the window count follows the layout's
        // child count. Serials equal the child index, which onAddChannel later passes to
        // selectWindow.
        this.windowGroup = ((WindowGroup) this.rootView.findViewById(R.id.playback_window_group));
        this.windowGroup.setAllowScorll(false);
        this.windowGroup.setHaveTopMargin(true);

        // Cleared first so a second call does not add duplicate windows for the same containers.
        this.windows.clear();
        for (int i = 0; i < this.windowGroup.getChildCount(); ++i) {
            // 初始化PlayItemContainer
            PlayItemContainer container = (PlayItemContainer) this.windowGroup.getChildAt(i);
            container.initView();

            // 初始化PlayItemWindow
            PlayWindow window = new PlayWindow(container);
            window.getContainer().setVisibility(View.VISIBLE);
            this.windows.add(window);

            // Only the first container starts marked as selected in its layout.
            if (i == 0) {
                container.getWindowLayout().setViewSelected(true);
            }

            window.getContainer().setWindowSerial(i);
            window.getContainer().setHavePlayingChannel(false);
        }

        // Paints the selected colours on whichever window the base class reports as selected.
        this.setWindowSelected(true, this.getSelectedWindow());
        // Reads the delete image from the top bar, so the activity's top bar controller must be
        // ready before this controller is built.
        this.deleteImage = this.activity.getTopBarController().getDeleteImage();
    }

    // 添加窗口事件回调
    private void bindWindowListeners() {
        // Long-click, mode-change and drag callbacks have empty bodies, as does the page-change
        // callback below, so those events get no handling here.
        this.windowGroup.setOnWindowLongClickListener(new WindowGroup.OnWindowLongClickListener() {
            @Override
            public void onWindowLongClick(PlayItemContainer playItemContainer) {

            }

            @Override
            public void onLongClickEnd() {

            }

            @Override
            public void onWindowModeChanged(int windowSerial, final PlayItemContainer playItemContainer, int event, int groupSerial) {

            }

            @Override
            public void onWindowDragged(PlayItemContainer fromContainer, PlayItemContainer toContainer) {

            }
        });

        // A click on the selected window and a confirmed single tap on any surface both end in the
        // activity's toggleRefresh.
        this.windowGroup.setOnCurrentSelectedWindowListener(new WindowGroup.OnCurrentSelectedWindowListener() {
            @Override
            public void onWindowSingleClick() {
                activity.toggleRefresh();
            }
        });

        // 窗口点击监听器
        for (PlayWindow window : windows) {
            // One GestureDetector per surface. onSingleTapConfirmed fires only once the tap cannot
            // become a double tap.
            window.getContainer().getSurfaceView().setGestureDetector(new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    activity.toggleRefresh();
                    return super.onSingleTapConfirmed(e);
                }
            }));
        }


        this.windowGroup.setOnPageChangeListener(new WindowGroup.OnPageChangeListener() {
            @Override
            public void onPageChanged(int currentPage, int scrollType) {
            }
        });

        // 窗口回调监听
        for (PlayWindow window : windows) {

            window.setListener(new PlayWindow.Callback() {


                @Override
                public void onSelected(PlayWindow window, boolean isSelected) {
                    // Colours follow both select and deselect; the time bar and toolbar only
                    // follow a newly selected window.
                    setWindowSelected(isSelected, window);


                    if (isSelected ) {
                        // A non-idle window loads its own segment list and playback time into the
                        // time bar; an idle window only has the bar refreshed.
                        if (window.getState() != PlayWindow.State.IDLE ) {
                            BaseChannel channel = window.getChannel();
                            // Returning here also skips the toolbar update below for a non-idle
                            // window without a channel.
                            if (channel == null) return;
                            LinkedList<RecordSegment> segments = channel.getRemoteFileListWithClone();
                            activity.getTimebarController().setRecordSegments(segments);

                            long currentPlaybackTime = channel.getCurrentPlaybackTime();
                            // A time of 0 means none is set, for example after a failed start or
                            // a reset stop. The time bar then falls back to the first day bound
                            // from DayBounds.
                            if (0 == currentPlaybackTime) {
                                Calendar dayBounds[] = DayBounds.getDayBounds();
                                currentPlaybackTime = dayBounds[0].getTimeInMillis();
                            }
                            activity.getTimebarController().setPlaybackTime(currentPlaybackTime);
                        } else {
                            activity.getTimebarController().refreshTime();
                        }

                        activity.getToolbarController().updateState(window);
                    }

                }
            });
            window.setActionListener(new PlayItemCallback() {
                @Override
                public void onRefresh(PlayWindow window) {
                    // Restarts with the channel's stored time and audio flag. After a failed or
                    // reset stop that time is 0, so the cached path in startPlayback uses the
                    // shifted record time.
                    startPlayback(window, window.getChannel().getCurrentPlaybackTime(), window.getChannel().isAudioOpen());
                }

                @Override
                public void onAddChannel(PlayWindow window) {
                    // The container serial equals the window's index set in initWindows.
                    selectWindow(window.getContainer().getWindowSerial());
                }
            });
        }

        // 将回放对象的回调添加到回放对象列表
        playListener = new PlayManager.Listener() {
            // One listener serves every window. Each callback first maps the player back to its
            // window by surface and does nothing when no window matches.
            @Override
            public void onError(boolean isOK, int errorCode, String additionalInfo, PlayerBase playBase) {// 回放播放提示
                // Handles both outcomes of a start. True marks the window PLAYING and holds the
                // wake lock with the keyguard off. False marks it PLAY_FAIL, hides the surface,
                // shows the refresh icon and error text, and broadcasts that the toolbar is
                // unavailable.
                PlayWindow window = findWindowBySurface(playBase);
                if (window != null) {
                    window.getContainer().getProgressBar().setVisibility(View.GONE);
                    window.getContainer().getAddChannelImageView().setVisibility(View.GONE);
                    // Set for both outcomes, in contrast to onStart, which clears it.
                    window.getContainer().setHavePlayingChannel(true);

                    window.setZoom(PlayWindow.Zoom.ONE);

                    BaseChannel channel = playBase.getChannel();
                    if (isOK) {
                        activity.acquireWakeLock();
                        activity.disableKeyguard();

                        window.setState(PlayWindow.State.PLAYING);
                        window.getContainer().getRefreshImageView().setVisibility(View.GONE);

                        DeviceUtil.showWindowInfoResource(window, playBase.getDevice().getName(), R.string.kPlayback, false);

                        if (window.getZoom() != PlayWindow.Zoom.ONE) {
                            activity.getToolbarController().getSoundController().applySpeedSteps(window, PlayWindow.Zoom.ONE, window.getZoom());
                        }
                    } else {
                        window.setState(PlayWindow.State.PLAY_FAIL);
                        window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                        window.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
                        DeviceUtil.showWindowInfoFull(window, playBase.getDevice().getName(), errorCode, false, additionalInfo);
                        MyApplication.getInstance().sendBroadcast(new Intent("com.pelnezo.ivms8700.playback_toolbar_unable"));

                        // The stored time is zeroed only while the player still reports active, so
                        // a later select or refresh falls back to the default times.
                        if(playBase.isActive()) {
                            window.getChannel().setCurrentPlaybackTime(0L);
                            window.setZoom(PlayWindow.Zoom.ONE);
                        }
                    }

                    // 如果当前正在回放事件被选中
                    if (playBase.getSurfaceView() == getSelectedWindow().getContainer().getSurfaceView()) {
                        // Runs only for the selected window, so a background window's result never
                        // overwrites the time bar. The segments come from the player's channel.
                        LinkedList<RecordSegment> segments = channel.getRemoteFileListWithClone();
                        activity.getTimebarController().setRecordSegments(segments);
                        activity.getToolbarController().updateState(window);
                    }
                }
            }

            @Override
            public void onStart(PlayerBase playBase) {
                // The wake lock is released only when no window is still playing. The window is
                // then reset to an empty idle look with the add image shown.
                if (!isAnyPlaying()) {
                    activity.releaseWakeLock();
                }

                PlayWindow window = findWindowBySurface(playBase);
                if (window != null) {
                    window.setState(PlayWindow.State.IDLE);
                    window.setZoom(PlayWindow.Zoom.ONE);
                    window.getContainer().setHavePlayingChannel(false);
                    window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                    window.getContainer().getAddChannelImageView().setVisibility(View.VISIBLE);
                    window.getContainer().getRefreshImageView().setVisibility(View.GONE);
                    window.getContainer().getProgressBar().setVisibility(View.GONE);
                    window.getContainer().getWindowInfoText().setText("");
                    window.getContainer().setRecordFrameVisible(false);

                    MyApplication.getInstance().sendBroadcast(new Intent("com.pelnezo.ivms8700.playback_toolbar_unable"));

                    // Same selected-window check as in onError. Here the time bar is only
                    // refreshed and is not given segments.
                    if (playBase.getSurfaceView() == getSelectedWindow().getContainer().getSurfaceView()) {
                        activity.getTimebarController().refreshTime();
                        activity.getToolbarController().updateState(window);
                    }
                }
            }
            @Override
            public void onStop(PlayerBase playBase) {
            }

            @Override
            public void onFinish(PlayerBase playBase) { // 回放播放完毕
                PlayWindow window = findWindowBySurface(playBase);
                if (window != null) {
                    // Only the info text changes; state, zoom and surface visibility stay as they
                    // were.
                    DeviceUtil.showWindowInfoResource(window, playBase.getDevice().getName(), R.string.kPlaybackFinished, false);
                }
            }

            @Override
            public void onProgress(PlayerBase playBase) { // 回放失败
                PlayWindow window = findWindowBySurface(playBase);
                if (window != null) {
                    // Same failure look as onError's failure branch, but with the fixed code 5301,
                    // no zeroing of the playback time and no time bar update.
                    window.setState(PlayWindow.State.PLAY_FAIL);
                    window.setZoom(PlayWindow.Zoom.ONE);
                    window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                    window.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
                    DeviceUtil.showWindowInfo(window, playBase.getDevice().getName(), 5301, false);
                    MyApplication.getInstance().sendBroadcast(new Intent("com.pelnezo.ivms8700.playback_toolbar_unable"));

                    if (playBase.getSurfaceView() == getSelectedWindow().getContainer().getSurfaceView()) {
                        activity.getToolbarController().updateState(window);
                    }
                }
            }
        };
        // Registers the listener with the shared playback manager that requestPlayingWindow starts
        // players on.
        PlayManager2.getPlaybackManager().setFinishListener(playListener);
    }

    // **********************************************************************************************
    // 设置是否全屏
    // **********************************************************************************************
    public void setWindowBackground(boolean isFullscreen) {
        // Black backing in fullscreen; otherwise the common background colour resource.
        if (isFullscreen) {
            this.windowGroup.setBackgroundColor(Color.BLACK);
        } else {
            this.windowGroup.setBackgroundColor(this.activity.getResources().getColor(R.color.bg_common_color));
        }
    }

    // **********************************************************************************************
    // 通过Surface查找窗口(Facade)
    // **********************************************************************************************
    public PlayWindow findWindowBySurface(PlayerBase playBase) {
        // Matches by SurfaceView identity and returns null when the player's surface belongs to no
        // window in this list.
        PlayWindow ret = null;
        for (Iterator<PlayWindow> it = this.windows.iterator(); it.hasNext(); ) {
            PlayWindow window = it.next();
            if (window.getContainer().getSurfaceView() == playBase.getSurfaceView()) {
                ret = window;
                break;
            }
        }
        return ret;
    }

    // 设置窗口选中状态(Facade)
    public void setWindowSelected(boolean isSelected, PlayWindow window) {
        // Selected and unselected windows differ only in the two colour resources applied to the
        // surface background and to the info text.
        if (isSelected) {
            int colorUnselected = this.activity.getResources().getColor(R.color.window_selected_bg);
            int colorTVBG = this.activity.getResources().getColor(R.color.window_tv_selected_bg);

            window.getContainer().getWindowSurfaceViewBG().setBackgroundColor(colorUnselected);
            window.getContainer().getWindowInfoText().setBackgroundColor(colorTVBG);

        } else {
            int colorUnselected = this.activity.getResources().getColor(R.color.window_unselected_bg);
            int colorTVBG = this.activity.getResources().getColor(R.color.window_tv_bg);

            window.getContainer().getWindowSurfaceViewBG().setBackgroundColor(colorUnselected);
            window.getContainer().getWindowInfoText().setBackgroundColor(colorTVBG);
        }
    }

    // **********************************************************************************************
    // 业务代码
    // **********************************************************************************************
    // 选中打开窗口
    public void handleWindowSelection(boolean isFullscreen) {
        // Entering fullscreen starts the first window. Leaving stops every window without a reset,
        // so channels keep their segment lists and times.
        if (isFullscreen) {
            playFirstWindow();
        } else {
            stopAllWindows(false);
        }
    }

    public void playFirstWindow() {
        // Time 0 makes startPlayback start from the record start minus five minutes. Window 0 must
        // already hold a channel, because its audio flag is read.
        long currentPlaybackTime=0L;
        PlayWindow window = this.windows.get(0);
        boolean isEnabled = window.getChannel().isAudioOpen();
        startPlayback(window, currentPlaybackTime, isEnabled);
    }


    // 开启回放
    public void startPlayback(final PlayWindow window, long currentPlaybackTime, final boolean isAudioEnabled) {
        // A null window does nothing. chainRecord must be non-null here, since its start time is
        // read.
        if (window != null) {
            long startTimeMillis=chainRecord.getStartTime() ;
            // 从记录开始前5分钟开始回放
            final long currentTimeMillis =  startTimeMillis - 5*60*1000;
            // A new channel is built on every call and replaces the window's channel, so segments
            // and times held by the old one are not carried over.
            final BaseChannel channel = new LocalChannel(1L,"1" , 1, 1, true);

            // 恢复默认放大倍数
            window.setZoom(PlayWindow.Zoom.ONE);

            // 设置窗口时间
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(currentTimeMillis);

            Calendar dayStartTime = Calendar.getInstance();
            // Day bounds come from the shifted time. They bound the loader query and give the
            // timeline's end time.
            dayStartTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 0, 0, 0);

            Calendar dayEndTime = Calendar.getInstance();
            dayEndTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), 23, 59, 59);

            channel.setPlaybackStartTime(dayStartTime);
            channel.setPlaybackEndTime(dayEndTime);
            channel.setCurrentPlaybackTime(currentTimeMillis);

            window.setChannel(channel);

            PlayItemContainer container = window.getContainer();
            container.getProgressBar().setVisibility(View.VISIBLE);
            container.getAddChannelImageView().setVisibility(View.GONE);
            container.getRefreshImageView().setVisibility(View.GONE);
            DeviceUtil.showWindowInfoResource(window, "", R.string.kStartingPlayback, false);


            // Video cached by the loader from an earlier query. With it and a non-empty
            // SessionState segment list, playback starts at once without a new query.
            final LocalVideo mCamera = this.videoLoader.getPlaybackVideo();


            if(mCamera!=null && SessionState.getInstance().getRecordInfo() != null && SessionState.getInstance().getRecordInfo()
                                     .getSegmentList().size() > 0){

                window.setDevice(mCamera);
                LinkedList<RecordSegment> segmentListClone = channel.getRemoteFileListWithClone();
                // isSearch stays true unless the new channel already reports segments before the
                // session list is added to it.
                boolean isSearch = true;
                if (segmentListClone != null) {
                    isSearch = !(segmentListClone.size() > 0);
                }

                // The cached video's record position replaces recordPos, so a later query uses it.
                this.recordPos=mCamera.getRecordPos();
                  channel.addRemoteFileList(SessionState.getInstance().getRecordInfo().getSegmentList());
                channel.setIsAudioOpen(isAudioEnabled);


                // This path starts from the time the caller passed in; time 0 (from playFirstWindow, or
                // a refresh after a failed start) takes the shifted record time set on the channel above.
                requestPlayingWindow(window, mCamera, channel, currentPlaybackTime > 0 ? currentPlaybackTime : currentTimeMillis, channel.getPlaybackEndTime(), isSearch);

           }else{
                // The callback is set before queryPlayback so that this query's result reaches it.
                // The query covers the event's day and uses the record's guid and the current
                // recordPos.
                this.videoLoader.setCallback(new LiveVideoLoader.LoadListener() {
                    @Override
                    public void onVideoLoaded(LocalVideo camera) {
                        // No video: hide the progress bar, show the refresh icon and error 5609.
                        if (camera == null) {//如果返回视频为空
                            // 如果播放失败
                            PlayItemContainer container = window.getContainer();
                            container.getProgressBar().setVisibility(View.GONE);
                            container.getAddChannelImageView().setVisibility(View.GONE);
                            container.getRefreshImageView().setVisibility(View.VISIBLE);
                            DeviceUtil.showWindowInfo(window, "", 5609, false);
                            return;
                        }
                        // Extra support value 3 only stores error code 5610 in ErrorMessages and
                        // returns, leaving the window as it is.
                        if (camera.getExtraSupport() == 3) {
                            ErrorMessages.getInstance().setErrorCode(5610);
                            return;
                        }

                        PlaybackWindowController.this.recordPos = camera.getRecordPos();//拿到查询中的recordPos

                        // A found video with no session segments shows error 5300 and the refresh
                        // icon. Otherwise the segments are added and playback starts from the
                        // shifted record time, ignoring the caller's time, with isSearch true.
                        window.setDevice(camera);

                        //搜索录像段的情况
                        if (SessionState.getInstance().getRecordInfo() == null
                                || SessionState.getInstance().getRecordInfo().getSegmentList() == null
                                || SessionState.getInstance().getRecordInfo().getSegmentList().size() <= 0) {
                            // 如果播放失败
                            PlayItemContainer container = window.getContainer();
                            container.getProgressBar().setVisibility(View.GONE);
                            container.getAddChannelImageView().setVisibility(View.GONE);
                            container.getRefreshImageView().setVisibility(View.VISIBLE);
                            DeviceUtil.showWindowInfo(window, camera.getName(), 5300, false);

                        } else {
                            channel.addRemoteFileList(SessionState.getInstance().getRecordInfo().getSegmentList());
                            channel.setIsAudioOpen(isAudioEnabled);
                            requestPlayingWindow(window, camera, channel, currentTimeMillis, channel.getPlaybackEndTime(), true);
                        }

                    }

                    @Override
                    public void onError() {
                        // Even on failure, the record position is taken from the loader's camera
                        // info when there is one.
                        CameraInfo cameraInfo = PlaybackWindowController.this.videoLoader.getCameraInfo();
                        if (cameraInfo != null) {
                            PlaybackWindowController.this.recordPos = cameraInfo.getRecordPos();
                        }
                        // With no camera on the window, the shared error code is shown with the
                        // add image instead of refresh. With a camera, no network shows 5301, and
                        // otherwise the shared error code is shown.
                        PlayItemContainer container = window.getContainer();
                        container.getProgressBar().setVisibility(View.GONE);
                        container.getAddChannelImageView().setVisibility(View.GONE);
                        container.getRefreshImageView().setVisibility(View.VISIBLE);

                        // 如果无设备返回
                        if (window.getCamera() == null) {
                            DeviceUtil.showWindowInfo(window, "", ErrorMessages.getInstance().getErrorCode(), false);
                            container.getAddChannelImageView().setVisibility(View.VISIBLE);//空窗口添加按钮
                            container.getRefreshImageView().setVisibility(View.GONE);
                        } else {
                            if(!NetworkUtil.isNetworkAvailable(MyApplication.getInstance().getApplicationContext())) {//网络未连接

                                DeviceUtil.showWindowInfo(window, window.getCamera().getName(), 5301, false);
                            } else {
                                DeviceUtil.showWindowInfo(window, window.getCamera().getName(), ErrorMessages.getInstance().getErrorCode(), false);

                            }

                        }
                    }
                });

                // Runs asynchronously; the window keeps its loading look until one of the
                // callbacks above runs.
                this.videoLoader.queryPlayback(dayStartTime, dayEndTime, null,this.guid,recordPos);

            }
        }
    }

    // 请求播放
    private void requestPlayingWindow(PlayWindow window, BaseDevice camera, BaseChannel channel, long startTime, long endTime, boolean isSearch) {
        // Puts the window into REQUEST_PLAYING with its surface visible and transparent, turns
        // recording off for it and shows the starting text before the timeline request.
        window.setState(PlayWindow.State.REQUEST_PLAYING);
        window.getContainer().setHavePlayingChannel(true);

        PlayItemContainer container = window.getContainer();
        container.getProgressBar().setVisibility(View.VISIBLE);
        container.getAddChannelImageView().setVisibility(View.GONE);
        container.getRefreshImageView().setVisibility(View.GONE);
        container.getSurfaceView().setVisibility(View.VISIBLE);
        container.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);

        this.activity.getToolbarController().getRecordController().setRecording(window, false);

        DeviceUtil.showWindowInfoResource(window, (null == camera ? "" : camera.getName()), R.string.kStartingPlayback, false);

        // Millisecond times become Calendars for the playback manager. Only a LocalChannel is
        // started, so any other channel type leaves the window in REQUEST_PLAYING with its
        // progress bar showing.
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTimeInMillis(startTime);
        Calendar endTimeCalendar = Calendar.getInstance();
        endTimeCalendar.setTimeInMillis(endTime);

        if (channel instanceof LocalChannel)
            PlayManager2.getPlaybackManager().startPlaybackTimeline(container.getSurfaceView(), camera, ((LocalChannel) channel), startTimeCalendar, endTimeCalendar, isSearch);

    }

    // 停止所有窗口
    public void stopAllWindows(boolean isReset) {
        // Idle windows are skipped. Clearing the cached video afterwards forces the next
        // startPlayback to query the loader again.
        for (PlayWindow window : this.windows) {
            if (window.getState() != PlayWindow.State.IDLE) {
                stopWindow(window, isReset);
            }
        }
        if (videoLoader != null) this.videoLoader.setPlaybackVideo(null);
    }

    /**
     * For each non-idle window, createPlayer is called on its surface with the pause flag. State
     * and UI stay unchanged, and the cached video is cleared as in stopAllWindows.
     */
    public void pauseAllWindows(boolean isPause) {
        for (PlayWindow window : this.windows) {
            if (window.getState() != PlayWindow.State.IDLE) {
                PlayManager2.getPlaybackManager().createPlayer(window.getContainer().getSurfaceView(), isPause);
            }
        }
        if (videoLoader != null) this.videoLoader.setPlaybackVideo(null);
    }

    // 停止回放
    private void stopWindow(PlayWindow window, boolean isReset) {
        // 处理取消放大窗口
        if (activity.getToolbarController().getToolbar().isItemSelected(Toolbar.ActionType.ENLARGE))
            activity.getToolbarController().getEnlargeController().disableZoom(window.getContainer().getSurfaceView());

        // 关闭回放
        PlayManager2.getPlaybackManager().createPlayer(window.getContainer().getSurfaceView(), isReset);

        // Runs after any zoom is undone and the player is closed. A reset also drops the segment
        // list and zeroes the time, which onSelected and onRefresh treat as unset; without a reset
        // both are kept for the next refresh.
        if (isReset) {
            window.getChannel().clearRemoteFileList();
            window.getChannel().setCurrentPlaybackTime(0L);
            window.setZoom(PlayWindow.Zoom.ONE);
        }
        // Every stop, reset or not, ends idle with the refresh icon showing and the add image
        // hidden.
        window.setState(PlayWindow.State.IDLE);
        window.getContainer().getProgressBar().setVisibility(View.GONE);
        window.getContainer().getAddChannelImageView().setVisibility(View.GONE);
        window.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
    }

    // 切换所有播放中窗口播放状态
    public void switchAllPlaying(boolean isPlay) {
        // Walks the window list of the activity's window controller rather than this instance's
        // list, and touches only PLAYING windows: isPlay true pauses them and false resumes them.
        for (PlayWindow window : this.activity.getWindowController().getWindows()) {
            if (window.getState() == PlayWindow.State.PLAYING) {
                if (isPlay)
                    PlayManager2.getPlaybackManager().pause(window.getContainer().getSurfaceView());
                else
                    PlayManager2.getPlaybackManager().resume(window.getContainer().getSurfaceView());
            }
        }
    }
}
