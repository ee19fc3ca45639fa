/*
 * Builds and drives a live-view session for one surface. checkPlayable copies the device's fields
 * into RecordParams, picks the channel dimension, asks PlayerFactory for a session and starts it,
 * recording any failure code in the ErrorMessages singleton. resetState tears that session down,
 * and setVolume and moveDirection forward to it while it exists. checkPlayable and resetState are
 * both synchronized on the player, so a teardown started from PlayController.stop waits until a
 * session being built has been assigned.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Handler;
import android.view.SurfaceView;

import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.d.a.IndexedDimension;
import com.pelnezo.ivms8700.component.d.a.RecordParams;
import com.pelnezo.ivms8700.component.d.PlaybackSurfaceConfig;
import com.pelnezo.ivms8700.component.player.PlayerFactory;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.live.bean.LocalVideo;

public class LivePlayer extends PlayerBase {

	public LivePlayer(SurfaceView surfaceView, BaseDevice device, LocalChannel channel, Handler handler) {
		super(surfaceView, device, channel, handler);
	}

	@Override
	public synchronized boolean checkPlayable() {
		if (!super.checkPlayable()) {
			return false;
		}

		// Writing 0 here replaces any code left by an earlier attempt, so a later read of the
		// shared code does not pick up a stale value.
		if (isStopped()) {
			ErrorMessages.getInstance().setErrorCode(0);
			return false;
		}

		LocalVideo _device = getLocalVideo();
		LocalChannel _channel = getLocalChannel();

		// Every value the session needs from the device is copied here; the getter on each line
		// decides what the setter beside it receives.
		RecordParams params = new RecordParams(false, "");
		params.setStreamType(_device.getAuth());
		params.setDeviceName(_device.getCamearID());
		params.setSpeed(_device.getCnid());

		params.setFileName(_device.getDeviceID());
		params.setUser(_device.getDeviceMAGIP());
		params.setMode(_device.getDeviceMAGPort());

		params.setHost(_device.getDeviceName());
		params.setPort(_device.getDeviceType());
		params.setPath(_device.getIndexCode());

		params.setToken(_device.getPassword());
		params.setQuality(_device.getPnid());
		params.setChannel(_device.getStreamType());

		params.setPassword(_device.getUserName());
		params.setWidth(_device.getCascadeFlag());
		params.setCaption(_device.getGbSysCode());

		IndexedDimension indexedDimension;
		// Without a channel the dimension falls back to type 1, number 1 and the device's own
		// stream type; with one, all three values come from the channel.
		if (_channel == null) {
			indexedDimension = new IndexedDimension(1, 1, _device.getStreamType());
		} else {
			indexedDimension = new IndexedDimension(_channel.getChannelType(), _channel.getChannelNo(),
					_channel.getStreamType());
		}

		// The new session is stored in the inherited session field before play runs, so resetState
		// can still stop it when play fails.
		session = PlayerFactory.createPlayer(new PlaybackSurfaceConfig(getSurfaceView().getHolder(), params, indexedDimension));
		// On failure, the session's getErrorCode() value becomes the error code that PlayController
		// reads back when it reports the result.
		if (!session.play()) {
			ErrorMessages.getInstance().setErrorCode(session.getErrorCode());
			return false;
		}
		return true;
	}

    @Override
    public synchronized void resetState() {
        super.resetState();
        // The player is marked stopped after the base reset; then the session is stopped, paused
        // via pause2 and dropped.
        markStopped();
        if (session != null) {
            session.stop();
            session.pause2();
            session = null;
        }
    }

	@Override
	public boolean setVolume(boolean zoom, int zoomIn, int increase, boolean direction) {
		// With no session, before a successful build or after resetState, the call fails with
		// error code 5607.
		if (session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
			return false;
		}
		
		// The four arguments go unchanged to the session's ptzControl; on failure the session's
		// own error code is copied into ErrorMessages.
		if (!session.ptzControl(zoom, zoomIn,increase,direction)) {
			ErrorMessages.getInstance().setErrorCode(session.getErrorCode());
			return false;
		}
		return true;
	}

	@Override
	public boolean moveDirection(int code, int pdwPTZCommandParam, boolean bStop) {
		if (session == null) {
			ErrorMessages.getInstance().setErrorCode(5607);
			return false;
		}
		
		if (!session.ptzPresetControl(code, pdwPTZCommandParam, bStop)) {
			ErrorMessages.getInstance().setErrorCode(session.getErrorCode());
			return false;
		}
		return true;
	}

	private LocalVideo getLocalVideo() {
		return (LocalVideo) device;
	}

	private LocalChannel getLocalChannel() {
		return (LocalChannel) channel;
	}

	/**
	 * Live view has no pause, resume or speed control here; each of these returns false without
	 * setting an error code.
	 */
	@Override
	public boolean pause() {
		return false;
	}

	@Override
	public boolean resume() {
		return false;
	}

	@Override
	public boolean fast() {
		return false;
	}

	@Override
	public boolean slow() {
		return false;
	}
}
