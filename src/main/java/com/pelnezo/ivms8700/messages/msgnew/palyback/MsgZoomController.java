/*
 * Turns zoom on the selected playback window on and off from the ENLARGE toolbar button. While
 * zoomed, each region change reported by the surface view is passed to the shared playback
 * manager. The zoomed flag, the toolbar selection and the title are kept in step through
 * setZoomed.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.Region2;
import com.pelnezo.ivms8700.widget.Toolbar;

/**
 * 放大功能控制器
 */
public class MsgZoomController {

	private MsgPlayBackActivity activity;
	private Toolbar toolbar;
	/**
	 * Changed only through setZoomed, so the flag, the button state and the title always agree.
	 */
	private boolean zoomed = false;

	public MsgZoomController(MsgPlayBackActivity activity, Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;
		bindToolbar();
	}

	/**
	 * 侦听事件
	 */
	private void bindToolbar() {
		Toolbar.ButtonClickListener toolbarClickListener = new Toolbar.ButtonClickListener() {
			@Override
			public void onItemClick(Toolbar.ActionImageButton button) {
				if (button.getItemData().getType() == Toolbar.ActionType.ENLARGE) {
					CustomSurfaceView surfaceView = null;
					// 判断播放状态
					PlayWindow realPlayWindow = activity.getPlayer();
					// Zoom toggles only when a window is selected and is playing or paused;
					// otherwise the click is ignored.
					if (realPlayWindow != null
							&& (realPlayWindow.getState() == PlayWindow.State.PLAYING || realPlayWindow
									.getState() == PlayWindow.State.PAUSE)) {
						surfaceView = realPlayWindow.getContainer()
								.getSurfaceView();
					}
					if (surfaceView != null) {
						toggleZoom(surfaceView);
					}
				}
			}
		};

		toolbar.addClickListener(toolbarClickListener);

	}

	/**
	 * 清除放大区域
	 */
	public void clearZoom() {
		// Turns off the zoom area on the selected window's surface; the zoomed flag and the zoom
		// listener are left as they are.
		if (zoomed) {
			PlayManager2.getPlaybackManager().setZoomArea(
					activity.getPlayer().getContainer().getSurfaceView(), false,
					null, null);
		}
	}

	/**
	 * 切换启用和禁用
	 */
	private void toggleZoom(CustomSurfaceView mySurfaceView) {
		if (zoomed) {
			disableZoom(mySurfaceView);
		} else {
			enableZoom(mySurfaceView);
		}
	}

	/**
	 * 启用放大功能
	 */
	private void enableZoom(final CustomSurfaceView surfaceView) {
		// Zoom and speed mode are exclusive, so entering zoom deselects the speed button and
		// leaves speed mode.
		if (activity.isSpeedMode()) {
			// 退出速度模式
			toolbar.setItemSelected(Toolbar.ActionType.PLAY_SPEED, false);
			activity.setSpeedMode(false);
		}

		surfaceView.setOnZoomListener(new CustomSurfaceView.ZoomListener() {
			@Override
			public void onZoom(Region2 oldRegion, Region2 newRegion) {
				if (surfaceView != null) {
					PlayManager2.getPlaybackManager().setZoomArea(surfaceView,
							true, oldRegion, newRegion);
				}
			}
		});
		setZoomed(true);
	}

	/**
	 * 禁用放大功能
	 */
	public void disableZoom(CustomSurfaceView mySurfaceView) {
		mySurfaceView.setOnZoomListener(null);
		PlayManager2.getPlaybackManager().setZoomArea(mySurfaceView, false,
				null, null);
		setZoomed(false);
	}

	private void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
		toolbar.setItemSelected(Toolbar.ActionType.ENLARGE, zoomed);
		if (zoomed) {
			activity.getTopBarController().updateTitle(
					Toolbar.ActionType.ENLARGE);
		} else {
			activity.getTopBarController().updateTitle(null);
		}
	}

}
