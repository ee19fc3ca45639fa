/*
 * Receives a play session's start result, its final stop, and each switch to a queued player.
 */
package com.pelnezo.ivms8700.component.play;

public interface PlayerEventListener {
    void onStarted(boolean result, int errorCode, String message, PlayerBase window);

    void onStopped(PlayerBase window);

    void onPlayError(PlayerBase window);
}
