// Plain stand-in for the media-gateway SDK's engine callback (a device protocol that can't be
// had): stream data (type 1 = header) and messages (256 = end of playback), on the engine's thread.
package com.dalsabex.mcrsdk.rtsp;

public interface RtspClientCallback {

    void onDataCallBack(int id, int dataType, byte[] data, int len, int timecode, int chan, int stream);

    void onMessageCallBack(int id, int msgType, int param, int chan, int stream);
}
