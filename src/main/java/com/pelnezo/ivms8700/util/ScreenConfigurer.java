/*
 * Measures the current activity's screen and stores the results in the application's shared
 * helper, from which other code reads sizes. It records the large-screen flag, density, width,
 * content height and status bar height, then fixed heights of the title, toolbar, control bar and
 * other areas from dimension resources. Last it derives the video player height from those stored
 * values. The activity must have its window manager available, since the display is read from it.
 */
package com.pelnezo.ivms8700.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;

public class ScreenConfigurer {
	
	public static void configureScreen(Activity activity,boolean hasControlbar){
		Display screenDisplay = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics screenDisplayMetrics = new DisplayMetrics();
		screenDisplay.getMetrics(screenDisplayMetrics);
		// The large-screen check comes first because getContentHeight takes its result.
		boolean isLargeScreen = DeviceUtil.isLargeScreen(screenDisplayMetrics);
		MyApplication.getInstance().getAppHelper().setLargeScreen(isLargeScreen);

		DisplayMetrics metrics = new DisplayMetrics();
        metrics = activity.getResources().getDisplayMetrics();
        MyApplication.getInstance().getAppHelper().setDensity(metrics.density);

		int screenWidth = screenDisplay.getWidth();
		// Width is the full display width, while height comes from getContentHeight, which depends
		// on the screen size class and on whether a control bar is shown.
		int screenHeight = DeviceUtil.getContentHeight(activity,isLargeScreen,hasControlbar);

		MyApplication.getInstance().getAppHelper().setWidthPixels(screenWidth);
		MyApplication.getInstance().getAppHelper().setHeightPixels(screenHeight);

        int statusHeight = DeviceUtil.getStatusBarHeight((Context) activity);        //获取状态栏高度
        MyApplication.getInstance().getAppHelper().setStatusBarHeight(statusHeight);

        // getDimension returns pixels for the current density as a float; the int cast drops the
        // fraction.
        int mContentTitleHeight = (int)MyApplication.getInstance().getResources().getDimension(R.dimen.content_title_height);
        MyApplication.getInstance().getAppHelper().setContentTitleHeight(mContentTitleHeight);

        int toolbarHeight = (int)MyApplication.getInstance().getApplicationContext().getResources().getDimension(R.dimen.toolbar_height);
        MyApplication.getInstance().getAppHelper().setToolbarHeight(toolbarHeight);

        int controlbarHeight =  (int)MyApplication.getInstance().getApplicationContext().getResources().getDimension(R.dimen.controlbar_height);
        MyApplication.getInstance().getAppHelper().setControlbarHeight(controlbarHeight);

        int surfaceContainerSpace = (int)MyApplication.getInstance().getResources().getDimension(R.dimen.surface_container_space);
		MyApplication.getInstance().getAppHelper().setSurfaceContainerSpace(surfaceContainerSpace);

		int windowTextHeight = (int)MyApplication.getInstance().getResources().getDimension(R.dimen.window_text_height);
		MyApplication.getInstance().getAppHelper().setWindowTextHeight(windowTextHeight);

		// Player height is what remains of the content height after title, toolbar and control
		// bar: 1200 - 96 - 112 - 80 leaves 912 pixels.
		int playerHeight = 0;
		if(isLargeScreen){
			playerHeight = screenHeight - mContentTitleHeight-toolbarHeight-controlbarHeight;
		}else{
			playerHeight = screenHeight-mContentTitleHeight-toolbarHeight-controlbarHeight;
		}
        MyApplication.getInstance().getAppHelper().setPlayerHeight(playerHeight);

	}

}
