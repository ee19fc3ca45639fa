/*
 * Builds and drives the message playback toolbar. It fills portrait and landscape button lists,
 * binds the container's toolbar and lays out the portrait set. It then registers a click listener
 * and creates one helper controller per button, each given the same toolbar. setLandscape swaps
 * which list is shown and resizes the buttons to the screen width. updateState pushes a play
 * window's recording, audio and play/pause state into those helpers.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import android.graphics.Color;
import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;
import com.pelnezo.ivms8700.widget.Toolbar.ToolbarItem;
import com.pelnezo.ivms8700.widget.ToolbarContainer;

import java.util.ArrayList;

public class PlaybackToolbarController {
	private MsgPlayBackActivity activity;
	private ToolbarContainer container;
	private Toolbar toolbar;
	private RecordController recordController;
	private MsgZoomController enlargeController;
	private SoundController statusController;
	private PlaybackCaptureController captureController;
	private ToolbarController playPauseController;
	private PlaySpeedController soundController;
	public ArrayList<ToolbarItem> portraitButtons = new ArrayList<ToolbarItem>();
	public ArrayList<ToolbarItem> landscapeButtons = new ArrayList<ToolbarItem>();

	/**
	 * The call order matters: the lists must be filled before a layout reads them, and the toolbar
	 * must be bound before the controllers receive it.
	 */
	public PlaybackToolbarController(MsgPlayBackActivity activity, ToolbarContainer container) {
		this.activity = activity;
		this.container = container;
		initButtons();
		bindToolbar();
		applyPortraitLayout();
		setToolbarListener();
		createControllers();
	}

	/**
	 * 设置按钮
	 */
	private void initButtons() {
		//竖屏
		portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.CAPTURE_PIC, R.drawable.liveview_capturepic_selector));
		// Both lists hold the same five action types in the same order and differ only in their
		// drawables.
		portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.RECORD, R.drawable.playback_cut_s));
		portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.PLAY_PAUSE, R.drawable.playback_playpause_s));
		portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.SOUND, R.drawable.liveview_sound_selector));
		portraitButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.ENLARGE, R.drawable.liveview_enlarge_selector));

		//横屏
		landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.CAPTURE_PIC, R.drawable.landscape_capturepic_selector));
		landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.RECORD, R.drawable.fullscreen_playback_cut_s));
		landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.PLAY_PAUSE, R.drawable.fullscreen_playback_playpause_s));
		landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.SOUND, R.drawable.landscape_sound_selector));
		landscapeButtons.add(new Toolbar.ToolbarItem(Toolbar.ActionType.ENLARGE, R.drawable.landscape_enlarge_selector));
	}

	/**
	 * 绑定到容器
	 */
	private void bindToolbar() {
		// The toolbar reference is cached here, after the container binds its views;
		// createControllers passes this cached reference to every helper.
		container.bindViews();
		toolbar = container.getToolbar();
	}

	public void setLandscape(boolean isLandscape) {
		if (isLandscape) {
			applyLandscapeLayout();
		} else {
			applyPortraitLayout();
		}
	}

	private void applyPortraitLayout() {
		//显示右边
		container.getToolBarRightControler().setVisibility(View.VISIBLE);
		//显示左边
		container.getToolBarLeftControler().setVisibility(View.VISIBLE);
		//设置背景
		container.setBackgroundResource(R.drawable.toolbar_bg);
		// The count is capped at Toolbar.maxVisibleItems, so buttons beyond the cap do not shrink
		// the others.
		int maxCount = ((portraitButtons.size() > Toolbar.maxVisibleItems) ? Toolbar.maxVisibleItems : portraitButtons.size());
		//动态设置按钮的宽度
		int width = activity.getResources().getDisplayMetrics().widthPixels / maxCount;
		// The list to show goes first and the other orientation's list second; the landscape
		// layout passes them in the reverse order.
		container.getToolbar().setItems(portraitButtons, landscapeButtons, width);
	}

	private void applyLandscapeLayout() {
		// INVISIBLE hides both side controls but keeps their space in the layout.
		container.getToolBarRightControler().setVisibility(View.INVISIBLE);
		container.getToolBarLeftControler().setVisibility(View.INVISIBLE);
		container.getRootView().getRootView().getRootView().getRootView().setBackgroundColor(Color.TRANSPARENT);
		container.getRootView().getRootView().getRootView().setBackgroundColor(Color.TRANSPARENT);
		container.getRootView().getRootView().setBackgroundColor(Color.TRANSPARENT);
		container.getRootView().setBackgroundColor(Color.TRANSPARENT);
		container.setBackgroundResource(R.drawable.toolbar_landscape_bg);
		// Two extra slots are added to the divisor, so with five buttons on a 1920-pixel-wide
		// screen each button gets 1920 / 7 = 274 pixels, rounded down by integer division.
		int width = activity.getResources().getDisplayMetrics().widthPixels / (landscapeButtons.size() + 2);
		container.getToolbar().setItems(landscapeButtons, portraitButtons, width);


	}

	private void setToolbarListener() {
		ButtonClickListener listener = new ButtonClickListener() {
			@Override
			public void onItemClick(final ActionImageButton btn) {
				final ToolbarItem item = btn.getItemData();
				// Only STOP_ALL is acted on here; it stops every window through the activity's
				// window controller.
				switch (item.getType()) {
					case STOP_ALL:
						activity.getWindowController().stopAllWindows(true);
						break;
				}
			}
		};
		container.getToolbar().addClickListener(listener);
	}

	private void createControllers() {
		captureController = new PlaybackCaptureController(activity, this.toolbar);
		recordController = new RecordController(activity, this.toolbar);
		playPauseController = new ToolbarController(activity, this.toolbar);
		// This field holds the PlaySpeedController, and statusController on the next line holds
		// the SoundController, so each getter returns the type declared for it.
		soundController = new PlaySpeedController(activity, this.toolbar);
		statusController = new SoundController(activity, toolbar);
		enlargeController = new MsgZoomController(activity, toolbar);
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public RecordController getRecordController() {
		return recordController;
	}

	public MsgZoomController getEnlargeController() {
		return enlargeController;
	}

	public SoundController getStatusController() {
		return statusController;
	}

	public ArrayList<ToolbarItem> getPortraitButtons() {
		return portraitButtons;
	}

	public ArrayList<ToolbarItem> getLandscapeButtons() {
		return landscapeButtons;
	}

	public PlaySpeedController getSoundController() {
		return soundController;
	}

	/**
	 * Enables the play/pause controller's buttons; playPauseStop disables them again.
	 */
	public void playPauseStart() {
		playPauseController.enableButtons();
	}

	public void playPauseStop() {
		playPauseController.disableButtons();
	}

	public void updateState(PlayWindow window) {
		// The record button shows recording only when the window is playing or paused and its
		// channel reports recording; every other state clears the button.
		if ((window.getState() == PlayWindow.State.PLAYING) || (window.getState() == PlayWindow.State.PAUSE)) {
			if (window.getChannel().isRecording()) {
				recordController.setRecording(window, true);
			} else {
				recordController.setRecording(window, false);
			}
		} else {
			recordController.setRecording(window, false);
		}
		// The audio and play/pause button are refreshed for every window state, after the
		// recording flag is set.
		statusController.updateAudio(window);
		playPauseController.updatePlayPauseButton(window);
	}

}
