/*
 * Shows a password prompt as a fallback to the gesture check, with the stored account name shown
 * above the input field. On confirm, the typed text is MD5-hashed and compared with the hash kept
 * in AppSettings. A match calls onPatternConfirmed on the owning activity and clears the gesture
 * retry counter. Blank input only shows a toast and keeps the dialog open; any non-blank attempt
 * closes the dialog, whether it matched or not.
 */
package com.pelnezo.ivms8700.gesture;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

public class CheckLoginPwdDialog extends Dialog {


    /**
     * Static because the theme must be passed to the super constructor before any instance field
     * is set.
     */
    private static int themeResId = R.style.CustomDialog;
    private ConfirmPatternActivity activity;


    public CheckLoginPwdDialog(ConfirmPatternActivity activity) {
        super(activity, themeResId);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_check_login_pwd);
        // ADJUST_RESIZE shrinks the window so the buttons stay above the keyboard, and
        // STATE_VISIBLE opens the keyboard as soon as the dialog shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ((TextView) findViewById(R.id.tv_content)).setText(AppSettings.getInstance().getName());
        final EditText passwordInput =  (EditText) findViewById(R.id.et_pwd);


        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckLoginPwdDialog.this.dismiss();
            }
        });
        final Button confirmBtn = (Button) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any toast or dismiss, so it does not stay open
                // over the activity once the dialog is gone.
                imm.hideSoftInputFromWindow(confirmBtn.getWindowToken(), 0);

                // Returns without dismissing, so the user can type again.
                if (Md5Util.isBlank(passwordInput.getText().toString())) {
                    ToastUtil.showShortToast(activity, R.string.tx_psw_isnull);
                } else {
                    // The stored password is an MD5 digest, so the input is hashed the same way
                    // before the string comparison.
                    String str = Md5Util.md5(passwordInput.getText().toString());
                    if (AppSettings.getInstance().getPsw().equals(str)) {
                        activity.onPatternConfirmed();
                        // 重置gesture试错
                        MyApplication.getInstance().resetRetryCount();
                    } else {
                        ToastUtil.showShortToast(activity, R.string.pswErr);
                    }
                    // Runs for both a match and a mismatch, so a wrong password needs a new dialog
                    // to try again.
                    CheckLoginPwdDialog.this.dismiss();

                }
            }
        });
    }

}
