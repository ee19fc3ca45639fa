/*
 * Turns recording of the selected live window on and off from the RECORD toolbar button. It keeps
 * the channel's recording flag, both toolbars' RECORD state and the callback in step. Start and
 * stop go through the live play manager using the window's surface view, and the flag changes only
 * when that call reports success. The owner calls setPlayWindow whenever the selection changes,
 * and must call setCallback before any toggle succeeds.
 */
package com.pelnezo.ivms8700.live.control;

import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.widget.MessageToast;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;

public class RecordControl {
    
    private PlayWindow playWindow;
    
    private Toolbar portraitToolbar;
    
    private Toolbar landscapeToolbar;
    
    private Callback callback;
    
    private LiveViewPanel host;
    
    public RecordControl(LiveViewPanel host) {
        this.host = host;
        this.portraitToolbar = host.getPortraitToolbar();
        this.landscapeToolbar = host.getLandscapeToolbar();
        registerToolbarListeners();
    }

    /**
     * A single listener is shared by both toolbars. It acts only on the RECORD action while a
     * window is selected and PLAYING.
     */
    private void registerToolbarListeners() {
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onItemClick(ActionImageButton button) {
                if (button.getItemData().getType() == ActionType.RECORD
                    && playWindow != null
                    && playWindow.getState() == State.PLAYING) {
                    toggleRecording();
                }
            }
        };
        
        if (portraitToolbar != null) {
            portraitToolbar.addClickListener(listener);
        }
        
        if (landscapeToolbar != null) {
            landscapeToolbar.addClickListener(listener);
        }
    }

    /**
     * With no mounted SD card, this shows a toast and changes nothing. When the channel is already
     * recording, this path calls stopRecording on the window's surface. The recording flag is cleared
     * only if that call returns true.
     */
    public void toggleRecording() {
        if (!DeviceUtil.isSdCardMounted()) {
            MessageToast.show(host
                    .getContext(),
                    R.string.kExternalStoragyDisable,
                    Toast.LENGTH_SHORT);
        } else if (playWindow.getChannel().isRecording()) {
            if (PlayManager2.getLiveManager().stopRecording(playWindow
                    .getContainer().getSurfaceView())) {
                setRecording(false);
            }
        } else {
            // On success the flag is set. On failure the flag is left unchanged and the message
            // for the latest shared error code is shown.
            if (PlayManager2.getLiveManager().startRecording(playWindow
                    .getContainer().getSurfaceView())) {
                setRecording(true);
            } else {
                // 录像失败提示
                MessageToast.show(host.getContext(), ErrorMessages.getInstance()
                        .getErrorMessage(ErrorMessages.getInstance().getErrorCode()),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The channel flag is updated first, then both toolbars, and the callback runs last, so it
     * sees the new state.
     */
    private void setRecording(boolean recordOpen2) {
        playWindow.getChannel().setRecording(recordOpen2);
        if (portraitToolbar != null) {
            portraitToolbar.setItemSelected(ActionType.RECORD, recordOpen2);
        }
        
        if (landscapeToolbar != null) {
            landscapeToolbar.setItemSelected(ActionType.RECORD, recordOpen2);
        }
        
        callback.onRecordingChanged(playWindow);
    }
    
    /**
     * For a playing window with a channel, the toolbars mirror that channel's flag. Otherwise they
     * are cleared, but the channel's own recording flag is left untouched.
     */
    public void setPlayWindow(PlayWindow playWindow) {
        this.playWindow = playWindow;
        if (playWindow != null && playWindow.getState() == State.PLAYING) {
            if (playWindow.getChannel() != null) {
                if (portraitToolbar != null) {
                    portraitToolbar.setItemSelected(ActionType.RECORD, playWindow.getChannel().isRecording());
                }
                
                if (landscapeToolbar != null) {
                    landscapeToolbar.setItemSelected(ActionType.RECORD, playWindow.getChannel().isRecording());
                }
            }
        } else {
            if (portraitToolbar != null) {
                portraitToolbar.setItemSelected(ActionType.RECORD, false);
            }
            
            if (landscapeToolbar != null) {
                landscapeToolbar.setItemSelected(ActionType.RECORD, false);
            }
        }
    }

    
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    /**
     * Fires after each successful start or stop, never on a failed attempt.
     */
    public interface Callback {
        
        void onRecordingChanged(PlayWindow playWindow2);
    }

}
