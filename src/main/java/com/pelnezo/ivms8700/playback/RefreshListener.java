/*
 * One-method callback; PlayBaseAcitvity's default implementation resets its idle timer.
 */
package com.pelnezo.ivms8700.playback;

/**
 * 回放刷新接口
 */
public interface RefreshListener
{

    public void onRefresh();
}
