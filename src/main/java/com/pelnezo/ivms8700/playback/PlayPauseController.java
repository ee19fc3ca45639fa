/*
 * Pauses and resumes the selected playback window from the toolbar's PLAY_PAUSE button, and
 * enables, disables or marks the toolbar's buttons. The constructor adds a click listener to the
 * shared toolbar. Each PLAY_PAUSE click reads the selected window from the fragment into
 * currentPlayer and skips it unless it is PLAYING or PAUSE. togglePlayback then asks the shared
 * playback manager to pause or resume that window's surface. The window state and the button's
 * selected look change only when that call reports success; on failure the last error code is
 * shown over the window.
 */
package com.pelnezo.ivms8700.playback;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;

/**
 * Playback Play/Pause Controller
 */
public class PlayPauseController {
    private PlaybackFragment playbackManager;
    /**
     * Set on every PLAY_PAUSE click and then read by togglePlayback and showPlayError, so those
     * two methods rely on a click having stored a non-null window.
     */
    private PlayWindow currentPlayer;
    private Toolbar toolbar;

    public PlayPauseController(PlaybackFragment manager, Toolbar toolbar) {
        playbackManager = manager;
        this.toolbar = toolbar;
        // The listener is added when the controller is built, so each new instance adds one more
        // listener to the toolbar.
        initListeners();
    }

    private void initListeners() {
        Toolbar.ButtonClickListener clickListener = new Toolbar.ButtonClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton item) {
                Toolbar.ActionType actionType = item.getItemData().getType();
                // Clicks on any other action type are ignored here.
                if (actionType == Toolbar.ActionType.PLAY_PAUSE) {
                    currentPlayer = playbackManager.getPlayerView();
                    // A window in any other state, such as IDLE or REQUEST_PLAYING, gets no pause
                    // or resume call, so nothing is sent while a stream is missing or still
                    // starting.
                    if (currentPlayer == null || (currentPlayer.getState() != PlayWindow.State.PLAYING &&
                            currentPlayer.getState() != PlayWindow.State.PAUSE)) {
                        return;
                    }
                    togglePlayback();
                }
            }
        };
        toolbar.addClickListener(clickListener);
    }

    private void togglePlayback() {
        // PLAYING leads to pause and PAUSE leads to resume. The state is written only after the
        // manager returns true, so a failed call leaves both the window and the button as they
        // were.
        if (currentPlayer.getState() == PlayWindow.State.PLAYING) {
            if (PlayManager2.getPlaybackManager().pause(currentPlayer.getContainer().getSurfaceView())) {
                currentPlayer.setState(PlayWindow.State.PAUSE);
                // The button shows its selected look exactly while the window is paused.
                updatePlayPauseButton(currentPlayer);
                DeviceUtil.showWindowInfoResource(currentPlayer,
                        currentPlayer.getDevice().getName(), R.string.video_pause, false);
            } else {
                showPlayError();
            }
        } else if (currentPlayer.getState() == PlayWindow.State.PAUSE) {
            if (PlayManager2.getPlaybackManager().resume(currentPlayer.getContainer().getSurfaceView())) {
                currentPlayer.setState(PlayWindow.State.PLAYING);
                updatePlayPauseButton(currentPlayer);
                DeviceUtil.showWindowInfoResource(currentPlayer,
                        currentPlayer.getDevice().getName(), R.string.kPlayback, false);
            } else {
                showPlayError();
            }
        }
    }

    private void showPlayError() {
        // Shows the raw error code from the ErrorMessages singleton over the window, not a
        // translated message.
        DeviceUtil.showWindowInfo(currentPlayer, currentPlayer.getDevice().getName(),
                ErrorMessages.getInstance().getErrorCode(), false);
    }

    /**
     * Switches the same six action types that disableButtons switches; ToolbarController's
     * enableAllButtons and disableAllButtons route to these two methods.
     */
    public void enableButtons() {
        toolbar.setItemEnabled(Toolbar.ActionType.CAPTURE_PIC, true);
        toolbar.setItemEnabled(Toolbar.ActionType.RECORD, true);
        toolbar.setItemEnabled(Toolbar.ActionType.PLAY_PAUSE, true);
        toolbar.setItemEnabled(Toolbar.ActionType.PLAY_SPEED, true);
        toolbar.setItemEnabled(Toolbar.ActionType.SOUND, true);
        toolbar.setItemEnabled(Toolbar.ActionType.ENLARGE, true);
    }

    public void disableButtons() {
        toolbar.setItemEnabled(Toolbar.ActionType.CAPTURE_PIC, false);
        toolbar.setItemEnabled(Toolbar.ActionType.RECORD, false);
        toolbar.setItemEnabled(Toolbar.ActionType.PLAY_PAUSE, false);
        toolbar.setItemEnabled(Toolbar.ActionType.PLAY_SPEED, false);
        toolbar.setItemEnabled(Toolbar.ActionType.SOUND, false);
        toolbar.setItemEnabled(Toolbar.ActionType.ENLARGE, false);
    }

    /**
     * ToolbarController.updateToolbar also calls this. Any state other than PAUSE, including IDLE,
     * clears the selected look.
     */
    public void updatePlayPauseButton(PlayWindow player) {
        if (player.getState() == PlayWindow.State.PAUSE) {
            toolbar.setItemSelected(Toolbar.ActionType.PLAY_PAUSE, true);
        } else {
            toolbar.setItemSelected(Toolbar.ActionType.PLAY_PAUSE, false);
        }
    }
}
