/*
 * Looks up the playback screen's title views under a given root view, then switches between a
 * portrait title row and a landscape title row that also shows a timestamp. The constructor finds
 * every view first and then wires the back button, so the other methods depend on each id being
 * found under the root view. updateTitle chooses the text from the toolbar action and writes it
 * into whichever row matches the orientation the app reports.
 */
package com.pelnezo.ivms8700.messages.msgnew.palyback;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaybackTitleBar {
	private MsgPlayBackActivity activity;
	private View rootView;

	private FrameLayout titleFrame;
	private RelativeLayout titleLayout;
	private TextView title;
	private LinearLayout backButton;

	private RelativeLayout landscapeTitleLayout;
	private TextView landscapeTitle;
	private TextView landscapeTime;

	private ImageView deleteImage;

	public PlaybackTitleBar(MsgPlayBackActivity activity, View view) {
		this.activity = activity;
		this.rootView = view;
		findViews();
		setListeners();
	}

	private void findViews() {

		titleFrame = (FrameLayout) rootView.findViewById(R.id.playback_title_frame);
		titleLayout = (RelativeLayout) rootView.findViewById(R.id.playback_title_layout);
		title = (TextView) rootView.findViewById(R.id.playback_title);
		// The right button is not kept in a field; INVISIBLE hides it but still keeps its space in
		// the title row.
		rootView.findViewById(R.id.playback_right_button).setVisibility(View.INVISIBLE);
		backButton = (LinearLayout) rootView.findViewById(R.id.title_back);

		landscapeTitleLayout = (RelativeLayout) rootView.findViewById(R.id.playback_title_layout_landscape);
		landscapeTitle = (TextView) rootView.findViewById(R.id.playback_title_landscape);
		landscapeTime = (TextView) rootView.findViewById(R.id.playback_time_landscape);
		deleteImage = (ImageView) rootView.findViewById(R.id.playback_delete_imageview);
	}

	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the whole playback activity, not just a panel.
				activity.finish();
			}
		});
	}

	public void setTime(Date date) {
		// A new formatter is built on each call, using the default locale and time zone; the time
		// part comes out zero-padded in 24-hour form, for example "09:05:03".
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		landscapeTime.setText(time);
	}

	/**
	 * Exactly one of the two title rows stays visible after each call.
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

	public void setTitleFrameVisible(boolean visible) {
		if (visible) {
			titleFrame.setVisibility(View.VISIBLE);
		} else {
			// GONE, unlike INVISIBLE, also frees the frame's layout space.
			titleFrame.setVisibility(View.GONE);
		}
	}

	public ImageView getDeleteImage() {
		return deleteImage;
	}

	public void updateTitle(Toolbar.ActionType action) {
		// Orientation is read from the app helper at call time, not from setLandscapeLayout, so
		// only that row's text changes and the other row keeps its old title.
		boolean isLandscape = MyApplication.getInstance().getAppHelper().isLandscape();
		if (Toolbar.ActionType.PLAY_SPEED == action) {
			if (isLandscape) {
				landscapeTitle.setText(R.string.kPlaybackSpeed);
			} else {
				title.setText(R.string.kPlaybackSpeed);
			}
		} else if (Toolbar.ActionType.ENLARGE == action) {
			if (isLandscape) {
				landscapeTitle.setText(R.string.kDigitalZooming);
			} else {
				title.setText(R.string.kDigitalZooming);
			}
		} else {
			if (isLandscape) {
				landscapeTitle.setText(R.string.kPlayback);
			} else {
				title.setText(R.string.kPlayback);
			}
		}
	}
}
