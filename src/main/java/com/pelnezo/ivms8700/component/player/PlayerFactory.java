package com.pelnezo.ivms8700.component.player;

import com.pelnezo.ivms8700.component.PlayerControl;
import com.pelnezo.ivms8700.component.d.NamedSurfaceConfig;
import com.pelnezo.ivms8700.component.d.PlaybackSurfaceConfig;
import com.pelnezo.ivms8700.component.d.SurfaceConfig;
import com.pelnezo.ivms8700.component.d.TimeRangeSurfaceConfig;

/**
 * Player Factory
 */
public class PlayerFactory {
    /**
     * Creates the player control that fits the surface host.
     * 
     * @param surfaceHost
     *            surface host object
     * 
     * @return the player control, or null for an unknown surface host type
     */
    public static PlayerControl createPlayer(SurfaceConfig surfaceHost) {
        // The first matching type wins, so this order decides the player for a host that is an
        // instance of several types. Each player casts its host to the type it was chosen for. A
        // null host matches nothing and returns null.
        PlayerControl playerControl = null;
        if (surfaceHost instanceof NamedSurfaceConfig) {
            playerControl = new LocalFilePlayer(surfaceHost);
        } else if (surfaceHost instanceof PlaybackSurfaceConfig) {
            playerControl = new RtspLivePlayer(surfaceHost);
        } else if (surfaceHost instanceof TimeRangeSurfaceConfig) {
            playerControl = new RtspPlaybackPlayer(surfaceHost);
        }
        return playerControl;
    }
}
