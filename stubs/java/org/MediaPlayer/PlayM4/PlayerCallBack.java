// Plain stand-in for the decoder/renderer library's callbacks (a renderer that can't be had): a
// displayed frame and the end of play (on the port's own thread), stream bytes for recording (on
// the thread that feeds the port); the file-index one is never called by the stand-in.
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {

    public interface PlayerDisplayCB {
        void onDisplay(int port, byte[] data, int len, int width, int height, int frameTime, int dataType, int reserved);
    }

    public interface PlayerPlayEndCB {
        void onPlayEnd(int port);
    }

    public interface PlayerFileRefCB {
        void onFileRefDone(int port);
    }

    public interface PlayerPreRecordCB {
        void onPreRecord(int port, byte[] data, int len);
    }
}
