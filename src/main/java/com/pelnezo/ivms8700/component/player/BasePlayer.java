/*
 * Plays a stream from the PlayM4 player library onto an Android surface and exposes the playback
 * controls. The player library hands out ports, and this class holds one at a time. play registers
 * the class as a surface callback and waits for the surface. openStream later claims and
 * configures a port from a stream header, and releasePlayer gives the port back. Every control
 * checks that a port is held and that state is past START, and answers 5607 otherwise. The first
 * displayed frame sets ready and releases firstFrameLatch for awaitFirstFrame, and failures go
 * into errorCode.
 */
package com.pelnezo.ivms8700.component.player;

import android.view.SurfaceHolder;

import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.FrameData;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;
import com.pelnezo.ivms8700.component.d.TimeRangeSurfaceConfig;
import com.pelnezo.ivms8700.component.d.a.ScreenRect;
import com.pelnezo.ivms8700.component.record.RecordComponent;
import com.pelnezo.ivms8700.component.record.RecordApi.RecordCallback;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;

public abstract class BasePlayer implements SurfaceHolder.Callback, PlayerControl {
   /**
    * Monitor for play and startRecording, kept apart from playerLock, which guards the port.
    */
   protected final Object lock;
   protected PlayerControl.StopCallback errorCallback;
   /**
    * -1 means no port is held, and every control checks this before calling the player.
    */
   protected int port;
   /**
    * Private copy of the stream header made by openStream, passed with dataLength to
    * startRecording.
    */
   protected byte[] header;
   protected int dataLength;
   protected PlayerControl.ReadyCallback endCallback;
   protected PlayerCallBack.PlayerPlayEndCB playEndCallback;
   protected PlayerCallBack.PlayerDisplayCB displayCallback;
   private SurfaceConfig surfaceHost;
   /**
    * Volatile because the display callback thread writes it while waitForReady and awaitFirstFrame
    * read it from other threads.
    */
   protected volatile boolean ready;
   /**
    * Taken by openStream and releasePlayer, so claiming and freeing a port cannot interleave.
    */
   private Object playerLock;
   /**
    * Count of one, so awaitFirstFrame waits at most once; the first onDisplay releases it, or a
    * subclass may release it when opening fails.
    */
   protected final CountDownLatch firstFrameLatch;
   protected final RecordComponent streamHelper;
   /**
    * play refuses with 5607 whenever this holds anything other than -1.
    */
   protected int pendingId;
   protected PlayState state;
   private long bytesWritten;
   private final Object bytesLock;
   private boolean soundEnabled;
   /**
    * Stays -1 until the first failure; each later failure overwrites it and successful calls here
    * do not reset it.
    */
   private int errorCode;

   /**
    * initCallbacks runs here, so displayCallback and playEndCallback already exist when openStream
    * registers them.
    */
   public BasePlayer(SurfaceConfig config) {
      this.state = PlayState.STOP;
      this.lock = new Object();
      this.ready = false;
      this.surfaceHost = null;
      this.pendingId = -1;
      this.playerLock = new Object();
      this.port = -1;
      this.dataLength = -1;
      this.header = null;
      this.displayCallback = null;
      this.firstFrameLatch = new CountDownLatch(1);
      this.streamHelper = new RecordComponent();
      this.bytesWritten = 0L;
      this.bytesLock = new Object();
      this.endCallback = null;
      this.playEndCallback = null;
      this.errorCode = -1;
      this.soundEnabled = false;
      this.surfaceHost = config;
      this.initCallbacks();
   }

   @Override
   public boolean play() {
      synchronized(this.lock) {
         boolean result = false;
         // The callback is added before the pendingId check, so a refused play still leaves the
         // class registered with the holder.
         this.surfaceHost.getHolder().addCallback(this);
         if (-1 != this.pendingId) {
            this.setErrorCode(5607);
            return false;
         } else {
            this.state = PlayState.START;
            // waitForSurface gives up after about two seconds. On success state stays START, and
            // the sound, speed, frame and display-region controls still refuse until a subclass
            // moves state past START.
            if (!this.waitForSurface()) {
               this.state = PlayState.STOP;
               this.setErrorCode(5606);
               return false;
            } else {
               result = true;
               return result;
            }
         }
      }
   }

   @Override
   public void stop() {
      this.surfaceHost.getHolder().removeCallback(this);
   }

   @Override
   public void pause2() {
   }

   @Override
   public boolean startSound() {
      // Turns sound on for the port and records the choice in soundEnabled, which openStream
      // replays on the next port it opens.
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         // A failed playSound stores the library's raw last error without the 8000 offset. It
         // still sets the flag and returns true.
         if (!Player.getInstance().playSound(this.port)) {
            this.setErrorCode(Player.getInstance().getLastError(this.port));
         }

         this.soundEnabled = true;
         return true;
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public boolean isSoundOn() {
      // Reports the sound flag set by startSound and cleared by stopSound.
      return this.soundEnabled;
   }

   @Override
   public boolean stopSound() {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         // As in startSound, a failure here is only recorded and the method still returns true.
         if (!Player.getInstance().stopSound()) {
            this.setErrorCode(Player.getInstance().getLastError(this.port));
         }

         this.soundEnabled = false;
         return true;
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public boolean fast() {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         if (!Player.getInstance().fast(this.port)) {
            // Unlike the sound paths, speed failures store the library error through
            // setPlayerError, with the 8000 offset, and return false.
            this.setPlayerError(Player.getInstance().getLastError(this.port));
            return false;
         } else {
            return true;
         }
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public boolean slow() {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         if (!Player.getInstance().slow(this.port)) {
            this.setPlayerError(Player.getInstance().getLastError(this.port));
            return false;
         } else {
            return true;
         }
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public FrameData getFrame() {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         // Returns null on failure, with errorCode set by grabJpeg.
         return this.grabJpeg(this.port);
      } else {
         this.setErrorCode(5607);
         return null;
      }
   }

   @Override
   public boolean startRecording(String account, String pass) {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         synchronized(this.lock) {
            // Passes the header and length copied by openStream. Runs under lock.
            if (!this.streamHelper.startRecording(this.port, account, this.header, this.dataLength, pass)) {
               this.setErrorCode(this.streamHelper.getErrorCode());
               return false;
            } else {
               return true;
            }
         }
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public boolean stopRecording() {
      // Unlike startRecording, this also accepts state START, so a recording can be stopped before
      // playback moves on.
      if (-1 != this.port && PlayState.STOP != this.state) {
         if (!this.streamHelper.stopRecording()) {
            this.setErrorCode(this.streamHelper.getErrorCode());
            return false;
         } else {
            return true;
         }
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public boolean setDisplayRegion(boolean fullscreen, ScreenRect src, ScreenRect rect) {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         if (!fullscreen) {
            // Not fullscreen: passes a null region, and the library's result is returned without
            // storing an error.
            return Player.getInstance().setDisplayRegion(this.port, 0, (Player.MPRect)null, this.surfaceHost.getHolder(), 1);
         } else if (src != null && rect != null) {
            Player.MPInteger width = new Player.MPInteger();
            Player.MPInteger height = new Player.MPInteger();
            if (!Player.getInstance().getPictureSize(this.port, width, height)) {
               this.setPlayerError(Player.getInstance().getLastError(this.port));
               return false;
            } else {
               // Worked example: picture 1280x720, src 400 wide at x=0, rect 800 wide at x=-200.
               // Then scale=0.5, dw=640, x=1280*200/800=320, so dest spans 320..960. The 1.0D
               // factors force floating-point division.
               float scale = (float)(src.getWidth() * 1.0D / rect.getWidth());
               float dw = width.value * scale;
               float dh = scale * height.value;
               float x = (float)(width.value * Math.abs(rect.getX() - src.getX()) * 1.0D / rect.getWidth());
               float y = (float)(height.value * Math.abs(rect.getY() - src.getY()) * 1.0D / rect.getHeight());
               Player.MPRect srcRect = new Player.MPRect();
               srcRect.left = 0;
               srcRect.top = 0;
               srcRect.right = width.value;
               srcRect.bottom = height.value;
               Player.MPRect destRect = new Player.MPRect();
               destRect.left = (int)x;
               destRect.top = (int)y;
               destRect.right = (int)(dw + x);
               destRect.bottom = (int)(y + dh);
               // Pulls the computed region back inside the full picture before it is applied.
               this.clampRect(srcRect, destRect);
               if (!Player.getInstance().setDisplayRegion(this.port, 0, destRect, this.surfaceHost.getHolder(), 1)) {
                  this.setPlayerError(Player.getInstance().getLastError(this.port));
                  return false;
               } else {
                  return true;
               }
            }
         } else {
            // Fullscreen zoom with a missing rectangle is rejected with 5606.
            this.setErrorCode(5606);
            return false;
         }
      } else {
         this.setErrorCode(5607);
         return false;
      }
   }

   @Override
   public void setStreamListener(RecordCallback callback) {
      this.streamHelper.setCallback(callback);
   }

   @Override
   public void addReadyCallback(PlayerControl.ReadyCallback callback) {
      this.endCallback = callback;
   }

   @Override
   public void addStopCallback(PlayerControl.StopCallback callback) {
      this.errorCallback = callback;
   }

   @Override
   public int getErrorCode() {
      return this.errorCode;
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
      // A re-created surface is bound to the open port again; a failure is only logged.
      if (-1 != this.port && holder.getSurface().isValid() && !Player.getInstance().setVideoWindow(this.port, 0, holder)) {
         Logger.debug("BasePC", "BasePC", new Throwable("player set video window failed!"));
      }

   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      // Detaches the video window from the port before the surface goes away.
      if (-1 != this.port && holder.getSurface().isValid() && !Player.getInstance().setVideoWindow(this.port, 0, (SurfaceHolder)null)) {
         Logger.debug("BasePC", "BasePC", new Throwable("player release video window failed!"));
      }

   }

   /**
    * Only counts bytes here; subclasses override this to feed the player and call it through
    * super.
    */
   protected void onDataReceived(int dataType, byte[] data, int length) {
      this.addBytesWritten(length);
   }

   /**
    * Teardown runs in this order: hardware decode off, stop, close stream, free port. port goes
    * back to -1 so openStream can claim a new one. Holds both this object's monitor and
    * playerLock.
    */
   protected synchronized void releasePlayer() {
      synchronized(this.playerLock) {
         if (this.port != -1) {
            Player.getInstance().setHardDecode(this.port, 0);
            Player.getInstance().stop(this.port);
            Player.getInstance().closeStream(this.port);
            Player.getInstance().freePort(this.port);
            this.port = -1;
         }
      }
   }

   protected boolean openStream(byte[] StreamHead, int HeadLen) {
      synchronized(this.playerLock) {
         // A second open without releasePlayer in between is refused, so one header cannot replace
         // another on a live port.
         if (this.port != -1) {
            this.setErrorCode(5607);
            return false;
         } else {
            this.port = Player.getInstance().getPort();
            if (-1 == this.port) {
               // getPort gave no port, so no library error exists to read; errorCode becomes 8000.
               this.setPlayerError(0);
               return false;
            } else {
               // Time-range (playback) surfaces open the stream in mode 1 and, further down, get
               // the file-end callback.
               if (this.isPlaybackSource() && !Player.getInstance().setStreamOpenMode(this.port, 1)) {
                  this.setPlayerError(Player.getInstance().getLastError(this.port));
                  Player.getInstance().freePort(this.port);
                  this.port = -1;
                  return false;
               }

               Player.getInstance().setDisplayBuf(this.port, 5);

               // Each failure below undoes only the steps already done. Before openStream it only
               // frees the port, after it the stream is closed too, and once play has run, stop is
               // called as well. port is reset to -1 each time.
               if (!Player.getInstance().openStream(this.port, StreamHead, HeadLen, 3145728)) {
                  this.setPlayerError(Player.getInstance().getLastError(this.port));
                  Player.getInstance().freePort(this.port);
                  this.port = -1;
                  return false;
               } else if (!Player.getInstance().setDisplayCB(this.port, this.displayCallback)) {
                  this.setPlayerError(Player.getInstance().getLastError(this.port));
                  Player.getInstance().closeStream(this.port);
                  Player.getInstance().freePort(this.port);
                  this.port = -1;
                  return false;
               } else {
                  Player.getInstance().setSecretKey(this.port, 1, "...".getBytes(), "...".getBytes().length * 8);
                  // Hardware decoding is requested only when the settings enable it, and its
                  // result is only logged; releasePlayer turns it off again.
                  if (AppSettings.getInstance().isDecode()) {
                     Logger.debug("Player", "SetHardDecode Player is " + Player.getInstance().setHardDecode(this.port, 1));
                  }

                  if (!Player.getInstance().play(this.port, this.getSurfaceHost().getHolder())) {
                     this.setPlayerError(Player.getInstance().getLastError(this.port));
                     Player.getInstance().closeStream(this.port);
                     Player.getInstance().freePort(this.port);
                     this.port = -1;
                     return false;
                  } else {
                     Logger.debug("Player", " Player getDecoderType is " + Player.getInstance().getDecoderType(this.port));
                     if (this.isPlaybackSource() && !Player.getInstance().setFileEndCB(this.port, this.playEndCallback)) {
                        this.setPlayerError(Player.getInstance().getLastError(this.port));
                        Player.getInstance().stop(this.port);
                        Player.getInstance().closeStream(this.port);
                        Player.getInstance().freePort(this.port);
                        this.port = -1;
                        return false;
                     } else {
                        // The caller's buffer is copied, so it can be reused; StreamHead must hold
                        // at least HeadLen bytes or arraycopy throws.
                        this.header = new byte[HeadLen];
                        System.arraycopy(StreamHead, 0, this.header, 0, HeadLen);
                        this.dataLength = HeadLen;
                        Logger.info("BasePC", "BasePC Open video library success ,version is ：" + Player.getInstance().getSdkVersion());
                        // startSound and stopSound check state, so the sound choice takes effect
                        // only if state is already past START. Otherwise they store 5607.
                        if (this.soundEnabled) {
                           this.startSound();
                        } else {
                           this.stopSound();
                        }

                        return true;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Polls 20 times at 100 ms, about two seconds. An interrupt is printed and the loop carries on.
    */
   protected boolean waitForSurface() {
      boolean valid = false;

      for(int i = 0; i < 20; ++i) {
         if (this.surfaceHost.getHolder().getSurface().isValid()) {
            valid = true;
            break;
         }

         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      return valid;
   }

   /**
    * Sleeps before each check, so it takes at least 200 ms and at most about 20 seconds (100 x 200
    * ms).
    */
   protected boolean waitForReady() {
      boolean isReady = false;

      for(int i = 0; i < 100; ++i) {
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         if (this.ready) {
            isReady = true;
            break;
         }
      }

      return isReady;
   }

   protected abstract void onReset();

   /**
    * Waits up to three seconds and then returns ready. A timeout, or a latch released after a
    * failed open, yields false.
    */
   protected boolean awaitFirstFrame() {
      try {
         this.firstFrameLatch.await(3L, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      return this.ready;
   }

   protected void setReady(boolean isReady) {
      this.ready = isReady;
   }

   protected void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
   }

   protected SurfaceConfig getSurfaceHost() {
      return this.surfaceHost;
   }

   protected void setErrorFromSdk(int sdkError) {
      // Example: an SDK error of 23 is stored as 340023.
      this.errorCode = 340000 + sdkError;
   }

   // Player library errors are stored with an offset of 8000
   protected void setPlayerError(int playerError) {
      // Example: the missing-port case in openStream passes 0, giving 8000.
      this.errorCode = playerError + 8000;
   }

   private void initCallbacks() {
      // Playback end is forwarded as onReady on the listener set by addReadyCallback; nothing is
      // called if none is set.
      this.playEndCallback = new PlayerCallBack.PlayerPlayEndCB() {
         @Override
         public void onPlayEnd(int port) {
            if (BasePlayer.this.endCallback != null) {
               BasePlayer.this.endCallback.onReady();
            }

         }
      };
      this.displayCallback = new PlayerCallBack.PlayerDisplayCB() {
         @Override
         public void onDisplay(int port, byte[] data, int dataLen, int width, int height, int frameTime, int dataType, int reserved) {
            // Every displayed frame marks the player ready; the count check keeps the latch from
            // being counted down on later frames.
            BasePlayer.this.setReady(true);
            if (BasePlayer.this.firstFrameLatch.getCount() > 0L) {
               BasePlayer.this.firstFrameLatch.countDown();
            }

            // first frame shown: detach the display callback off the callback thread
            (new Thread(new Runnable() {
               @Override
               public void run() {
                  // Reads port when the thread runs, not when the frame arrived.
                  Player.getInstance().setDisplayCB(BasePlayer.this.port, (PlayerCallBack.PlayerDisplayCB)null);
               }
            })).start();
         }
      };
   }

   private void addBytesWritten(int bytes) {
      synchronized(this.bytesLock) {
         // bytesLock keeps concurrent data callbacks from losing additions to the 64-bit counter.
         this.bytesWritten += (long)bytes;
      }
   }

   private boolean isPlaybackSource() {
      // Decides the playback-only open mode and file-end callback in openStream.
      return this.surfaceHost instanceof TimeRangeSurfaceConfig;
   }

   private FrameData grabJpeg(int port) {
      Player.MPInteger width = new Player.MPInteger();
      Player.MPInteger height = new Player.MPInteger();
      Player.getInstance().getPictureSize(port, width, height);
      // These two widths and heights are corrected by doubling the reported height before the
      // buffer is sized.
      if (704 == width.value && 288 == height.value) {
         height.value = 576;
      } else if (704 == width.value && 240 == height.value) {
         height.value = 480;
      }

      // Sized as width*height*3/2, e.g. 704x576 gives 608256 bytes. data.length then holds the
      // JPEG size the library reports, which can be smaller.
      int bufSize = width.value * height.value * 3 / 2;
      byte[] buf = new byte[bufSize];
      Player.MPInteger size = new Player.MPInteger();
      FrameData data;
      if (!Player.getInstance().getJPEG(port, buf, bufSize, size)) {
         this.setPlayerError(Player.getInstance().getLastError(port));
         data = null;
      } else {
         data = new FrameData();
         data.data = buf;
         data.length = size.value;
         data.width = width.value;
         data.height = height.value;
      }

      return data;
   }

   // keeps dest inside src, or makes it src when it does not fit
   private void clampRect(Player.MPRect src, Player.MPRect dest) {
      int sw = src.right - src.left;
      int sh = src.bottom - src.top;
      int dw = dest.right - dest.left;
      int dh = dest.bottom - dest.top;
      // Example: src 0..1280, dest 1000..1640 (dw=640). right exceeds 1280, so right becomes 1280
      // and left becomes 640, keeping the width. A dest wider or taller than src is replaced by
      // src.
      if (dw <= sw && dh <= sh) {
         if (dest.left < src.left) {
            dest.left = src.left;
         }

         dest.right = dest.left + dw;
         if (dest.top < src.top) {
            dest.top = src.top;
         }

         dest.bottom = dest.top + dh;
         if (dest.right > src.right) {
            dest.right = src.right;
            dest.left = dest.right - dw;
         }

         if (dest.bottom > src.bottom) {
            dest.bottom = src.bottom;
            dest.top = dest.bottom - dh;
         }
      } else {
         dest.left = src.left;
         dest.right = src.right;
         dest.top = src.top;
         dest.bottom = src.bottom;
      }

   }

   /**
    * play sets START, and it and failures here set STOP. PLAY and PAUSE are set outside this
    * class; the controls treat every state other than START and STOP as active.
    */
   protected static enum PlayState {
      START,
      PLAY,
      PAUSE,
      STOP;
   }
}
