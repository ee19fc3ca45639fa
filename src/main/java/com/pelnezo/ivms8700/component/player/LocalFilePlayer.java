/*
 * Plays a local media file on a named surface through the shared Player singleton, tracked by an
 * integer port that is -1 while none is held. play runs openAndPlay under lock, which gets a port,
 * registers callbacks, opens the file named by the surface host, starts video and sound, and waits
 * for the first frame; each failing step unwinds what came before. stop closes the file and
 * releases the player under the same lock. pause, resume, seekTo and the time queries check port
 * and state first and record error 5607 when the check fails. The recording, stream, PTZ and
 * progress hooks do nothing or return false.
 */
package com.pelnezo.ivms8700.component.player;

import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.record.RecordApi.RecordCallback;
import com.pelnezo.ivms8700.component.d.NamedSurfaceConfig;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;
import com.pelnezo.ivms8700.settings.AppSettings;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public class LocalFilePlayer extends BasePlayer {
    /**
     * Created in onReset and handed to setFileRefCB in openAndPlay; its handler does nothing.
     */
    private PlayerCallBack.PlayerFileRefCB fileRefCallback = null;
    /**
     * Set by startSound; volatile so a write made on the playing thread is visible to other
     * threads.
     */
    protected volatile boolean soundOn = false;

    @Override
    protected SurfaceConfig getSurfaceHost() {
        // Any host that is not a NamedSurfaceConfig fails here with ClassCastException, because
        // getNamedSurfaceHost casts it.
        return getNamedSurfaceHost();
    }

    public LocalFilePlayer(SurfaceConfig surfaceHost) {
        super(surfaceHost);

        // Runs after super so that fileRefCallback exists before any play; without it setFileRefCB
        // would receive the null the field starts with.
        onReset();
    }

    @Override
    public boolean play() {
        // Serialized with stop on lock. openAndPlay may call play again from inside, which
        // Java's reentrant monitor allows.
        synchronized (lock) {
            return openAndPlay();
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            // State changes before teardown so the state checks in the accessors reject calls from
            // this point on.
            state = PlayState.STOP;

            // Teardown only runs while a port is held, so a second stop skips it.
            if (port >= 0) {
                Player.getInstance().closeFile(port);
                releasePlayer();

                NamedSurfaceConfig namedSurfaceHost = getNamedSurfaceHost();
                // Undoes the addCallback made in openAndPlay.
                namedSurfaceHost.getHolder().removeCallback(this);
            }

            // Runs whether or not a port was held.
            super.stop();
        }
    }

    @Override
    public boolean pause() {
        boolean ret = false;
        // Pausing is allowed only from PLAY; the second argument to pause is 1 to pause and 0 to
        // resume, as resume shows.
        if (-1 == port || state != PlayState.PLAY) {
            setErrorCode(5607);
        } else if (!Player.getInstance().pause(port, 1)) {
            setPlayerError(Player.getInstance().getLastError(port));
        } else {
            state = PlayState.PAUSE;
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean resume() {
        boolean ret = false;
        if (-1 == port || state != PlayState.PAUSE) {
            setErrorCode(5607);
        } else if (!Player.getInstance().pause(port, 0)) {
            setPlayerError(Player.getInstance().getLastError(port));
        } else {
            state = PlayState.PLAY;
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean seekTo(long pos) {
        boolean ret = false;
        // Seeking is refused while setup is in progress (START) and after stop.
        if (-1 == port || state == PlayState.STOP || state == PlayState.START) {
            setErrorCode(5607);
        } else {
            long totalTimes = getTotalTime();
            // A zero or -1 total stops here, before the division. For -1, getTotalTime has
            // already recorded the error.
            if (totalTimes <= 0) {
                return false;
            }

            int totalFrame = getTotalFrames();
            // Maps a time to a frame by proportion. For example, pos 30000 with a total of 120000
            // gives 0.25, and with 1000 frames that becomes frame 250; pos must use the same unit
            // as getFileTime.
            double pointPos = (double) pos / totalTimes;

            // The cast truncates toward zero, so 0.2509 of 1000 frames gives frame 250.
            int frameNum = (int) (pointPos * totalFrame);
            if (!Player.getInstance().setCurrentFrameNum(port, frameNum)) {
                setPlayerError(Player.getInstance().getLastError(port));
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public long getTotalTime() {
        long ret = -1;
        if (-1 == port || state == PlayState.STOP || state == PlayState.START) {
            setErrorCode(5607);
        } else {
            ret = Player.getInstance().getFileTime(port);
            if (-1L == ret) {
                setPlayerError(Player.getInstance().getLastError(port));
            }
        }
        return ret;
    }

    @Override
    public int getPlayedTime() {
        int ret = -1;
        if (-1 == port || state == PlayState.STOP || state == PlayState.START) {
            setErrorCode(5607);
        } else {
            ret = Player.getInstance().getPlayedTime(port);
            if (-1 == ret) {
                setPlayerError(Player.getInstance().getLastError(port));
            }
        }
        return ret;
    }

    @Override
    public boolean startRecording(String ip, String user) {
        // A local file offers no recording, so this always fails.
        return false;
    }

    @Override
    public void setStreamListener(RecordCallback callback) {
    }
    
    @Override
    public void addStopCallback(PlayerControl.StopCallback callback) {
    }
    
    @Override
    public boolean stopRecording() {
        return false;
    }

    @Override
    public boolean ptzControl(boolean isStop, int u32Key, int u32Value, boolean bPlayBackRemotePreview) {
        return false;
    }

    @Override
    public boolean ptzPresetControl(int width, int height, boolean resize) {
        return false;
    }

    @Override
    public void addProgressCallback(PlayerControl.ProgressCallback callback) {
    }

    @Override
    protected void onReset() {
        // Each reset replaces the callback object; any registration made earlier keeps the old
        // one.
        fileRefCallback = new PlayerCallBack.PlayerFileRefCB() {

            @Override
            public void onFileRefDone(int port) {

            }
        };
    }

    protected NamedSurfaceConfig getNamedSurfaceHost() {
        NamedSurfaceConfig namedSurfaceHost = (NamedSurfaceConfig) super.getSurfaceHost();
        return namedSurfaceHost;
    }

    private int getTotalFrames() {
        // Uses the same guard and -1 convention as getTotalTime, so seekTo receives -1 on failure.
        int ret = -1;
        if (-1 == port || state == PlayState.STOP || state == PlayState.START) {
            setErrorCode(5607);
        } else {
            ret = Player.getInstance().getFileTotalFrames(port);
            if (-1 == ret) {
                setPlayerError(Player.getInstance().getLastError(port));
            }
        }
        return ret;
    }

    /**
     * Each failure undoes the earlier steps in reverse (stop, closeFile, freePort) and sets port
     * back to -1, so a later play passes the port check.
     */
    private boolean openAndPlay() {
        boolean ret = false;
        NamedSurfaceConfig namedSurfaceHost = getNamedSurfaceHost();

        // Error 5606 is recorded when the surface does not become available.
        if (!waitForSurface()) {
        	setErrorCode(5606);
        } else if (-1 != port) {
            setErrorCode(5607);
        } else {
            // START makes the accessors refuse calls while setup runs.
            state = PlayState.START;
            // The holder callback is added before a port is obtained; a failed open or stop removes it.
            namedSurfaceHost.getHolder().addCallback(this);
            port = Player.getInstance().getPort();
            if (-1 == port) {
                state = PlayState.STOP;
                // getLastError is called here with port already -1.
                setPlayerError(Player.getInstance().getLastError(port));
            }
            // add file callback
            else if (!Player.getInstance().setFileRefCB(port, fileRefCallback)) {
                state = PlayState.STOP;

                setPlayerError(Player.getInstance().getLastError(port));
                Player.getInstance().freePort(port);
                port = -1;
            } else {
                // skip error data
                Player.getInstance().skipErrorData(port, 1);
                // open file
                if (!Player.getInstance().openFile(port, namedSurfaceHost.getName())) {
                    state = PlayState.STOP;

                    setPlayerError(Player.getInstance().getLastError(port));
                    Player.getInstance().freePort(port);
                    port = -1;
                } else {
                    // just ignore the error.
                    Player.getInstance().setHardDecode(port, 0);
                    // set display callback.
                    if (!Player.getInstance().setDisplayCB(port, displayCallback)) {
                        state = PlayState.STOP;

                        setPlayerError(Player.getInstance().getLastError(port));
                        Player.getInstance().closeFile(port);
                        Player.getInstance().freePort(port);
                        port = -1;
                    }
                    else if (!Player.getInstance().syncToAudio(port, 0)) {
                        state = PlayState.STOP;

                        setPlayerError(Player.getInstance().getLastError(port));
                        Player.getInstance().closeFile(port);
                        Player.getInstance().freePort(port);
                        port = -1;
                    }
                    // Play
                    else if (!Player.getInstance().play(port, namedSurfaceHost.getHolder())) {
                        state = PlayState.STOP;

                        setPlayerError(Player.getInstance().getLastError(port));
                        Player.getInstance().closeFile(port);
                        Player.getInstance().freePort(port);
                        port = -1;
                    }
                    // start sound
                    else if (!startSound()) {
                        state = PlayState.STOP;

                        setPlayerError(Player.getInstance().getLastError(port));
                        Player.getInstance().stop(port);
                        Player.getInstance().closeFile(port);
                        Player.getInstance().freePort(port);
                        port = -1;
                    }
                    // set play end callback.
                    else if (!Player.getInstance().setFileEndCB(port, playEndCallback)) {
                        state = PlayState.STOP;

                        setPlayerError(Player.getInstance().getLastError(port));
                        Player.getInstance().stop(port);
                        Player.getInstance().closeFile(port);
                        Player.getInstance().freePort(port);
                        port = -1;
                    }
                    // waiting for get first info callback.
                    else if (!awaitFirstFrame()) {
                        Player.getInstance().stop(port);
                        Player.getInstance().closeFile(port);
                        Player.getInstance().freePort(port);
                        port = -1;
                        namedSurfaceHost.getHolder().removeCallback(this);

                        // Retries once without decoding. Trace: decode is on, the first frame
                        // never comes, the setting is turned off, and play is called again; lock
                        // is reentrant and port is -1, so the retry passes the port check. If the
                        // retry fails too, decode is now off, so it ends in STOP with no further
                        // retry.
                        if (AppSettings.getInstance().isDecode()) {
                            AppSettings.getInstance().setDecode(false);
                            ret = play();
                        } else {
                            state = PlayState.STOP;
                        }
                    } else {
                        state = PlayState.PLAY;
                        ret = true;
                    }
                }
            }
            // Every failure path leaves port at -1 and is cleaned up here; a successful retry
            // leaves a new port, so the callback stays registered.
            if (-1 == port) {
                namedSurfaceHost.getHolder().removeCallback(this);
            }
        }
        return ret;
    }

    @Override
    public boolean startSound() {
        // Called from openAndPlay only after Player.play has succeeded on this port.
        if (!Player.getInstance().playSound(port)) {
            setPlayerError(Player.getInstance().getLastError(port));
        }
        soundOn = true;
        return true;
    }
}
