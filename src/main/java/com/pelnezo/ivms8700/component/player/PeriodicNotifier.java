/*
 * Runs one background thread that calls onTick on every registered listener about every intervalMs
 * milliseconds, shared through a lazily created singleton. addListener starts the thread when none
 * is running, and removeListener stops and joins it once the list becomes empty, so the thread
 * lives only while someone listens.
 */
package com.pelnezo.ivms8700.component.player;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定时通知监听器
 *
 */
class PeriodicNotifier implements Runnable {

    private static PeriodicNotifier instance = null;

    private Thread thread = null;

    private volatile boolean stopped = false;

    /**
     * Read again before each sleep, so a change takes effect from the next tick; the default of
     * 1000 gives roughly one tick per second.
     */
    public static int intervalMs = 1000;
    public static int idleLimit = 30;

    public interface Listener {
        public void onTick();
    }

    public static PeriodicNotifier getInstance() {
        if (instance == null) {
            instance = new PeriodicNotifier();
        }
        return instance;
    }

    public synchronized void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        if (thread == null) {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    public synchronized void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        // Joining can block the caller for up to one interval, because the loop tests stopped only
        // after it finishes sleeping and notifying; with 1000 ms it completes the current sleep
        // first.
        if (listeners.isEmpty()) {
            stopped = true;
            try {
                if (thread != null) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (Listener listener : listeners) {
                listener.onTick();
            }
        }
    }

    // 防止addListener时导致的ConcurrentModificationException
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
}
