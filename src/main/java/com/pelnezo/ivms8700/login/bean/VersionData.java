package com.pelnezo.ivms8700.login.bean;

/**
 * One entry of the login reply's Version JSON (Gson): {"subSystemCode":0,"subSystemVersion":"V3.3.0..."}.
 */
public class VersionData {
    private int subSystemCode;
    private String subSystemVersion;

    public int getSubSystemCode() {
        return subSystemCode;
    }

    public String getSubSystemVersion() {
        return subSystemVersion;
    }
}
