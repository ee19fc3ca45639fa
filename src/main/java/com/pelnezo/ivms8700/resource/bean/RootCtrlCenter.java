package com.pelnezo.ivms8700.resource.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root control centre of a subsystem's resource tree.
 */
@Root
public class RootCtrlCenter {
    @Element(required = false)
    private int id;
    @Element(required = false)
    private String name;
    // numeric text
    @Element(required = false)
    private String nodeType;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNodeType() {
        return nodeType;
    }
}
