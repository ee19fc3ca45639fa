/*
 * Drives a one-window playback view. It wraps each child of the window group in a PlayWindow and
 * wires selection, tap and action callbacks that update the host fragment's speed controller and
 * toolbar. playItem works out a time span and takes one of two paths. It reuses the loader's
 * cached video when that video matches the window's camera and the session has record segments.
 * Otherwise it asks the loader to query records and continues in the loader's callback. Both paths
 * reach startItemPlayback, which hands the surface to the shared playback manager, and the manager
 * reports back through playCallback, which finds the window by surface identity; skipNextIdle is
 * shared between the loader callbacks and onStart.
 */
package com.pelnezo.ivms8700.playback;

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
import com.pelnezo.ivms8700.live.loader.LiveVideoLoader;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.CameraInfo;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.live.bean.LocalVideo;
import com.pelnezo.ivms8700.playback.bean.RecordSegment;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DateTimeUtils;
import com.pelnezo.ivms8700.util.DayBounds;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.widget.PlayItemCallback;
import com.pelnezo.ivms8700.widget.PlayItemContainer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * Handles playback initialization and management.
 */
public class PlaybackController extends LivePlayManager {
    /**
     * Tag passed to Logger in playItem.
     */
    private static final String TAG = PlaybackController.class.getSimpleName();

    /**
     * Owning fragment; it supplies the camera, the speed and toolbar controllers, the wake lock,
     * the keyguard and the playback flag, and is dereferenced by nearly every method.
     */
    private PlaybackFragment host;
    /**
     * Loads video and record info. It is built from the camera's system code and ID when a camera
     * is given, or from the host alone otherwise, and it caches the last playback video for reuse
     * in playItem.
     */
    private LiveVideoLoader liveSource;
    /**
     * Built and registered with the playback manager as its finish listener at the end of
     * setupListeners.
     */
    private PlayManager.Listener playCallback;
    private View rootView;
    /**
     * Record position taken from the last loaded video, or from the loader's camera info on error;
     * read through getLastRecordPos.
     */
    private String lastRecordPos;
    /**
     * True by default. When it is true, onStart resets the window to an idle look. Loader
     * callbacks clear it just before stopping a window that was PLAYING, so the next onStart
     * leaves that window's view as is and sets the flag back to true.
     */
    private boolean skipNextIdle = true;

    /**
     * @param parent Parent fragment
     * @param view   View containing sub-views
     * @param cam    The current camera for this view, if any
     */
    public PlaybackController(PlaybackFragment parent, View view, Camera cam) {
        super(false);
        host = parent;

        // Load the current selected camera, or the camera passed in
        if (cam != null) {
            String serverId = cam.getSysCode();
            String vid = cam.getID();
            liveSource = new LiveVideoLoader(serverId, vid, host);
        } else {
            liveSource = new LiveVideoLoader(host);
        }
        rootView = view;

        // Must run before setupListeners, which loops over the windows list that initWindows
        // fills; with an empty list, no window would get callbacks.
        initWindows();
        // force 1 window
        gridSize = 1;
        windowGroup.setWindowMode(1);
        windowGroup.setLastWindowMode(1);
        // Reads the forced mode back from the group into gridSize and lays the windows out for it.
        refreshWindowMode();

        setupListeners();
    }

    /**
     * Rebinds the loader and the host to the new camera. It does not stop or restart playback; a
     * later playItem picks up the camera through the host.
     */
    public void changeCamera(Camera camera) {
        if (liveSource != null) {
            liveSource.setCamera(camera);
        }
        host.bindCamera(camera);
    }

    public void refreshWindowMode() {
        // gridSize is kept equal to the group's current mode before layoutWindows uses it.
        gridSize = windowGroup.getWindowMode();
        layoutWindows(windowGroup, windows);
    }

    /**
     * Creates one PlayWindow per child of the group, in child order, so an index into windows
     * matches the child index. Only the first window is marked selected, and every window starts
     * with no playing channel.
     */
    private void initWindows() {
        windowGroup = (WindowGroup) rootView.findViewById(R.id.playback_window_group);
        windowGroup.setAllowScorll(false);
        // The top margin is only used when the new live/playback UI is not in use.
        windowGroup.setHaveTopMargin(!PlaybackFragment.isHandleNewLivePlaybackUi());
        // Clearing first keeps a repeated call from adding a second set of wrappers.
        windows.clear();
        for (int i = 0; i < windowGroup.getChildCount(); i++) {
            final PlayItemContainer winContainer = (PlayItemContainer) windowGroup.getChildAt(i);
            winContainer.initView();

            final PlayWindow window = new PlayWindow(winContainer);
            window.getContainer().setVisibility(View.VISIBLE);
            windows.add(window);
            if (i == 0) {
                window.getContainer().getWindowLayout().setViewSelected(true);
            }
            // The serial equals the child index. onAddChannel selects a window by this serial.
            window.getContainer().setWindowSerial(i);
            window.getContainer().setHavePlayingChannel(false);
        }
        // Applies the selected colours to whatever window the base class reports as selected after
        // the loop.
        applySelectionStyle(true, getSelectedWindow());
    }

    private void setupListeners() {
        windowGroup.setOnWindowLongClickListener(new WindowGroup.OnWindowLongClickListener() {
            @Override
            public void onWindowLongClick(PlayItemContainer container) {
                if (!container.isOccupied()) {
                }
            }

            @Override
            public void onLongClickEnd() {
            }

            @Override
            public void onWindowModeChanged(int which, PlayItemContainer path, int dx, int dy) {
            }

            @Override
            public void onWindowDragged(PlayItemContainer source, PlayItemContainer target) {
            }
        });
        // A single click on the selected window toggles the host's task, the same as a confirmed
        // tap on a surface below.
        windowGroup.setOnCurrentSelectedWindowListener(new WindowGroup.OnCurrentSelectedWindowListener() {
            @Override
            public void onWindowSingleClick() {
                host.toggleTask();
            }
        });
        for (PlayWindow w : windows) {
            // Each surface gets its own detector. Using onSingleTapConfirmed means a double tap
            // does not also toggle.
            final GestureDetector gd = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent ev) {
                    host.toggleTask();
                    return super.onSingleTapConfirmed(ev);
                }
            });
            w.getContainer().getSurfaceView().setGestureDetector(gd);
        }
        windowGroup.setOnPageChangeListener(new WindowGroup.OnPageChangeListener() {
            @Override
            public void onPageChanged(int pageIndex, int totalPages) {
            }
        });

        for (final PlayWindow window : windows) {
            // Hook up listeners for updating the title bar and such
            window.setListener(new PlayWindow.Callback() {
                @Override
                public void onSelected(PlayWindow item, boolean isSelected) {
                    // Colours change on both selection and deselection; the speed controller and
                    // toolbar are only updated on selection.
                    applySelectionStyle(isSelected, item);

                    if (isSelected) {
                        // Prepare speed controller
                        if (item.getState() == PlayWindow.State.IDLE) {
                            host.getSpeedController().setCurrentToNow();
                        } else {
                            BaseChannel channel = item.getChannel();
                            if (channel == null) {
                                // With no channel there is nothing to show, and the toolbar update
                                // below is skipped too.
                                return;
                            }

                            LinkedList<RecordSegment> recordingInfos = channel.getRemoteFileListWithClone();
                            if (host.getPlaybackFlag()) {
                                host.getSpeedController().setRecordSegments(recordingInfos);
                            } else {
                                host.getSpeedController().setRecordSegments(recordingInfos);
                            }

                            // Prepare seek bar to contain current time
                            long currentTime = channel.getCurrentPlaybackTime();
                            // A time of 0 means no position has been kept, for example after a
                            // failure or a stop with reset. The seek bar is then put at the first
                            // day bound.
                            if (0 == currentTime) {
                                currentTime = DayBounds.getDayBounds()[0].getTimeInMillis();
                            }
                            host.getSpeedController().setCurrentTime(currentTime);
                        }

                        host.getToolbarController().updateToolbar(item);
                    }
                }
            });

            // Hook up listeners for playing, stopping, pausing videos
            window.setActionListener(new PlayItemCallback() {

                @Override
                public void onRefresh(PlayWindow container) {
                    // Replays from the channel's kept time and audio state; the window must
                    // already have a channel. After a failure cleared the time to 0, playItem
                    // starts at the day's first bound.
                    playItem(container, container.getChannel().getCurrentPlaybackTime(), container.getChannel().isAudioOpen());
                }

                @Override
                public void onAddChannel(PlayWindow container) {
                    // Selects by serial, which initWindows set equal to the window's index.
                    selectWindow(container.getContainer().getWindowSerial());
                    if (host.getLiveListener() != null) {
                        host.getLiveListener().onAddDeviceClick();
                    }
                    if (MyApplication.getInstance().getAppHelper().isLandscape()) {
                    }
                }
            });
        }

        playCallback = new PlayManager.Listener() {
            @Override
            public void onError(boolean success, int errCode, String messageToDisplay, PlayerBase player) {
                // Players are matched to windows by surface identity. Callbacks for surfaces not
                // in this controller, or that arrive after the fragment lost its activity, are
                // dropped.
                PlayWindow item = findItemByPlayer(player);
                if (item == null || host == null || host.getActivity() == null) {
                    return;
                }
                // The spinner and add button are hidden and the window is counted as holding a
                // channel whether playback succeeded or failed.
                item.getContainer().getProgressBar().setVisibility(View.GONE);
                item.getContainer().getAddChannelImageView().setVisibility(View.GONE);
                item.getContainer().setHavePlayingChannel(true);
                item.setZoom(PlayWindow.Zoom.ONE);
                BaseChannel channel = item.getChannel();

                if (success) {
                    if (host != null) {
                        // Keeps the screen on and the keyguard off while a playback is running.
                        host.acquireWakeLock();
                        host.disableKeyguard();
                    }
                    item.setState(PlayWindow.State.PLAYING);
                    item.getContainer().getRefreshImageView().setVisibility(View.GONE);
                    DeviceUtil.showWindowInfoResource(item, player.getDevice().getName(), R.string.kPlayback, false);
                } else {
                    // On failure the surface is hidden and the refresh button shown so the user
                    // can retry through onRefresh. The broadcast tells listeners to disable the
                    // playback toolbar.
                    item.setState(PlayWindow.State.PLAY_FAIL);
                    item.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                    item.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
                    DeviceUtil.showWindowInfoFull(item, player.getDevice().getName(),
                            errCode, false, null);
                    MyApplication.getInstance().sendBroadcast(
                            new Intent("com.pelnezo.ivms8700.playback_toolbar_unable"));
                    // When the player is still active, the kept time and segment list are cleared,
                    // so a refresh starts again at the day's first bound and loads segments anew.
                    if (player.isActive()) {
                        item.getChannel().setCurrentPlaybackTime(0);
                        item.getChannel().clearRemoteFileList();
                        item.setZoom(PlayWindow.Zoom.ONE);
                    }
                }

                // Only the selected window drives the shared speed controller and toolbar.
                if (player.getSurfaceView() == getSelectedWindow().getContainer().getSurfaceView()) {
                    LinkedList<RecordSegment> recordingInfos = channel.getRemoteFileListWithClone();
                    if (host.getPlaybackFlag()) {
                        host.getSpeedController().setRecordSegments(recordingInfos);
                    } else {
                        host.getSpeedController().setRecordSegments(recordingInfos);
                    }
                    host.getToolbarController().updateToolbar(item);
                }
            }

            @Override
            public void onStart(PlayerBase player) {
                // Runs before the window lookup, so the wake lock is released when nothing is
                // playing even for a player that no window owns.
                if (!isAnyPlaying()) {
                    host.releaseWakeLock();
                }

                PlayWindow item = findItemByPlayer(player);
                if (item == null || host == null || host.getActivity() == null) {
                    return;
                }

                if (player.getSurfaceView() == getSelectedWindow().getContainer().getSurfaceView()) {
                    host.getSpeedController().setCurrentToNow();
                    host.getToolbarController().updateToolbar(item);
                }
                // With the flag set, the window gets a full idle reset: no channel flag, surface
                // hidden, text cleared, record frame hidden and toolbar disabled. Otherwise the
                // reset is skipped once and the flag is set again.
                if (skipNextIdle) {
                    item.setState(PlayWindow.State.IDLE);
                    item.setZoom(PlayWindow.Zoom.ONE);
                    item.getContainer().setHavePlayingChannel(false);
                    item.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                    item.getContainer().getRefreshImageView().setVisibility(View.GONE);
                    item.getContainer().getProgressBar().setVisibility(View.GONE);
                    item.getContainer().getWindowInfoText().setText("");
                    item.getContainer().setRecordFrameVisible(false);
                    MyApplication.getInstance().sendBroadcast(
                            new Intent("com.pelnezo.ivms8700.playback_toolbar_unable"));
                } else {
                    skipNextIdle = true;
                }
            }

            @Override
            public void onStop(PlayerBase player) {
            }

            @Override
            public void onFinish(PlayerBase player) {
                PlayWindow item = findItemByPlayer(player);
                if (item == null || host == null || host.getActivity() == null) {
                    return;
                }
                // Only the info text changes; the window state is left as it was.
                DeviceUtil.showWindowInfoResource(item, player.getDevice().getName(), R.string.kPlaybackFinished, false);
            }

            @Override
            public void onProgress(PlayerBase player) {
                PlayWindow item = findItemByPlayer(player);
                if (item == null || host == null || host.getActivity() == null) {
                    return;
                }
                // Resets the player and puts the window in the failed look with the refresh button
                // and error code 5301, then disables the toolbar.
                player.resetState();
                item.setState(PlayWindow.State.PLAY_FAIL);
                item.setZoom(PlayWindow.Zoom.ONE);
                item.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                item.getContainer().getRefreshImageView().setVisibility(View.VISIBLE);
                DeviceUtil.showWindowInfoFull(item, player.getDevice().getName(),
                        5301, false, null);
                MyApplication.getInstance().sendBroadcast(
                        new Intent("com.pelnezo.ivms8700.playback_toolbar_unable"));

                if (player.getSurfaceView() == getSelectedWindow().getContainer().getSurfaceView()) {
                    host.getToolbarController().updateToolbar(item);
                }
            }
        };

        // Registered last, after all windows have their callbacks.
        PlayManager2.getPlaybackManager().setFinishListener(playCallback);
    }

    /**
     * @param b True if should use black background, false if not
     */
    public void setBlackBackground(boolean b) {
        if (b) {
            // Black is used as given; otherwise the common background colour comes from resources.
            windowGroup.setBackgroundColor(Color.BLACK);
        } else {
            windowGroup.setBackgroundColor(host.getResources().getColor(R.color.bg_common_color));
        }
    }

    /**
     * @param player The player to find play window for
     * @return The play window for the player
     */
    public PlayWindow findItemByPlayer(PlayerBase player) {
        // Linear scan comparing surfaces by reference. Returns null when no window owns the
        // player's surface.
        for (PlayWindow item : windows) {
            if (item.getContainer().getSurfaceView() == player.getSurfaceView()) {
                return item;
            }
        }
        return null;
    }

    public void applySelectionStyle(boolean isSelected, PlayWindow item) {
        // Two colours are set together, one behind the surface and one behind the info text,
        // picked by the selected flag.
        int surfaceBg;
        int infoBg;
        if (isSelected) {
            surfaceBg = host.getResources().getColor(R.color.window_selected_bg);
            infoBg = host.getResources().getColor(R.color.window_tv_selected_bg);
        } else {
            surfaceBg = host.getResources().getColor(R.color.window_unselected_bg);
            infoBg = host.getResources().getColor(R.color.window_tv_bg);
        }
        item.getContainer().getWindowSurfaceViewBG().setBackgroundColor(surfaceBg);
        item.getContainer().getWindowInfoText().setBackgroundColor(infoBg);
    }

    /**
     * Either starts the first playback, or stops it
     */
    public void setPlayingFocus(boolean playing) {
        if (playing) {
            // Starting plays window 0. Stopping passes false, so channels keep their segments and
            // time and the loader keeps its cached video.
            playFirstItem();
        } else {
            stopAllItems(false);
        }
    }

    public void playFirstItem() {
        // Requires at least one window. A first window without a channel plays with audio off.
        // Passing 0 starts at the first day bound.
        final PlayWindow window = windows.get(0);
        playItem(window, 0, window.getChannel() != null && window.getChannel().isAudioOpen());
    }

    /**
     * Sets the channel's span to the day containing the start time, then shows either the
     * add-camera prompt or a starting message. It then either starts at once from the cached video
     * or waits for the loader's record query. Failures reset the window only if it was PLAYING.
     */
    public void playItem(final PlayWindow window, long startTime, boolean isAudioOpen) {
        if (window == null) {
            return;
        }
        // The first day bound is the fallback start when the caller passes 0.
        long startTime1 = DayBounds.getDayBounds()[0].getTimeInMillis();
        DayBounds.getDayBounds()[1].getTimeInMillis();
        BaseChannel channel = window.getChannel();
        if (channel == null) {
            // A window with no channel gets a new LocalChannel with fixed arguments, so the rest
            // of the method always has a channel.
            channel = new LocalChannel(1L, "1", 1, 1, true);
        }
        window.setZoom(PlayWindow.Zoom.ONE);
        // Example: startTime 0 gives the first day bound as the start, and endOfDay of that time
        // as the end. Any non-zero startTime is used as given, and its own day's end is used.
        long time = (0 != startTime) ? startTime : startTime1;
        long endMillis = DateTimeUtils.endOfDay(time);
        Logger.info(TAG, "startUnitPlayback,endTime=" + endMillis);

        // These Calendars become the channel's start and end, and they are also the range passed
        // to queryRecords below.
        Calendar selectedTimeClone = Calendar.getInstance();
        selectedTimeClone.setTimeInMillis(time);
        Calendar endTKCalendar = Calendar.getInstance();
        endTKCalendar.setTimeInMillis(endMillis);
        channel.setPlaybackStartTime(selectedTimeClone);
        channel.setPlaybackEndTime(endTKCalendar);

        //记录当前播放的时间
        channel.setCurrentPlaybackTime(time);
        // The channel is stored before the camera check, so even a window with no camera keeps the
        // span that was set.
        window.setChannel(channel);

        final PlayItemContainer container = window.getContainer();
        final Camera camera = host.getCamera();
        // The hint is only shown on the loader error and null-video paths, and only when the
        // choose notice is enabled.
        final String hint = PlaybackFragment.isShowChooseNotice() ? MyApplication.getInstance().getResources()
                .getString(R.string.choose_camera_to_playback) : null;
        if (camera == null) {
            // With no camera nothing plays; the window shows the add button and the choose-camera
            // prompt.
            container.getProgressBar().setVisibility(View.GONE);
            container.getAddChannelImageView().setVisibility(View.VISIBLE);
            container.getRefreshImageView().setVisibility(View.GONE);
            DeviceUtil.showWindowInfoDetail(window, "", false, MyApplication.getInstance().getResources()
                    .getString(R.string.choose_camera_to_playback));
        } else {
            container.getProgressBar().setVisibility(View.VISIBLE);
            container.getAddChannelImageView().setVisibility(View.GONE);
            container.getRefreshImageView().setVisibility(View.GONE);
            DeviceUtil.showWindowInfoResource(window, (null == camera.getName() ? "" : camera.getName()), R.string.kStartingPlayback, false);

            // Reuse the loaded video if it belongs to this window's camera and records are known
            LocalVideo video = liveSource.getPlaybackVideo();
            if (video != null && video.getCamearID().equals(
                    window.getCamera().getSysCode())
                    && SessionState.getInstance().getRecordInfo() != null
                    && SessionState.getInstance().getRecordInfo()
                    .getSegmentList().size() > 0) {
                window.setDevice(video);
                window.setState(PlayWindow.State.REQUEST_PLAYING);
                LinkedList<RecordSegment> infos = channel
                        .getRemoteFileListWithClone();
                // isEmpty is taken before the session segments are added. It is true only if the
                // channel had none, and it is passed as fromBeginning.
                boolean isEmpty = true;
                if (infos != null) {
                    isEmpty = infos.size() <= 0;
                }
                lastRecordPos = video.getRecordPos();
                // Session segments are appended to the channel's own list after isEmpty was
                // computed.
                channel.addRemoteFileList(SessionState.getInstance()
                        .getRecordInfo().getSegmentList());
                channel.setIsAudioOpen(isAudioOpen);
                startItemPlayback(window, video, channel, time,
                        channel.getPlaybackEndTime(), isEmpty);
            } else {
                final String errHint = hint;
                // The callback must be set before queryRecords so the result is delivered to it.
                liveSource.setCallback(new LiveVideoLoader.LoadListener() {
                    @Override
                    public void onVideoLoaded(LocalVideo video) {
                        container.getProgressBar().setVisibility(View.GONE);
                        // After a load, the add button shows when the window has no camera and the
                        // refresh button when it has one.
                        container.getAddChannelImageView().setVisibility(
                                (null == window.getCamera()) ? View.VISIBLE
                                        : View.GONE);
                        container.getRefreshImageView().setVisibility(
                                (null != window.getCamera()) ? View.VISIBLE
                                        : View.GONE);
                        // No video: a window that was PLAYING is stopped with its channel cleared,
                        // and error 5609 is shown with the optional hint.
                        if (video == null) {
                            if (window.getState() == PlayWindow.State.PLAYING) {
                                skipNextIdle = false;
                                highlightItem(window, true);
                            }
                            DeviceUtil.showWindowInfoFull(
                                    window,
                                    window.getCamera() == null ? ""
                                            : window.getCamera().getName(),
                                    5609,
                                    false, errHint);
                        } else {
                            lastRecordPos = video.getRecordPos();
                            window.setDevice(video);
                            BaseChannel channel1 = window.getChannel();
                            // Playback only starts when the session holds at least one record
                            // segment and the window has a channel; otherwise the else branch
                            // below shows error 5300.
                            if (SessionState.getInstance().getRecordInfo() != null
                                    && SessionState.getInstance().getRecordInfo().getSegmentList() != null
                                    && SessionState.getInstance().getRecordInfo().getSegmentList().size() > 0
                                    && channel1 != null) {
                                // Session segments are only added to an empty channel list, so a
                                // channel that already holds segments does not get them twice.
                                if (channel1.getRemoteFileListWithClone() == null
                                        || channel1.getRemoteFileListWithClone().size() <= 0) {
                                    channel1.addRemoteFileList(SessionState.getInstance().getRecordInfo().getSegmentList());
                                }
                                channel1.setIsAudioOpen(isAudioOpen);
                                // A cascade flag of 1 marks a cascaded camera. It sets the host's
                                // playback flag and switches the speed controller to its alternate
                                // time format.
                                boolean isCasCade = video.getCascadeFlag() == 1;
                                host.setPlaybackFlag(isCasCade);
                                host.getSpeedController().setAltTimeFormat(isCasCade);
                                if (isCasCade) {
                                    // Cascaded cameras play the whole span covered by the record segments
                                    LinkedList<RecordSegment> infos = channel1.getRemoteFileListWithClone();
                                    // The span runs from the earliest begin to the latest end over
                                    // all segments. Example: segments 08:00–09:00 and 07:30–08:15
                                    // give start 07:30 and end 09:00. start begins at the first
                                    // segment's begin and end at 0.
                                    if (infos != null && infos.size() > 0) {
                                        long start = DateTimeUtils.parseCompactMillis(infos.get(0).getBeginTime());
                                        long end = 0;
                                        for (RecordSegment info : infos) {
                                            long entTy = DateTimeUtils.parseCompactMillis(info.getEndTime());
                                            long satt = DateTimeUtils.parseCompactMillis(info.getBeginTime());
                                            end = entTy > end ? entTy : end;
                                            start = satt < start ? satt : start;
                                        }
                                        Calendar startCa = Calendar.getInstance();
                                        startCa.setTimeInMillis(start);
                                        channel1.setPlaybackStartTime(startCa);
                                        Calendar endTKCalendar = Calendar.getInstance();
                                        endTKCalendar.setTimeInMillis(end);
                                        channel1.setPlaybackEndTime(endTKCalendar);
                                        boolean isEmpty = true;
                                        // Cascaded playback always starts from the beginning of
                                        // the computed span.
                                        startItemPlayback(window, video, channel1, start, end, isEmpty);
                                    } else {
                                        // With no segments on a cascaded channel, a PLAYING window
                                        // is stopped and nothing new is shown.
                                        if (window.getState() == PlayWindow.State.PLAYING) {
                                            skipNextIdle = false;
                                            highlightItem(window, true);
                                        }
                                    }
                                } else {
                                    // Non-cascaded playback uses the span playItem stored on the
                                    // channel and always starts from the beginning.
                                    startItemPlayback(window, video, channel1, channel1.getPlaybackStartTime(), channel1.getPlaybackEndTime(), true);
                                }
                            } else {
                                if (window.getState() == PlayWindow.State.PLAYING) {
                                    skipNextIdle = false;
                                    highlightItem(window, true);
                                }
                                DeviceUtil.showWindowInfoFull(
                                        window,
                                        window.getCamera() == null ? ""
                                                : window.getCamera().getName(),
                                        5300,
                                        false, null);

                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // Tell the user to press refresh
                        if (window.getState() == PlayWindow.State.PLAYING) {
                            skipNextIdle = false;
                            highlightItem(window, true);
                        }
                        // Even on error the record position is taken from the loader's camera info
                        // when there is any.
                        CameraInfo info = liveSource.getCameraInfo();
                        if (info != null) {
                            lastRecordPos = info.getRecordPos();
                        }
                        container.getProgressBar()
                                .setVisibility(View.GONE);

                        container.getAddChannelImageView().setVisibility(
                                View.GONE);
                        container.getRefreshImageView().setVisibility(
                                View.VISIBLE);
                        // Without a camera the error text carries the optional hint and the add
                        // button replaces the refresh button.
                        if (window.getCamera() == null) {
                            DeviceUtil.showWindowInfoFull(
                                    window,
                                    "",
                                    ErrorMessages.getInstance()
                                            .getErrorCode(), false, errHint);
                            container.getAddChannelImageView().setVisibility(
                                    View.VISIBLE);
                            container.getRefreshImageView().setVisibility(
                                    View.GONE);
                        } else {
                            // With no network, code 5301 is shown; otherwise the code held by
                            // ErrorMessages is shown.
                            boolean netState = NetworkUtil.isNetworkAvailable(MyApplication
                                    .getInstance().getApplicationContext());
                            if (!netState) {
                                DeviceUtil.showWindowInfo(window,
                                        (window.getCamera().getName()), 5301, false);
                            } else {
                                DeviceUtil.showWindowInfo(window,
                                        (window.getCamera().getName()), ErrorMessages.getInstance()
                                                .getErrorCode(), false);
                            }
                        }
                    }
                });
                // Results arrive in the callback above; the third argument is passed as null.
                liveSource.queryRecords(selectedTimeClone, endTKCalendar, null);
            }
        }
    }

    public String getLastRecordPos() {
        return lastRecordPos;
    }

    /**
     * Puts the window in REQUEST_PLAYING with the spinner and a visible transparent surface, turns
     * off the recording state for the window, and asks the manager to play the timeline. The
     * outcome comes back through playCallback.
     */
    public void startItemPlayback(PlayWindow windowWrapper, BaseDevice resource, BaseChannel channel,
                                  long startTime, long endTime, boolean fromBeginning) {

        windowWrapper.setState(PlayWindow.State.REQUEST_PLAYING);
        windowWrapper.getContainer().setHavePlayingChannel(true);

        final PlayItemContainer container = windowWrapper.getContainer();
        container.getProgressBar().setVisibility(View.VISIBLE);
        container.getAddChannelImageView().setVisibility(View.GONE);
        container.getRefreshImageView().setVisibility(View.GONE);
        container.getSurfaceView().setVisibility(View.VISIBLE);
        container.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
        host.getToolbarController().getRecordController().setRecording(windowWrapper, false);
        DeviceUtil.showWindowInfoResource(windowWrapper, (null == resource ? "" : resource.getName()), R.string.kStartingPlayback, false);

        Calendar st = Calendar.getInstance();
        st.setTimeInMillis(startTime);
        Calendar sp = Calendar.getInstance();
        sp.setTimeInMillis(endTime);

        // Only a LocalChannel is handed to the manager; any other channel type leaves the window
        // in REQUEST_PLAYING with the spinner showing.
        if (channel instanceof LocalChannel) {
            PlayManager2.getPlaybackManager().startPlaybackTimeline(container.getSurfaceView(), resource,
                    (LocalChannel) channel, st, sp, fromBeginning);
        }
    }

    /**
     * Every non-idle window goes through highlightItem. With reset true, channels lose their
     * segments and time, and the loader's cached video is dropped, so the next playItem queries
     * records again.
     */
    public void stopAllItems(boolean reset) {
        for (PlayWindow window : windows) {
            if (window.getState() != PlayWindow.State.IDLE) {
                highlightItem(window, reset);
            }
        }
        if (liveSource != null && reset) {
            liveSource.setPlaybackVideo(null);
        }
    }

    /**
     * Calls createPlayer with the pause flag on each non-idle window without changing its state,
     * then always drops the cached video, so the next playItem queries records again.
     */
    public void pauseAllItems(boolean pause) {
        for (PlayWindow window : windows) {
            if (window.getState() != PlayWindow.State.IDLE) {
                PlayManager2.getPlaybackManager().createPlayer(window.getContainer().getSurfaceView(), pause);
            }
        }
        if (liveSource != null) {
            liveSource.setPlaybackVideo(null);
        }
    }

    /**
     * Turns zoom off first when the enlarge tool is active, then calls createPlayer on the
     * surface. pause true also clears the channel's segments and time. In every case the window
     * ends IDLE with its surface and spinner hidden.
     */
    private void highlightItem(PlayWindow window, boolean pause) {
        if (host.getToolbarController().getToolbar().isItemSelected(Toolbar.ActionType.ENLARGE)) {
            host.getToolbarController().getEnlargeController().disableZoom(window.getContainer().getSurfaceView());
        }

        PlayManager2.getPlaybackManager().createPlayer(window.getContainer().getSurfaceView(), pause);
        if (pause && window.getChannel() != null) {
            window.getChannel().clearRemoteFileList();
            window.getChannel().setCurrentPlaybackTime(0);
            window.setZoom(PlayWindow.Zoom.ONE);
        }
        window.getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
        window.setState(PlayWindow.State.IDLE);
        window.getContainer().getProgressBar().setVisibility(View.GONE);
    }

    public void setAudioForAll(boolean isChecked) {
        // Walks the host window controller's windows, not this controller's list. Only PLAYING
        // windows are affected: true pauses them and false resumes them.
        for (PlayWindow w : host.getWindowController().getWindows()) {
            if (w.getState() == PlayWindow.State.PLAYING) {
                if (isChecked) {
                    PlayManager2.getPlaybackManager().pause(w.getContainer().getSurfaceView());
                } else {
                    PlayManager2.getPlaybackManager().resume(w.getContainer().getSurfaceView());
                }
            }
        }
    }
}
