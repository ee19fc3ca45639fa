/*
 * Maps a push server element with Simple XML: an optional address string and an int port, which
 * reads 0 when absent.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PushServer {

    @Element(required = false)
    private String PushServerAddr;
    @Element(required = false)
    private int PushServerPort;

    /**
     * An explicit no-argument constructor that does nothing beyond Object's. Simple XML creates
     * the instance through a no-argument constructor before it fills the fields.
     */
    public PushServer() {
        super();

    }

    public String getPushServerAddr() {
        return PushServerAddr;
    }

    public void setPushServerAddr(String pushServerAddr) {
        PushServerAddr = pushServerAddr;
    }

    public int getPushServerPort() {
        return PushServerPort;
    }

    public void setPushServerPort(int pushServerPort) {
        PushServerPort = pushServerPort;
    }

    @Override
    public String toString() {

        return "PushServer [PushServerAddr=" + PushServerAddr + ", PushServerPort="
                + PushServerPort + "]";
    }

}
