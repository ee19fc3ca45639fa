/*
 * Reads the ControlUnitList wrapper, each child as a ControlUnit; getControlUnitList returns null
 * when the wrapper is absent.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ControlUnitData {
    @ElementList(required = false)
    private List<ControlUnit> ControlUnitList;

    public List<ControlUnit> getControlUnitList() {
        return ControlUnitList;
    }
}
