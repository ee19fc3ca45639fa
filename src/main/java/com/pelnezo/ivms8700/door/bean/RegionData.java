/*
 * Binds the RegionList element to a list of Region; when the element is absent, getRegionList
 * returns null.
 */
package com.pelnezo.ivms8700.door.bean;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class RegionData {
    @ElementList(required = false)
    private List<Region> RegionList;

    public List<Region> getRegionList() {
        return RegionList;
    }
}
