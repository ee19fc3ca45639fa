/*
 * Holds the XML reply of the root-node request: a status code, a description and the root control
 * centre under Params, with every element optional.
 */
package com.pelnezo.ivms8700.resource.newinterface.bean;

import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getRootNodeBySyscode.
 */
@Root
public class ControlUnitBody {
    /**
     * Not required, so a reply without Status leaves the int at 0.
     */
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private RootCtrlCenter Params;

    public int getStatus() {
        return Status;
    }

    public RootCtrlCenter getParams() {
        return Params;
    }
}
