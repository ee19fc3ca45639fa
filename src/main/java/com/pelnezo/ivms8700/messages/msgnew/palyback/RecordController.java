/*
 * Starts and stops recording of the current playback window from the toolbar's RECORD button,
 * keeping the channel's recording flag, the window's record frame and the button's selected state
 * in agreement. A toggle needs a mounted SD card and a PLAYING window. A record listener
 * registered with the playback manager handles stops reported by a player and clears the same
 * three pieces of state for the matching window.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.component.play.PlayerBase;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.MessageToast;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;

public class RecordController {
	private Toolbar toolbar;
	private MsgPlayBackActivity activity;
	private PlayWindow playWindow;

	public RecordController(MsgPlayBackActivity activity, Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;

		registerListeners();
	}

	/**
	 * 注册录像事件.
	 * 函数名称: registerListeners
	 * @return void
	 */
	private void registerListeners() {
		// 控制条按钮点击事件
		Toolbar.ButtonClickListener buttonListener = new Toolbar.ButtonClickListener() {
			@Override
			public void onItemClick(ActionImageButton button) {
				// 录像按钮点击事件
				if (button.getItemData().getType() == ActionType.RECORD) {
					playWindow = activity.getPlayer();

					if (playWindow != null
							&& playWindow.getState() == State.PLAYING) {
						toggleRecord();
					}
				}
			}
		};

		toolbar.addClickListener(buttonListener);

		 // 结束录像
        PlayerBase.OnRecordListener recordListener = new PlayerBase.OnRecordListener() {

            @Override
            public void onRecord(PlayerBase player) {
                // Acts only if the channel still reports recording and stopRecording succeeds;
                // otherwise nothing changes.
                if (player.getChannel().isRecording()) {
                    if (PlayManager2.getPlaybackManager().stopRecording(player.getSurfaceView())) {
                        // 停止录像
                    	PlayWindow window = activity.getWindowController().findWindowBySurface(player);
    					if (window != null) {
							window.getChannel().setRecording(false);
							window.getContainer().setRecordFrameVisible(false);
							// The button follows only the window whose surface is this player's
							// surface; the window's flag and frame are cleared before this check
							// regardless.
							if (player.getSurfaceView() == window.getContainer()
									.getSurfaceView()) {
								toolbar.setItemSelected(ActionType.RECORD,
										false);
							}
						}
                    }
                }
            }
        };

        PlayManager2.getPlaybackManager().setRecordListener(recordListener);
	}

	/**
	 * 录像和停止录像.
	 * 函数名称: toggleRecord
	 * @return void
	 */
	private void toggleRecord() {
		
		// Without a mounted SD card the toggle ends here with a toast and changes no state.
		if (!DeviceUtil.isSdCardMounted()) {
			ToastUtil.showShortToast(activity, R.string.sd_disable);
			return;
		}
		
		// State is set before the manager call and set again on success. If starting fails, the
		// flag, frame and button go back to false and the message for ErrorMessages' current code
		// is shown.
		if (playWindow.getChannel().isRecording()) {
			// 通知停止录像
			setRecording(playWindow, false);
			if (PlayManager2.getPlaybackManager().stopRecording(playWindow.getContainer().getSurfaceView())) {
				setRecording(playWindow, false);
			}
		} else {
			setRecording(playWindow, true);
			if (PlayManager2.getPlaybackManager().startRecording(playWindow.getContainer().getSurfaceView())) {
				setRecording(playWindow, true);
			} else {
				setRecording(playWindow, false);
				MessageToast.show(activity,ErrorMessages.getInstance().getErrorMessage(ErrorMessages.getInstance().getErrorCode()), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * The channel flag is skipped when the window has no channel, but the toolbar button and
	 * record frame are still updated.
	 */
	public void setRecording(PlayWindow window, boolean selected) {
		/** 处理数据 */
		if (window.getChannel() != null) {
			window.getChannel().setRecording(selected);
		}
		
		/** 更新UI */
		toolbar.setItemSelected(ActionType.RECORD, selected);
		window.getContainer().setRecordFrameVisible(selected);
	}

}
