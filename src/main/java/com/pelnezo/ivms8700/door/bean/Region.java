/*
 * Holds one region entry as Simple XML reads it. Every element is optional, so an absent count
 * stays 0 and an absent string stays null. Implements Serializable with a fixed serialVersionUID,
 * so instances can be passed as serialized values.
 */
package com.pelnezo.ivms8700.door.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A region of the old resource list (extra "Region").
 */
@Root
public class Region implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String Name;
    @Element(required = false)
    private int SubRegionNum;
    @Element(required = false)
    private int TotalNum;

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public int getSubRegionNum() {
        return SubRegionNum;
    }

    public int getTotalNum() {
        return TotalNum;
    }
}
