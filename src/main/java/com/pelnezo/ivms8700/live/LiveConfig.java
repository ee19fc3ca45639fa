/*
 * Process-wide stream type, overwritten from settings before controllers are created.
 */
package com.pelnezo.ivms8700.live;

public class LiveConfig
{
    public static int streamType = 1;
    
}
