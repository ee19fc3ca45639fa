/*
 * Builds the dialog content in code: a title with the item's name, one button per control for the
 * type, then a cancel button. Each button dismisses the dialog. Every button except cancel then
 * passes its flag and the bean's sysCode through control to the listener set by
 * setDefenceControlListener. Type 1 gets the subsystem buttons, and any other type gets the zone
 * buttons.
 */
package com.pelnezo.ivms8700.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.bean.SubSystemAndDefenceBean;

/**
 * Offers the controls of an alarm subsystem (type 1: away arm, stay arm, disarm) or of a zone
 * (type 2: arm, disarm) and passes the chosen one with the item's code to the listener.
 */
public class DefenceControlDialog extends Dialog {

	/**
	 * Override the calls wanted. A zone's disarm (1) and arm (2) come as onDefenceCtrlOne and
	 * onDefenceCtrlTwo, which by default pass on to onDisarm and onArm.
	 */
	public static abstract class DefenceControlListener {
		/**
		 * Subsystem flag 1, sent by the away-arm button.
		 */
		public void onSubSystemCtrlOne(String sysCode) {
		}

		/**
		 * Subsystem flag 2, sent by the stay-arm button.
		 */
		public void onSubSystemCtrlTwo(String sysCode) {
		}

		/**
		 * Subsystem flag 3, sent by the disarm button.
		 */
		public void onSubSystemCtrlThree(String sysCode) {
		}

		public void onDefenceCtrlOne(String zoneCode) {
			onDisarm(zoneCode);
		}

		public void onDefenceCtrlTwo(String zoneCode) {
			onArm(zoneCode);
		}

		public void onDisarm(String zoneCode) {
		}

		public void onArm(String zoneCode) {
		}

		public void onBypass(String zoneCode) {
		}

		public void onUnbypass(String zoneCode) {
		}

		public void onClear(String zoneCode) {
		}
	}

	private final int type;
	private final SubSystemAndDefenceBean bean;
	private DefenceControlListener listener;

	public DefenceControlDialog(Context context, int type, SubSystemAndDefenceBean bean) {
		super(context);
		this.type = type;
		this.bean = bean;
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		// Converts 16dp to pixels; a density of 2 gives 32.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(context);
		title.setText(bean.getName());
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setPadding(0, 0, 0, padding);
		content.addView(title);
		if (type == 1) {
			addButton(content, R.string.defence_ctrl_away_arm, 1);
			addButton(content, R.string.defence_ctrl_stay_arm, 2);
			addButton(content, R.string.defence_ctrl_disarm, 3);
		} else {
			// Arm is listed first but keeps flag 2, and disarm keeps flag 1, matching the zone
			// calls in control.
			addButton(content, R.string.defence_ctrl_arm, 2);
			addButton(content, R.string.defence_ctrl_disarm, 1);
		}
		// Flag 0 marks cancel, whose click only dismisses.
		addButton(content, R.string.cancel, 0);
		setContentView(content);
	}

	public void setDefenceControlListener(DefenceControlListener listener) {
		this.listener = listener;
	}

	private void addButton(LinearLayout content, int label, final int flag) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, so the listener runs after the dialog is gone. Cancel, or a
				// missing listener, does nothing more.
				dismiss();
				if (listener != null && flag != 0) {
					// Always passes the bean's sysCode, which zone listeners receive as zoneCode.
					control(flag, bean.getSysCode());
				}
			}
		});
		content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private void control(int flag, String code) {
		if (type == 1) {
			if (flag == 1) {
				listener.onSubSystemCtrlOne(code);
			} else if (flag == 2) {
				listener.onSubSystemCtrlTwo(code);
			} else {
				listener.onSubSystemCtrlThree(code);
			}
		} else if (flag == 1) {
			listener.onDefenceCtrlOne(code);
		} else {
			listener.onDefenceCtrlTwo(code);
		}
	}
}
