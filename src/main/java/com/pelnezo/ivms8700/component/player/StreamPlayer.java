/*
 * Plays a live stream: data of type 1 opens (or reopens) the stream, and all other data is fed to
 * the player on the current port. Pause, resume, speed changes, seeking and timing are disabled
 * and report false or zero, and callback registration ignores its argument. Each instance creates
 * its own EzvizPtzControl in the stream field.
 */
package com.pelnezo.ivms8700.component.player;

import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;
import com.pelnezo.ivms8700.component.ptz.EzvizPtzControl;
import com.pelnezo.ivms8700.component.ptz.PtzControl;

import org.MediaPlayer.PlayM4.Player;

public abstract class StreamPlayer extends BasePlayer {

  protected PtzControl stream = null;

  public StreamPlayer(SurfaceConfig config) {
    super(config);
    stream = new EzvizPtzControl();
  }

  @Override
  public synchronized boolean pause() {
    return false;
  }

  @Override
  public synchronized boolean resume() {
    return false;
  }

  @Override
  public synchronized boolean fast() {
    return false;
  }

  @Override
  public synchronized boolean slow() {
    return false;
  }

  @Override
  public synchronized long getTotalTime() {
    return 0;
  }

  @Override
  public synchronized boolean seekTo(long aTime) {
    return false;
  }

  @Override
  public synchronized int getPlayedTime() {
    return 0;
  }

  @Override
  public synchronized void addReadyCallback(PlayerControl.ReadyCallback callback) {

  }

  @Override
  public synchronized void addProgressCallback(PlayerControl.ProgressCallback callback) {

  }

  @Override
  public void addStopCallback(PlayerControl.StopCallback callback) {

  }

  @Override
  protected void onDataReceived(int dataType, byte[] data, int size) {
    // Data that arrives after stop is dropped before the base class sees it.
    if (PlayState.STOP == this.state) return;
    super.onDataReceived(dataType, data, size);
    // type 1 opens the stream; other data is fed to the player
    if (1 == dataType) {
      // A port other than -1 means a player is still open, so it is released before the stream is
      // opened again.
      if (-1 != port) {
        releasePlayer();
      }
      if (!openStream(data, size)) {
        setReady(false);
        // When opening fails, counting down the latch releases any thread waiting for the first
        // frame.
        if (0 < firstFrameLatch.getCount()) {
          firstFrameLatch.countDown();
        }
      }
    } else {
      // Any other data type goes to the player on the port set by the last open.
      Player.getInstance().inputData(port, data, size);
    }
  }

}
