/*
 * Reads the status code and a RegionData under Params. Both are optional, so a reply without
 * Params gives null from getParams, and callers must check it before asking for the list.
 */
package com.pelnezo.ivms8700.door.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of getRegion (old protocol).
 */
@Root
public class RegionBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private RegionData Params;

    public int getStatus() {
        return Status;
    }

    public RegionData getParams() {
        return Params;
    }
}
