/*
 * Feeds incoming stream data into the player for playback sources. The first packet of type 1
 * becomes the header that opens a port through openStream, and later packets go to inputData with
 * bounded retries. It also turns the player's current system time into epoch milliseconds. Total
 * time, seeking, played time and the PTZ calls return fixed false or zero values here.
 */
package com.pelnezo.ivms8700.component.player;

import com.pelnezo.ivms8700.component.PollScheduler;
import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.MediaPlayer.PlayM4.Player;

public abstract class PlaybackPlayer extends BasePlayer {
   protected PlayerControl.ProgressCallback statusCallback;
   protected PollScheduler.PollListener fileEndListener;
   protected boolean paused;
   /**
    * Both objects are reused on every getSystemTimeMillis call rather than allocated each time.
    */
   private Player.MPSystemTime systemTime;
   private Calendar calendar;

   public PlaybackPlayer(SurfaceConfig config) {
      super(config);
      this.fileEndListener = null;
      this.statusCallback = null;
      this.paused = false;
      this.calendar = new GregorianCalendar();
      this.systemTime = new Player.MPSystemTime();
   }

   @Override
   public long getTotalTime() {
      return 0L;
   }

   @Override
   public boolean seekTo(long time) {
      return false;
   }

   @Override
   public int getPlayedTime() {
      return 0;
   }

   @Override
   public boolean ptzControl(boolean splitScreen, int width, int height, boolean fullscreen) {
      return false;
   }

   @Override
   public boolean ptzPresetControl(int width, int height, boolean fullscreen) {
      return false;
   }

   @Override
   public void addProgressCallback(PlayerControl.ProgressCallback callback) {
      this.statusCallback = callback;
   }

   @Override
   protected void onDataReceived(int dataType, byte[] data, int length) {
      // Data is dropped entirely while state is STOP, including the byte count.
      if (PlayState.STOP != this.state) {
         super.onDataReceived(dataType, data, length);
         int retry;
         // A failed open clears ready and releases the latch, so awaitFirstFrame returns false at
         // once instead of waiting three seconds.
         if (1 == dataType && -1 == this.port) {
            if (!this.openStream(data, length)) {
               this.setReady(false);
               if (this.firstFrameLatch.getCount() > 0L) {
                  this.firstFrameLatch.countDown();
               }
            }
         } else {
            // Retries up to 2000 times with 10 ms sleeps, about 20 seconds. It stops early once
            // the player accepts the data or state turns STOP; after that the packet is dropped.
            for(retry = 0; retry < 2000 && PlayState.STOP != this.state && !Player.getInstance().inputData(this.port, data, length); ++retry) {
               try {
                  Thread.sleep(10L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }
      }

   }

   protected long getSystemTimeMillis() {
      if (-1 != this.port && PlayState.STOP != this.state && PlayState.START != this.state) {
         // Fields are zeroed first, so a call that leaves them untouched shows up as year 0 and is
         // treated as failure.
         this.systemTime.year = 0;
         this.systemTime.month = 0;
         this.systemTime.day = 0;
         this.systemTime.hour = 0;
         this.systemTime.min = 0;
         this.systemTime.sec = 0;
         if (!Player.getInstance().getSystemTime(this.port, this.systemTime)) {
            this.setPlayerError(Player.getInstance().getLastError(this.port));
            return -1L;
         } else {
            int year = this.systemTime.year;
            int month = this.systemTime.month;
            int day = this.systemTime.day;
            int hour = this.systemTime.hour;
            int min = this.systemTime.min;
            int sec = this.systemTime.sec;
            if (year == 0) {
               this.setPlayerError(Player.getInstance().getLastError(this.port));
               return -1L;
            } else {
               // Calendar months start at 0, so a player month of 3 becomes index 2; the
               // calendar's default time zone applies.
               this.calendar.set(year, month - 1, day, hour, min, sec);
               this.calendar.set(Calendar.MILLISECOND, 0);
               return this.calendar.getTimeInMillis();
            }
         }
      } else {
         this.setErrorCode(5607);
         return -1L;
      }
   }
}
