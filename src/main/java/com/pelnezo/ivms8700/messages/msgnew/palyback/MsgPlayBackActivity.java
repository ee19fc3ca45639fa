/*
 * Runs the playback screen. It inflates separate top, window, time bar, speed and toolbar layouts,
 * hands them to four controllers, and places them in one RelativeLayout with a different
 * arrangement for portrait and landscape. Start time and medium are shared through static fields
 * on PlaybackState: set to today's midnight on create, replaced by a picker result, and reset in
 * finish. Lifecycle callbacks save the audio state and restart playback on the selected window.
 * Broadcasts for phone state and toolbar enable/disable are forwarded to the toolbar controller.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.playback.PlayBaseAcitvity;
import com.pelnezo.ivms8700.playback.PlaybackState;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ScreenConfigurer;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.ToolbarContainer;

import java.util.Calendar;

/**
 * 回放
 */
public class MsgPlayBackActivity extends PlayBaseAcitvity {
	private RelativeLayout rootLayout;
	private LinearLayout speedLayoutLandscape;

	/**
	 * Saved from the selected channel in onPause and passed back in each startPlayback call, so
	 * audio stays on across pause and resume.
	 */
	private boolean audioOpen = false;
	/**
	 * One-shot flag: it makes the next onPause skip deselecting the window, then resets to false.
	 */
	private boolean ignorePause = false;
	/**
	 * One-shot flag: it makes the next onResume skip restarting playback, then resets to false.
	 */
	private boolean skipResume = false;
	private RelativeLayout topLayout;
	private LinearLayout speedLayout;
	private FrameLayout timebarLayout;
	private ToolbarContainer toolbarContainer;

	private FrameLayout windowGroup;
	private PlaybackWindowController windowController;
	private PlaybackTitleBar topBarController;
	private TimeBarController timebarController;
	private PlaybackToolbarController toolbarController;

	private LayoutInflater inflater;
	/**
	 * When true, updateToolbarVisibility hides the time bar.
	 */
	private boolean speedMode = false;
	private Handler uiHandler = new Handler();

	/**
	 * 处理电话状态和工具栏启用/禁用广播
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A blank action is ignored. The receiver is registered in onCreate before the
			// controllers exist, so every branch checks toolbarController for null.
			if (Md5Util.isBlank(intent.getAction()))
				return;
			if (intent.getAction()
					.equals("com.pelnezo.ivms8700.phone_state")) {
				if (toolbarController != null) {
					toolbarController.getStatusController()
							.stopAudio();
				}
			} else if (intent
					.getAction()
					.equals("com.pelnezo.ivms8700.playback_toolbar_enable")) {
				if (toolbarController != null) {
					toolbarController.playPauseStart();
				}
			} else if (intent
					.getAction()
					.equals("com.pelnezo.ivms8700.playback_toolbar_unable")) {
				if (toolbarController != null) {
					toolbarController.playPauseStop();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_activity);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnezo.ivms8700.phone_state");
		filter.addAction("com.pelnezo.ivms8700.playback_toolbar_enable");
		filter.addAction("com.pelnezo.ivms8700.playback_toolbar_unable");
		// Registered here and unregistered in onDestroy.
		registerReceiver(stateReceiver, filter);

		setRefreshListener(refreshListener);

		// The default start time is midnight today in local time. For example, 14:35:12.480 today
		// becomes 00:00:00.000 today.
		Calendar mycalendar = Calendar.getInstance();// 获取当前日期
		mycalendar.set(Calendar.HOUR_OF_DAY, 0);// 重置小时
		mycalendar.set(Calendar.MINUTE, 0);// 重置分钟
		mycalendar.set(Calendar.SECOND, 0);// 重置秒
		mycalendar.set(Calendar.MILLISECOND, 0);// 重置毫秒
		PlaybackState.timeMillis = mycalendar.getTimeInMillis();

		ScreenConfigurer.configureScreen(this, false);

		rootLayout = (RelativeLayout) findViewById(R.id.rl_playback_rootview);

		inflater = getLayoutInflater();
		// Must run before the controllers are built, because each controller is given one of the
		// layouts inflated here.
		inflateLayouts(inflater);

		topBarController = new PlaybackTitleBar(this, topLayout);
		windowController = new PlaybackWindowController(this, windowGroup);
		timebarController = new TimeBarController(this, timebarLayout);
		toolbarController = new PlaybackToolbarController(this,
				toolbarContainer);
		// Needs all four controllers already built, because applyLayout begins with
		// toolbarController.getEnlargeController().
		applyLayout(true);
		// 播放和暂停都没有状态 默认停止
		toolbarController.playPauseStop();

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every ACTION_DOWN anywhere on the screen calls onRefresh first. The event is then
		// dispatched normally, so views still receive it.
		if (refreshListener != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				refreshListener.onRefresh();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 分别xml生成
	 *
	 * @param inflater
	 */
	private void inflateLayouts(LayoutInflater inflater) {

		// Inflated with no parent; their layout params are set when startIdleTimer or
		// stopIdleTimer adds them to rootLayout.
		topLayout = (RelativeLayout) inflater.inflate(
				R.layout.playback_top_layout, null);
		windowGroup = (FrameLayout) inflater.inflate(
				R.layout.playback_window_group_layout, null);
		speedLayout = (LinearLayout) inflater.inflate(
				R.layout.playback_speed_layout, null);
		timebarLayout = (FrameLayout) inflater.inflate(
				R.layout.playback_timebar_layout, null);
		toolbarContainer = (ToolbarContainer) inflater.inflate(
				R.layout.toolbar_container, null);
		speedLayoutLandscape = (LinearLayout) inflater.inflate(
				R.layout.playback_speed_layout_landscape, null);

		// Returning true consumes every touch on these bars, so the touch ends there and is not
		// passed on to the views behind them.
		View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 拦截点击事件
				return true;
			}
		};
		topLayout.setOnTouchListener(mOnTouchListener);
		speedLayout.setOnTouchListener(mOnTouchListener);
		timebarLayout.setOnTouchListener(mOnTouchListener);
		toolbarContainer.setOnTouchListener(mOnTouchListener);
	}

	/**
	 * 执行父类方法
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calls switchAllPlaying(true) before and switchAllPlaying(false) after both the parent's
		// handling and the relayout.
		windowController.switchAllPlaying(true);
		super.onConfigurationChanged(newConfig);
		applyLayout(false);
		windowController.switchAllPlaying(false);
	}

	/**
	 * 初始化进来或者layout发生变化
	 *
	 * @param isFirstApply
	 */
	private void applyLayout(boolean isFirstApply) {
		// Any zoom is cleared before sizes and positions change.
		toolbarController.getEnlargeController().clearZoom();

		boolean statusBarShown = MyApplication.getInstance().getAppHelper()
				.isLargeScreen();
		int topHeight = MyApplication.getInstance().getAppHelper()
				.getContentTitleHeight();
		int bottomHeight = MyApplication.getInstance().getAppHelper()
				.getControlbarHeight();
		int statusBarHeight = MyApplication.getInstance().getAppHelper()
				.getStatusBarHeight();
		int screenWidth = this.getWindowManager().getDefaultDisplay()
				.getWidth();
		int contentHeight = DeviceUtil.getContentHeight(this, statusBarShown,
				MyApplication.getInstance().getAppHelper().isLandscape());

		MyApplication.getInstance().getAppHelper().setWidthPixels(screenWidth);
		MyApplication.getInstance().getAppHelper()
				.setContentHeight(contentHeight);

		boolean isLandscape = MyApplication.getInstance().getAppHelper()
				.isLandscape();

		// Landscape goes fullscreen with a transparent time bar and uses the stopIdleTimer
		// arrangement. Portrait forces non-fullscreen with a white time bar and uses
		// startIdleTimer.
		if (isLandscape) {// 如果是横屏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			timebarLayout.findViewById(R.id.playback_timebar)
					.setBackgroundColor(Color.TRANSPARENT);
			stopIdleTimer();
		} else {
			// In portrait the player height excludes the title, the status bar and the control
			// bar. For example, 1800 - 150 - 60 - 120 gives 1470.
			contentHeight = contentHeight - topHeight - statusBarHeight
					- bottomHeight;
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			timebarLayout.findViewById(R.id.playback_timebar)
					.setBackgroundColor(Color.WHITE);
			startIdleTimer();
		}
		MyApplication.getInstance().getAppHelper()
				.setPlayerHeight(contentHeight);

		topBarController.setLandscapeLayout(isLandscape);
		timebarController.setLandscape(isLandscape);
		// toolbar区域
		toolbarController.setLandscape(isLandscape);
		toolbarController.updateState(getPlayer());
		// On the first apply, onCreate sets the toolbar state itself right after this call; on
		// later applies the bars are reset to shown.
		if (!isFirstApply) {
			updateToolbarVisibility();
		}

		windowController.setWindowBackground(isLandscape);
		windowController.refreshWindowMode(); // 刷新窗口
		// 恢复标题状态
		if (toolbarController.getToolbar().isItemSelected(
				Toolbar.ActionType.ENLARGE)) {
			topBarController.updateTitle(Toolbar.ActionType.ENLARGE);
		} else {
			if (toolbarController.getToolbar().isItemSelected(
					Toolbar.ActionType.PLAY_SPEED)) {
				topBarController.updateTitle(Toolbar.ActionType.PLAY_SPEED);
			} else {
				topBarController.updateTitle(null);
			}
		}
	}

	/**
	 * 竖屏布局
	 */
	public void startIdleTimer() {

		// Portrait arrangement: top bar at the top, toolbar at the bottom, speed bar and time bar
		// in the same slot just above the toolbar, and the windows between the top bar and the
		// time bar. Each view is removed and re-added so the new params apply.
		rootLayout.removeView(topLayout);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources()
						.getDimension(R.dimen.head_height));
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootLayout.addView(topLayout, topParams);

		rootLayout.removeView(toolbarContainer);
		RelativeLayout.LayoutParams tbParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(toolbarContainer, tbParams);

		rootLayout.removeView(speedLayout);
		rootLayout.removeView(speedLayoutLandscape);
		RelativeLayout.LayoutParams speedParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources()
						.getDimension(R.dimen.playback_timebar_height));
		speedParams.addRule(RelativeLayout.ABOVE, toolbarContainer.getId());
		rootLayout.addView(speedLayout, speedParams);

		rootLayout.removeView(timebarLayout);
		RelativeLayout.LayoutParams timebarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(
						R.dimen.playback_timebar_height));
		timebarParams.addRule(RelativeLayout.ABOVE, toolbarContainer.getId());
		rootLayout.addView(timebarLayout, timebarParams);

		RelativeLayout.LayoutParams windowParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		windowParam.addRule(RelativeLayout.BELOW, topLayout.getId());
		windowParam.addRule(RelativeLayout.ABOVE, timebarLayout.getId());

		// has stays true only when windowGroup is not yet a child. Once attached, windowGroup is
		// never removed, only given new params.
		boolean has = true;
		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			if (rootLayout.getChildAt(i).equals(windowGroup)) {
				has = false;
			}
		}
		if (has) {
			rootLayout.addView(windowGroup, windowParam);
		} else {
			windowGroup.setLayoutParams(windowParam);
		}

	}

	/**
	 * 横屏布局
	 */
	public void stopIdleTimer() {

		// Landscape arrangement: the windows fill the whole root and the bars overlay them.
		// windowGroup keeps its earlier child index, while the bars are re-added at the end, so
		// the bars are drawn above it.
		RelativeLayout.LayoutParams windowParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		boolean has = true;
		for (int i = 0; i < rootLayout.getChildCount(); i++) {
			if (rootLayout.getChildAt(i).equals(windowGroup)) {
				has = false;
			}
		}
		if (has) {
			rootLayout.addView(windowGroup, windowParam);
		} else {
			windowGroup.setLayoutParams(windowParam);
		}

		rootLayout.removeView(topLayout);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources()
						.getDimension(R.dimen.head_height2));
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootLayout.addView(topLayout, topParams);

		rootLayout.removeView(timebarLayout);
		RelativeLayout.LayoutParams timebarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(
						R.dimen.playback_timebar_height_landscape));
		timebarParams.addRule(RelativeLayout.BELOW, topLayout.getId());
		rootLayout.addView(timebarLayout, timebarParams);

		rootLayout.removeView(toolbarContainer);
		RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.toolbar_height));
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(toolbarContainer, toolbarParams);

		// Both speed layouts are removed first, so only the landscape speed bar is placed, at the
		// right edge between the top bar and the toolbar.
		rootLayout.removeView(speedLayout);
		rootLayout.removeView(speedLayoutLandscape);
		RelativeLayout.LayoutParams speedParams = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(
						R.dimen.playback_speedbar_width_landscape),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		speedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		speedParams.addRule(RelativeLayout.BELOW, topLayout.getId());
		speedParams.addRule(RelativeLayout.ABOVE, toolbarContainer.getId());
		rootLayout.addView(speedLayoutLandscape, speedParams);

	}

	/**
	 * 根据speedMode切换timebarLayout显示
	 */
	private void updateToolbarVisibility() {
		// Both speed layouts are hidden in either branch; speedMode decides only whether the time
		// bar shows.
		topBarController.setTitleFrameVisible(true);
		toolbarContainer.setVisibility(View.VISIBLE);
		if (speedMode) {
			timebarLayout.setVisibility(View.INVISIBLE);
			speedLayout.setVisibility(View.INVISIBLE);
			speedLayoutLandscape.setVisibility(View.INVISIBLE);
		} else {
			timebarLayout.setVisibility(View.VISIBLE);
			speedLayout.setVisibility(View.INVISIBLE);
			speedLayoutLandscape.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 切换播放速度模式，并更新标题
	 *
	 * @param speedMode
	 */
	public void setSpeedMode(boolean speedMode) {
		// The title follows the mode: PLAY_SPEED while on, the default title when off.
		this.speedMode = speedMode;
		updateToolbarVisibility();

		if (speedMode) {
			topBarController.updateTitle(Toolbar.ActionType.PLAY_SPEED);
		} else {
			topBarController.updateTitle(null);
		}
	}

	@Override
	protected void startRefresh() {
		// Only in landscape are the bars shown again and the parent's refresh started; in portrait
		// the call does nothing.
		if (MyApplication.getInstance().getAppHelper().isLandscape()) {
			updateToolbarVisibility();
			super.startRefresh();
		}
	}

	@Override
	protected void stopRefresh() {
		// Only in landscape are the title, time bar, speed bar and toolbar hidden and the parent's
		// refresh stopped.
		if (MyApplication.getInstance().getAppHelper().isLandscape()) {
			topBarController.setTitleFrameVisible(false);
			timebarLayout.setVisibility(View.INVISIBLE);
			speedLayoutLandscape.setVisibility(View.INVISIBLE);
			toolbarContainer.setVisibility(View.INVISIBLE);

			// 设置隐藏
			super.stopRefresh();
		}
	}

	public boolean isSpeedMode() {
		return speedMode;
	}

	public PlayWindow getPlayer() {
		return windowController.getSelectedWindow();
	}

	public PlaybackTitleBar getTopBarController() {
		return topBarController;
	}

	public PlaybackWindowController getWindowController() {
		return windowController;
	}

	public TimeBarController getTimebarController() {
		return timebarController;
	}

	public PlaybackToolbarController getToolbarController() {
		return toolbarController;
	}

	public LinearLayout getSpeedLayout() {
		return speedLayout;
	}

	public LinearLayout getSpeedLayoutLandscape() {
		return speedLayoutLandscape;
	}

	public void setIgnorePause(boolean ignorePause) {
		this.ignorePause = ignorePause;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (skipResume) {
			skipResume = false;
		} else {
			// Resumes from the channel's current playback time when a channel is set, otherwise
			// from the shared PlaybackState.timeMillis.
			long restoreTime = getPlayer().getChannel() != null ? getPlayer()
					.getChannel().getCurrentPlaybackTime() : PlaybackState.timeMillis;
			windowController.startPlayback(getPlayer(), restoreTime,
					audioOpen);
		}
	}

	@Override
	public void onPause() {
		if (getPlayer() != null && getPlayer().getChannel() != null) {
			// Saves the audio state before pausing so onResume can restore it.
			audioOpen = getPlayer().getChannel().isAudioOpen();
		}
		if (ignorePause) {
			ignorePause = false;
		} else {
			windowController.handleWindowSelection(false);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (stateReceiver != null) {
			this.unregisterReceiver(stateReceiver);
		}
	}

	@Override
	public void finish() {
		// Pauses all windows and detaches the finish and progress listeners from the shared
		// playback manager. The static playback state is then cleared, so the next entry starts
		// from the defaults set in onCreate.
		super.finish();
		if (windowController != null) {
			windowController.pauseAllWindows(true);
			PlayManager2.getPlaybackManager().setFinishListener(null);
			PlayManager2.getPlaybackManager().setProgressListener(null);

		}
		SessionState.getInstance().setRecordInfo(null); // 清空数据
		PlaybackState.recordPositions = null;
		PlaybackState.medium = 0;
		PlaybackState.timeMillis = 0L;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 200 with OK reads the chosen time (default: now), medium (default 1) and index
		// (default 0). The medium goes into PlaybackState.recordType and the index into
		// PlaybackState.medium, then playback starts at the chosen time. For example, a result
		// with no extras plays from the current time with recordType 1 and medium 0.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 200) {
			if (data != null) {
				long playTime = data.getLongExtra(
						"play_back_time",
						System.currentTimeMillis());
				int playMedium = data.getIntExtra(
						"play_back_medium",
						1);
				int guidIndex = data.getIntExtra(
						"play_back_guid_index", 0);
				PlaybackState.recordType = playMedium;
				PlaybackState.medium = guidIndex;
				// 播放
				PlaybackState.timeMillis = playTime;
				windowController.startPlayback(getPlayer(), playTime,
						audioOpen);
			}
		}
		// If request 200 was cancelled, playback restarts at the stored time.
		if (resultCode == Activity.RESULT_CANCELED
				&& requestCode == 200) {
			windowController.startPlayback(getPlayer(), PlaybackState.timeMillis,
					audioOpen);
		}
	}

}
