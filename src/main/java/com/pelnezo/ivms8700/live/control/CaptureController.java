/*
 * Wires the capture button on both live-view toolbars to the inherited capture routine. The
 * constructor copies the context, both toolbars and the window group out of the LiveViewPanel,
 * then registers one shared click listener. setPlayer picks the window to capture from and
 * setCapturer supplies the result callback.
 */
package com.pelnezo.ivms8700.live.control;

import com.pelnezo.ivms8700.component.action.PlayAction;
import com.pelnezo.ivms8700.component.play.CaptureAnimator;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;

public class CaptureController extends CaptureAnimator {
	private LiveViewPanel liveContext;
	private Toolbar toolbarTop;
	private Toolbar toolbarBottom;
	private PlayAction.ResultCallback capturer;
	public CaptureController(LiveViewPanel st) {
		liveContext = st;
		context=liveContext.getContext();
		toolbarTop = liveContext.getPortraitToolbar();
		toolbarBottom = st.getLandscapeToolbar();
		windowGroup = st.getWindowGroup();
		playShutterSound();
	}

	private void playShutterSound() {
		super.setCaptureSource(capturer);
		ButtonClickListener l = new ButtonClickListener() {
			@Override
			public void onItemClick(ActionImageButton button) {
				if (button.getItemData().getType() != ActionType.CAPTURE_PIC) {
					return;
				}
				// Clicks are ignored until setPlayer has supplied a window and while that window
				// is not PLAYING, so doCapture runs only on a live picture.
				if (null == viewHolder
						|| PlayWindow.State.PLAYING != viewHolder.getState()) {
					return;
				}
				doCapture(true);
			}
		};
		// Either toolbar may be null, so each one gets the listener only when present.
		if (toolbarTop != null) {
			toolbarTop.addClickListener(l);
		}
		if (toolbarBottom != null) {
			toolbarBottom.addClickListener(l);
		}
	}

	public void setPlayer(PlayWindow h) {
		viewHolder = h;
	}

	public void setCapturer(PlayAction.ResultCallback c) {
		capturer = c;
		super.setCaptureSource(capturer);
	}
}
