/*
 * Handles the playback toolbar's ENLARGE button by toggling zoom on the selected window's surface.
 * A click only acts when the window is PLAYING or PAUSE. When AppSettings reports decode mode, a
 * toast is shown instead. Enabling installs a surface zoom listener that forwards each start and
 * end region to the playback manager; disabling removes it and clears the zoom area. zoomEnabled
 * and the button's selected state are changed together in setZoomState.
 */
package com.pelnezo.ivms8700.playback;

import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Region2;
import com.pelnezo.ivms8700.widget.Toolbar;

public class ZoomController {
	private PlaybackFragment fragment;
	private Toolbar toolbar; 
	private boolean zoomEnabled = false;
	private int savedSpeed = -1;

	public ZoomController(PlaybackFragment fragment, Toolbar toolbar) {
		this.fragment = fragment;
		this.toolbar = toolbar;
		setupToolbarListener();
	}

	private void setupToolbarListener() {
		Toolbar.ButtonClickListener clickListener = new Toolbar.ButtonClickListener() {
			@Override
			public void onItemClick(Toolbar.ActionImageButton item) {
				if (item.getItemData().getType() == Toolbar.ActionType.ENLARGE) {
					CustomSurfaceView surfaceView = null;
					// Without a playing or paused window, surfaceView stays null and the click is
					// ignored.
					PlayWindow playerView = fragment.getPlayerView();
					if (playerView != null
							&& (playerView.getState() == PlayWindow.State.PLAYING
									|| playerView.getState() == PlayWindow.State.PAUSE)) {
						surfaceView = playerView.getContainer().getSurfaceView();
					}
					if (surfaceView != null) {
						toggleZoom(surfaceView);
					}
				}
			}
		};
		toolbar.addClickListener(clickListener);
	}

	private void toggleZoom(CustomSurfaceView surfaceView) {
		if (AppSettings.getInstance().isDecode()) {
			Toast.makeText(
					MyApplication.getInstance().getApplicationContext(),
					R.string.decode_not_support, Toast.LENGTH_SHORT).show();
		} else {
			if (zoomEnabled) {
				disableZoom(surfaceView);
			} else {
				enableZoom(surfaceView);
			}
		}
	}

	private void enableZoom(final CustomSurfaceView surfaceView) {
		// Zooming first leaves the fragment's landscape overlay mode: the speed button is
		// deselected and setLandscape(false) makes the time bar visible again.
		if (fragment.isLandscape()) {
			toolbar.setItemSelected(Toolbar.ActionType.PLAY_SPEED, false);
			fragment.setLandscape(false);
		}
		surfaceView.setOnZoomListener(new CustomSurfaceView.ZoomListener() {
			@Override
			public void onZoom(Region2 startRegion, Region2 endRegion) {
				if (surfaceView != null) {
					PlayManager2.getPlaybackManager().setZoomArea(surfaceView, true,
							startRegion, endRegion);
				}
			}
		});
		setZoomState(true);
	}

	public void disableZoom(CustomSurfaceView surfaceView) {
		surfaceView.setOnZoomListener(null);
		// Passing false with null regions clears any zoom area on this surface.
		PlayManager2.getPlaybackManager().setZoomArea(surfaceView, false, null, null);
		setZoomState(false);
	}

	private void setZoomState(boolean enabled) {
		zoomEnabled = enabled;
		// The button's selected look always matches zoomEnabled.
		toolbar.setItemSelected(Toolbar.ActionType.ENLARGE, zoomEnabled);
	}

	// 横竖屏切换时刷新
	public void refreshZoom() {
		// Called from updateLayout on rotation. It resets the area but keeps the listener and
		// zoomEnabled, so the next gesture sets a new area for the resized surface.
		if (zoomEnabled) {
			PlayManager2.getPlaybackManager().setZoomArea(
					fragment.getPlayerView().getContainer().getSurfaceView(), false,
					null, null);
		}
	}

}
