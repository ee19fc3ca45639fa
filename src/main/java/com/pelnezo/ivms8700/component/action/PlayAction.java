/*
 * A condition whose check starts a capture on the given surface. Live captures report their result
 * through the callback, playback captures report nothing, and the whole step is skipped with a
 * toast when decoding is enabled in settings.
 */
package com.pelnezo.ivms8700.component.action;

import android.view.SurfaceView;
import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.c.Condition;
import com.pelnezo.ivms8700.component.play.PlayManager2;
import com.pelnezo.ivms8700.settings.AppSettings;

public class PlayAction extends Condition {
	
	public interface ResultCallback {
		void onResult(boolean result);
	}

	private SurfaceView surfaceView;
	private boolean startPlaying = false;
	private ResultCallback callback;

	public PlayAction(SurfaceView surfaceView, boolean startPlaying, ResultCallback cb) {
		this.surfaceView = surfaceView;
		this.startPlaying = startPlaying;
		this.callback = cb;
	}

	@Override
	public boolean check() {
		// With decoding on, only the toast is shown, no capture starts and the callback is never
		// called.
		if(AppSettings.getInstance().isDecode()){
			Toast.makeText(MyApplication.getInstance().getApplicationContext(), R.string.decode_not_support, Toast.LENGTH_SHORT).show();
		}else{
			if (startPlaying) {
				boolean result = PlayManager2.getLiveManager().capture(surfaceView);
				if (callback != null) {
					callback.onResult(result);
				}
			} else {
				// The playback result is dropped and the callback is not used on this path.
				PlayManager2.getPlaybackManager().capture(surfaceView);
			}
		}
		// Returns false on every path.
		return false;
	}
}
