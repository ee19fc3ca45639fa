/*
 * Holds the app's screen measurements and layout sizes in one object built from a Context. The
 * constructor reads density and width from the context's display metrics, and refreshMetrics
 * re-reads them. The other sizes and flags are plain values that callers store and read back
 * through accessors, with nothing computed between them. isLandscape asks the context's current
 * configuration on each call and ignores the stored orientationValue. The same context also gives
 * access to the system notification service.
 */
package com.pelnezo.ivms8700.application.display;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenConfig {

	private float density;
	private int widthPixels;
	private int heightPixels;
	
	private int titleBarHeight;
	private int tabBarHeight;
	private int bottomBarHeight;
	private int contentHeight;
	private int contentWidth;
	private int contentPaddingE;
	
	private int navBarHeight;

	private int screenLayoutSize;
	
	private int orientationValue;

	/**
	 * Dereferenced by initMetrics, isLandscape and clearPushNotifications, so a null context makes
	 * all three throw NullPointerException.
	 */
	private Context context = null;
	private boolean enabled;

	private boolean largeScreen;
	private int statusBarHeight;
	private int contentTitleHeight;
	private int toolbarHeight;
	private int controlbarHeight;
	private int surfaceContainerSpace;
	private int windowTextHeight;
	private int playerHeight;
	private int liveWindowWidth;
	private int liveWindowHeight;

	public ScreenConfig(Context context) {
		this.context = context;

		initMetrics();
	}

	/**
	 * Copies only density and widthPixels. heightPixels is not read here, so it stays 0 until
	 * setHeightPixels is called. density is the dp-to-pixel factor: at 2.0, a 48 dp bar is 96 px.
	 */
	private void initMetrics() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.setDensity(dm.density);
		this.setWidthPixels(dm.widthPixels);
	}

	/**
	 * Call this after the display changes so widthPixels follows the current metrics; after a
	 * rotation, the width reported by DisplayMetrics takes the old height.
	 */
	public void refreshMetrics() {
		initMetrics();
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public void setWidthPixels(int widthPixels) {
		this.widthPixels = widthPixels;
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public void setHeightPixels(int heightPixels) {
		this.heightPixels = heightPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

	public void setTitleBarHeight(int titleBarHeight) {
		this.titleBarHeight = titleBarHeight;
	}

	public int getTitleBarHeight() {
		return titleBarHeight;
	}

	public void setTabBarHeight(int tabBarHeight) {
		this.tabBarHeight = tabBarHeight;
	}

	public int getTabBarHeight() {
		return tabBarHeight;
	}

	public void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public void setContentWidth(int contentWidth) {
		this.contentWidth = contentWidth;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public void setBottomBarHeight(int bottomBarHeight) {
		this.bottomBarHeight = bottomBarHeight;
	}

	public int getNavBarHeight() {
		return navBarHeight;
	}

	public void setNavBarHeight(int navBarHeight) {
		this.navBarHeight = navBarHeight;
	}

	public int getScreenLayoutSize() {
		return screenLayoutSize;
	}

	public void setScreenLayoutSize(int screenLayoutSize) {
		this.screenLayoutSize = screenLayoutSize;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setContentPaddingE(int contentPaddingE){
		this.contentPaddingE = contentPaddingE;
	}

	public void setOrientationValue(int orientationValue) {
		this.orientationValue = orientationValue;
	}

	public int getOrientationValue() {
		return orientationValue;
	}
	
	/**
	 * Reads the live configuration, so the answer follows the current rotation even if
	 * orientationValue was never set. ORIENTATION_PORTRAIT and any other value, such as undefined,
	 * give false.
	 */
	public boolean isLandscape() {
		boolean flag = false;
		int screenOrientation = 	this.context.getResources().getConfiguration().orientation;
		switch (screenOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			flag = true;
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		
		default:
			break;
		}
		return flag;
	}

	public boolean isLargeScreen() {
		return largeScreen;
	}

	public void setLargeScreen(boolean largeScreen) {
		this.largeScreen = largeScreen;
	}

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public int getContentTitleHeight() {
		return contentTitleHeight;
	}

	public void setContentTitleHeight(int contentTitleHeight) {
		this.contentTitleHeight = contentTitleHeight;
	}

	public int getToolbarHeight() {
		return toolbarHeight;
	}

	public void setToolbarHeight(int toolbarHeight) {
		this.toolbarHeight = toolbarHeight;
	}

	public int getControlbarHeight() {
		return controlbarHeight;
	}

	public void setControlbarHeight(int controlbarHeight) {
		this.controlbarHeight = controlbarHeight;
	}

	public int getSurfaceContainerSpace() {
		return surfaceContainerSpace;
	}

	public void setSurfaceContainerSpace(int surfaceContainerSpace) {
		this.surfaceContainerSpace = surfaceContainerSpace;
	}

	public int getWindowTextHeight() {
		return windowTextHeight;
	}

	public void setWindowTextHeight(int windowTextHeight) {
		this.windowTextHeight = windowTextHeight;
	}

	public void setPlayerHeight(int playerHeight) {
		this.playerHeight = playerHeight;
	}

	public int getPlayerHeight() {
		return playerHeight;
	}

	public void setLiveWindowWidth(int liveWindowWidth) {
		this.liveWindowWidth = liveWindowWidth;
	}

	public void setLiveWindowHeight(int liveWindowHeight) {
		this.liveWindowHeight = liveWindowHeight;
	}

	/** Removes every notification this app has posted. */
	public void clearPushNotifications() {
		// getSystemService can return null, so cancelAll is only called when the service is
		// present.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}
}
