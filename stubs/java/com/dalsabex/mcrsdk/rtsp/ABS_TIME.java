// Plain stand-in for the media-gateway SDK's absolute time (a device protocol that can't be had):
// local time, month 1-12.
package com.dalsabex.mcrsdk.rtsp;

public class ABS_TIME {
    public int year, month, day, hour, minute, second;
}
