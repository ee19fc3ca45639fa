/*
 * Shows a dialog with a title, a text field and cancel and confirm buttons, and passes button taps
 * to optional listeners. onCreate, which runs when the dialog is first shown, must come before any
 * click, since it binds contentEdit and the button handlers.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;

public class CommentAddDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private EditText contentEdit;
	private ConfirmListener confirmListener;
	private CancelListener cancelListener;
	private String content;

	protected CommentAddDialog(Context context) {
		super(context,R.style.CustomDialog);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_comment_add_dialog);
		Window window = getWindow();
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		initViews();
	}
	
	private void initViews() {
		((TextView) findViewById(R.id.tv_title)).setText(context
				.getString(R.string.msg_add_comment));
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		contentEdit = (EditText) findViewById(R.id.tv_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
			// Without a listener the dialog cancels itself; with one, the dialog stays open and
			// the listener decides whether to close it.
			if(null == cancelListener) {
				cancel();
				return;
			}
			cancelListener.onCancel();
			
			break;
		case R.id.confirm_btn:
			if(null == confirmListener) {
				cancel();
				return;
			}
			// The typed text is kept in the content field as well as handed to onConfirm; an empty
			// field passes an empty string.
			content = contentEdit.getText().toString();
			confirmListener.onConfirm(content);
			break;
		}
	}
	
	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	public void setConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	interface ConfirmListener {
		void onConfirm(String content);
	}
	
	interface CancelListener {
		void onCancel();
	}

}
