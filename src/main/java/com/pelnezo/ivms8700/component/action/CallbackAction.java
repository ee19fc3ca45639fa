/*
 * Wraps a callback as a Condition whose check runs it unless the decode setting is on.
 */
package com.pelnezo.ivms8700.component.action;

import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.c.Condition;
import com.pelnezo.ivms8700.settings.AppSettings;

public class CallbackAction extends Condition {
	public interface ActionCallback {
		public void onAction();
	}

	private ActionCallback callback;

	/**
	 * 功能描述：构造
	 * 
	 * @param cb
	 */
	public CallbackAction(ActionCallback cb) {
		this.callback = cb;
	}

	@Override
	public boolean check() {
		// With decoding enabled only a short toast appears and the callback is skipped; check
		// returns false on every path.
		if(AppSettings.getInstance().isDecode()){
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), R.string.decode_not_support, Toast.LENGTH_SHORT).show();
		}else{
			if (callback != null) {
				callback.onAction();
			}
		}
		return false;
	}

}
