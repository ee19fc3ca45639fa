/*
 * Playback screen for one camera, assembled from title bar, video window group, time bar, two
 * speed bars and toolbar layouts, four of which are driven by their own controllers. onCreateView
 * inflates the pieces, creates the controllers and calls updateLayout, which re-parents the pieces
 * into the root for portrait or landscape; in landscape the inherited idle timer hides and shows
 * the overlays through the pauseTask and resumeTask overrides. Playback pauses and resumes with
 * the lifecycle and with hiding, restarting from PlaybackState.timeMillis or the channel's current
 * time. refresh stops playback and opens a search screen with request code 200, whose result
 * onActivityResult plays, while broadcast actions toggle toolbar buttons or stop audio.
 */
package com.pelnezo.ivms8700.playback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.live.bean.BaseChannel;
import com.pelnezo.ivms8700.live.listener.LiveActionListener;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.newinterface.PreviewPlaybackHomeActivity;
import com.pelnezo.ivms8700.resource.newinterface.callback.Refreshable;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ScreenConfigurer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.ToolbarContainer;

import java.util.Calendar;

public class PlaybackFragment extends BasePlaybackFragment implements View.OnClickListener, Refreshable {
	private static final String TAG = PlaybackFragment.class.getSimpleName();
	
	private Camera camera;
	private Activity activity;
	private LiveActionListener liveListener;

	private RelativeLayout rootLayout;
	private RelativeLayout topLayout;
	private FrameLayout windowGroupLayout;
	private LinearLayout speedLayout;
	private FrameLayout timebarLayout;
	private ToolbarContainer toolbarContainer;
	private LinearLayout speedLayoutLandscape;

	private TitleBarController topController;
	private PlaybackController windowController;
	private TimeBarController speedController;
	private ToolbarController toolbarController;
	private Handler handler = new Handler();
	
	private boolean playbackFlag = false;
	private boolean landscape = false;

	/**
	 * One-shot flags: when true, the next pausePlayback or resumePlayback clears the flag and
	 * returns without acting.
	 */
	private boolean skipPause = false;
	private boolean skipResume = false;
	
	/**
	 * Audio state captured in pausePlayback and passed to every playItem call, so audio comes back
	 * as it was.
	 */
	private boolean audioWasOpen = false;

	/**
	 * Static, set from the arguments in onCreateView; when true, layoutPortrait leaves the title
	 * bar out of the portrait layout.
	 */
	private static boolean handleNewLivePlaybackUi;

	private static boolean showChooseNotice;

	/**
	 * Returns a new fragment. Its arguments are read in onCreateView. The two flags are then copied
	 * into static fields, so every reader sees the values from the last view created.
	 */
	public synchronized static PlaybackFragment newInstance(Camera camera, boolean handleNewLivePlaybackUi, boolean showChooseNotice) {
		PlaybackFragment instance = new PlaybackFragment();
		Bundle args = new Bundle();
		args.putSerializable("Camera", camera);
		args.putBoolean("HandleNewLivePlaybackUI", handleNewLivePlaybackUi);
		args.putBoolean("ShowChooseNotice", showChooseNotice);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Reflects the arguments of the most recently created view, not of any particular instance.
	 */
	public static boolean isShowChooseNotice() {
		return showChooseNotice;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		Logger.info(TAG, "onHiddenChanged, hidden=" + hidden);
		// The host's right button is shown only while this fragment is visible.
		if (activity instanceof PreviewPlaybackHomeActivity) {
			final int visible = hidden ? View.GONE : View.VISIBLE;
			((PreviewPlaybackHomeActivity)activity).setRightButtonVisibility(visible);
		}
		if (hidden) {// 隐藏，暂停
			// The surface view is hidden and playback paused while hidden; showing again goes
			// through resumePlayback, so a pending skipResume is consumed there.
			getPlayerView().getContainer().getSurfaceView().setVisibility(View.INVISIBLE);
			pausePlayback();
		} else {// 显示，恢复回放
			resumePlayback();
		}
	}

	// 加载
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	// 创建
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.info(TAG, "onCreate");
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.playback_fragment, container, false);
		// The field initializer already creates a receiver, so this branch only runs after
		// onDestroy has set the field to null.
		if (toolbarReceiver == null) {
			toolbarReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context contxt, Intent intent) {
					if (Md5Util.isBlank(intent.getAction())) {
						return;
					}
					if (intent.getAction().equals("com.pelnezo.ivms8700.phone_state")) {
						if (toolbarController != null)
							toolbarController.getSoundController().stopAudio();
					} else if (intent.getAction().equals("com.pelnezo.ivms8700.playback_toolbar_enable")) {
						if (toolbarController != null)
							toolbarController.enableAllButtons();
					} else if (intent.getAction().equals("com.pelnezo.ivms8700.playback_toolbar_unable")) {
						if (toolbarController != null)
							toolbarController.disableAllButtons();
					}
				}
			};
		}
		// One receiver is registered under three separate filters, one per action; onDestroy
		// unregisters it once.
		getHostActivity().registerReceiver(toolbarReceiver,
				new IntentFilter("com.pelnezo.ivms8700.phone_state"));
		getHostActivity().registerReceiver(toolbarReceiver,
				new IntentFilter("com.pelnezo.ivms8700.playback_toolbar_enable"));
		getHostActivity().registerReceiver(toolbarReceiver,
				new IntentFilter("com.pelnezo.ivms8700.playback_toolbar_unable"));
		
		setListener(listener);
		Bundle args = getArguments();
		if (args != null) {
			camera = (Camera) args.get("Camera");
			handleNewLivePlaybackUi = args.getBoolean("HandleNewLivePlaybackUI", false);
			showChooseNotice = args.getBoolean("ShowChooseNotice", false);
		}
		// Default playback time is the start of today in local time: at 14:35:20.500 the fields
		// become 00:00:00.000 of the same date.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		PlaybackState.timeMillis = c.getTimeInMillis();

		// Order matters: initViews must create the layouts before the controllers that wrap them,
		// and updateLayout needs all four controllers.
		ScreenConfigurer.configureScreen(getHostActivity(), false);

		initViews(inflater);
		topController = new TitleBarController(this, topLayout);
		windowController = new PlaybackController(this, windowGroupLayout, camera);
		speedController = new TimeBarController(this, timebarLayout, false);
		toolbarController = new ToolbarController(this, toolbarContainer);

		// force=true skips updateToolbarVisibility on first layout.
		updateLayout(true);
		
		// Toolbar buttons stay disabled until an enable broadcast arrives.
		toolbarController.disableAllButtons();
		bindCamera(camera);

		return rootLayout;
	}

	/**
	 * 触摸关注点
	 */
	public void dispatchTouch(MotionEvent event) {
		// Only presses count; the default listener restarts the inherited idle countdown so
		// overlays stay visible while the user touches the screen.
		if(listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			listener.onRefresh();
		}
	}

	// 初始化
	private void initViews(LayoutInflater inflater) {

		if (activity instanceof PreviewPlaybackHomeActivity) {
			((PreviewPlaybackHomeActivity) activity)
					.setRightButtonVisibility(View.VISIBLE);
		}

		// Pieces are inflated without a parent; layoutPortrait and layoutLandscape add them to
		// rootLayout later.
		topLayout = (RelativeLayout) inflater.inflate(R.layout.playback_top_layout, null);
		View titleBack = topLayout.findViewById(R.id.title_back);
		View rightButton = topLayout.findViewById(R.id.playback_right_button);
		titleBack.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		windowGroupLayout = (FrameLayout) inflater.inflate(R.layout.playback_window_group_layout, null);

		speedLayout = (LinearLayout) inflater.inflate(R.layout.playback_speed_layout, null);
		timebarLayout = (FrameLayout) inflater.inflate(R.layout.playback_timebar_layout, null);

		toolbarContainer = (ToolbarContainer) inflater.inflate(R.layout.toolbar_container, null);
		speedLayoutLandscape = (LinearLayout) inflater.inflate(R.layout.playback_speed_layout_landscape, null);
		
		// Returning true consumes touches on the overlay bars, so taps on them do not reach the
		// views underneath.
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
		topLayout.setOnTouchListener(listener);
		speedLayout.setOnTouchListener(listener);
		timebarLayout.setOnTouchListener(listener);
		toolbarContainer.setOnTouchListener(listener);

	}

	// 横竖屏切换
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// setAudioForAll is called with true before the base class updates the timer and the
		// layout is rebuilt, and with false afterwards.
		windowController.setAudioForAll(true);
		
		super.onConfigurationChanged(newConfig);

		updateLayout(false);
		windowController.setAudioForAll(false);
		
	}

	private void updateLayout(boolean force) {
		toolbarController.getEnlargeController().refreshZoom();

		// Sizes come from the app helper; the computed width and height are written back to it for
		// other code to read.
		boolean statusVisible = MyApplication.getInstance().getAppHelper().isLargeScreen();
		int topH = MyApplication.getInstance().getAppHelper().getContentTitleHeight();
		int toolH = MyApplication.getInstance().getAppHelper().getToolbarHeight();
		int bottomH = MyApplication.getInstance().getAppHelper().getControlbarHeight();
		int w = getHostActivity().getWindowManager().getDefaultDisplay().getWidth();
		int h = DeviceUtil.getContentHeight(getHostActivity(), statusVisible,
				MyApplication.getInstance().getAppHelper().isLandscape());
		
		MyApplication.getInstance().getAppHelper().setWidthPixels(w);
		MyApplication.getInstance().getAppHelper().setHeightPixels(h);
		boolean landscapeMode = MyApplication.getInstance().getAppHelper().isLandscape();
		// Landscape keeps the full content height and goes fullscreen with a transparent time bar
		// background (color 0).
		if (landscapeMode) {
			getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			View timeBar = timebarLayout.findViewById(R.id.playback_timebar);
			timeBar.setBackgroundColor(0);
			layoutLandscape();
		} else {
			// Portrait player height excludes title, toolbar and control bar: content 1800 with
			// heights 150, 120 and 100 leaves 1430. Color -1 is opaque white.
			h = h - topH - toolH - bottomH;
			getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View timeBar = timebarLayout.findViewById(R.id.playback_timebar);
			timeBar.setBackgroundColor(-1);
			layoutPortrait();
		}
		MyApplication.getInstance().getAppHelper().setPlayerHeight(h);

		topController.setLandscapeLayout(landscapeMode);
		speedController.setLandscape(landscapeMode);
		toolbarController.setLandscapeMode(landscapeMode);
		toolbarController.updateToolbar(getPlayerView());

		// On a configuration change, overlays are reset to their visible state through
		// updateToolbarVisibility.
		if (!force) {
			updateToolbarVisibility();
		}
		windowController.setBlackBackground(landscapeMode);
		windowController.refreshWindowMode();
	}

	public void layoutPortrait() {
		// Each piece is removed before re-adding with new params, because adding a view that still
		// has a parent throws.
		rootLayout.removeView(toolbarContainer);
		RelativeLayout.LayoutParams parallelParam = // 工具条布局
		new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		parallelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(toolbarContainer, parallelParam);
		
		// Both speed bars are removed so only the portrait one is present; it shares the time
		// bar's slot above the toolbar.
		rootLayout.removeView(speedLayout);
		rootLayout.removeView(speedLayoutLandscape);
		parallelParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.playback_timebar_height));
		parallelParam.addRule(RelativeLayout.ABOVE, toolbarContainer.getId());
		rootLayout.addView(speedLayout, parallelParam);
		
		rootLayout.removeView(timebarLayout);
		parallelParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.playback_timebar_height));
		parallelParam.addRule(RelativeLayout.ABOVE, toolbarContainer.getId());
		rootLayout.addView(timebarLayout, parallelParam);

		RelativeLayout.LayoutParams linearParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearParam.addRule(RelativeLayout.ABOVE, timebarLayout.getId());
		// The window group is never removed: if it is already a child only its params change,
		// keeping its playback views attached.
		boolean empty = true;
		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			boolean switcherEqual = rootLayout.getChildAt(i).equals(windowGroupLayout);
			if (switcherEqual) {
				empty = false;
			}
		}
		rootLayout.removeView(topLayout);
		// With the new live-playback UI the title bar is not re-added, so the window group fills
		// down from the top with no margin.
		if (!handleNewLivePlaybackUi) {
			parallelParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
					(int)getResources().getDimension(R.dimen.head_height));
			parallelParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rootLayout.addView(topLayout, parallelParam);

			linearParam.addRule(RelativeLayout.BELOW, topLayout.getId());
			linearParam.bottomMargin = com.framework.util.DensityUtil.dip2px(activity, 30);
		}
		if (empty) {
			rootLayout.addView(windowGroupLayout, linearParam);
		} else {
			windowGroupLayout.setLayoutParams(linearParam);
		}
	}

	public void layoutLandscape() {
		// The window group fills the whole root; pieces added after it are drawn over it as
		// overlays.
		RelativeLayout.LayoutParams linearParam = // 这个布局还是和工具条重合。。。
		new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		boolean empty = true;
		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			boolean switcherEqual = rootLayout.getChildAt(i).equals(windowGroupLayout);
			if (switcherEqual) {
				empty = false;
			}
		}
		if (empty) {
			rootLayout.addView(windowGroupLayout, linearParam);
		} else {
			windowGroupLayout.setLayoutParams(linearParam);
		}
		
		rootLayout.removeView(topLayout);
		linearParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.head_height2));
		linearParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Title bar at the top, time bar directly below it, toolbar at the bottom, landscape speed
		// bar on the right above the toolbar.
		rootLayout.addView(topLayout, linearParam);
		
		rootLayout.removeView(timebarLayout);
		linearParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.playback_timebar_height_landscape));
		linearParam.addRule(RelativeLayout.BELOW, topLayout.getId());
		rootLayout.addView(timebarLayout, linearParam);
		
		rootLayout.removeView(toolbarContainer);
		RelativeLayout.LayoutParams parallelParam = // 工具条布局
		new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				(int)getResources().getDimension(R.dimen.toolbar_height));
		parallelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(toolbarContainer, parallelParam);
		
		rootLayout.removeView(speedLayout);
		rootLayout.removeView(speedLayoutLandscape);
		parallelParam = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.playback_speedbar_width_landscape), 
				LayoutParams.WRAP_CONTENT);
		parallelParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parallelParam.addRule(RelativeLayout.ABOVE, toolbarContainer.getId());
		rootLayout.addView(speedLayoutLandscape, parallelParam);

	}

	// 显示标题栏和工具条，速度条隐藏
	private void updateToolbarVisibility() {
		topController.setTitleFrameVisible(true);
		toolbarContainer.setVisibility(View.VISIBLE);
		// Uses the landscape field set by setLandscape, not the app helper; both speed bars end up
		// invisible in either case, and the time bar shows only when the field is false.
		if (landscape) {
			timebarLayout.setVisibility(View.INVISIBLE);
			speedLayout.setVisibility(View.INVISIBLE);
			speedLayoutLandscape.setVisibility(View.INVISIBLE);
		} else {
			timebarLayout.setVisibility(View.VISIBLE);
			speedLayout.setVisibility(View.INVISIBLE);
			speedLayoutLandscape.setVisibility(View.INVISIBLE);
		}
	}

	// 设置横竖屏
	public void setLandscape(boolean flag) {
		this.landscape = flag;
		updateToolbarVisibility();
		topController.updateTitle((Toolbar.ActionType) null);
	}

	@Override
	protected void resumeTask() {
		// Only acts in landscape; in portrait taskRunning is left unchanged and overlays are not
		// touched.
		if(MyApplication.getInstance().getAppHelper().isLandscape()) {
			updateToolbarVisibility();
			super.resumeTask();
		}
	}

	@Override
	protected void pauseTask() {
		
		// In landscape the idle timeout hides title frame, time bar, landscape speed bar and
		// toolbar; in portrait nothing is hidden and taskRunning stays as it was.
		if(MyApplication.getInstance().getAppHelper().isLandscape()) {
			topController.setTitleFrameVisible(false);
			timebarLayout.setVisibility(View.INVISIBLE);
			speedLayoutLandscape.setVisibility(View.INVISIBLE);
			toolbarContainer.setVisibility(View.INVISIBLE);
			super.pauseTask();
		}
	}

	@Override
	public void onStart() {
		Logger.info(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Logger.info(TAG, "onResume");
		// super runs first so the base class can start the idle timer; a hidden fragment waits for
		// onHiddenChanged to resume.
		super.onResume();

		if (isHidden()) {
			Logger.info(TAG, "state is Hidden, not resume.");
			return;
		}

		resumePlayback();
	}

	/**
	 * 使用PlaybackController恢复回放<br/>
	 * 恢复播放
	 */
	private void resumePlayback() {
		// Set by refresh so that returning from the search screen does not replay here;
		// onActivityResult, delivered before onResume, starts playback instead.
		if (skipResume) {
			skipResume = false;
			return;
		}
		// Without the required capability flag on the camera a toast is shown and nothing plays.
		if ((camera != null) && !DeviceUtil.containsFlagTwo(camera.getUserCapability())) {
			ToastUtil.showShortToast(activity, R.string.no_permission);
			return;
		}

		// Resumes at the channel's current playback time if the selected window has a channel,
		// otherwise at the stored time.
		long time = PlaybackState.timeMillis;
		if (getPlayerView().getChannel() != null)
			time = getPlayerView().getChannel().getCurrentPlaybackTime();
		windowController.playItem(getPlayerView(), time, audioWasOpen);
	}

	public void refreshPlayback() {
		resumePlayback();
	}

	@Override
	public void onPause() {
		Logger.info(TAG, "onPause");
		super.onPause();
		pausePlayback();
	}

	/**
	 * 使用PlaybackController暂停回放<br/>
	 */
	private void pausePlayback() {
		// The audio state is recorded even when the pause itself is skipped.
		if (getPlayerView() != null && getPlayerView().getChannel() != null) {
			audioWasOpen = getPlayerView().getChannel().isAudioOpen();
		}

		if (skipPause) {
			skipPause = false;
			return;
		}
		windowController.setPlayingFocus(false);
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy");
		// super first stops the timer and restores the keyguard; the receiver field is nulled so a
		// later onCreateView registers a fresh one.
		super.onDestroy();
		releasePlayback();
		if (null != toolbarReceiver) {
			getHostActivity().unregisterReceiver(toolbarReceiver);
			toolbarReceiver = null;
		}
	}

	@Override
	public void onDestroyView() {
		if (activity instanceof PreviewPlaybackHomeActivity) {
			((PreviewPlaybackHomeActivity) activity)
					.setRightButtonVisibility(View.GONE);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.info(TAG, "onDetach");
		// Also reached from onDestroy; the null check on windowController covers the case where no
		// view was ever created.
		releasePlayback();
		if (camera != null) {
			// Tells other screens, under the app's broadcast permission, that this camera's status
			// should be refreshed.
			Intent intent = new Intent("com.pelnezo.ivms8700.camera_status_refresh");
			intent.putExtra("Camera", camera);
			getHostActivity().sendBroadcast(intent, MyApplication.BROADCAST_PERMISSION);
		}
	}

	/**
	 * 使用PlaybackController释放回放<br/>
	 * 关闭回放通道<br/>
	 */
	private void releasePlayback() {
		if (windowController != null) {
			// The playback manager's finish and progress listeners are cleared so they no longer
			// call into this screen, then the shared record info and PlaybackState are reset.
			windowController.pauseAllItems(true);
			PlayManager2.getPlaybackManager().setFinishListener(null);
			PlayManager2.getPlaybackManager().setProgressListener(null);
		}
		SessionState.getInstance().clearRecordInfo();
		PlaybackState.reset();
	}

	@Override
	/**
	 * 接受回放搜索返回值
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info(TAG, "fragment onActivityResult");
		// Request code 200 is the one refresh uses; an OK result with null data starts nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == 200) {
			Logger.info(TAG, "onActivityResult:RESULT_OK");
			if (data != null) {
				// Missing extras fall back to the current time, 1 and 0; the values are stored in
				// PlaybackState, the time bar is moved and the selected window plays from that
				// time.
				long recordTime = data.getLongExtra(
						"play_back_time",
						System.currentTimeMillis());
				int recordType = data.getIntExtra(
						"play_back_medium",
						1);
				int medium = data.getIntExtra(
						"play_back_guid_index", 0);

				PlaybackState.recordType = recordType;
				PlaybackState.medium = medium;
				PlaybackState.timeMillis = recordTime;
				speedController.setCurrentTime(recordTime);
				windowController.playItem(getPlayerView(), recordTime,
						audioWasOpen);
			}
		}
		// On cancel the selected window replays from the stored time, since refresh stopped all
		// items before leaving.
		if (resultCode == Activity.RESULT_CANCELED && requestCode == 200) {
			Logger.info(TAG, "onActivityResult:RESULT_CANCELED");

			windowController.playItem(getPlayerView(),
					PlaybackState.timeMillis, audioWasOpen);
		}
	}

	public void setCamera(Camera camera) {
	    
	    // Only the controller switches camera; the camera field used for the permission check and
	    // onDetach broadcast is unchanged.
	    windowController.changeCamera(camera);
	}

	public static boolean isHandleNewLivePlaybackUi() {
		return handleNewLivePlaybackUi;
	}

	public boolean getPlaybackFlag() {
		return playbackFlag;
	}

	public void setPlaybackFlag(boolean playbackFlag) {
		this.playbackFlag = playbackFlag;
	}

	public boolean isLandscape() {
		return landscape;
	}
	
	/**
	 * Requires onCreateView to have created windowController; earlier calls fail.
	 */
	public PlayWindow getPlayerView() {
		return windowController.getSelectedWindow();
	}

	public TitleBarController getTopController() {
		return topController;
	}

	public PlaybackController getWindowController() {
		return windowController;
	}

	public TimeBarController getSpeedController() {
		return speedController;
	}

	public ToolbarController getToolbarController() {
		return toolbarController;
	}

	public void setSkipResume(boolean skipResume) {
		this.skipResume = skipResume;
	}
	
	public Camera getCamera() {
    	// Returns the selected window's camera, which can differ from the camera field after
    	// setCamera.
    	return getPlayerView().getCamera();
    }
	
	public void bindCamera(Camera camera) {
		// The old channel is cleared before the camera is attached, so the window does not keep a
		// channel from a previous camera.
		getPlayerView().setChannel((BaseChannel) null);
		getPlayerView().setCamera(camera);
	}
	
	   @Override
       public void refresh() {
    
               // Stops every window, remembers the last record position for the search screen, and
               // marks the next resume to be skipped before opening it.
               windowController.stopAllItems(true);
               String recordPos = windowController.getLastRecordPos();
               
            setSkipResume(true);
            Intent intent = new Intent(getHostActivity(), PlaybackSearchActivity.class);
            intent.putExtra("play_back_RecordPos", recordPos);
            startActivityForResult(intent,
                                    200);
               
    }

	public LiveActionListener getLiveListener() {
		return liveListener;
	}

	public void setLiveListener(LiveActionListener liveListener) {
		this.liveListener = liveListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The right button opens the search screen; the back button finishes the host activity.
		case R.id.playback_right_button:
			        refresh();
			break;

		case R.id.title_back:
			activity.finish();
			break;
		}
	}

	/**
	 * Handles the three registered actions: phone_state stops audio, and the enable/unable actions
	 * switch all toolbar buttons; the null checks cover broadcasts arriving before the toolbar
	 * controller exists.
	 */
	private BroadcastReceiver toolbarReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context contxt, Intent intent) {
			if (Md5Util.isBlank(intent.getAction())) {
				return;
			}
			if (intent.getAction().equals("com.pelnezo.ivms8700.phone_state")) { // 有电话
				if (toolbarController != null)
					toolbarController.getSoundController().stopAudio();
			} else if (intent.getAction().equals("com.pelnezo.ivms8700.playback_toolbar_enable")) {
				if (toolbarController != null)
					toolbarController.enableAllButtons();
			} else if (intent.getAction().equals("com.pelnezo.ivms8700.playback_toolbar_unable")) {
				if (toolbarController != null)
					toolbarController.disableAllButtons();
			}

		}

	};
}
