/*
 * Shows and hides one loading dialog, a spinning image with a message, kept in a static field.
 * showProgress builds the dialog through createProgressDialog and records it; dismissProgress
 * cancels and forgets it, so the next show starts fresh. The static cancelable flag must be set
 * before createProgressDialog runs, because that method copies it into the new dialog.
 */
package com.pelnezo.ivms8700.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

/**
 * 功能：通信时显示加载圈
 */
public class ProgressDialogUtil {
	/**
	 * Holds the dialog last shown, or null once dismissed or when none was created.
	 */
	private static Dialog progressDialog;

	private static boolean cancelable = false;

	/**
	 * 隐藏进度条
	 */
	public static void dismissProgress()
	{
		if (null != progressDialog)
		{
			progressDialog.cancel();
			progressDialog = null;
		}

	}

	public static void showProgress(final Activity activity, final int resID) {
		// A dialog already visible is kept and the new message is ignored; a hidden leftover is
		// cleared first.
		if (null != progressDialog && progressDialog.isShowing()) {
			return;
		} else {
			dismissProgress();
		}
		// A finishing activity cannot host a new window, so nothing is shown and progressDialog
		// stays null.
		if(!activity.isFinishing()) {
			cancelable = true;
			progressDialog = createProgressDialog(activity, activity.getString(resID));
			progressDialog.show();
		}
	}




	/**
	 * 显示进度条
	 */
	public static void showProgress(Activity activity, String tip)
	{
		// Unlike the resource-ID overload, this always replaces any dialog already showing with
		// one carrying the new tip.
		dismissProgress();

		if(!activity.isFinishing()) {
			cancelable = true;
			progressDialog = createProgressDialog(activity, tip);
			progressDialog.show();
		}

	}


    /**
     * 创建进度条
     *
     * @param activity
     * @param tip
     * @return
     */
    public static Dialog createProgressDialog(Activity activity, String tip) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.pelnezo_progress_dialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.loading_animation);
        img.startAnimation(rotation);
        tipTextView.setText(tip);
        Dialog loadingDialog = new Dialog(activity, R.style.loading_dialog);
        if(loadingDialog.getWindow() != null) {
            // A ColorDrawable built with no color is transparent, so only the inflated layout is
            // visible.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        }
        // Both back-press and outside-touch cancellation follow the static flag, which both
        // showProgress methods set to true.
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(cancelable);

        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;

    }

}
