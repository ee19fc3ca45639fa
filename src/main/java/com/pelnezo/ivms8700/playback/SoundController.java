/*
 * Turns audio on and off for playback windows and keeps the SOUND button's selected look in step
 * with each channel's audio-open flag. A SOUND click reads the selected window and, only if it is
 * PLAYING, asks the shared playback manager to start or stop sound on that window's surface. The
 * flag and the button change only when that call succeeds. ToolbarController calls
 * updateSoundButton when it refreshes the toolbar for a window. That method reopens audio for a
 * window whose flag says open and reads back whether sound is really on; for any other window it
 * stops sound on every playing or paused window. stopAudio stops sound everywhere and clears the
 * button.
 */
package com.pelnezo.ivms8700.playback;

import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;

public class SoundController {
    private PlaybackFragment playbackManager;
    private PlayWindow currentPlayer;
    private Toolbar toolbar;

    public SoundController(PlaybackFragment manager, Toolbar toolbar) {
        playbackManager = manager;
        this.toolbar = toolbar;
        initListeners();
    }

    private void initListeners() {
        Toolbar.ButtonClickListener clickListener = new Toolbar.ButtonClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton item) {
                Toolbar.ActionType actionType = item.getItemData().getType();
                if (actionType == Toolbar.ActionType.SOUND) {
                    currentPlayer = playbackManager.getPlayerView();
                    if (currentPlayer == null || currentPlayer.getState() != PlayWindow.State.PLAYING) {
                        return;
                    }
                    toggleSound();
                }
            }
        };
        toolbar.addClickListener(clickListener);
    }

    private void toggleSound() {
        // The direction is chosen from the channel's stored flag, not by asking the manager
        // whether sound is on.
        if (currentPlayer.getChannel().isAudioOpen()) {
            if (disableAudio(currentPlayer)) {
                toolbar.setItemSelected(Toolbar.ActionType.SOUND, false);
            }
        } else {
            if (enableAudio(currentPlayer)) {
                toolbar.setItemSelected(Toolbar.ActionType.SOUND, true);
            }
        }
    }

    /**
     * Returns true only if the window is PLAYING or PAUSE and startSound succeeds; the flag is set
     * only in that case.
     */
    private boolean enableAudio(PlayWindow currentPlayer) {
        boolean result = false;
        if (currentPlayer.getState() == PlayWindow.State.PLAYING
                || currentPlayer.getState() == PlayWindow.State.PAUSE) {
            if (PlayManager2.getPlaybackManager().startSound(currentPlayer.getContainer().getSurfaceView())) {
                result = true;
                currentPlayer.getChannel().setIsAudioOpen(true);
            }
        }
        return result;
    }

    /**
     * Mirror of enableAudio: the flag is cleared only when stopSound succeeds on a PLAYING or
     * PAUSE window.
     */
    private boolean disableAudio(PlayWindow currentPlayer) {
        boolean result = false;
        if (currentPlayer.getState() == PlayWindow.State.PLAYING
                || currentPlayer.getState() == PlayWindow.State.PAUSE) {
            if (PlayManager2.getPlaybackManager().stopSound(currentPlayer.getContainer().getSurfaceView())) {
                result = true;
                currentPlayer.getChannel().setIsAudioOpen(false);
            }
        }
        return result;
    }

    /**
     * Rewrites the flag from what the manager reports. For example, a PAUSE window whose surface
     * has no sound returns false and its flag is cleared, and an IDLE window returns false without
     * querying the manager.
     */
    private boolean updateAudioState(PlayWindow p) {
        boolean result = true;
        if (p.getState() == PlayWindow.State.PLAYING
                || p.getState() == PlayWindow.State.PAUSE) {
            if (!PlayManager2.getPlaybackManager().isSoundOn(p.getContainer().getSurfaceView())) {
                result = false;
                p.getChannel().setIsAudioOpen(false);
            } else {
                p.getChannel().setIsAudioOpen(true);
            }
        } else {
            result = false;
            p.getChannel().setIsAudioOpen(false);
        }
        return result;
    }

    private void closeAllAudio() {
        // Goes over all windows, not just the selected one. The results of stopSound are ignored
        // and no channel flags change.
        for (PlayWindow pw : playbackManager.getWindowController().getWindows()) {
            if (pw.getState() == PlayWindow.State.PLAYING
                    || pw.getState() == PlayWindow.State.PAUSE) {
                PlayManager2.getPlaybackManager().stopSound(pw.getContainer().getSurfaceView());
            }
        }
    }

    public void updateSoundButton(PlayWindow p) {
        if ((p.getState() == PlayWindow.State.PLAYING || p.getState() == PlayWindow.State.PAUSE)
                && p.getChannel().isAudioOpen()) {
            // The result of enableAudio is ignored, and updateAudioState then reads the real
            // state, so the button follows isSoundOn. Because closeAllAudio leaves flags as they
            // are, a window whose flag is still open gets its audio reopened here when it is
            // refreshed again.
            enableAudio(p);
            boolean state = updateAudioState(p);
            toolbar.setItemSelected(Toolbar.ActionType.SOUND, state);
        } else {
            // A window without open audio silences every window, so only the refreshed window can
            // be heard.
            closeAllAudio();
            toolbar.setItemSelected(Toolbar.ActionType.SOUND, false);
        }
    }

    public void stopAudio() {
        closeAllAudio();
        toolbar.setItemSelected(Toolbar.ActionType.SOUND, false);
    }

}
