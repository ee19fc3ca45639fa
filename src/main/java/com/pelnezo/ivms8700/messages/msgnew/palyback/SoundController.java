/*
 * Turns audio on and off for the current playback window through the toolbar's SOUND button,
 * keeping the channel's audio-open flag and the button's selected state aligned. Opening and
 * closing go through the playback manager and succeed only for a PLAYING or PAUSE window.
 * updateAudio and stopAudio let other code resync the button or silence every active window.
 * closeAllAudio stops sound without clearing any channel's flag, so a later updateAudio on a
 * window whose flag is still set reopens its audio.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;

import java.util.ArrayList;

public class SoundController {

	private Toolbar toolbar;
	private MsgPlayBackActivity activity;
	private PlayWindow playWindow;

	public SoundController(MsgPlayBackActivity activity, Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;

		registerListener();
	}

	private void registerListener() {
		/** 声音按钮响应事件 */
		Toolbar.ButtonClickListener buttonListener = new Toolbar.ButtonClickListener() {

			@Override
			public void onItemClick(ActionImageButton button) {

				// A click counts only for SOUND on a PLAYING window, though openAudio and
				// closeAudio also accept PAUSE.
				if (button.getItemData().getType() == ActionType.SOUND) {
					playWindow = activity.getPlayer();

					if (playWindow != null && playWindow.getState() == State.PLAYING) {
						toggleAudio();
					}
				}
			}
		};
		toolbar.addClickListener(buttonListener);
	}

	/**
	 * 
	 * 打开和关闭声音.
	 * 
	 * 函数名称: toggleAudio
	 * @return void
	 */
	private void toggleAudio() {
		// The button changes only when the manager call succeeds, so a failure leaves both the
		// button and the channel flag as they were.
		if (playWindow.getChannel().isAudioOpen()) {
			if (closeAudio(playWindow)) {
				toolbar.setItemSelected(ActionType.SOUND, false); // 声音关闭
			}
		} else {
			if (openAudio(playWindow)) {
				toolbar.setItemSelected(ActionType.SOUND, true); // 声音打开
			}
		}
	}

	/**
	 * 
	 * 打开声音.
	 * 
	 * 函数名称: openAudio
	 * @param window
	 * @return 是否成功
	 */
	private boolean openAudio(PlayWindow window) {
		// Starts true and is cleared when the state check or startSound fails, so true means sound
		// started and the channel flag was set.
		boolean result = true;
		// 只有在播放或暂停状态下才能打开声音
		if (window.getState() == State.PLAYING || window.getState() == State.PAUSE) {
			
			if (PlayManager2.getPlaybackManager().startSound(window.getContainer().getSurfaceView())) {
				window.getChannel().setIsAudioOpen(true);
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * 
	 * 关闭声音.
	 * 
	 * 函数名称: closeAudio
	 * @param window
	 * @return 是否成功
	 */
	private boolean closeAudio(PlayWindow window) {
		boolean result = false;
		
		if (window.getState() == State.PLAYING || window.getState() == State.PAUSE) {
			if (PlayManager2.getPlaybackManager().stopSound(window.getContainer().getSurfaceView())) {
				window.getChannel().setIsAudioOpen(false);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * 
	 * 关闭所有窗口的声音.
	 * 
	 * 函数名称: closeAllAudio
	 * @return void
	 */
	private void closeAllAudio() {
		
		// Stops sound on each playing or paused window but leaves every channel's isAudioOpen
		// value untouched.
		ArrayList<PlayWindow> windows = activity.getWindowController().getWindows();
		
		for (PlayWindow window : windows) {
			if (window.getState() == State.PLAYING || window.getState() == State.PAUSE) {
				PlayManager2.getPlaybackManager().stopSound(window.getContainer().getSurfaceView());
			}
		}
	}

	/**
	 * 刷新声音按钮.
	 * 函数名称: updateAudio
	 * @param window
	 * @return void
	 */
	public void updateAudio(PlayWindow window) {
		if (window.getState() == State.PLAYING || window.getState() == State.PAUSE) {
			// The channel flag decides the outcome: an open flag reopens sound for this window,
			// and a closed one silences all windows.
			if (window.getChannel().isAudioOpen()) {
				openAudio(window);
				toolbar.setItemSelected(ActionType.SOUND, true);
			} else {
				closeAllAudio();
				toolbar.setItemSelected(ActionType.SOUND, false);
			}
		} else {
			closeAllAudio();
			toolbar.setItemSelected(ActionType.SOUND, false);
		}
	}

	/**
	 * 停止声音.
	 * 函数名称: stopAudio
	 * @return void
	 */
	public void stopAudio() {
		closeAllAudio();
		toolbar.setItemSelected(ActionType.SOUND, false); // 声音关闭
	}

}
