package com.pelnezo.ivms8700.live.base;

import android.view.SurfaceView;

import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.c.Condition;
import com.pelnezo.ivms8700.component.play.PlayManager2;

/**
 * A continuous PTZ command (move, zoom, focus, iris, auto) for the live player of a surface, run
 * by the Invoker; the result goes to the listener on the Invoker's thread.
 */
public class PtzCommand extends Condition {

	public interface OnPtzResultListener {
		void onPtzResult(int command, boolean stop, boolean success, int errorCode);
	}

	private final SurfaceView surfaceView;
	private final boolean stop;
	private final int command;
	private final int speed;
	private final OnPtzResultListener listener;
	private final boolean ptzFlag;

	public PtzCommand(SurfaceView surfaceView, boolean stop, int command, int speed,
			OnPtzResultListener listener, boolean ptzFlag) {
		this.surfaceView = surfaceView;
		this.stop = stop;
		this.command = command;
		this.speed = speed;
		this.listener = listener;
		this.ptzFlag = ptzFlag;
	}

	@Override
	public boolean check() {
		boolean success = PlayManager2.getLiveManager().setSpeed(surfaceView, stop, command, speed, ptzFlag);
		if (listener != null) {
			listener.onPtzResult(command, stop, success,
					success ? 0 : ErrorMessages.getInstance().getErrorCode());
		}
		return success;
	}
}
