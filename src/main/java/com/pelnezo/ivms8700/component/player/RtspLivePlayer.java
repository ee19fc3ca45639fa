/*
 * Shows live video over RTSP. The base StreamPlayer prepares the decoder, then startRtsp creates
 * an RtspClient engine with a URL built from the surface's RecordParams, and the engine's data
 * callback feeds onDataReceived. Each data arrival resets reconnectCount and each PeriodicNotifier
 * tick increments it; when the count reaches PeriodicNotifier.idleLimit, the RTSP session is
 * stopped and started again. lock serializes play, stop and that restart, and reconnectLock guards
 * only the counter. PTZ commands go through stream and need a held port and a state past START.
 */
package com.pelnezo.ivms8700.component.player;

import android.content.Intent;

import com.dalsabex.mcrsdk.rtsp.RtspClient;
import com.dalsabex.mcrsdk.rtsp.RtspClientCallback;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.d.PlaybackSurfaceConfig;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;
import com.pelnezo.ivms8700.component.d.a.RecordParams;
import com.pelnezo.ivms8700.live.loader.LiveVideoManager;
import com.pelnezo.ivms8700.util.Logger;

public class RtspLivePlayer extends StreamPlayer {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();
    private RtspClientCallback rtspCallback = null;
    /**
     * Registered only after a successful play and removed in stop.
     */
    private PeriodicNotifier.Listener reconnectTask = null;
    private final Object reconnectLock = new Object();
    /**
     * Counts ticks since the last data arrived; guarded by reconnectLock.
     */
    private int reconnectCount = 0;

    @Override
    protected SurfaceConfig getSurfaceHost() {
        return getPlaybackSurfaceHost();
    }

    public RtspLivePlayer(SurfaceConfig surfaceHost) {
        super(surfaceHost);

        onReset();
    }

    /**
     * The order is: player setup by super.play, then the RTSP session, then the wait for
     * readiness. The reconnect tick is registered only after that, so it never restarts a session
     * that is still starting.
     */
    @Override
    public boolean play() {
        synchronized (lock) {
            boolean ret = false;
            // When the base setup fails, no RTSP session is started and play returns false.
            if (super.play()) {
                ret = startRtsp();
                if (ret) {
                    if (!waitForReady()) {
                        state = PlayState.STOP;
                        // The session is ready in name only, so the engine is torn down before the
                        // player is released.
                        stopRtsp();
                        releasePlayer();
                        setPlayerError(0);
                        return false;
                    }
                    PeriodicNotifier.getInstance().addListener(reconnectTask);

                    state = PlayState.PLAY;
                } else {
                    state = PlayState.STOP;
                    // startRtsp has already recorded the error and cleared pendingId.
                    releasePlayer();
                }
            }
            return ret;
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            state = PlayState.STOP;

            // Recording stops before the RTSP engine that feeds it is released.
            if (streamHelper.isRecording()) {
                streamHelper.stopRecording();
            }
            stopRtsp();
            releasePlayer();

            super.stop();
        }
        // Removed outside lock. A tick that arrives before removal reaches retryRtsp, which sees
        // STOP and does nothing.
        PeriodicNotifier.getInstance().removeListener(reconnectTask);
    }

    @Override
    public boolean ptzControl(boolean isStop, int u32Key, int u32Value, boolean bPlayBackRemotePreview) {
        boolean ret = false;
        if (-1 == port || state == PlayState.STOP || state == PlayState.START) {
            setErrorCode(5607);
        } else {
            // The surface options must be RecordParams; another type throws ClassCastException.
            RecordParams temp = (RecordParams) getPlaybackSurfaceHost().getOptions();

            // isStop selects the action string passed to the stream.
            String str = isStop ? "STOP" : "START";
            if (!stream.ptzControl(temp, str, u32Key, u32Value, bPlayBackRemotePreview)) {
                setErrorCode(stream.getErrorCode());
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean ptzPresetControl(int width, int height, boolean resize) {
        boolean ret = false;
        if (-1 == port || state == PlayState.STOP || state == PlayState.START) {
            setErrorCode(5607);
        } else {
            RecordParams temp = (RecordParams) getPlaybackSurfaceHost().getOptions();
            // Preset control always sends the START action.
            if (!stream.ptzPresetControl(temp, "START", width, height, resize)) {
                setErrorCode(stream.getErrorCode());
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void onReset() {

        rtspCallback = new RtspClientCallback() {

            @Override
            public void onDataCallBack(int userId, int dataType, byte[] data, int dataLen, int iTimecode, int iChannelID,
                    int iStreamID) {
                // Every packet, whatever its type, goes through onDataReceived, which clears the
                // idle count.
                onDataReceived(dataType, data, dataLen);
            }

            // Session messages are ignored for live view.
            @Override
            public void onMessageCallBack(int userId, int iMsgType, int errorCode, int iChannelID, int iStreamID) {

            }
        };

        reconnectTask = new PeriodicNotifier.Listener() {

            @Override
            public void onTick() {
                countIdleTick();
            }
        };
    }

    protected PlaybackSurfaceConfig getPlaybackSurfaceHost() {
        PlaybackSurfaceConfig playbackSurfaceHost = (PlaybackSurfaceConfig) super.getSurfaceHost();
        return playbackSurfaceHost;
    }

    @Override
    protected void onDataReceived(int dataType, byte[] data, int dataLen) {
        // The idle count is cleared before the data is passed on, so the next tick counts from
        // zero.
        resetReconnectCount();
        super.onDataReceived(dataType, data, dataLen);
    }

    // counts ticks without data and restarts the stream once the limit is reached
    private void countIdleTick() {
        synchronized (reconnectLock) {
            // With idleLimit N, N ticks in a row without data trigger a restart. A failed restart
            // leaves the count at N or more, so each later tick tries again.
            reconnectCount++;

            if (reconnectCount >= PeriodicNotifier.idleLimit) {
                if (retryRtsp()) {
                    reconnectCount = 0;
                }
            }
        }
    }

    private boolean retryRtsp() {
        synchronized (lock) {
            boolean bRet = false;
            // After stop, nothing is restarted and the count keeps growing until the listener is
            // removed.
            if (state == PlayState.STOP) {
                return bRet;
            }
            // The old engine is released before a new one is created, so pendingId never refers to
            // two engines.
            stopRtsp();
            bRet = startRtsp();

            return bRet;
        }
    }

    private boolean startRtsp() {

        RecordParams params = (RecordParams) getPlaybackSurfaceHost().getOptions();
        // Channel 1 gives MAIN; every other value gives SUB.
        String streamType = addBytesWritten(params.getChannel());
        StringBuffer url = new StringBuffer();

        Logger.info(tag, "startRTSP,CascadeFlag=" + params.getWidth());
        // A width of 0 builds the realplay URL with cnid, pnid and auth; any other value builds
        // the ncg URL from the caption.
        if (params.getWidth() == 0) {

            url.append("rtsp://").append(params.getUser()).append(":").append(params.getMode()).append("/")
                    .append("realplay://").append(params.getDeviceName()).append(":").append(streamType).append(":")
                    .append("TCP").append("?");
            url.append("cnid=").append(params.getSpeed()).append("&");
            url.append("pnid=").append(params.getQuality()).append("&");
            url.append("token=").append("").append("&");
            url.append("auth=").append(params.getStreamType()).append("&");
            url.append("redirect=0").append("&");
            // Channel 2 asks for transcode=1, and any other channel asks for transcode=0. For
            // example, channel 1 gives MAIN with transcode=0, and channel 2 gives SUB with
            // transcode=1.
            if (params.getChannel() != 2) {
                url.append("transcode=0&resolution=2&bitrate=100&framerate=10&videotype=2&systemformat=2");
            } else {
                url.append("transcode=1&resolution=2&bitrate=100&framerate=10&videotype=2&systemformat=2");
            }
        } else {
            url.append("rtsp://").append(params.getUser()).append(":").append(params.getMode()).append("/")
                    .append("ncg://").append(params.getCaption()).append(":").append(streamType).append("?");
            url.append("token=").append("&");
            if (params.getChannel() != 2) {
                url.append("transcode=0&resolution=2&bitrate=100&framerate=10&videotype=2&systemformat=2");
            } else {
                url.append("transcode=1&resolution=2&bitrate=100&framerate=10&videotype=2&systemformat=2");
            }
        }

        // The engine delivers data and messages to rtspCallback; -1 means no engine was created.
        pendingId = RtspClient.getInstance().createRtspClientEngine(rtspCallback, 0);

        if (-1 == pendingId) {
            setErrorFromSdk(RtspClient.getInstance().getLastError());
            return false;
        }

        // the auth value is masked in the log
        String logUrl = url.toString().replace("auth=" + params.getStreamType() + "&", "auth=***&");
        Logger.info(tag, "RTSP:URL=" + logUrl);

        String password = params.getPassword();
        String deviceId = params.getToken();
        // A null or blank password or token is replaced with a fixed fallback and written back
        // into params, so later restarts reuse the same values.
        params.setPassword(password != null && password.trim().length() > 0 ? password : "admin");
        params.setToken(deviceId != null && deviceId.trim().length() > 0 ? deviceId : "12345");

        if (!RtspClient.getInstance().startRtspProc(pendingId, url.toString(), params.getPassword(), params.getToken())) {
            Logger.error(tag, "RTSP err code" + RtspClient.getInstance().getLastError());
            setErrorCode(5302);

            // On failure the engine is released and pendingId is reset, so a later stopRtsp does
            // not release it again; the surface is also released through LiveVideoManager.
            RtspClient.getInstance().releaseRtspClientEngineer(pendingId);
            pendingId = -1;

            LiveVideoManager.getInstance().releaseSurface(getPlaybackSurfaceHost().getHolder());
            return false;
        }

        // The toolbar broadcast is sent only after the session has started.
        MyApplication.getInstance().sendBroadcast(new Intent("com.pelnezo.ivms8700.live_toolbar_enable"));
        return true;
    }

    /**
     * Maps the channel to the stream token used in the URL.
     */
    private String addBytesWritten(int channel) {
        return channel != 1 ? "SUB" : "MAIN";
    }

    private void stopRtsp() {
        // Guarded by pendingId, so a repeated call does nothing.
        if (pendingId != -1) {
            RtspClient.getInstance().stopRtspProc(pendingId);
            RtspClient.getInstance().releaseRtspClientEngineer(pendingId);
            pendingId = -1;
        }
    }

    private void resetReconnectCount() {
        synchronized (reconnectLock) {
            reconnectCount = 0;
        }
    }
}
