/*
 * Builds a time-range playback session for one surface, between the start and end instants given
 * at construction. checkPlayable copies the device's fields into RecordParams, asks PlayerFactory
 * for a session over that range, starts it and then attaches the inherited ready, progress and
 * stop callbacks. resetState stops and drops the session. Both methods are synchronized on the
 * player, so a reset waits for a build in progress.
 */
package com.pelnezo.ivms8700.component.play;

import android.os.Handler;
import android.view.SurfaceView;

import com.pelnezo.ivms8700.component.b.ErrorMessages;
import com.pelnezo.ivms8700.component.d.a.IndexedDimension;
import com.pelnezo.ivms8700.component.d.a.RecordParams;
import com.pelnezo.ivms8700.component.d.TimeRangeSurfaceConfig;
import com.pelnezo.ivms8700.component.player.PlayerFactory;
import com.pelnezo.ivms8700.live.LiveConfig;
import com.pelnezo.ivms8700.live.bean.BaseDevice;
import com.pelnezo.ivms8700.live.bean.LocalChannel;
import com.pelnezo.ivms8700.live.bean.LocalVideo;

import java.util.Calendar;

public class PlaybackPlayer extends PlayerBase {

	public PlaybackPlayer(SurfaceView surfaceView, BaseDevice device,
			LocalChannel channel, Calendar startTime, Calendar endTime,
			boolean loopPlay, Handler handler) {
		super(surfaceView, device, channel, handler);

		// Only the instants are copied into the player's own calendars, so later changes to the
		// caller's Calendar objects do not affect this playback.
		this.startCalendar.setTimeInMillis(startTime.getTimeInMillis());
		this.endCalendar.setTimeInMillis(endTime.getTimeInMillis());
        // The loopPlay argument is kept in the inherited active field.
        this.active = loopPlay;
	}

	@Override
	public synchronized boolean checkPlayable() {
		if (!super.checkPlayable()) {
			return false;
		}

		// A stopped player returns false without setting an error code, so the shared
		// ErrorMessages value is whatever an earlier call left.
		if (isStopped()) {
			return false;
		}

		LocalVideo _device = getLocalVideo();
		LocalChannel _channel = getLocalChannel();

		// A missing device is replaced by an empty LocalVideo, so the parameters are built from
		// its default values.
		if (_device == null) {
			_device = new LocalVideo();
		}

		RecordParams params = new RecordParams(false,"");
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
		params.setCaption(_device.getGbSysCode());
		params.setWidth(_device.getCascadeFlag());
		
		// The stream type comes from the global LiveConfig.streamType, not from the channel as in
		// LivePlayer.
		IndexedDimension indexedDimension = new IndexedDimension(_channel.getChannelType(),
				_channel.getChannelNo(), LiveConfig.streamType);
		session = PlayerFactory.createPlayer(new TimeRangeSurfaceConfig(getSurfaceView().getHolder(),params, indexedDimension, startCalendar, endCalendar));
		
		if (!session.play()) {
			ErrorMessages.getInstance().setErrorCode(session.getErrorCode());
			return false;
		}
		// The listeners are attached only after play succeeds, so a failed start leaves the
		// session without them.
		session.addReadyCallback(finishCallback);
        session.addProgressCallback(progressCallback);
        session.addStopCallback(stopCallback);
		return true;
	}

    @Override
    public synchronized void resetState() {
        super.resetState();
        
        // As in LivePlayer, the player is marked stopped after the base reset; then the session is
        // stopped, paused via pause2 and dropped.
        markStopped();

        if (session != null) {
            session.stop();
            session.pause2();
            session = null;
        }
    }

	/**
	 * Playback offers no PTZ control here; both calls return false without setting an error code.
	 */
	@Override
	public boolean setVolume(boolean zoom, int zoomIn, int increase, boolean direction) {
		return false;
	}

	@Override
	public boolean moveDirection(int code, int pdwPTZCommandParam,  boolean bStop) {
		return false;
	}

	private LocalVideo getLocalVideo() {
		return (LocalVideo) device;
	}

	private LocalChannel getLocalChannel() {
		return (LocalChannel) channel;
	}
}
