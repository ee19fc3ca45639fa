/*
 * Routes alarm button taps from the portrait and landscape toolbars to onAlarmClicked. A tap only
 * gets through while the window stored by updateAlarm is playing and has a channel. updateAlarm
 * clears that field on each call and stores the window again only if it is playing. The listener
 * reads the field when the tap happens, so the check always uses the latest update.
 */
package com.pelnezo.ivms8700.live.control;

import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;

public class AlarmToolbarBinder {
	private LiveViewPanel liveContext;
	private PlayWindow currentPlayer;
	private Toolbar toolbarTop;
	private Toolbar toolbarBottom;

	public AlarmToolbarBinder(LiveViewPanel st) {
		liveContext = st;
		toolbarTop = st.getPortraitToolbar();
		toolbarBottom = st.getLandscapeToolbar();
		bindToolbars();
	}

	private void bindToolbars() {
		Toolbar.ButtonClickListener l = new Toolbar.ButtonClickListener() {
			@Override
			public void onItemClick(ActionImageButton button) {
				if (button.getItemData().getType() != ActionType.ALARM) {
					return;
				}
				// A tap needs a player set by updateAlarm that is still PLAYING and has a channel;
				// if any of these fails, the tap is ignored.
				if (null == currentPlayer
						|| PlayWindow.State.PLAYING != currentPlayer.getState()
						|| currentPlayer.getChannel() == null) {
					return;
				}
				onAlarmClicked();
			}
		};
		if (toolbarTop != null) {
			toolbarTop.addClickListener(l);
		}
		if (toolbarBottom != null) {
			toolbarBottom.addClickListener(l);
		}
	}

	public void onAlarmClicked() {
	}

	public void updateAlarm(PlayWindow windowHolder) {
		// Cleared first so that a null or non-playing window leaves no old player behind for the
		// click listener to act on.
		currentPlayer = null;
		if (windowHolder == null
				|| windowHolder.getState() != PlayWindow.State.PLAYING) {
			if (toolbarTop != null) {
				toolbarTop.setItemEnabled(ActionType.ALARM, true);
			}
			if (toolbarBottom != null) {
				toolbarBottom.setItemEnabled(ActionType.ALARM, true);
			}
		} else {
			windowHolder.getChannel();
			if (toolbarTop != null) {
				toolbarTop.setItemEnabled(ActionType.ALARM, true);
			}
			if (toolbarBottom != null) {
				toolbarBottom.setItemEnabled(ActionType.ALARM, true);
			}
			currentPlayer = windowHolder;
		}
	}
}
