// Plain stand-in for the media gateway's voice-talk SDK (a device protocol that can't be had):
// only the library set-up call, which has nothing to set up here.
package com.dalsabex.mcrsdk.talk;

public class TalkClientSDK {

    public static boolean initLib() {
        return true;
    }
}
