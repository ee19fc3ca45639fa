/*
 * Opens and closes audio of the playing window from the SOUND button on either toolbar, leaving
 * the actual work to the callback. The callback's boolean result decides whether the icons change.
 * A selected window, which is the mark VoiceTalkControl sets when a talk starts, blocks the button
 * and shows a toast instead. setPlayWindow re-syncs the icons and may reopen or reset audio when
 * the shown window changes. Both toolbars must be non-null for the icon updates, and setCallback
 * must be called before setPlayWindow.
 */
package com.pelnezo.ivms8700.live.control;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;
import com.pelnezo.ivms8700.util.ToastUtil;

public class SoundControl {
    
    private PlayWindow playWindow;
    
    private Callback callback;
    
    private Toolbar portraitToolbar;
    
    private Toolbar landscapeToolbar;
    
    private LiveViewPanel host;
    
    public SoundControl(LiveViewPanel host) {
        this.host = host;
        portraitToolbar = host.getPortraitToolbar();
        landscapeToolbar = host.getLandscapeToolbar();
        registerToolbarListeners();
    }

    private void registerToolbarListeners() {
        ButtonClickListener listener = new ButtonClickListener() {
            @Override
            public void onItemClick(ActionImageButton button) {
                if (button.getItemData().getType() == ActionType.SOUND
                    && playWindow != null
                    && playWindow.getState() == State.PLAYING) {
                    handleSoundClick();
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
     * Audio state comes from the channel's isAudioOpen flag. With no callback nothing happens, and
     * the icons change only when the callback reports success.
     */
    private void handleSoundClick() {
        if (playWindow.isSelected()) {
            ToastUtil.showLongToast(host.getContext(),
                    host.getContext().getString(R.string.kCloseVoiceTalkFirst));
        } else {
            if (playWindow.getChannel().isAudioOpen()) {// 当前音频是否打开,如果打开则关闭音频
                if (callback == null) {
                    return;
                }
                
                if(callback.onCloseSound(playWindow)) {
                    resetSoundIcons();
                }
                
            } else {// 音频没有打开,则打开音频
                if (null != callback && callback.onOpenSound(playWindow)) {
                    setSoundIcons(true);
                }
            }
        }
    }
    
    /**
     * Needs a window to be set. Does nothing if audio is already closed, and leaves the icons
     * alone if the callback is missing or reports failure.
     */
    public void closeSound() {
        if (playWindow.getChannel().isAudioOpen()) {
            if(callback != null && callback.onCloseSound(playWindow)) {
                resetSoundIcons();
            }
        }
    }

    /**
     * A null window is ignored and the previous one is kept. When audio is open, the icon shows on
     * unless a talk holds the window. When audio is closed, it is reopened only if the window is
     * free and its WindowParam asks for audio, with onResetSound called first. A non-playing
     * window resets audio and clears the icons. A playing window with no channel changes nothing.
     */
    public void setPlayWindow(PlayWindow playWindow) {
        if (playWindow != null) {
            this.playWindow = playWindow;
            
            if (playWindow.getState() == State.PLAYING) {
                if (playWindow.getChannel() != null) {
                    if (this.playWindow.getChannel().isAudioOpen()) {
                        if (!this.playWindow.isSelected()) {
                            setSoundIcons(true);
                        } else {
                            resetSoundIcons();
                        }
                    } else {
                        if (!this.playWindow.isSelected()
                                && this.playWindow.getWindowParam().isNeedAudioOpen()) {
                            callback.onResetSound();
                            if (callback.onOpenSound(this.playWindow)) {
                                setSoundIcons(true);
                            }
                        } else {
                            callback.onResetSound();
                            resetSoundIcons();
                        }
                    }
                }
            } else {
                callback.onResetSound();
                resetSoundIcons();
            }
        }
    }

    /**
     * Always enables the button on both toolbars; only the selected state follows isOpen.
     */
    private void setSoundIcons(boolean isOpen) {
        portraitToolbar.setItemEnabled(ActionType.SOUND, true);
        portraitToolbar.setItemSelected(ActionType.SOUND, isOpen);
        
        landscapeToolbar.setItemEnabled(ActionType.SOUND, true);
        landscapeToolbar.setItemSelected(ActionType.SOUND, isOpen);
    }
    
    /**
     * Equivalent to setSoundIcons(false).
     */
    private void resetSoundIcons() {
        portraitToolbar.setItemEnabled(ActionType.SOUND, true);
        portraitToolbar.setItemSelected(ActionType.SOUND, false);
        
        landscapeToolbar.setItemEnabled(ActionType.SOUND, true);
        landscapeToolbar.setItemSelected(ActionType.SOUND, false);
    }
    
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    /**
     * onOpenSound and onCloseSound return true when the change took effect. onResetSound returns
     * nothing and is called before a reopen or a clear.
     */
    public interface Callback {
        
        boolean onOpenSound(PlayWindow playWindow2);

        boolean onCloseSound(PlayWindow playWindow2);

        void onResetSound();
    }

}
