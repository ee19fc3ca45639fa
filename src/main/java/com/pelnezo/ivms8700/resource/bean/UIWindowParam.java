package com.pelnezo.ivms8700.resource.bean;

/**
 * Per-window choices kept across restarts of the window's stream.
 */
public class UIWindowParam {
    private boolean needAudioOpen;

    public boolean isNeedAudioOpen() {
        return needAudioOpen;
    }

    public void setNeedAudioOpen(boolean needAudioOpen) {
        this.needAudioOpen = needAudioOpen;
    }
}
