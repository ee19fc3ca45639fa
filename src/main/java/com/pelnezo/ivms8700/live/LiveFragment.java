/*
 * Hosts the live preview screen. It reads a camera and two UI flags from its arguments, builds a
 * LiveViewPanel presenter, and builds a set of controllers around that presenter. It then relays
 * each play window's events between them. When a window becomes selected, setWindowSelected hands
 * it to every controller. The PTZ, image quality, digital zoom and talk start callbacks each close
 * or hide the competing modes before hiding the split frame and setting their own title. The stop
 * callbacks restore the split frame unless the host intent carries LiveInOne. Lifecycle and
 * hidden-state changes go through resumeLive and pauseLive, and updateLayout reapplies sizes and
 * the active mode on creation and on every configuration change.
 */
package com.pelnezo.ivms8700.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.action.PlayAction;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.live.listener.LiveActionListener;
import com.pelnezo.ivms8700.live.control.AlarmToolbarBinder;
import com.pelnezo.ivms8700.live.control.CaptureController;
import com.pelnezo.ivms8700.live.control.EnlargeController;
import com.pelnezo.ivms8700.live.control.LiveWindowController;
import com.pelnezo.ivms8700.live.control.PtzController;
import com.pelnezo.ivms8700.live.control.QualityControl;
import com.pelnezo.ivms8700.live.control.RecordControl;
import com.pelnezo.ivms8700.live.control.SoundControl;
import com.pelnezo.ivms8700.live.control.VoiceTalkControl;
import com.pelnezo.ivms8700.playback.BasePlaybackFragment;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.newinterface.PreviewPlaybackHomeActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.ScreenConfigurer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.util.ArrayList;

/**
 * Live preview fragment: wires the play windows to the PTZ, image quality,
 * sound, talk, record and digital zoom controllers.
 */
public class LiveFragment extends BasePlaybackFragment
{
    
    public static final String TAG = LiveFragment.class.getSimpleName();
    
    /**
     * Holds the fragment most recently built by newInstance; each call overwrites it, so it refers
     * only to the last one created.
     */
    private static LiveFragment instance;
    
    /**
     * Stores the camera and both flags in the arguments under the keys that onCreateView reads
     * back, so the key strings must stay in step with that method. Synchronized on the class so
     * two concurrent calls do not interleave their writes to the shared static instance.
     */
    public static synchronized LiveFragment newInstance(Camera camera,
        boolean handleNewLivePlaybackUI, boolean showChooseNotice)
    {
        instance = new LiveFragment();
        
        Bundle bundle = new Bundle();
        
        bundle.putSerializable("Camera", camera);
        bundle.putBoolean("HandleNewLivePlaybackUI", handleNewLivePlaybackUI);
        bundle.putBoolean("ShowChooseNotice", showChooseNotice);
        
        instance.setArguments(bundle);
        
        return instance;
    }
    
    /**
     * Searches the inflated layout; returns null until onCreateView has run, because fragmentView
     * is only assigned there.
     */
    public View findChildView(final int id)
    {
        if (null != fragmentView)
        {
            return fragmentView.findViewById(id);
        }
        
        return null;
    }
    
    /**
     * Root view inflated in onCreateView; findChildView and hideTitleBar look up children inside
     * it.
     */
    private View fragmentView;
    
    /**
     * Layout presenter shared by every controller; it must exist before initControllers, which
     * passes it to each controller's constructor.
     */
    protected LiveViewPanel presenter;
    private PtzController ptzController;
    private QualityControl imageQualityController;
    /**
     * toolbarController is the CaptureController; onActivityCreated gives it receiverHolder as its
     * capturer when that field is non-null.
     */
    protected CaptureController toolbarController;
    private SoundControl audioController;
    private RecordControl windowSelectController;
    private LiveWindowController windowManager;
    private AlarmToolbarBinder zoomController;
    private VoiceTalkControl singleWindowController;
    private EnlargeController digitalZoomController;
    
    /**
     * Listener installed on windowManager in initListeners; it tears down recording, sound and
     * active modes whenever a window stops.
     */
    private LiveWindowController.WindowStopListener windowListener;
    private PlayAction.ResultCallback receiverHolder;
    
    /**
     * Static, so the value read from the most recent fragment's arguments is shared across
     * instances and readable through isHandleNewLiveUi without a fragment reference.
     */
    private static boolean handleNewLiveUi = false;
    
    /**
     * True until the first resumeLive. stopTask returns it, so only the first resume loads the
     * camera from the arguments, and later resumes just reactivate the windows.
     */
    private boolean visible = true;
    
    private boolean paused = false;
    
    private LiveActionListener liveView;
    
    /**
     * Camera from the arguments; it is loaded on the first resume and sent out in a status refresh
     * broadcast on destroy.
     */
    private Camera camera;
    
    private boolean showChooseNotice = false;
    
    /**
     * A single receiver handles all three actions registered in onCreateView. Only the phone_state
     * action does work: it pauses all audio and ends voice talk on each window. The toolbar
     * actions have no effect here.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Md5Util.isBlank(intent.getAction()))
            {
                return;
            }
            
            if (intent.getAction().equals("com.pelnezo.ivms8700.phone_state"))
            {
                if (windowManager != null)
                {
                    windowManager.pauseAllAudio();
                }
                
                // End the voice talk on every window.
                ArrayList<PlayWindow> windows = windowManager.getWindows();
                // The loop is skipped when the talk controller or the window list is null.
                if (singleWindowController != null && windows != null)
                {
                    for (PlayWindow window : windows)
                    {
                        singleWindowController.endTalk(window);
                    }
                }
            }
            else if (intent.getAction().equals("com.pelnezo.ivms8700.live_toolbar_unable"))
            {
                // Nothing to do for this action.
            }
            
        }
    };
    
    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        Logger.debug(TAG, "onCreateView");
        fragmentView = inflater.inflate(R.layout.liveview_fragment, container, false);
        
        // The same receiver object is registered once per action. Each filter carries one action,
        // so onReceive has to branch on the action string.
        getHostActivity().registerReceiver(phoneStateReceiver,
            new IntentFilter("com.pelnezo.ivms8700.phone_state"));
        
        getHostActivity().registerReceiver(phoneStateReceiver,
            new IntentFilter("com.pelnezo.ivms8700.live_toolbar_enable"));
        getHostActivity().registerReceiver(phoneStateReceiver,
            new IntentFilter("com.pelnezo.ivms8700.live_toolbar_unable"));
        
        // Arguments are absent only for a fragment not built through newInstance. In that case
        // camera stays null, showChooseNotice stays false, and the static handleNewLiveUi keeps
        // whatever an earlier fragment set.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            camera = (Camera)bundle.get("Camera");
            handleNewLiveUi = bundle.getBoolean("HandleNewLivePlaybackUI", false);
            showChooseNotice = bundle.getBoolean("ShowChooseNotice", false);
        }
        
        // Must follow both the inflation and the argument read, because it looks up the title view
        // and tests handleNewLiveUi.
        hideTitleBar();
        
        setListener(listener);
        
        ScreenConfigurer.configureScreen(getHostActivity(), false);
        
        // 初始化布局控制
        presenter = new LiveViewPanel(this, handleNewLiveUi);
        
        // 初始化各种功能处理
        initControllers();
        // Runs after the controllers exist. updateLayout below also dereferences those
        // controllers, so neither call can move above initControllers.
        presenter.selectWindowModeView();
        
        // 根据显示设备的情况，设置View布局
        updateLayout(true);
        
        return fragmentView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // receiverHolder is only set as the capturer when present; otherwise the capture
        // controller keeps whatever it was built with.
        if (receiverHolder != null)
        {
            toolbarController.setCapturer(receiverHolder);
        }
    }
    
    /**
     * Hides the title frame only in the new live playback UI; in the other UI the title stays
     * visible.
     */
    private void hideTitleBar()
    {
        if (handleNewLiveUi)
        {
            ViewGroup titleLayout = (ViewGroup)fragmentView.findViewById(R.id.liveview_title_framelayout);
            titleLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart()
    {
        Logger.debug(TAG, "onStart");
        super.onStart();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        Logger.debug(TAG, "onResume");
        super.onResume();
        
        // A fragment resumed while hidden does not start live video; onHiddenChanged resumes it
        // once it is shown.
        if (isHidden())
        {
            Logger.debug(TAG, "state is Hidden, not resume.");
        }
        else
        {
            resumeLive();
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        // Windows stop on every pause, whether or not the activity is finishing; the log only
        // records which case it is.
        Logger.debug(TAG, "onPausedd" + getActivity().isFinishing());
        super.onPause();
        pauseLive();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop()
    {
        Logger.debug(TAG, "onStop");
        super.onStop();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Logger.debug(TAG, "onDestroyView");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // One unregisterReceiver call drops all three registrations, because Android removes every
        // filter registered for that receiver object. Clearing the field makes a repeated
        // onDestroy skip the call.
        if (null != phoneStateReceiver)
        {
            getHostActivity().unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
        // Stops every window through setLiveActive(false), then stops all playing through
        // releaseWindows.
        setLiveActive(false);
        releaseWindows();
        
        // The camera goes out with the app's broadcast permission, so only receivers holding that
        // permission get the refresh.
        if (null != camera)
        {
            Intent intent = new Intent("com.pelnezo.ivms8700.camera_status_refresh");
            intent.putExtra("Camera", camera);
            getHostActivity().sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
        }
    }
    
    /**
     * Closes the host activity, which ends this fragment along with it.
     */
    public void startTask()
    {
        getHostActivity().finish();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies window flags, player height and the active mode for the new orientation.
        updateLayout(false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void resumeTask()
    {
        // Acts only in landscape, where it shows the landscape controls and then runs the base
        // resume; in portrait the call does nothing.
        if (true == MyApplication.getInstance().getAppHelper().isLandscape())
        {
            if (presenter != null)
            {
                presenter.showLandscapeControls();
            }
            super.resumeTask();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void pauseTask()
    {
        // Keep the controls while a PTZ sub-panel is open.
        if (true == MyApplication.getInstance().getAppHelper().isLandscape()
            && true != ptzController.isApertureActive()
            && true != ptzController.isFocalActive()
            && true != ptzController.isFocusActive()
            && true != ptzController.isPresetActive())
        {
            // Reached only in landscape with no aperture, focal, focus or preset panel open. The
            // landscape controls are hidden before the base class pause runs.
            if (null != presenter)
            {
                presenter.hideLandscapeControls();
            }
            super.pauseTask();
        }
    }
    
    /**
     * <p>针对不同的事件，创建一些控制器</p>
     * 
     */
    private void initControllers()
    {
        // Copies the stored stream type into the static LiveConfig field each time the controllers
        // are built.
        LiveConfig.streamType = AppSettings.getInstance().getStreamType();
        
        // windowManager comes first because initListeners iterates its windows. Every controller
        // shares the same presenter, and PtzController, VoiceTalkControl and LiveWindowController
        // also get this fragment.
        windowManager = new LiveWindowController(this, presenter);
        windowSelectController = new RecordControl(presenter);
        toolbarController = new CaptureController(presenter);
        audioController = new SoundControl(presenter);
        ptzController = new PtzController(this, presenter);
        imageQualityController = new QualityControl(presenter);
        zoomController = new AlarmToolbarBinder(presenter);
        singleWindowController = new VoiceTalkControl(presenter, this);
        digitalZoomController = new EnlargeController(presenter);
        
        // Listeners are installed only after every controller exists, since the callbacks call
        // across controllers.
        initListeners();
        
        // The add channel control is made visible only when the new UI is in use and the screen is
        // landscape.
        if (handleNewLiveUi && MyApplication.getInstance().getAppHelper().isLandscape())
        {
            windowManager.setAddChannelVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Config the Windows. Action listeners.
     */
    private void initListeners()
    {
        // Runs on each window stop in this order: recording stopped, sound closed, automatic audio
        // reopen cleared, talk ended if the window is selected, then the quality menu, PTZ and
        // zoom closed if it is the controller's selected window.
        windowListener = new LiveWindowController.WindowStopListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onWindowStop(PlayWindow playWindow)
            {
                // A null window is ignored, so none of the teardown below runs.
                if (playWindow == null)
                {
                    return;
                }
                
                // stop recording.
                if (playWindow.getChannel() != null)
                {
                    if (playWindow.getChannel().isRecording())
                    {
                        stopRecording(playWindow);
                    }
                }
                
                // close sound.
                boolean isAudioOpen = false;
                // The channel may be null, in which case the audio flag stays false and closeSound
                // is skipped.
                if (null != playWindow.getChannel())
                {
                    isAudioOpen = playWindow.getChannel().isAudioOpen();
                }
                
                if (isAudioOpen)
                {
                    audioController.closeSound();
                }
                
                // Do not reopen the audio later.
                playWindow.getWindowParam().setNeedAudioOpen(false);
                
                // A selected window also ends its voice talk through onWindowRecordStop.
                if (playWindow.isSelected())
                {
                    onWindowRecordStop(playWindow);
                }
                
                // The identity check against the controller's selected window is separate from the
                // window's own selected flag, so the mode shutdown runs only for that exact
                // window.
                if (playWindow == windowManager.getSelectedWindow())
                {
                    // Close image quality, PTZ and digital zoom for the selected window.
                    stopDigitalZoom();
                    stopPtz();
                    stopZoom();
                }
            }
        };
        
        windowManager.setChannelListener(windowListener);
        
        // PTZ 窗口点击事件，
        for (PlayWindow playWindow : windowManager.getWindows())
        {
            // The PTZ pop frame of each window gets a detector whose confirmed single tap toggles
            // the controls. A confirmed single tap fires only once a double tap is ruled out, so a
            // double tap does not toggle them.
            playWindow.getContainer()
                .getPTZPopFrame()
                .setGestureDetector(new GestureDetector(new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e)
                    {
                        toggleTask();
                        return super.onSingleTapConfirmed(e);
                    }
                }));
        }
        
        // 窗口表面画面点击事件，
        for (PlayWindow playWindow : windowManager.getWindows())
        {
            // Each window's surface gets the same toggle-on-single-tap behavior, so taps on the
            // video and on the PTZ frame act alike.
            playWindow.getContainer()
                .getSurfaceView()
                .setGestureDetector(new GestureDetector(new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onSingleTapConfirmed(final MotionEvent e)
                    {
                        Logger.debug(TAG, "onSingleTapConfirmed called");
                        toggleTask();
                        return super.onSingleTapConfirmed(e);
                    }
                }));
        }
        
        // Single click on a window.
        windowManager.setSelectedWindowListener(new WindowGroup.OnCurrentSelectedWindowListener()
        {
            
            @Override
            public void onWindowSingleClick()
            {
                Logger.debug(TAG, "onWindowSingleClick called");
                toggleTask();
            }
        });
        
        windowManager.setWindowCallback(new PlayWindow.Callback()
        {
            @Override
            public void onSelected(PlayWindow window, boolean isSelected)
            {
                // Both selection and deselection go to setWindowSelected; only selection rebinds
                // the controllers.
                LiveFragment.this.setWindowSelected(isSelected, window);
            }
        });
        
        windowSelectController.setCallback(new RecordControl.Callback()
        {
            @Override
            public void onRecordingChanged(PlayWindow window)
            {
                // A change in recording state repaints that window's record frame.
                windowManager.updateRecordFrame(window);
            }
        });
        
        audioController.setCallback(new SoundControl.Callback()
        {
            @Override
            public boolean onOpenSound(PlayWindow window)
            {
                // Opening and closing sound are delegated to the window controller, and its
                // boolean result is passed back to SoundControl.
                return windowManager.openAudio(window);
            }
            
            @Override
            public boolean onCloseSound(PlayWindow window)
            {
                return windowManager.closeAudio(window);
            }
            
            @Override
            public void onResetSound()
            {
                windowManager.pauseAllAudio();
            }
        });
        
        // Config the PTZ controller.
        ptzController.setListener(new PtzController.PtzListener()
        {
            @Override
            public void onPtzStart(final PlayWindow playWindow)
            {
                // Shows the PTZ overlay and arrows and hides the quality menu. If zoom is
                // enlarged, the window mode saved by zoom is handed to the PTZ controller before
                // zoom exits.
                playWindow.getContainer().getPTZPopFrame().setVisibility(View.VISIBLE);
                playWindow.getContainer().getAllArrowFrame().setVisibility(View.VISIBLE);
                
                if (imageQualityController.isQualityMenuVisible())
                {
                    imageQualityController.hideQuality();
                }
                
                if (digitalZoomController.isEnlarged())
                {
                    ptzController.setSavedWindowMode(digitalZoomController.getSavedWindowMode());
                    digitalZoomController.exitEnlarge();
                }
                
                // The split frame is hidden and the title shows PTZ control while PTZ is active.
                presenter.setSplitFrameVisible(false);
                setToolbarText(false, R.string.kPtzControl);
            }
            
            @Override
            public void onPtzStop(final PlayWindow playWindow)
            {
                playWindow.getContainer().getPTZPopFrame().setVisibility(View.GONE);
                playWindow.getContainer().getAllArrowFrame().setVisibility(View.GONE);
                
                // we need to change the visibility of window splitting tools base on
                // the LiveInOne value of current intent.
                boolean liveInOne = LiveFragment.this.getActivity()
                    .getIntent()
                    .getBooleanExtra("LiveInOne", false);
                // For example, LiveInOne true keeps the split frame hidden, while an absent or
                // false extra shows it.
                presenter.setSplitFrameVisible(!liveInOne);
                setToolbarText(true, R.string.kLiveView);
            }
        });
        
        // Config the quality controller.
        imageQualityController.setCallback(new QualityControl.Callback()
        {
            @Override
            public void onQualityStart(PlayWindow playWindow)
            {
                // Quality takes over the screen: PTZ stops, zoom exits, and the window ends talk
                // if it is selected.
                if (ptzController.isPtzActive())
                {
                    ptzController.stopPtz();
                }
                
                if (digitalZoomController.isEnlarged())
                {
                    digitalZoomController.exitEnlarge();
                }
                
                if (playWindow.isSelected())
                {
                    singleWindowController.endTalk(playWindow);
                }
                
                presenter.setSplitFrameVisible(false);
                setToolbarText(false, R.string.kImageQuality);
            }
            
            @Override
            public void onQualityStop(PlayWindow playWindow)
            {
                // Restores the split frame by the same LiveInOne rule as PTZ stop.
                boolean liveInOne =
                    getActivity().getIntent().getBooleanExtra("LiveInOne", false);
                presenter.setSplitFrameVisible(!liveInOne);
                setToolbarText(true, R.string.kLiveView);
            }
            
            @Override
            public void onRestartQuality()
            {
                // Replays the selected window and reopens the quality menu.
                stopCurrentWindow();
            }
        });
        
        // Config single window controller.
        singleWindowController.setCallback(new VoiceTalkControl.Callback()
        {
            @Override
            public void onTalkStarted(PlayWindow playWindow)
            {
                // Talk hides the quality menu and, when PTZ is active, only hides the PTZ panel,
                // so PTZ resumes its panel when talk stops.
                if (imageQualityController.isQualityMenuVisible())
                {
                    imageQualityController.hideQuality();
                }
                if (ptzController.isPtzActive())
                {
                    ptzController.setPtzPanelVisible(false);
                }
                
                /* Set audio playback state */
                if (playWindow.getChannel().isAudioOpen())
                {
                    playWindow.getWindowParam().setNeedAudioOpen(true);
                }
                
                // Close all windows' audio playback.
                windowManager.pauseAllAudio();
                
                // Update the sound state.
                audioController.setPlayWindow(playWindow);
                
                presenter.setSplitFrameVisible(false);
                setToolbarText(false, R.string.kLiveView);
            }
            
            @Override
            public void onTalkStopped(PlayWindow playWindow)
            {
                boolean liveInOne;
                // Deselects every window. It then restores whichever mode is still active: the PTZ
                // panel is shown again, or the split frame stays hidden for quality or zoom, or
                // the split frame follows LiveInOne otherwise.
                for (PlayWindow window : windowManager.getWindows())
                {
                    window.setSelected(false);
                }
                
                if (ptzController.isPtzActive())
                {
                    ptzController.setPtzPanelVisible(true);
                }
                else if (imageQualityController.isQualityMenuVisible()
                    || digitalZoomController.isEnlarged())
                {
                    presenter.setSplitFrameVisible(false);
                }
                else
                {
                    liveInOne =
                        getActivity().getIntent().getBooleanExtra("LiveInOne", false);
                    presenter.setSplitFrameVisible(!liveInOne);
                }
                
                // Rebinds the sound controller to the window that stopped talking.
                audioController.setPlayWindow(playWindow);
            }
        });
        
        // Config the digital zoom controller.
        digitalZoomController.setEnlargeListener(new EnlargeController.EnlargeListener()
        {
            @Override
            public void onEnlarge()
            {
                if (ptzController.isPtzActive())
                {
                    // Mirrors onPtzStart: the window mode saved by PTZ is handed to zoom before
                    // PTZ stops.
                    digitalZoomController.setSavedWindowMode(ptzController.getSavedWindowMode());
                    ptzController.stopPtz();
                }
                // Zooming hides the quality menu, hides the split frame and sets the digital zoom
                // title.
                if (imageQualityController.isQualityMenuVisible())
                {
                    imageQualityController.hideQuality();
                }
                
                presenter.setSplitFrameVisible(false);
                setToolbarText(false, R.string.kDigitalZooming);
            }
            
            @Override
            public void onRestore()
            {
                boolean liveInOne =
                    getActivity().getIntent().getBooleanExtra("LiveInOne", false);
                // Leaving zoom restores the split frame by LiveInOne and the live view title.
                presenter.setSplitFrameVisible(!liveInOne);
                setToolbarText(true, R.string.kLiveView);
            }
        });
        
    }
    
    /**
     * Colors the surface background and info text by selection state. Only a selection rebinds the
     * controllers, so after a deselect they still point at the last selected window.
     */
    public void setWindowSelected(boolean isSelected, PlayWindow window)
    {
        if (isSelected)
        {
            int selectedColor = getResources().getColor(R.color.window_selected_bg);
            int selectedColorTV = getResources().getColor(R.color.window_tv_selected_bg);
            window.getContainer().getWindowSurfaceViewBG().setBackgroundColor(selectedColor);
            window.getContainer().getWindowInfoText().setBackgroundColor(selectedColorTV);
            
            // Attach the selected window to every controller.
            toolbarController.setPlayer(window);
            windowSelectController.setPlayWindow(window);
            audioController.setPlayWindow(window);
            ptzController.setPlayer(window);
            imageQualityController.setPlayWindow(window);
            zoomController.updateAlarm(window);
            singleWindowController.setPlayWindow(window);
            digitalZoomController.attachPlayer(window);
        }
        else
        {
            int color = getResources().getColor(R.color.window_unselected_bg);
            int colorTV = getResources().getColor(R.color.window_tv_bg);
            window.getContainer().getWindowSurfaceViewBG().setBackgroundColor(color);
            window.getContainer().getWindowInfoText().setBackgroundColor(colorTV);
        }
    }
    
    /**
     * <p>根据给出的状态，更新布局</p>
     * 
     */
    private void updateLayout(boolean isFirstLogin)
    {
        boolean isLandscape = MyApplication.getInstance().getAppHelper().isLandscape();
        // When zoom is enlarged, setZoomArea on the selected surface is called with false and null
        // regions before the layout is measured again. This requires a selected window.
        if (digitalZoomController.isEnlarged())
        {
            PlayManager2.getLiveManager()
                .setZoomArea(windowManager.getSelectedWindow()
                    .getContainer()
                    .getSurfaceView(), false, null, null);
        }
        
        boolean isTitleShow = MyApplication.getInstance().getAppHelper().isLargeScreen();
        int heightTop = MyApplication.getInstance().getAppHelper().getContentTitleHeight();
        int heightBottom = MyApplication.getInstance().getAppHelper().getControlbarHeight();
        int heightCaptureBar = MyApplication.getInstance().getAppHelper().getToolbarHeight();
        
        Display display = getHostActivity().getWindowManager().getDefaultDisplay();
        int newHeight = 0;
        int newWidth = display.getWidth();
        
        // Content height depends on title visibility, taken from the large screen check, and on
        // orientation. Width and height are stored in the app helper for other code to read.
        newHeight = DeviceUtil.getContentHeight(getHostActivity(),
            isTitleShow,
            MyApplication.getInstance()
                .getAppHelper()
                .isLandscape());
        MyApplication.getInstance().getAppHelper().setWidthPixels(newWidth);
        MyApplication.getInstance().getAppHelper().setHeightPixels(newHeight);
        // Landscape sets the fullscreen flag, clears the force-not-fullscreen flag and uses the
        // landscape delete image; portrait swaps both.
        if (isLandscape)
        {// 需要横屏
            windowManager.setDeleteImage(presenter.getLandscapeDeleteImage());
            getHostActivity().getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getHostActivity().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            
            presenter.showLandscapeLayout();
        }
        else
        {
            windowManager.setDeleteImage(presenter.getDeleteImage());
            getHostActivity().getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getHostActivity().getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // In portrait, the title, capture bar and control bar share the screen with the
            // player. For example, a content height of 1700 with bars of 100, 120 and 150 leaves
            // 1330. Landscape keeps the full content height.
            newHeight =
                newHeight - heightTop - heightCaptureBar - heightBottom;
            
            presenter.showPortraitLayout();
        }
        
        presenter.refreshControlVisibility();
        
        presenter.selectWindowModeView();
        // Stored after both branches, so landscape stores the unreduced height.
        MyApplication.getInstance().getAppHelper().setPlayerHeight(newHeight);

        presenter.updatePageCount(windowManager.getPlayWindowIndex());
        
        // Reapplies the active mode to the freshly shown layout; the PTZ margin and quality
        // selection are refreshed after it.
        refreshToolbarState();
        
        ptzController.resetLayoutMargin();
        
        imageQualityController.refreshQualitySelection();
    }
    
    /**
     * Applies one mode in priority order: PTZ, then the quality menu, then zoom, else plain live
     * view. Only the first active mode is restored and the others are hidden. For example, with
     * PTZ active and the quality menu visible, quality is hidden and the title reads PTZ control.
     */
    private void refreshToolbarState()
    {
        if (ptzController.isPtzActive())
        {
            ptzController.setPtzPanelVisible(true);
            ptzController.setAutoSelected(ptzController.isAutoActive());
            
            boolean focalActive = ptzController.isFocalActive();
            boolean focusActive = ptzController.isFocusActive();
            boolean apertureActive = ptzController.isApertureActive();
            boolean presetActive = ptzController.isPresetActive();
            
            ptzController.setFocalLengthVisible(focalActive);
            ptzController.setFocusVisible(focusActive);
            ptzController.setApertureVisible(apertureActive);
            ptzController.setPresetVisible(presetActive);
            
            // With no PTZ sub-panel open, the PTZ popup is hidden while the PTZ panel stays
            // visible.
            if (!focalActive && !focusActive && !apertureActive && !presetActive)
            {
                ptzController.hidePtzPopup();
            }
            
            imageQualityController.hideQuality();
            presenter.setSplitFrameVisible(false);
            setToolbarText(false, R.string.kPtzControl);
        }
        else if (imageQualityController.isQualityMenuVisible())
        {
            imageQualityController.showQuality();
            ptzController.setPtzPanelVisible(false);
            presenter.setSplitFrameVisible(false);
            setToolbarText(false, R.string.kImageQuality);
        }
        else if (digitalZoomController.isEnlarged())
        {
            imageQualityController.hideQuality();
            ptzController.setPtzPanelVisible(false);
            presenter.setSplitFrameVisible(false);
            setToolbarText(false, R.string.kDigitalZooming);
        }
        else
        {
            ptzController.setPtzPanelVisible(false);
            imageQualityController.hideQuality();
            // Plain live view takes the split frame state from the window controller rather than
            // from the LiveInOne extra.
            presenter.setSplitFrameVisible(windowManager.isSplitFrameVisible());
            setToolbarText(true, R.string.kLiveView);
        }
    }
    
    /**
     * Requires a selected window with a channel. If it is recording, the presenter's popup is set
     * for it before playback restarts with the true flag, and then the quality menu reopens.
     */
    private void stopCurrentWindow()
    {
        PlayWindow selectedWindow = windowManager.getSelectedWindow();
        if (selectedWindow.getChannel().isRecording())
        {
            presenter.setPopupWindow(selectedWindow);
        }
        
        windowManager.startPlayback(selectedWindow, selectedWindow.getDevice(), true);
        imageQualityController.showQuality();
    }
    
    /**
     * visible doubles as the first start flag; resumeLive clears it after the first load.
     */
    public void setFirstStart(boolean isFirstStart)
    {
        this.visible = isFirstStart;
    }
    
    public boolean stopTask()
    {
        return visible;
    }
    
    /**
     * Safe to call before the controllers exist, because a null window controller is skipped.
     */
    public void releaseWindows()
    {
        if (windowManager != null)
        {
            windowManager.stopAllPlaying();
        }
    }
    
    /**
     * Activating reselects the window mode view, refreshes the page count and shows the window
     * group's current page; deactivating stops every window. Both paths need presenter and
     * windowManager, which exist only after onCreateView.
     */
    public void setLiveActive(boolean active)
    {
        if (active)
        {
            presenter.selectWindowModeView();
            
            presenter.updatePageCount(windowManager.getPlayWindowIndex());
            windowManager.showPage(presenter.getWindowGroup()
                .getCurrentPage());
        }
        else
        {
            windowManager.stopAllWindows();
        }
    }
    
    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }
    
    public boolean isPaused()
    {
        return paused;
    }
    
    public LiveWindowController getWindowController()
    {
        return windowManager;
    }
    
    /**
     * Only ACTION_DOWN triggers a refresh, so a whole gesture refreshes once. Nothing happens
     * while the inherited listener is null.
     */
    public void onTouchEvent(MotionEvent event)
    {
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            listener.onRefresh();
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        Logger.debug(TAG, "onHiddenChanged, hidden=" + hidden);
        
        // A null window list skips the pause or resume entirely.
        if (windowManager.getWindows() == null)
        {
            return;
        }
        
        if (hidden)
        {
            pauseLive();
        }
        else
        {
            resumeLive();
        }
    }
    
    private void resumeLive()
    {
        // The first resume after creation loads the argument camera, or does nothing if that
        // camera is null. Every later resume reactivates the current page instead.
        if (stopTask())
        {
            setFirstStart(false);
            Logger.debug(TAG, "isFirstOnStart false");
            if (null != camera)
            {
                loadCamera(camera);
            }
        }
        else
        {
            setLiveActive(true);
        }
    }
    
    private void pauseLive()
    {
        setLiveActive(false);
    }
    
    /**
     * The window mode view and page count are set before the camera change, and the current window
     * is reset last.
     */
    public void loadCamera(Camera camera)
    {
        presenter.selectWindowModeView();
        
        presenter.updatePageCount(windowManager.getPlayWindowIndex());
        windowManager.changeCamera(camera);
        windowManager.resetCurrentWindow();
    }
    
    /**
     * Hides the image quality menu when it is visible. onWindowStop calls it together with stopPtz
     * and stopZoom for the selected window.
     */
    public void stopDigitalZoom()
    {
        if (imageQualityController.isQualityMenuVisible())
        {
            imageQualityController.hideQuality();
        }
    }
    
    /**
     * Each stop helper checks its mode first, so calling it when nothing is active does nothing.
     */
    public void stopPtz()
    {
        if (ptzController.isPtzActive())
        {
            ptzController.stopPtz();
        }
    }
    
    public void stopZoom()
    {
        if (digitalZoomController.isEnlarged())
        {
            digitalZoomController.exitEnlarge();
        }
    }
    
    /**
     * Marks the channel as not recording, repaints the record frame, and clears the record item in
     * both toolbars so portrait and landscape agree. Requires a non-null channel.
     */
    public void stopRecording(PlayWindow playWindow)
    {
        // 设置为未录像，并UI相应
        playWindow.getChannel().setRecording(false);
        windowManager.updateRecordFrame(playWindow);
        presenter.getPortraitToolbar().setItemSelected(Toolbar.ActionType.RECORD, false);
        presenter.getLandscapeToolbar().setItemSelected(Toolbar.ActionType.RECORD, false);
    }
    
    /**
     * Ends voice talk on the window; onWindowStop calls this for selected windows.
     */
    public void onWindowRecordStop(PlayWindow playWindow)
    {
        singleWindowController.endTalk(playWindow);
    }
    
    /**
     * Writes the title into the landscape or the portrait title view, chosen by the current
     * orientation.
     */
    public void setToolbarText(boolean isInPreview, int stringId)
    {
        if (MyApplication.getInstance()
            .getAppHelper()
            .isLandscape())
        {
            presenter.getLandscapeTitleText()
                .setText(stringId);
        }
        else
        {
            presenter.getTitleText()
                .setText(stringId);
        }
    }
    
    /**
     * Returns the flag from the most recently created fragment, since the field is static.
     */
    public static boolean isHandleNewLiveUi()
    {
        return handleNewLiveUi;
    }
    
    public void setLiveListener(LiveActionListener liveView)
    {
        this.liveView = liveView;
    }
    
    public LiveActionListener getLiveView()
    {
        return liveView;
    }
    
    /**
     * Returns the selected window's camera, not the argument camera, and requires a selected
     * window.
     */
    public Camera getCamera()
    {
        return windowManager.getSelectedWindow()
            .getCamera();
    }
    
    /**
     * Casts the host to PreviewPlaybackHomeActivity, so it works only inside that activity, and
     * returns its remove button.
     */
    public ImageView getPreviewImageView(){
        return ((PreviewPlaybackHomeActivity)getHostActivity()).getRemoveButton();
    }
}
