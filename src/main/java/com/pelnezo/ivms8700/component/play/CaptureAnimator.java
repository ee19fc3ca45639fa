/*
 * Runs the capture flow for one play window. doCapture first checks that the SD card is mounted
 * and has room. It then dispatches two CAPTURE commands through the Invoker singleton: the
 * snapshot action, then a callback action. The callback flashes the window's overlay image with a
 * fade and plays a shutter sound from a raw resource. setCaptureSource must run before doCapture
 * because it creates the callback, and the viewHolder, windowGroup and context fields must also be
 * set before a capture.
 */
package com.pelnezo.ivms8700.component.play;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.component.FadeAnimation;
import com.pelnezo.ivms8700.component.action.CallbackAction;
import com.pelnezo.ivms8700.component.action.PlayAction;
import com.pelnezo.ivms8700.component.c.Command;
import com.pelnezo.ivms8700.component.c.Invoker;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.CustomSurfaceView;
import com.pelnezo.ivms8700.widget.PlayWindow;
import com.pelnezo.ivms8700.widget.WindowGroup;

import java.io.IOException;
import java.util.ArrayList;

public class CaptureAnimator implements Animation.AnimationListener{
	
	protected PlayWindow viewHolder;
	protected WindowGroup windowGroup;
	protected Context context;
	  /**
	   * Receives the capture result; it is handed unchanged to each PlayAction built in doCapture.
	   */
	  private PlayAction.ResultCallback captureSource;
	  private CallbackAction.ActionCallback captureCallback;
	  
	/**
	 * Builds a new callback on each call, so the last call to setCaptureSource decides which
	 * callback object later captures use.
	 */
	public void initCallback(){
		    captureCallback = new CallbackAction.ActionCallback() {
		        @Override
		        public void onAction() {
		        	flashScreen(viewHolder,windowGroup);
		          playShutterSound();
		        	
		        }
		    };
	}
	public void setCaptureSource(PlayAction.ResultCallback source){
		initCallback();
	    captureSource = source;
	}
  protected void doCapture(boolean isOrigin)
  {
    // When the check fails, checkStorage has already shown a toast and no command is dispatched.
    if (checkStorage())
	    {
	      ArrayList<Command> commands = new ArrayList<Command>();
	      CustomSurfaceView surfaceView = viewHolder.getContainer().getSurfaceView();
	
	      // The snapshot is taken from the window's own surface, and isOrigin is passed through to
	      // the action as given.
	      PlayAction captureAction = new PlayAction(surfaceView, isOrigin, captureSource);
	      
	
	      Command commandCapture = new Command(Command.CommandType.CAPTURE, false, captureAction);
	
	      CallbackAction callback = new CallbackAction(captureCallback);
	      Command commandCallback = new Command(Command.CommandType.CAPTURE, true, callback);
	
	      // The capture command is added before the callback command, so the list hands them to
	      // dispatch in that order.
	      commands.add(commandCapture);
	      commands.add(commandCallback);
	
	      Invoker.getInstance().dispatch(commands);
	    }
  }
  /**
   * Created on the first shutter sound and then reused for every later one.
   */
  private MediaPlayer shutterPlayer = null;
  protected boolean checkStorage()
  {
    boolean prepared = true;
    if (DeviceUtil.isSdCardMounted())
    {
      long avilableBytes = DeviceUtil.getAvailableStorageBytes();
      // at least 56 MB must be free
      if (avilableBytes < 58720256L) {
        // context must be an Activity here, or this cast throws ClassCastException.
        ToastUtil.showShortToast((Activity)context, R.string.sd_insufficientspace);
        prepared = false;
      }
    }
    else
    {
      ToastUtil.showShortToast((Activity)context, R.string.sd_disable);
      prepared = false;
    }

   return prepared;
  }

  private void flashScreen(PlayWindow viewHolder, WindowGroup windowGroup)
  {
    // The overlay is made visible before the fade starts, so the first frame of the animation is
    // drawn.
    viewHolder.getContainer().getFlashImageView().setVisibility(View.VISIBLE);
    FadeAnimation fade = new FadeAnimation(viewHolder.getContainer().getFlashImageView(), windowGroup);
    fade.setDuration(300L);
    viewHolder.getContainer().getFlashImageView().startAnimation(fade);
  }

  private void playShutterSound(){
	  AssetFileDescriptor afd = null;
	    try {
	      if (shutterPlayer == null)
	      {
	        shutterPlayer = new MediaPlayer();
	      }
	      else
	      {
	        // reset returns a used player to the idle state, which setDataSource needs before it
	        // will accept a new source.
	        shutterPlayer.reset();
	      }

	      afd = this.context.getResources().openRawResourceFd(R.raw.paizhao);
	      shutterPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	      // prepare blocks until the sound is loaded, so start plays it at once.
	      shutterPlayer.prepare();
	      shutterPlayer.start();
	    } catch (IllegalStateException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace(); } finally {
	      // The descriptor is closed whether or not playback started; failures are only printed
	      // and never reach the caller.
	      if (afd != null)
	        try {
	          afd.close();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	    }
  
  }

@Override
public void onAnimationStart(Animation animation) {
	 this.viewHolder.getContainer().getFlashImageView().setVisibility(View.VISIBLE);
	 this.windowGroup.invalidate();
}

@Override
public void onAnimationEnd(Animation animation) {
	 // Hiding the overlay and invalidating the group makes the window redraw without the flash.
	 this.viewHolder.getContainer().getFlashImageView().setVisibility(View.INVISIBLE);
	 this.windowGroup.invalidate();
}

@Override
public void onAnimationRepeat(Animation animation) {
}
}
