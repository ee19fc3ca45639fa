/*
 * Simple XML fills the ID, Name and two counts of one list entry. As a Serializable with a fixed
 * serialVersionUID, the unit travels between screens whole.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A control unit of the old resource list (extra "ControlUnit").
 */
@Root
public class ControlUnit implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String Name;
    /**
     * Every element is optional, so a missing count reads as 0 and a missing string as null.
     */
    @Element(required = false)
    private int SubControlUnitNum;
    @Element(required = false)
    private int SubRegionNum;

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public int getSubControlUnitNum() {
        return SubControlUnitNum;
    }

    public int getSubRegionNum() {
        return SubRegionNum;
    }
}
