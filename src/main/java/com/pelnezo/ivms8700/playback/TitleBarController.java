/*
 * Finds the playback screen's portrait and landscape title views in one root view and switches
 * between them, showing the playback title and a formatted timestamp. The views are looked up once
 * in the constructor, so rootView must already contain every id used. setTime receives the clock
 * updates from TimeBarController and writes only to the landscape time text.
 */
package com.pelnezo.ivms8700.playback;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Playback title bar controller
 */
public class TitleBarController {
    private PlaybackFragment playbackManager;
    private View rootView;

    private FrameLayout titleFrame;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private ImageView rightButton;

    private RelativeLayout landscapeTitleLayout;
    private TextView landscapeTitleText;
    private TextView landscapeTimeText;
    private ImageView deleteButton;

    public TitleBarController(PlaybackFragment manager, View rootView) {
        playbackManager = manager;
        this.rootView = rootView;
        findViews();
    }

    /**
     * Formats as four-digit year, month and day, then 24-hour time with seconds, in the default
     * locale. SimpleDateFormat is not thread-safe and this instance is static and shared, so calls
     * should stay on one thread.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private void findViews() {
        titleFrame = (FrameLayout) rootView.findViewById(R.id.playback_title_frame);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.playback_title_layout);
        titleText = (TextView) rootView.findViewById(R.id.playback_title);
        rightButton = (ImageView) rootView.findViewById(R.id.playback_right_button);
        landscapeTitleLayout = (RelativeLayout) rootView.findViewById(R.id.playback_title_layout_landscape);
        landscapeTitleText = (TextView) rootView.findViewById(R.id.playback_title_landscape);
        landscapeTimeText = (TextView) rootView.findViewById(R.id.playback_time_landscape);
        deleteButton = (ImageView) rootView.findViewById(R.id.playback_delete_imageview);
        // The delete button is hidden once at setup; nothing here shows it again.
        deleteButton.setVisibility(View.GONE);
    }

    public void setTime(Date date) {
        String strTime = TIME_FORMAT.format(date);
        landscapeTimeText.setText(strTime);
    }

    /**
     * Exactly one of the two title layouts is visible after each call.
     */
    public void setLandscapeLayout(boolean isLandscape) {
        if (isLandscape) {
            titleLayout.setVisibility(View.GONE);
            landscapeTitleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            landscapeTitleLayout.setVisibility(View.GONE);
        }
    }

    public void setTitleFrameVisible(boolean b) {
        if (b) {
            titleFrame.setVisibility(View.VISIBLE);
        } else {
            titleFrame.setVisibility(View.GONE);
        }
    }

    public void updateTitle(Toolbar.ActionType stopAll) {
        // The layout is chosen from the application helper's landscape flag, not from the
        // parameter; in portrait the right button is also made visible.
        if (MyApplication.getInstance().getAppHelper().isLandscape()) {
            landscapeTitleText.setText(R.string.kPlayback);
        } else {
            titleText.setText(R.string.kPlayback);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

}
