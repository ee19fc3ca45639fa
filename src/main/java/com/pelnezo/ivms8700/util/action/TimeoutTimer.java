package com.pelnezo.ivms8700.util.action;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class TimeoutTimer {
	/**
	 * Holds the timer weakly so queued messages do not keep it alive. Handler() binds to the
	 * constructing thread's Looper, so the listener runs there.
	 */
	private static class TimeoutHandler extends Handler {

		private WeakReference<TimeoutTimer> mTimeoutTimerRef;

		TimeoutHandler(TimeoutTimer timeoutTimer) {
			mTimeoutTimerRef = new WeakReference<TimeoutTimer>(timeoutTimer);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mTimeoutTimerRef != null) {
				TimeoutTimer timer = mTimeoutTimerRef.get();
				if (timer != null)
				{
					switch (msg.what) {
					case 1: // timeout reached
						if (timer.getListener() != null) {
							timer.getListener().onTimeout();
						}
						break;
					default:
						break;
					}
					// Clearing task after any message makes the next start spawn a fresh thread
					// instead of resetting a finished one.
					timer.setTask(null);
					if (timer.getHandler() != null) {
						timer.getHandler().removeCallbacksAndMessages(null);
					}
				}
			}
		}
	}

	private class CountdownTask implements Runnable {

		// when true, the task stops
		private volatile boolean cancelled = false;
		private WeakReference<TimeoutTimer> mTimeoutTimerRef;

		CountdownTask(TimeoutTimer timeoutTimer) {
			mTimeoutTimerRef = new WeakReference<TimeoutTimer>(timeoutTimer);
		}

		public volatile int tick;

		/**
		 * Restarts the countdown and clears the cancel flag.
		 */
		public synchronized void reset() {
			// Restarting tick while the thread runs extends the countdown by the full timeout.
			this.tick = 0;
			this.cancelled = false;
		}

		@Override
		public void run() {
			TimeoutTimer timer = mTimeoutTimerRef.get();
			TimeoutHandler handler = timer.getHandler();
			if (handler != null) {
				if (!cancelled) {
					while (tick < timer.getTimeout()) {
						if (cancelled) {
							// 2: cancelled
							handler.sendMessage(handler.obtainMessage(2));
							return;
						} else {
							try {
								// One tick is 100 ms. tick advances even if the sleep is
								// interrupted.
								Thread.sleep(100);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								synchronized (this) {
									tick++;
								}
							}
							
						}
					}
					// 1: timeout reached
					handler.sendMessage(handler.obtainMessage(1));
				} else {
					handler.sendMessage(handler.obtainMessage(2));
				}
			}
		}
	}

	public interface TimeoutListener {
		/**
		 * Called when the countdown runs out.
		 */
		public void onTimeout();
	}

	private double timeout = 20; // timeout in 100 ms ticks
	private final int maxCount = 10;

	private TimeoutHandler handler;
	private CountdownTask task;
	private TimeoutListener listener;

	public TimeoutTimer(double timeout) {
		// Seconds times 10 gives ticks, for example 0.3 × 10 = 3. The default 20 is always
		// replaced here.
		this.timeout = (timeout * this.maxCount);
		handler = new TimeoutHandler(this);
	}

	/**
	 * start the task, and if the task has started, it will reset the task and keep running.
	 * 
	 */
	public void start() {
		// Only one countdown thread exists at a time. A repeat call rewinds it rather than
		// starting another.
		if (task == null) {
			task = new CountdownTask(this);
			new Thread(task).start();
		} else {
			task.reset();
		}
	}

	public void setListener(TimeoutListener listener) {
		this.listener = listener;
	}

	public void setTask(CountdownTask task) {
		this.task = task;
	}

	public TimeoutHandler getHandler() {
		return handler;
	}

	public double getTimeout() {
		return timeout;
	}

	public TimeoutListener getListener() {
		return listener;
	}
	
}
