/*
 * Starts and stops clip recording of the selected playback window from the RECORD button. It keeps
 * three marks in step: the channel's recording flag, the RECORD button's selected look and the
 * window's record frame. A toolbar click listener handles user toggles, but only for PLAYING
 * windows. A record listener on the shared playback manager handles record events from a player:
 * it stops that player's recording and clears the marks on its window. setRecording is public;
 * ToolbarController and TimeBarController use it to reset the marks when a window is refreshed or
 * its playback is restarted.
 */
package com.pelnezo.ivms8700.playback;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.component.play.PlayerBase;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.MessageToast;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;

/**
 * Playback record controller
 */
public class RecordController {
    private PlaybackFragment playbackManager;
    private PlayWindow currentPlayer;
    private Toolbar toolbar;

    public RecordController(PlaybackFragment manager, Toolbar toolbar) {
        playbackManager = manager;
        this.toolbar = toolbar;
        initListeners();
    }

    private void initListeners() {
        Toolbar.ButtonClickListener clickListener = new Toolbar.ButtonClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton item) {
                Toolbar.ActionType actionType = item.getItemData().getType();
                if (actionType == Toolbar.ActionType.RECORD) {
                    currentPlayer = playbackManager.getPlayerView();
                    // Unlike play/pause, recording is toggled only while the window is PLAYING; a
                    // paused window is ignored.
                    if (currentPlayer == null || currentPlayer.getState() != PlayWindow.State.PLAYING) {
                        return;
                    }
                    toggleRecording();
                }
            }
        };
        toolbar.addClickListener(clickListener);

        // when the player reports a record event, stop its recording and clear the window's record state
        PlayerBase.OnRecordListener recordListener = new PlayerBase.OnRecordListener() {
            @Override
            public void onRecord(PlayerBase player) {
                // Acts only if the channel is still flagged as recording, so a report from a
                // player that is not recording does nothing.
                if (player.getChannel().isRecording()) {
                    if (PlayManager2.getPlaybackManager().stopRecording(player.getSurfaceView())) {
                        // The window is looked up by player because the player that reports the
                        // event need not belong to the selected window.
                        PlayWindow pw = playbackManager.getWindowController().findItemByPlayer(player);
                        if (pw != null) {
                            pw.getChannel().setRecording(false);
                            pw.getContainer().setRecordFrameVisible(false);
                            // The RECORD button is cleared only when the found window is the
                            // selected one.
                            if (pw == playbackManager.getWindowController().getSelectedWindow()) {
                                toolbar.setItemSelected(Toolbar.ActionType.RECORD, false);
                            }
                        }
                    }
                }
            }
        };

        // Registered once per controller instance, on the shared playback manager.
        PlayManager2.getPlaybackManager().setRecordListener(recordListener);
    }

    private void toggleRecording() {
        // Without a mounted SD card, a toast is shown, and neither the marks nor the manager are
        // touched.
        if (!DeviceUtil.isSdCardMounted()) {
            ToastUtil.showShortToast(playbackManager.getActivity(), R.string.sd_disable);
            return;
        }
        // When stopping, the marks are cleared before stopRecording is called and cleared again if
        // it succeeds, so they end up cleared whatever the call returns.
        if (currentPlayer.getChannel().isRecording()) {
            setRecording(currentPlayer, false);
            if (PlayManager2.getPlaybackManager().stopRecording(currentPlayer.getContainer().getSurfaceView())) {
                setRecording(currentPlayer, false);
            }
        } else {
            // The window is marked as recording before the start call is made; on failure the
            // mark is cleared and the message for the last error code is shown.
            setRecording(currentPlayer, true);
            if (PlayManager2.getPlaybackManager().startRecording(currentPlayer.getContainer().getSurfaceView())) {
                // On success the marks are written again with the same value, so nothing visible
                // changes.
                setRecording(currentPlayer, true);
            } else {
                setRecording(currentPlayer, false);
                MessageToast.show(playbackManager.getActivity(),
                        ErrorMessages.getInstance().getErrorMessage(ErrorMessages.getInstance().getErrorCode()), 0);
            }
        }
    }

    /**
     * The null check guards only the channel flag; the RECORD button and the record frame follow b
     * anyway. Unlike the record listener, this sets the button for whatever window is passed, not
     * only for the selected one.
     */
    public void setRecording(PlayWindow player, boolean b) {
        if (player.getChannel() != null) player.getChannel().setRecording(b);
        toolbar.setItemSelected(Toolbar.ActionType.RECORD, b);
        player.getContainer().setRecordFrameVisible(b);
    }
}
