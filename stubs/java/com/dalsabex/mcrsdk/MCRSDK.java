// Plain stand-in for the cameras' media-gateway SDK (a device protocol that can't be had): the
// library set-up calls, which have nothing to set up here.
package com.dalsabex.mcrsdk;

public class MCRSDK {

    public static boolean init() {
        return true;
    }

    public static void setPrint(int level, Object printer) {
    }
}
