/*
 * Runs one shared background thread that calls onTick on each registered listener about every 300
 * ms. Adding the first listener starts the thread. Removing the last one sets the stop flag and
 * waits for the thread to end, so a later add starts a fresh thread.
 */
package com.pelnezo.ivms8700.component;

import java.util.LinkedList;

public class PollScheduler implements Runnable {
	
	public static interface PollListener {
		void onTick();
	}

	private static PollScheduler instance = null;
	
	private Thread thread = null;
	private LinkedList<PollListener> listeners = new LinkedList<PollListener>();
	/**
	 * Volatile so the polling thread sees a stop requested from another thread.
	 */
	private volatile boolean stopped = false;
	
	public static PollScheduler getInstance() {
		if (instance == null) {
			instance = new PollScheduler();
		}
		return instance;
	}

	public synchronized void addListener(PollListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		
		if (thread == null) {
			stopped = false;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized void removeListener(PollListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
		
		if (listeners.isEmpty()) {
			stopped = true;
			
			if (thread != null) {
				try {
					// Waits until the loop finishes its current sleep and tick, which can take up
					// to about 300 ms.
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			thread = null;
		}
	}

	// Notifies every registered listener roughly every 300 ms until stopped.
	@Override
	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Holding the list lock while ticking stops add or remove from changing the list
			// mid-iteration.
			synchronized (listeners) {
				for (PollListener listener : listeners) {
					listener.onTick();
				}
			}
		}
	}

}
