/*
 * Adds picture capture to the playback toolbar on top of CaptureAnimator. The constructor fills
 * the inherited context and window group, initialises the parent callback, then adds a listener
 * that captures from the selected window when CAPTURE_PIC is clicked.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import com.pelnezo.ivms8700.component.play.CaptureAnimator;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;

public class PlaybackCaptureController extends CaptureAnimator {

    private MsgPlayBackActivity activity;
    private Toolbar toolbar;

    public PlaybackCaptureController(MsgPlayBackActivity activity,
                                     Toolbar toolbar) {
        this.activity = activity;
        // Inherited fields are set before initCallback runs in playShutterSound.
        this.context = activity;
        this.toolbar = toolbar;
        windowGroup = this.activity.getWindowController().getWindowGroup();

        playShutterSound();
    }

    /**
     * 绑定抓图监听
     */
    private void playShutterSound() {

        super.initCallback();

        // 绑定监听
        Toolbar.ButtonClickListener toolbarClickListener = new Toolbar.ButtonClickListener() {
            @Override
            public void onItemClick(Toolbar.ActionImageButton button) {

                if (button.getItemData().getType() == Toolbar.ActionType.CAPTURE_PIC) {
                    // The target is re-read on each click, so the capture comes from whichever
                    // window is selected at that moment. It captures only when that window is
                    // playing or paused.
                    viewHolder = activity.getPlayer();
                    if (viewHolder != null && (viewHolder.getState() == PlayWindow.State.PLAYING ||
                            viewHolder.getState() == PlayWindow.State.PAUSE)) {
                        doCapture(false);
                    }
                }
            }
        };
        toolbar.addClickListener(toolbarClickListener);

    }

}
