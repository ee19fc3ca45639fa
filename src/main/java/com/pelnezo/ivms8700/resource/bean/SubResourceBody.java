/*
 * Simple XML reads the reply's Status, Description and Params. A missing Params makes getParams
 * return null, and a missing Status reads as 0.
 */
package com.pelnezo.ivms8700.resource.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getResourceFromRegion.
 */
@Root
public class SubResourceBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private SubResourceParam Params;

    public int getStatus() {
        return Status;
    }

    public SubResourceParam getParams() {
        return Params;
    }
}
