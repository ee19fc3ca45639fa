/*
 * Shows the version name and release notes from ApkUpdateManager's update info and lets the user
 * start or decline the download. When ForceUpdate is 1, the dialog cannot be dismissed by back or
 * outside touches, and confirming swaps the info layout for a progress layout. Otherwise,
 * confirming closes the dialog. The download is started with updateHandler, which receives
 * progress and error messages on the thread that built the dialog, then updates the bar and
 * percent text or closes the dialog with a toast.
 */
package com.pelnezo.ivms8700.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.util.ToastUtil;

/**
 * 版本升级Dialog
 * 
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {

    private View cancelButton;
    private View confirmButton;
    private View layoutInfo;
    private View layoutProgress;
    private TextView versionNameText;
    private TextView descriptionText;
    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * 升级是否出错(默认正常)
     */
    public boolean updateOk = true;
    private Activity activity;

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // 下载进度
            case 10:
                // arg1 is a 0..100 percent because the bar's max is set to 100 in initViews; for
                // example, arg1 = 42 sets the bar to 42 and the text to "42%".
                int percent = msg.arg1;
                progressBar.setProgress(percent);
                percentText.setText(new StringBuilder(String.valueOf(percent)).append("%")
                        .toString());
                break;

            // 升级出错
            case 11:
                // Recorded before dismissing so code holding this dialog can tell the update
                // failed after it closes.
                updateOk = false;
                UpdateDialog.this.dismiss();
                ToastUtil.showShortToast(activity, R.string.update_error);
                break;

            default:
                break;
            }
        }
    };

    public UpdateDialog(Activity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
        // The layout must be set before initViews, because every findViewById there reads views
        // from this content.
        setContentView(R.layout.dialog_udpate_new_version_info);
        initViews();
    }

    private void initViews() {

        layoutInfo = findViewById(R.id.layout_info);
        layoutProgress = findViewById(R.id.layout_progress);

        progressBar = (ProgressBar) findViewById(R.id.update_dialog_bar);
        progressBar.setMax(100);
        percentText = (TextView) findViewById(R.id.update_dialog_txt_percent);

        // 取消按钮
        cancelButton = findViewById(R.id.dialog_cancel_btn);
        // 确定按钮
        confirmButton = findViewById(R.id.dialog_confirm_btn);
        // 监听
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // A forced update hides the cancel button and its divider and blocks both cancel paths, so
        // the only way out is the confirm button.
        if (1 == ApkUpdateManager.getInstance().getUpdateInfo().getForceUpdate()) {
            cancelButton.setVisibility(View.GONE);
            findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            setCanceledOnTouchOutside(false);
            setCancelable(false);
        }

        versionNameText = (TextView) findViewById(R.id.dialog_new_version_name);
        descriptionText = (TextView) findViewById(R.id.dialog_new_version_description);

        versionNameText.setText(ApkUpdateManager.getInstance().getUpdateInfo().getVersionName());
        String info = ApkUpdateManager.getInstance().getUpdateInfo().getUpdateInfo();
        if (!TextUtils.isEmpty(info)) {
            // Each ";" in the release notes becomes a line break. For example, "a;b" shows as two
            // lines. Null or empty notes leave the description view as the layout defines it.
            descriptionText.setText(info.replace(";", "\n"));
        }

    }

    private void showProgressLayout() {
        layoutInfo.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_cancel_btn:
            this.dismiss();
            break;
        case R.id.dialog_confirm_btn:
            // Only a forced update keeps the dialog open to show progress; an optional update
            // closes it before the download starts.
            if (1 == ApkUpdateManager.getInstance().getUpdateInfo().getForceUpdate()) {
                showProgressLayout();
            } else {
                this.dismiss();
            }
            // Runs on both branches after the layout change, and passes updateHandler so progress
            // (what 10) and errors (what 11) come back to this dialog.
            ApkUpdateManager.getInstance().startDownload(activity, updateHandler);
            break;
        default:
            break;
        }
    }
}
