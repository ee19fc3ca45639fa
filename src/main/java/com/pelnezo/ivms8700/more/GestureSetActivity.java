/*
 * Runs the gesture-lock settings screen, where the user turns the pattern lock on or off, chooses
 * whether the pattern line is drawn, changes the pattern, or starts over after forgetting it. Each
 * onResume sets the two checkboxes from PatternLockUtils.hasGesture() and the saved preference.
 * The on/off switch opens SetPatternActivity or ConfirmPatternActivity to do the real work. A
 * single broadcast receiver, registered in onCreate and unregistered in onDestroy, shows or hides
 * the forget row when those screens report back, and closes this screen on the finish action.
 */
package com.pelnezo.ivms8700.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.gesture.ConfirmPatternActivity;
import com.pelnezo.ivms8700.gesture.SetPatternActivity;
import com.pelnezo.ivms8700.login.LoginActivity;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.AppConstants;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.PrefsUtil;

public class GestureSetActivity extends BaseActivity implements
		OnClickListener {
	private CheckBox cbGestureOpen;
	private CheckBox cbShowLine;
	private View pwdUpdateView;
	private View lineShowView;
	private View pwdForgetView;
	private static final String TAG = GestureSetActivity.class.getName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate");

		setContentView(R.layout.pelnezo_gesture_set);
		// The same receiver is registered under four filters, one per action, so one
		// unregisterReceiver call in onDestroy removes all four.
		registerReceiver(receiver,
				new IntentFilter("com.pelnezo.ivms8700.forget_gesture_password"));
		registerReceiver(receiver,
				new IntentFilter("com.pelnezo.ivms8700.confirm_gesture_password"));
		registerReceiver(receiver,
				new IntentFilter("com.pelnezo.ivms8700.clear_gesture_password"));
		registerReceiver(receiver,
				new IntentFilter("com.pelnezo.ivms8700.gesture_set_finish"));
		initTitle();
		initViews();
	}

	private void initTitle() {
		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setText(R.string.tx_gesture);
		mBack = findViewById(R.id.title_back);
		mBack.setOnClickListener(this);
		findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
	}

	private void initViews() {
		findViewById(R.id.rl_gesture_pwd_update).setOnClickListener(this);
		findViewById(R.id.rl_gesture_pwd_forget).setOnClickListener(this);
		lineShowView = findViewById(R.id.lin_gesture_show_line);
		pwdUpdateView = findViewById(R.id.lin_gesture_pwd_update);
		pwdForgetView = findViewById(R.id.lin_gesture_pwd_forget);
		cbGestureOpen = (CheckBox) findViewById(R.id.cb_gesture_open);
		cbShowLine = (CheckBox) findViewById(R.id.cb_gesture_show_line);
		cbShowLine
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						PrefsUtil.putBoolean(
								"pref_key_pattern_visible",
								isChecked,GestureSetActivity.this);
					}
				});
		// The forget row shows only when the caller sets the ForgetGesture extra to true; the
		// broadcasts in the receiver can change it later.
		if (getIntent().getBooleanExtra("ForgetGesture", false)) {
			pwdForgetView.setVisibility(View.VISIBLE);
		} else {
			pwdForgetView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(TAG, "onResume, activity memory is:" + this);

		// The listener is removed so the setChecked calls below sync the switch without starting
		// SetPatternActivity or ConfirmPatternActivity; it is attached again once the state is
		// set.
		cbGestureOpen.setOnCheckedChangeListener(null);
		// If the preference has never been saved, AppConstants.trueFlag is used as the default.
		cbShowLine.setChecked(PrefsUtil.getBoolean(
				"pref_key_pattern_visible", AppConstants.trueFlag,GestureSetActivity.this));

		// The line-visibility and change-pattern rows only make sense once a pattern exists, so
		// they are hidden when there is none.
		if (PatternLockUtils.hasGesture()) {
			lineShowView.setVisibility(View.VISIBLE);
			pwdUpdateView.setVisibility(View.VISIBLE);
			cbGestureOpen.setChecked(true);
			
		} else {
			
			
			lineShowView.setVisibility(View.GONE);
			pwdUpdateView.setVisibility(View.GONE);
			cbGestureOpen.setChecked(false);
		}
		cbGestureOpen
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The checkbox only asks for a change; it does not save anything. If the
						// user backs out of the opened screen, the next onResume sets the switch
						// back from hasGesture().
						if (isChecked) {
							startActivity(new Intent(GestureSetActivity.this,
									SetPatternActivity.class));
							MyApplication.getInstance().resetRetryCount();
						} else {
							// Turning the lock off requires confirming the current pattern first,
							// with the CancelGesture flag telling ConfirmPatternActivity to cancel
							// it.
							if (PatternLockUtils.hasGesture()) {
								Intent intent = new Intent(
										GestureSetActivity.this,
										ConfirmPatternActivity.class);
								intent.putExtra("CancelGesture", true);
								startActivity(intent);
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.rl_gesture_pwd_update:
			// To change the pattern, the user must confirm the existing one; this opens
			// ConfirmPatternActivity without the CancelGesture extra.
			if (PatternLockUtils.hasGesture()) {
				Intent intentt = new Intent(GestureSetActivity.this,
						ConfirmPatternActivity.class);
				startActivity(intentt);
			}
			break;
		case R.id.rl_gesture_pwd_forget:
			showForgetDialog();
			break;
		default:
			break;
		}
	}

	private void showForgetDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, and the custom views are
		// looked up on that window.
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_notice);
		TextView txTitle = (TextView) window.findViewById(R.id.tv_title);
		txTitle.setText(getResources().getString(R.string.dialog_notice));
		TextView txMsg = (TextView) window.findViewById(R.id.tv_content);
		txMsg.setText(getResources().getString(R.string.gesture_forget_reload));
		Button btnCancel = (Button) window.findViewById(R.id.cancel_btn);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button btnReload = (Button) window.findViewById(R.id.confirm_btn);
		btnReload
				.setText(getResources().getString(R.string.gesture_reload));
		btnReload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting over wipes the stored pattern, the session id, auto-login and the saved
				// password, so the user has to log in again. The login screen is started before
				// MyApplication.exitApp() runs.
				PatternLockUtils.clearGesture();
				AppSettings.getInstance().setSessionId("");
				AppSettings.getInstance().setAutoLogin(false);
				AppSettings.getInstance().setPsw("");
				GestureSetActivity.this.startActivity(new Intent(GestureSetActivity.this,LoginActivity.class));
				MyApplication.exitApp();
				dialog.cancel();
			}
		});
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Intents with a blank action are ignored, and any exception here is printed
				// rather than thrown.
				if (!Md5Util.isBlank(intent.getAction())) {
					if (intent.getAction().equals(
							"com.pelnezo.ivms8700.forget_gesture_password")) {
						pwdForgetView.setVisibility(View.VISIBLE);
					} else if (intent
							.getAction()
							.equals("com.pelnezo.ivms8700.confirm_gesture_password")) {
						pwdForgetView.setVisibility(View.GONE);
					} else if (intent
							.getAction()
							.equals("com.pelnezo.ivms8700.clear_gesture_password")) {
						pwdForgetView.setVisibility(View.GONE);
					} else if(intent
							.getAction()
							.equals("com.pelnezo.ivms8700.gesture_set_finish")){
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Hides the soft keyboard when the user comes back to this screen from another activity.
		DeviceUtil.hideKeyboard(this);
		Logger.log(TAG, "onRestart");
	}

	@Override
	public void onDestroy() {
		try {
			// Wrapped in try so a failed unregister still lets super.onDestroy() run.
			unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
	}


}
