/*
 * Maps the address element of a login reply with Simple XML: a host string and three int ports for
 * HTTP, stream and talk. It has getters only, so values come from the parser filling the private
 * fields, and a missing port reads 0.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 登录：返回MAGServer类
 * 
 */

@Root
public class MAGServer {

    @Element(required = false)
    private String MAGAddr;
    @Element(required = false)
    private int MAGHttpSerPort;
    @Element(required = false)
    private int MAGStreamSerPort;
    @Element(required = false)
    private int MAGTalkSerPort;

    public String getMAGAddr() {
        return MAGAddr;
    }

    public int getMAGStreamSerPort() {
        return MAGStreamSerPort;
    }

    public int getMAGHttpSerPort() {
        return MAGHttpSerPort;
    }

    public int getMAGTalkSerPort() {
        return MAGTalkSerPort;
    }

    /**
     * Prints the talk port under the label MAGTalkPort, which differs from its field name.
     */
    @Override
    public String toString() {

        return "MAGServer [MAGAddr=" + MAGAddr + ", MAGStreamSerPort=" + MAGStreamSerPort
                + ", MAGHttpSerPort=" + MAGHttpSerPort + ", MAGTalkPort=" + MAGTalkSerPort + "]";
    }

}
