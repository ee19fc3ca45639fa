/*
 * Simple XML reads Status, Description and Params. When Params is missing, getParams returns null,
 * so check it before asking for the camera list; a missing Status reads as 0.
 */
package com.pelnezo.ivms8700.resource.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getCamera (old protocol).
 */
@Root
public class CameraBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private CameraData Params;

    public int getStatus() {
        return Status;
    }

    public CameraData getParams() {
        return Params;
    }
}
