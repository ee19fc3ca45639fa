/*
 * Lets the user pick one of five playback rates for the current window from two copies of a rate
 * panel, one in the portrait layout and one in the fullscreen layout. A click on the toolbar's
 * PLAY_SPEED button opens or closes the panel. A click on any rate row calls changeSpeed.
 * changeSpeed stores the new Zoom on the window, steps the player with repeated slow or fast
 * calls, then marks the chosen row in both panels and swaps the toolbar's rate icon. The panel
 * opens only while the window is PLAYING, and onStateChanged closes it when playback leaves that
 * state.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.PlayWindow.State;
import com.pelnezo.ivms8700.widget.PlayWindow.Zoom;
import com.pelnezo.ivms8700.widget.Toolbar;
import com.pelnezo.ivms8700.widget.Toolbar.ActionImageButton;
import com.pelnezo.ivms8700.widget.Toolbar.ActionType;
import com.pelnezo.ivms8700.widget.Toolbar.ToolbarItem;

public class PlaySpeedController {

	// 竖屏
	private ImageView quarterSpeedIcon;
	private ImageView halfSpeedIcon;
	private ImageView oneSpeedIcon;
	private ImageView doubleSpeedIcon;
	private ImageView fourfoldSpeedIcon;

	// 横屏
	private ImageView fullscreenQuarterSpeedIcon;
	private ImageView fullscreenHalfSpeedIcon;
	private ImageView fullscreenOneSpeedIcon;
	private ImageView fullscreenDoubleSpeedIcon;
	private ImageView fullscreenFourfoldSpeedIcon;

	private Toolbar toolbar;
	private MsgPlayBackActivity activity;
	/**
	 * Window the last toolbar or rate click acted on, re-read from activity.getPlayer() on each
	 * click; changeSpeed works on this field rather than on a parameter, so it must be set before
	 * that call.
	 */
	private PlayWindow selectedWindow;
	private LinearLayout portraitLayout;
	private LinearLayout fullscreenLayout;
	
	/**
	 * Clickable rate rows. Portrait and fullscreen rows use the same resource ids and are told
	 * apart only by which parent panel they were found in.
	 */
	private LinearLayout quarterSpeedLayout;
	private LinearLayout halfSpeedLayout;
	private LinearLayout oneSpeedLayout;
	private LinearLayout doubleSpeedLayout;
	private LinearLayout fourfoldSpeedLayout;
	
	private LinearLayout fullscreenQuarterSpeedLayout;
	private LinearLayout fullscreenHalfSpeedLayout;
	private LinearLayout fullscreenOneSpeedLayout;
	private LinearLayout fullscreenDoubleSpeedLayout;
	private LinearLayout fullscreenFourfoldSpeedLayout;

	/**
	 * Both panels are fetched first because bindSpeedViews searches inside them. registerListeners
	 * then attaches to the views bindSpeedViews stored, so the three steps must stay in this order
	 * or the listener setup would hit unbound fields.
	 */
	public PlaySpeedController(MsgPlayBackActivity activity, Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;

		portraitLayout = activity.getSpeedLayout();
		fullscreenLayout = activity.getSpeedLayoutLandscape();

		bindSpeedViews();
		registerListeners();
	}
	
	/**
	 * 
	 * 加载倍率界面资源.
	 * 函数名称: bindSpeedViews
	 * @return void
	 */
	private void bindSpeedViews() {
		// 竖屏的倍率布局
		quarterSpeedLayout = (LinearLayout) portraitLayout.findViewById(R.id.playback_speed_quarter);
		quarterSpeedIcon = (ImageView) portraitLayout.findViewById(R.id.playback_speed_quarter_img);

		halfSpeedLayout = (LinearLayout) portraitLayout.findViewById(R.id.playback_speed_half);
		halfSpeedIcon = (ImageView) portraitLayout.findViewById(R.id.playback_speed_half_img);

		oneSpeedLayout = (LinearLayout) portraitLayout.findViewById(R.id.playback_speed_one);
		oneSpeedIcon = (ImageView) portraitLayout.findViewById(R.id.playback_speed_one_img);

		doubleSpeedLayout = (LinearLayout) portraitLayout.findViewById(R.id.playback_speed_double);
		doubleSpeedIcon = (ImageView) portraitLayout.findViewById(R.id.playback_speed_double_img);

		fourfoldSpeedLayout = (LinearLayout) portraitLayout.findViewById(R.id.playback_speed_fourfold);
		fourfoldSpeedIcon = (ImageView) portraitLayout.findViewById(R.id.playback_speed_fourfold_img);

		// 全屏的倍率布局
		fullscreenQuarterSpeedLayout = (LinearLayout) fullscreenLayout.findViewById(R.id.playback_speed_quarter);
		// Same ids as the portrait lookups above; searching inside fullscreenLayout instead of
		// portraitLayout is what returns the second copy of each row and icon.
		fullscreenQuarterSpeedIcon = (ImageView) fullscreenLayout.findViewById(R.id.playback_speed_quarter_img);

		fullscreenHalfSpeedLayout = (LinearLayout) fullscreenLayout.findViewById(R.id.playback_speed_half);
		fullscreenHalfSpeedIcon = (ImageView) fullscreenLayout.findViewById(R.id.playback_speed_half_img);

		fullscreenOneSpeedLayout = (LinearLayout) fullscreenLayout.findViewById(R.id.playback_speed_one);
		fullscreenOneSpeedIcon = (ImageView) fullscreenLayout.findViewById(R.id.playback_speed_one_img);

		fullscreenDoubleSpeedLayout = (LinearLayout) fullscreenLayout.findViewById(R.id.playback_speed_double);
		fullscreenDoubleSpeedIcon = (ImageView) fullscreenLayout.findViewById(R.id.playback_speed_double_img);

		fullscreenFourfoldSpeedLayout = (LinearLayout) fullscreenLayout.findViewById(R.id.playback_speed_fourfold);
		fullscreenFourfoldSpeedIcon = (ImageView) fullscreenLayout.findViewById(R.id.playback_speed_fourfold_img);
	}

	/**
	 * 注册事件.
	 * 函数名称: registerListeners
	 * @return void
	 */
	private void registerListeners() {
		Toolbar.ButtonClickListener buttonListener = new Toolbar.ButtonClickListener() {

			@Override
			public void onItemClick(ActionImageButton button) {
				// Every toolbar listener receives every button click, so this filters to
				// PLAY_SPEED. The panel toggles only while the current window is PLAYING; clicks
				// in any other state are ignored.
				if (button.getItemData().getType() == ActionType.PLAY_SPEED) {
					selectedWindow = activity.getPlayer();

					if (selectedWindow != null && selectedWindow.getState() == State.PLAYING) {
						// The button's selected flag doubles as the panel's open state, so a
						// selected button means this click closes the panel.
						if (toolbar.isItemSelected(ActionType.PLAY_SPEED)) {
							setSpeedVisible(false);
						} else {
							if (toolbar.isItemSelected(ActionType.ENLARGE)) {// 如果是单屏放大状态，先取消放大
								activity.getToolbarController().getEnlargeController().disableZoom(selectedWindow.getContainer().getSurfaceView());
							}

							setSpeedVisible(true);
						}
					}
				}
			}
		};
		toolbar.addClickListener(buttonListener);

		// One listener serves all ten rows and compares views by identity. Each portrait row and
		// its fullscreen twin map to the same Zoom, so either orientation changes the rate the
		// same way. A view not listed here does nothing.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-read on each click because the current player may have changed since the
				// panel was opened.
				selectedWindow = activity.getPlayer();

				// 1/4倍速
				if (v == quarterSpeedLayout || v ==  fullscreenQuarterSpeedLayout) {
					changeSpeed(Zoom.QUARTER);
				
				// 1/2倍速
				} else if (v == halfSpeedLayout || v == fullscreenHalfSpeedLayout) {
					changeSpeed(Zoom.HALF);

					// 1倍速
				} else if (v == oneSpeedLayout || v == fullscreenOneSpeedLayout) {
					changeSpeed(Zoom.ONE);

					// 2倍速
				} else if (v == doubleSpeedLayout || v == fullscreenDoubleSpeedLayout) {
					changeSpeed(Zoom.DOUBLE);

					// 4倍速
				} else if (v == fourfoldSpeedLayout || v == fullscreenFourfoldSpeedLayout) {
					changeSpeed(Zoom.FOURFOLD);
				}
			}
		};

		// Both panels must be registered; a row left without the listener would be visible but
		// inert.
		quarterSpeedLayout.setOnClickListener(clickListener);
		halfSpeedLayout.setOnClickListener(clickListener);
		oneSpeedLayout.setOnClickListener(clickListener);
		doubleSpeedLayout.setOnClickListener(clickListener);
		fourfoldSpeedLayout.setOnClickListener(clickListener);
		
		fullscreenQuarterSpeedLayout.setOnClickListener(clickListener);
		fullscreenHalfSpeedLayout.setOnClickListener(clickListener);
		fullscreenOneSpeedLayout.setOnClickListener(clickListener);
		fullscreenDoubleSpeedLayout.setOnClickListener(clickListener);
		fullscreenFourfoldSpeedLayout.setOnClickListener(clickListener);
	}
	
	/**
	 * 显示或者隐藏倍率界面.
	 * 函数名称: setSpeedVisible
	 * @param visible  
	 * @return void
	 */
	public void setSpeedVisible(boolean visible) {
		// Keeps the toolbar button's selected flag and the activity's speed mode in step, which
		// the PLAY_SPEED handler relies on to decide between opening and closing.
		toolbar.setItemSelected(ActionType.PLAY_SPEED, visible);
		activity.setSpeedMode(visible);
	}

	/**
	 * 改变播放倍率.
	 * 函数名称: changeSpeed
	 * @param speed  
	 * @return void
	 */
	private void changeSpeed(Zoom speed) {
		
		// 记录倍率
		Zoom oldSpeed = selectedWindow.getZoom();
		// The previous Zoom is read before setZoom overwrites it, because applySpeedSteps needs
		// both ends to work out how many steps to take.
		selectedWindow.setZoom(speed);

		applySpeedSteps(selectedWindow, oldSpeed, speed);

		// Passing the new speed explicitly keeps updateSpeedSelection from falling back to
		// window.getZoom().
		updateSpeedSelection(selectedWindow, speed);
	}
	
	/**
	 * 
	 * 应用速率变换.
	 * 函数名称: applySpeedSteps
	 * @return void
	 */
	public void applySpeedSteps(PlayWindow window, Zoom oldZoom, Zoom newZoom) {
		// The rate changes relatively: the code treats each slow() or fast() call as one unit of
		// Zoom.value, so the loop count is the difference of the two values. With old value 4 and
		// new value 1, slow() runs three times; with old 1 and new 3, fast() runs twice; equal
		// values make no call. The window's stored Zoom is not consulted here, so oldZoom must be
		// the rate the player is really at.
		int oldZoomValue = oldZoom.value;
		int newZoomValue = newZoom.value;

		/** 慢放 */
		if (newZoomValue < oldZoomValue) {
			for (int speed = 0; speed < oldZoomValue - newZoomValue; ++speed) {
				
				PlayManager2.getPlaybackManager().slow(window.getContainer().getSurfaceView());
				
			}
		
		/** 快放 */
		} else if (newZoomValue > oldZoomValue) {
			for (int speed = 0; speed < newZoomValue - oldZoomValue; ++speed) {
				
				PlayManager2.getPlaybackManager().fast(window.getContainer().getSurfaceView());
			}
		}
	}

	/**
	 * 聚焦倍速选项.
	 * 函数名称: updateSpeedSelection
	 * @param window
	 * @param speed  
	 * @return void
	 */
	public void updateSpeedSelection(PlayWindow window, Zoom speed) {
		// && binds tighter than ||, so the reset branch runs when there is no window or its state
		// is neither PLAYING nor PAUSE; a paused window keeps its rate selection.
		if (window == null || window.getState() != State.PLAYING && window.getState() != State.PAUSE) {
			// The reset closes the panel and puts the one-times icon on the item at index 3 of
			// both the portrait and landscape button lists, the slot this method treats as the
			// rate button.
			activity.setSpeedMode(false);
			((ToolbarItem) activity.getToolbarController().getPortraitButtons().get(3)).setIconResId(R.drawable.playback_speed_one_s);
			((ToolbarItem) activity.getToolbarController().getLandscapeButtons().get(3)).setIconResId(R.drawable.fullscreen_playback_speed_one_s);
			toolbar.setItemSelected(ActionType.PLAY_SPEED, false);
		} else {
			// All ten icons are cleared first so that at most one portrait/fullscreen pair is
			// selected after the switch; a Zoom matching no case leaves them all cleared.
			quarterSpeedIcon.setSelected(false);
			fullscreenQuarterSpeedIcon.setSelected(false);

			halfSpeedIcon.setSelected(false);
			fullscreenHalfSpeedIcon.setSelected(false);
			
			oneSpeedIcon.setSelected(false);
			fullscreenOneSpeedIcon.setSelected(false);
			
			doubleSpeedIcon.setSelected(false);
			fullscreenDoubleSpeedIcon.setSelected(false);
			
			fourfoldSpeedIcon.setSelected(false);
			fullscreenFourfoldSpeedIcon.setSelected(false);
			// A null speed makes the method redraw the window's stored Zoom instead of a newly
			// chosen one.
			if (speed == null) {
				speed = window.getZoom();
			}

			// Each case selects the matching icon in both panels and sets the index-3 item of each
			// button list to the matching portrait or landscape drawable.
			switch (speed) {
			case QUARTER:
				quarterSpeedIcon.setSelected(true);
				fullscreenQuarterSpeedIcon.setSelected(true);
				((ToolbarItem) activity.getToolbarController().getPortraitButtons().get(3)).setIconResId(R.drawable.playback_speed_quarter_s);
				((ToolbarItem) activity.getToolbarController().getLandscapeButtons().get(3)).setIconResId(R.drawable.fullscreen_playback_speed_quarter_s);
				break;
			case HALF:
				halfSpeedIcon.setSelected(true);
				fullscreenHalfSpeedIcon.setSelected(true);
				((ToolbarItem) activity.getToolbarController().getPortraitButtons().get(3)).setIconResId(R.drawable.playback_speed_half_s);
				((ToolbarItem) activity.getToolbarController().getLandscapeButtons().get(3)).setIconResId(R.drawable.fullscreen_playback_speed_half_s);
				break;
			case ONE:
				oneSpeedIcon.setSelected(true);
				fullscreenOneSpeedIcon.setSelected(true);
				((ToolbarItem) activity.getToolbarController().getPortraitButtons().get(3)).setIconResId(R.drawable.playback_speed_one_s);
				((ToolbarItem) activity.getToolbarController().getLandscapeButtons().get(3)).setIconResId(R.drawable.fullscreen_playback_speed_one_s);
				break;
			case DOUBLE:
				doubleSpeedIcon.setSelected(true);
				fullscreenDoubleSpeedIcon.setSelected(true);
				((ToolbarItem) activity.getToolbarController().getPortraitButtons().get(3)).setIconResId(R.drawable.playback_speed_double_s);
				((ToolbarItem) activity.getToolbarController().getLandscapeButtons().get(3)).setIconResId(R.drawable.fullscreen_playback_speed_double_s);
				break;
			case FOURFOLD:
				fourfoldSpeedIcon.setSelected(true);
				fullscreenFourfoldSpeedIcon.setSelected(true);
				((ToolbarItem) activity.getToolbarController().getPortraitButtons().get(3)).setIconResId(R.drawable.playback_speed_fourfold_s);
				((ToolbarItem) activity.getToolbarController().getLandscapeButtons().get(3)).setIconResId(R.drawable.fullscreen_playback_speed_fourfold_s);
				fourfoldSpeedIcon.setSelected(true);
				break;
			default:
				break;
			}
		}
		
        // Runs after either branch so the changed icon and selection are laid out on the toolbar.
        toolbar.relayoutItems();
	}

	/**
	 * 窗口状态改变.
	 * 函数名称: onStateChanged
	 * @param window  
	 * @return void
	 */
	public void onStateChanged(PlayWindow window) {
		// Any state other than PLAYING, PAUSE included, closes the panel, matching the click
		// handler that opens it only while PLAYING.
		if (window.getState() != State.PLAYING) {
			toolbar.setItemSelected(ActionType.PLAY_SPEED, false);
			activity.setSpeedMode(false);
		}
	}

	/**
	 * 暂停状态回调(暂无处理).
	 * 函数名称: onPaused
	 * @param window  
	 * @return void
	 */
	public void onPaused(PlayWindow window) {
		if (window.getState() == State.PAUSE || window.getState() == State.IDLE) {
		}
	}

}
