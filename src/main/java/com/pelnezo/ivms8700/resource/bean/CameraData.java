/*
 * Reads the CameraList wrapper element, each child as a Camera; getCameraList returns null when
 * the wrapper is absent.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CameraData {
    @ElementList(required = false)
    private List<Camera> CameraList;

    public List<Camera> getCameraList() {
        return CameraList;
    }
}
