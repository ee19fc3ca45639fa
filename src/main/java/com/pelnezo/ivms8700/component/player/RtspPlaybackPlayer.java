/*
 * Plays recorded video for a time range over RTSP. After the base PlaybackPlayer prepares the
 * decoder, startPlayback opens a playback session from the surface's start and end Calendars, and
 * data from the session feeds onDataReceived. A PollScheduler listener, registered while playing,
 * reports progress and ends playback when the position stays still for 100 ticks or reaches one
 * second before the range end. Message type 256 from the session also sends end of stream. pause
 * and resume act on the local Player port and, unless paused is set, on the RTSP session too.
 */
package com.pelnezo.ivms8700.component.player;

import android.content.Intent;
import android.text.TextUtils;

import com.dalsabex.mcrsdk.rtsp.ABS_TIME;
import com.dalsabex.mcrsdk.rtsp.PlaybackInfo;
import com.dalsabex.mcrsdk.rtsp.RtspClient;
import com.dalsabex.mcrsdk.rtsp.RtspClientCallback;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.PollScheduler;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;
import com.pelnezo.ivms8700.component.d.TimeRangeSurfaceConfig;
import com.pelnezo.ivms8700.component.d.a.RecordParams;
import com.pelnezo.ivms8700.playback.bean.RecordInfo;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.DateTimeUtils;
import com.pelnezo.ivms8700.util.Logger;

import java.util.Calendar;

import org.MediaPlayer.PlayM4.Player;

public class RtspPlaybackPlayer extends PlaybackPlayer {
    private final String tag = getClass().getSimpleName();
    private RtspClientCallback rtspCallback = null;

    /**
     * Position seen on the previous poll tick, in the units of getSystemTimeMillis.
     */
    private long lastPosition = 0;
    /**
     * Number of consecutive ticks in which the position has not changed.
     */
    private int stuckCount = 0;
    /**
     * Set by onPlaybackEnd, as eofSent is set by sendEof; either one makes the poll listener stop
     * acting.
     */
    private boolean endReached = false;
    private boolean eofSent = false;

    @Override
    protected SurfaceConfig getSurfaceHost() {
        return getTimeRangeSurfaceHost();
    }

    public RtspPlaybackPlayer(SurfaceConfig surfaceHost) {
        super(surfaceHost);

        onReset();
    }

    @Override
    public boolean play() {
        synchronized (lock) {
            boolean ret = false;
            if (super.play()) {
                ret = startPlayback();
                if (ret) {
                    if (!waitForReady()) {
                        state = PlayState.STOP;
                        stopRtsp();
                        releasePlayer();
                        setPlayerError(0);
                        return false;
                    }
                    // eofSent, endReached and the poll position are cleared on each start so the file-end poll checks again.
                    eofSent = false;
                    endReached = false;
                    lastPosition = 0;
                    stuckCount = 0;
                    // The poll starts only after the session is ready, so it never tests the end
                    // against a session that is still starting.
                    PollScheduler.getInstance().addListener(fileEndListener);

                    state = PlayState.PLAY;
                } else {
                    state = PlayState.STOP;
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

            // Guards against a listener that was never created.
            if (null != fileEndListener) {
                PollScheduler.getInstance().removeListener(fileEndListener);
            }

            if (streamHelper.isRecording()) {
                streamHelper.stopRecording();
            }
            stopRtsp();
            releasePlayer();

            super.stop();
        }
    }

    @Override
    public boolean pause() {
        boolean ret = false;
        if (-1 == port || state != PlayState.PLAY) {
            setErrorCode(5607);
        } else {
            // The local player is paused first, then the RTSP session.
            if (!Player.getInstance().pause(port, 1)) {
                setPlayerError(Player.getInstance().getLastError(port));
            } else {
                // When paused is set, only the local player is paused and the RTSP session is left
                // running.
                if (paused) {
                    state = PlayState.PAUSE;
                    ret = true;
                } else {
                    if (!RtspClient.getInstance().pause(pendingId)) {
                        setErrorFromSdk(RtspClient.getInstance().getLastError());
                    } else {
                        state = PlayState.PAUSE;
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean resume() {
        boolean ret = false;
        if (-1 == port || state != PlayState.PAUSE) {
            setErrorCode(5607);
        } else {
            if (!Player.getInstance().pause(port, 0)) {
                setPlayerError(Player.getInstance().getLastError(port));
            } else {
                if (paused) {
                    state = PlayState.PLAY;
                    ret = true;
                } else {
                    if (!RtspClient.getInstance().resume(pendingId)) {
                        setErrorFromSdk(RtspClient.getInstance().getLastError());
                    } else {
                        state = PlayState.PLAY;
                        ret = true;
                    }
                }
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
                onDataReceived(dataType, data, dataLen);
            }

            @Override
            public void onMessageCallBack(int userId, int iMsgType, int dwCurrentSecond, int iChannelID, int iStreamID) {
                // Message type 256 makes the session send end of stream; other messages are
                // ignored.
                if (256 == iMsgType) {
                    sendEof();
                }
            }
        };

        fileEndListener = new PollScheduler.PollListener() {

            @Override
            public void onTick() {
                // Once the end has been detected, later ticks do nothing.
                if (endReached || eofSent) {
                    return;
                }

                if (state != PlayState.PLAY) {
                    return;
                }
                long totalPos = getSystemTimeMillis();
                // A -1 position skips the tick without touching the counters.
                if (-1 == totalPos) {
                    return;
                }

                if (lastPosition == totalPos) {
                    stuckCount++;
                    // For example, 100 ticks in a row at the same position call onPlaybackEnd,
                    // which sets endReached so the next tick returns early.
                    if (stuckCount >= 100) {
                        onPlaybackEnd();
                    }
                } else {
                    stuckCount = 0;
                }

                // Compares the previous poll's position with the range end minus 1000 ms, which
                // holds only if getSystemTimeMillis() uses the Calendar millisecond scale. For
                // example, with the end at E, a previous position of E - 900 sends EOF on this tick.
                long totalTimes = getTimeRangeSurfaceHost().getEndTime().getTimeInMillis()
                        - 1000;
                if (lastPosition >= totalTimes) {
                    sendEof();
                }

                // Updated after the end test, so that test always looks at the previous tick's
                // position.
                lastPosition = totalPos;
                if (null != statusCallback) {
                    statusCallback.onProgress(totalPos);
                }
            }
        };
    }

    protected TimeRangeSurfaceConfig getTimeRangeSurfaceHost() {
        TimeRangeSurfaceConfig timeRangeSurfaceHost = (TimeRangeSurfaceConfig) super.getSurfaceHost();
        return timeRangeSurfaceHost;
    }

    private boolean startPlayback() {
        TimeRangeSurfaceConfig timeRangeSurfaceHost = getTimeRangeSurfaceHost();
        RecordParams params = (RecordParams) timeRangeSurfaceHost.getOptions();
        Calendar start = timeRangeSurfaceHost.getStartTime();
        Calendar stop = timeRangeSurfaceHost.getEndTime();

        pendingId = RtspClient.getInstance().createRtspClientEngine(rtspCallback, 0);
        if (-1 == pendingId) {
            // A failure here clears nothing else, since pendingId is already -1.
            setErrorCode(RtspClient.getInstance().getLastError());
            return false;
        }

        ABS_TIME beginAbsTime, endAbsTime;
        // The range goes to playbackByTime as ABS_TIME and into the URL as compact strings.
        beginAbsTime = DateTimeUtils.toAbsTime(start);
        endAbsTime = DateTimeUtils.toAbsTime(stop);

        boolean ret = false;
        // A width of 0 plays the segment list URL from the session's RecordInfo; with no
        // RecordInfo the URL is empty.
        if (params.getWidth() == 0) {
            RecordInfo recordInfo = SessionState.getInstance().getRecordInfo();
            String segmentlistplayurl = "";
            if (null != recordInfo) {
                segmentlistplayurl = recordInfo.getSegmentListPlayUrl();
            }

            String playbackurl = "";
            PlaybackInfo playbackInfo = new PlaybackInfo();
            playbackInfo.setMagIp(params.getUser());
            playbackInfo.setMagPort(params.getMode());
            playbackInfo.setPlaybackUrl(segmentlistplayurl);

            playbackurl = RtspClient.getInstance().generatePlaybackUrl(playbackInfo);

            Logger.info(tag, "playback, rtspUri=" + playbackurl);

            // buildPlaybackUrl adds the token, begin and end to the generated URL.
            ret = RtspClient.getInstance().playbackByTime(
                    pendingId,
                    buildPlaybackUrl(playbackurl, DateTimeUtils.formatCompact(start),
                            DateTimeUtils.formatCompact(stop)), params.getPassword(), params.getToken(), beginAbsTime,
                    endAbsTime);
        } else {
            String ncgUrl;
            // The ncg form takes host, port, caption and the compact start and end times.
            ncgUrl = String.format("rtsp://%s:%s/ncg_playback://%s:%s:%s:1?filename=(null)&recordPos=0&recordType=23",
                    params.getUser(), params.getMode(), params.getCaption(), DateTimeUtils.formatCompact(start),
                    DateTimeUtils.formatCompact(stop));
            Logger.info(tag, "ncgUrl=" + ncgUrl);
            ret = RtspClient.getInstance().playbackByTime(pendingId, ncgUrl, params.getPassword(), params.getToken(),
                    beginAbsTime, endAbsTime);
        }

        if (!ret) {
            Logger.error(tag, "RTSP err code" + RtspClient.getInstance().getLastError());
            setErrorCode(5302);

            // The engine is released and pendingId is reset, so a later stopRtsp does not release
            // it again.
            RtspClient.getInstance().releaseRtspClientEngineer(pendingId);
            pendingId = -1;
            return false;
        }

        MyApplication.getInstance().sendBroadcast(new Intent("com.pelnezo.ivms8700.playback_toolbar_enable"));
        return true;
    }

    private String buildPlaybackUrl(String tmpUrl, String beginTime, String endTime) {
        // An empty or null URL gives null.
        if (TextUtils.isEmpty(tmpUrl))
            return null;
        String format = tmpUrl.contains("?") ? "%s&token=&begin=%s&end=%s" : "%s?token=&begin=%s&end=%s";
        return String.format(format, tmpUrl, beginTime, endTime);
    }

    private void stopRtsp() {
        // Guarded by pendingId, so a second call after stop does nothing.
        if (pendingId != -1) {
            RtspClient.getInstance().stopRtspProc(pendingId);
            RtspClient.getInstance().releaseRtspClientEngineer(pendingId);
            pendingId = -1;
        }
    }

    private void onPlaybackEnd() {
        if (null != errorCallback) {
            // Notifies errorCallback of the stop when one is set.
            errorCallback.onStop();
        }
        endReached = true;
    }

    private void sendEof() {
        eofSent = true;

        // Marks end of stream first, then passes a null buffer with length -1 to the player on the
        // current port.
        Player.getInstance().inputData(port, null, -1);
    }
}
