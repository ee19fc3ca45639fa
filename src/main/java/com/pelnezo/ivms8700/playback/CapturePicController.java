/*
 * Wires the toolbar's capture button to a snapshot of the playback fragment's selected window. The
 * constructor fills the inherited context and window group from the fragment and then registers a
 * click listener. Clicks of type CAPTURE_PIC capture only when the current player window is
 * PLAYING or PAUSE; other states and other buttons are ignored.
 */
package com.pelnezo.ivms8700.playback;

import com.pelnezo.ivms8700.component.play.CaptureAnimator;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;

public class CapturePicController extends CaptureAnimator {

	private PlaybackFragment playbackFragment;
	private Toolbar toolbar;

	public CapturePicController(PlaybackFragment fragment, Toolbar toolbar) {
		this.playbackFragment = fragment;
		this.context = playbackFragment.getHostActivity();
		this.toolbar = toolbar;
		// The fragment must already have built its PlaybackController, because its window group is
		// read here.
		this.windowGroup = playbackFragment.getWindowController().getWindowGroup();

		playShutterSound();
	}

	private void playShutterSound() {
		// The base class callback is initialised before the listener is registered, so it is ready
		// before any click can arrive.
		super.initCallback();
		Toolbar.ButtonClickListener clickListener = new Toolbar.ButtonClickListener() {
			@Override
			public void onItemClick(Toolbar.ActionImageButton item) {
				if ((item.getItemData().getType() == Toolbar.ActionType.CAPTURE_PIC)) {
					// The selected window is looked up again on every click, so the capture
					// follows whichever window is selected at that moment.
					viewHolder = playbackFragment.getPlayerView();
					if (viewHolder != null
							&& (PlayWindow.State.PLAYING == viewHolder
									.getState() || PlayWindow.State.PAUSE == viewHolder
									.getState())) {
						doCapture(false);
					}
				}
			}
		};
		toolbar.addClickListener(clickListener );	}
}
