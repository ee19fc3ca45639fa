// Plain stand-in for the media-gateway SDK's playback address (a device protocol that can't be
// had): what RtspClient.generatePlaybackUrl builds the playback URL from.
package com.dalsabex.mcrsdk.rtsp;

public class PlaybackInfo {
    String magIp;
    int magPort;
    String playbackUrl;

    public void setMagIp(String magIp) {
        this.magIp = magIp;
    }

    public void setMagPort(int magPort) {
        this.magPort = magPort;
    }

    public void setPlaybackUrl(String playbackUrl) {
        this.playbackUrl = playbackUrl;
    }
}
