/*
 * Simple XML reads Status, Description and Params of the reply. getParams returns null when Params
 * is absent, so check it before reading the unit list.
 */
package com.pelnezo.ivms8700.resource.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getControlUnit (old protocol).
 */
@Root
public class ControlUnitBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private ControlUnitData Params;

    public int getStatus() {
        return Status;
    }

    public ControlUnitData getParams() {
        return Params;
    }
}
