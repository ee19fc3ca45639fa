/*
 * Handles the toolbar's PLAY_PAUSE button for the current playback window. It also offers helpers
 * that enable or disable six playback buttons together and redraw the play/pause button from a
 * window's state. A click pauses a PLAYING window or resumes a PAUSE window through the playback
 * manager. The window state, button and on-window message change only when that call succeeds; on
 * failure the error code held by ErrorMessages is shown on the window.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;

public class ToolbarController {
	private Toolbar toolbar;
	private MsgPlayBackActivity activity;
	private PlayWindow playWindow;

	public ToolbarController(MsgPlayBackActivity activity, Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;

		registerListener();
	}

	private void registerListener() {
		/** 功能按钮响应事件 */
		Toolbar.ButtonClickListener buttonListener = new Toolbar.ButtonClickListener() {

			@Override
			public void onItemClick(ActionImageButton button) {
				// Only PLAY_PAUSE clicks on a PLAYING or PAUSE window go on; a window in any other
				// state, such as IDLE, is ignored.
				if (button.getItemData().getType() == ActionType.PLAY_PAUSE) {
					playWindow = activity.getPlayer();

					/** 播放或暂停 */
					if (playWindow != null
							&& (playWindow.getState() == State.PLAYING || playWindow
									.getState() == State.PAUSE)) {
						togglePlayPause();
					}
				}
			}
		};
		toolbar.addClickListener(buttonListener);
	}

	/**
	 * 播放和暂停.
	 */
	private void togglePlayPause() {
		// Each branch changes state only after the manager call returns true, so a failed pause
		// leaves the window PLAYING and a failed resume leaves it in PAUSE.
		if (playWindow.getState() == State.PLAYING) {
			if (PlayManager2.getPlaybackManager().pause(
					playWindow.getContainer().getSurfaceView())) {
				playWindow.setState(State.PAUSE);
				updatePlayPauseButton(playWindow);
				activity.getToolbarController().getSoundController().onStateChanged(playWindow);
				activity.getToolbarController().getSoundController().onPaused(playWindow);
				DeviceUtil.showWindowInfoResource(playWindow, playWindow
						.getDevice().getName(), R.string.video_pause, false);
			} else {
				showPlayError();
			}
		} else if (playWindow.getState() == State.PAUSE) {
			if (PlayManager2.getPlaybackManager().resume(
					playWindow.getContainer().getSurfaceView())) {
				playWindow.setState(State.PLAYING);
				updatePlayPauseButton(playWindow);
				activity.getToolbarController().getSoundController().onPaused(playWindow);
				DeviceUtil.showWindowInfoResource(playWindow, playWindow
						.getDevice().getName(), R.string.kPlayback, false);
			} else {
				showPlayError();
			}
		}
	}

	/**
	 * 
	 * 显示播放错误信息
	 * 函数名称: showPlayError
	 * @return void
	 */
	private void showPlayError() {
		// Shows whatever code the ErrorMessages singleton holds when called; it is called directly
		// after a failed pause or resume.
		int errorCode = ErrorMessages.getInstance().getErrorCode();

		String deviceName = playWindow.getDevice().getName();
		DeviceUtil.showWindowInfo(playWindow, deviceName, errorCode, false);
	}

	/**
	 * 将所有按钮设置为可用.
	 * 函数名称: enableButtons
	 * @return void
	 */
	public void enableButtons() {
		// Covers the same six items as disableButtons, so each call fully undoes the other for
		// these buttons.
		toolbar.setItemEnabled(ActionType.CAPTURE_PIC, true); // 抓图
		toolbar.setItemEnabled(ActionType.RECORD, true); // 录像
		toolbar.setItemEnabled(ActionType.PLAY_PAUSE, true); // 播放暂停
		toolbar.setItemEnabled(ActionType.PLAY_SPEED, true); // 倍率
		toolbar.setItemEnabled(ActionType.SOUND, true); // 声音
		toolbar.setItemEnabled(ActionType.ENLARGE, true);
	}

	/**
	 * 将所有按钮设置为禁用.
	 * 函数名称: disableButtons
	 * @return void
	 */
	public void disableButtons() {
		toolbar.setItemEnabled(ActionType.CAPTURE_PIC, false); // 抓图
		toolbar.setItemEnabled(ActionType.RECORD, false); // 录像
		toolbar.setItemEnabled(ActionType.PLAY_PAUSE, false); // 播放暂停
		toolbar.setItemEnabled(ActionType.PLAY_SPEED, false); // 倍率
		toolbar.setItemEnabled(ActionType.SOUND, false); // 声音
		toolbar.setItemEnabled(ActionType.ENLARGE, false);
	}

	/**
	 * 刷新播放标志(播放或暂停).
	 * 函数名称: updatePlayPauseButton
	 * @param window  
	 * @return void
	 */
	public void updatePlayPauseButton(PlayWindow window) {
		// Selected means paused; every other state, IDLE included, gets the unselected look.
		if (window.getState() == State.PAUSE) {
			toolbar.setItemSelected(ActionType.PLAY_PAUSE, true);
		} else {
			toolbar.setItemSelected(ActionType.PLAY_PAUSE, false);
		}
	}

}
