/*
 * Toggles an enlarge (zoom) mode for the attached playing window from the ENLARGE button on both
 * toolbars. Entering saves the window-group mode, forces single-window mode, installs a zoom
 * listener that forwards zoom areas to the live play manager, and disables group touch;
 * exitEnlarge undoes each step. setEnlargeListener must be called before the first toggle, because
 * both paths call the listener without a null check.
 */
package com.pelnezo.ivms8700.live.control;

import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.live.LiveViewPanel;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Region2;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ButtonClickListener;

public class EnlargeController {
	private static final String TAG = EnlargeController.class.getSimpleName();
	private LiveViewPanel liveContext;
	private Toolbar toolbarTop;
	private Toolbar toolbarBottom;
	private CustomSurfaceView surfaceView;
	private PlayWindow player;

	private boolean enlarged = false;
	/**
	 * Holds the window-group mode in force before enlarging. Exit restores it only if the group is
	 * still in mode 1.
	 */
	private int savedWindowMode;

	public interface EnlargeListener {
		void onEnlarge();

		void onRestore();
	}

	private EnlargeListener enlargeListener;

	public EnlargeController(LiveViewPanel st) {
		liveContext = st;
		toolbarTop = st.getPortraitToolbar();
		toolbarBottom = st.getLandscapeToolbar();
		bindToolbars();
	}

	private void bindToolbars() {
		ButtonClickListener l = new ButtonClickListener() {
			@Override
			public void onItemClick(ActionImageButton button) {
				if (button.getItemData().getType() != ActionType.ENLARGE) {
					return;
				}
				// Both values come from attachPlayer, which sets surfaceView to null for a null or
				// non-playing window, so clicks do nothing until a playing window is attached.
				if (null == player || null == surfaceView
						|| PlayWindow.State.PLAYING != player.getState()) {
					return;
				}
				toggleEnlarge();
			}
		};
		toolbarTop.addClickListener(l);
		toolbarBottom.addClickListener(l);
	}

	public void attachPlayer(PlayWindow holder) {
		// Moving to a different window while enlarged restores the layout and removes the zoom
		// listener from the old surface first.
		if (player != holder && isEnlarged()) {
			exitEnlarge();
		}
		// On this path player keeps its old value and only surfaceView is cleared.
		if (holder == null || PlayWindow.State.PLAYING != holder.getState()) {
			surfaceView = null;
			return;
		}
		player = holder;
		surfaceView = holder.getContainer().getSurfaceView();
	}

	public boolean isEnlarged() {
		return enlarged;
	}

	public void setEnlarged(boolean enlarged) {
		this.enlarged = enlarged;
	}

	public int getSavedWindowMode() {
		return savedWindowMode;
	}

	public void setSavedWindowMode(int savedWindowMode) {
		this.savedWindowMode = savedWindowMode;
	}

	private void toggleEnlarge() {
		if (AppSettings.getInstance().isDecode()) {
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), R.string.decode_not_support, Toast.LENGTH_SHORT).show();
		} else if (player.getCamera().isEzvizDevice()) {
			Logger.warn(TAG, "current device is EZIVZ, not support enlarge.");
		} else if (isEnlarged()) {
			exitEnlarge();
		} else {
			// The mode is saved before enterEnlarge can change it. For example, if getWindowMode
			// returns 4, then 4 is saved, the group is set to 1, and exit sets it back to 4.
			savedWindowMode = liveContext.getWindowGroup().getWindowMode();
			enlargeListener.onEnlarge();
			enterEnlarge();
		}
	}

	private void enterEnlarge() {
		surfaceView.setOnZoomListener(new CustomSurfaceView.ZoomListener() {

			@Override
			public void onZoom(Region2 startArea, Region2 endArea) {
				// attachPlayer can clear surfaceView while this listener is still installed on the
				// surface.
				if (surfaceView != null) {
					PlayManager2.getLiveManager().setZoomArea(surfaceView,
							true, startArea, endArea);
				}
			}
		});
		// Enlarging works on a single window
		if (liveContext.getWindowGroup().getWindowMode() > 1) {
			liveContext.getWindowGroup().setWindowMode(1);
		}
		updateEnlargeState(true);
		liveContext.getWindowGroup().setIsTouchEnable(false);
	}

	public void exitEnlarge() {
		if (liveContext.getWindowGroup().getWindowMode() == 1) {
			liveContext.getWindowGroup().setWindowMode(savedWindowMode);
		}
		if (surfaceView != null) {
			// The zoom is reset only if one was applied. Afterwards the listener is removed so
			// that later gestures no longer change the zoom area.
			if (surfaceView.isZoomed()) {
				PlayManager2.getLiveManager()
						.setZoomArea(surfaceView, false, null, null);
			}
			surfaceView.setOnZoomListener(null);
		}
		updateEnlargeState(false);
		enlargeListener.onRestore();
		liveContext.getWindowGroup().setIsTouchEnable(true);
	}

	private void updateEnlargeState(boolean isEnlarge) {
		setEnlarged(isEnlarge);
		toolbarTop.setItemSelected(ActionType.ENLARGE, isEnlarge);
		toolbarBottom.setItemSelected(ActionType.ENLARGE, isEnlarge);
	}

	public void setEnlargeListener(EnlargeListener mEnlargeListener) {
		this.enlargeListener = mEnlargeListener;
	}
}
