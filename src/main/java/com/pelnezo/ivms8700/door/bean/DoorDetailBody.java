/*
 * Binds a door detail reply for Simple XML: a status code and one DoorDetail under Params. Each
 * element is optional, so a missing Params makes getParams return null.
 */
package com.pelnezo.ivms8700.door.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DoorDetailBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private DoorDetail Params;

    public int getStatus() {
        return Status;
    }

    public DoorDetail getParams() {
        return Params;
    }
}
