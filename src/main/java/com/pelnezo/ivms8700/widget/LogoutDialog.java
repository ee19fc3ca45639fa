package com.pelnezo.ivms8700.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

/**
 * A notice that must be confirmed, such as a session that ended or a log-in asked for again;
 * it has no cancel.
 */
public class LogoutDialog extends Dialog {

	/**
	 * Asks the user to log in again.
	 */
	public LogoutDialog(Activity activity) {
		this(activity, activity.getString(R.string.dialog_notice), activity.getString(R.string.gesture_reload));
	}

	public LogoutDialog(Activity activity, String title, String message) {
		super(activity, R.style.CustomDialog);
		setContentView(R.layout.dialog_notice);
		setCancelable(false);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.tv_content)).setText(message);
		findViewById(R.id.cancel_btn).setVisibility(View.GONE);
		setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/** Confirm dismisses the dialog, then calls the given listener. */
	public void setOnConfirmListener(final View.OnClickListener listener) {
		findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onClick(v);
			}
		});
	}
}
