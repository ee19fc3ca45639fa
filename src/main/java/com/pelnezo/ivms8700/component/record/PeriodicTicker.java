/*
 * Provides a fixed one-second ticker for the record package: a singleton thread sleeps 1000 ms,
 * calls onTick on each registered listener and repeats until stopped. The first addListener
 * creates and starts the thread, and the removeListener that empties the list sets the stop flag
 * and joins it. The listener list is locked both while ticking and while adding or removing, so
 * registration changes wait for a running tick to finish.
 */
package com.pelnezo.ivms8700.component.record;

import java.util.LinkedList;

/**
 * 定时器
 *
 */
class PeriodicTicker implements Runnable {
    
    /**
     * 实例
     */
    static PeriodicTicker instance = null;

    /**
     * 线程
     */
    private Thread thread = null;

    /**
     * 标志
     */
    private volatile boolean stopped = false;

    /**
     * 定时器监听器列表
     */
    private LinkedList<TickListener> listeners = new LinkedList<TickListener>();
    
    /**
     * 获取实例
     * @return instance实例
     */
    public static PeriodicTicker getInstance() {
        if (instance == null) {
            instance = new PeriodicTicker();
        }
        return instance;
    }
    
    /**
     * 定时器监听器
     *
     */
    public interface TickListener {
        public void onTick();
    }

    /**
     * 添加定时器监听器
     * @param listener 定时器监听器
     */
    public synchronized void addListener(TickListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        if (thread == null) {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * 删除定时器监听器
     * @param listener 定时器监听器
     */
    public synchronized void removeListener(TickListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        if (listeners.isEmpty()) {
            // Set before join so the run loop exits after its current sleep and pass; the thread
            // reference is then cleared so a later addListener starts a fresh thread.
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
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (listeners) {
                // 回调onTick方法
                for (TickListener listener : listeners) {
                    listener.onTick();
                }
            }
        }
    }

}
