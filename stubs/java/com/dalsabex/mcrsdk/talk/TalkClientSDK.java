// Plain stand-in for the media gateway's voice-talk SDK (a device protocol that can't be had):
// the library set-up call, and talk sessions that start and stop without any audio. A start needs
// an address, a port and an index code; its result comes to the callback from another thread.
package com.dalsabex.mcrsdk.talk;

import java.util.HashSet;
import java.util.Set;

public class TalkClientSDK {

    public interface TalkCallback {
        void onTalkStarted(int handle, boolean success);
    }

    private static final Set<Integer> talks = new HashSet<>();
    private static int nextHandle = 0;

    public static boolean initLib() {
        return true;
    }

    /** Returns the session's handle, or -1 when an argument is missing. */
    public static synchronized int startTalk(String address, int port, String indexCode, int channelId,
            String sessionId, int talkType, final TalkCallback callback) {
        if (address == null || address.isEmpty() || port <= 0 || indexCode == null || callback == null) {
            return -1;
        }
        final int handle = nextHandle++;
        talks.add(handle);
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onTalkStarted(handle, true);
            }
        }).start();
        return handle;
    }

    /** False for a handle that is not talking. */
    public static synchronized boolean stopTalk(int handle) {
        return talks.remove(handle);
    }
}
