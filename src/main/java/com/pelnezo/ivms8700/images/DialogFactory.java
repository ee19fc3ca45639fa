/*
 * Builds notice-style AlertDialogs from the dialog_notice layout, whose confirm button closes the
 * dialog and then runs a Callback. Both entry points share build. One wraps the caller's callback
 * so ImageManager deletes the selected items before the caller hears of it. The other hands the
 * caller's callback straight to the confirm button.
 */
package com.pelnezo.ivms8700.images;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

/**
 * Confirmation dialogs of the media library, built once and shown on each delete.
 */
public class DialogFactory {

    /**
     * Deletes the images marked selected, then calls back.
     */
    public static AlertDialog createDeleteDialog(Activity activity, final Callback callback) {
        // The wrapper deletes first, so by the time callback.onDone runs, the library no longer
        // holds the selected items and the caller can refresh from it.
        return build(activity, R.string.images_delete_selected_confirm, new Callback() {
            @Override
            public void onDone() {
                ImageManager.getInstance().deleteSelected();
                callback.onDone();
            }
        });
    }

    /**
     * Asks before the caller deletes the image shown.
     */
    public static AlertDialog create(Activity activity, Callback callback) {
        return build(activity, R.string.images_delete_confirm, callback);
    }

    private static AlertDialog build(Activity activity, int messageId, final Callback onConfirm) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_notice, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.dialog_notice);
        ((TextView) view.findViewById(R.id.tv_content)).setText(messageId);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // A tap outside does nothing, so only the two buttons close it by touch. The back key is
        // left at the builder's default cancelable setting and closes it without any callback.
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before onConfirm runs, so the callback sees the dialog already closed.
                dialog.dismiss();
                onConfirm.onDone();
            }
        });
        return dialog;
    }
}
