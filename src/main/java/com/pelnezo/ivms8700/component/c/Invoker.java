/*
 * Runs Commands on the main looper or on a dedicated background HandlerThread, with the policy
 * picked by the first command's type. Capture batches are throttled by two ready flags. PTZ
 * commands are coalesced so only the newest waiting one follows the running one. Cloud-message
 * updates are debounced by a timestamp, and channel-enable changes are dropped.
 */
package com.pelnezo.ivms8700.component.c;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.c.Command.CommandType;
import com.pelnezo.ivms8700.util.Logger;

import java.util.ArrayList;

public class Invoker {

  private static Invoker instance;

  private Handler mainHandler = null;
  private HandlerThread backgroundThread = null;
  private Handler backgroundHandler = null;

  /**
   * A new PTZ command posts a runnable only when this list is empty; otherwise it just appends.
   */
  private final ArrayList<Command> pendingCommands = new ArrayList<Command>();

  private long lastInvokeTime = 0l;

  /**
   * Both flags must be true for a capture batch to start. They are cleared at batch start and set
   * again by ResetRunnables.
   */
  private boolean preReady = true;
  private boolean postReady = true;

  private Invoker() {
    mainHandler = new Handler(MyApplication.getInstance().getMainLooper());
    backgroundThread = new HandlerThread("background_loop_thread");
    backgroundThread.start();
    // getLooper waits for the thread's looper and returns null only if the thread is not alive; in
    // that case the handler binds to the calling thread's looper.
    if (backgroundThread.getLooper() == null) {
      backgroundHandler = new Handler();
    } else {
      backgroundHandler = new Handler(backgroundThread.getLooper());
    }
  }

  public static synchronized Invoker getInstance() {
    if (instance == null) {
      instance = new Invoker();
    }
    return instance;
  }

  public void dispatch(ArrayList<Command> commands) {
    if (commands == null || commands.isEmpty()) {
      return;
    }
    // Only the first command's type picks the path, and for PTZ and update the rest of the list is
    // ignored.
    if (CommandType.CAPTURE == commands.get(0).getType()) {
      executeCaptures(commands);
    } else if (CommandType.PTZ == commands.get(0).getType()) {
      postCommand(commands.get(0));
    } else if (CommandType.CHANNEL_ENABLE_CHANGE == commands.get(0).getType()) {
      // channel enable changes are not dispatched
    } else if (CommandType.UPDATE_CLOUD_MSG == commands.get(0).getType()) {
      scheduleUpdate(commands.get(0));
    }
  }

  private void postCommand(Command command) {
    synchronized (pendingCommands) {
      if (command.getRunInBackground()) {
        Logger.log("Invoker", "Invoker 云台控制操作命令应该在后台线程执行");
      } else {
        if (!pendingCommands.isEmpty()) {
          pendingCommands.add(command);
        } else {
          pendingCommands.add(command);
          backgroundHandler.post(new DrainRunnable(command));
        }
      }
    }
  }

  private class DrainRunnable implements Runnable {
    private Command command = null;

    private DrainRunnable(Command command) {
      this.command = command;
    }

    @Override
    public void run() {
      command.evaluate();
      synchronized (pendingCommands) {
        // The list still holds the command just run, so size 1 means nothing newer came. If A runs
        // while B and C are appended, the size is 3: C is reposted and B is dropped.
        if (pendingCommands.size() <= 1) {
          pendingCommands.clear();
        } else {
          Command latest = pendingCommands.get(pendingCommands.size() - 1);
          pendingCommands.clear();
          backgroundHandler.post(new DrainRunnable(latest));
        }
      }
    }
  }

  private synchronized void executeCaptures(ArrayList<Command> commands) {
    final boolean preEnd = preReady && postReady;
    if (!preEnd) {
      Logger.log("Invoker", "Invoker preEnd: " + preEnd + " 执行太频繁了");
      return;
    }

    for (Command c : commands) {
      preReady = false;
      postReady = false;
      synchronized (pendingCommands) {
        // Background-flagged commands go to the main handler and the others to the background
        // handler. The flag is passed on so the runnable knows which ready flag to restore.
        if (c.getRunInBackground()) {
          mainHandler.post(new ResetRunnable(c, c.getRunInBackground()));
        } else {
          backgroundHandler.post(new ResetRunnable(c, c.getRunInBackground()));
        }
      }
    }
  }

  private class ResetRunnable implements Runnable {
    private Command command = null;
    private boolean isCapture = false;

    private ResetRunnable(Command command, boolean isCapture) {
      this.command = command;
      this.isCapture = isCapture;
    }

    @Override
    public void run() {
      command.evaluate();
      synchronized (Invoker.this) {
        if (isCapture) {
          preReady = true;
        } else {
          postReady = true;
        }
      }
    }
  }

  private void scheduleUpdate(Command command) {
    if (!command.getRunInBackground()) {
      Logger.log("Invoker", "Invoker 更新消息操作应该在UI线程执行");
    }
    lastInvokeTime = System.currentTimeMillis();
    mainHandler.postDelayed(new DelayedCheckRunnable(command), command.getDelay());
  }

  private class DelayedCheckRunnable implements Runnable {
    private Command command = null;

    private DelayedCheckRunnable(Command command) {
      this.command = command;
    }

    @Override
    public void run() {
      long timeNow = System.currentTimeMillis();
      // A later scheduleUpdate within the delay moves lastInvokeTime, so only the last call runs.
      // With delay 500 and calls at 0 and 300, the check at 500 sees 200 and skips, and the check
      // at 800 sees 500 and runs.
      if (timeNow - lastInvokeTime >= command.getDelay()) {
        command.evaluate();
      }
    }
  }

}
