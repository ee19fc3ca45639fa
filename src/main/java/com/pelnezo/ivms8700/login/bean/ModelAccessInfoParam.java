/*
 * Maps the Params element of an access-type reply with Simple XML: an int PlatformId and a Model
 * string, both optional, reading 0 or null when absent.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 终端接入类型类
 * 
 */

@Root
public class ModelAccessInfoParam {

    /**
     * Holds the simple class name, "ModelAccessInfoParam", for use as a log tag.
     */
    public static final String TAG = ModelAccessInfoParam.class.getSimpleName();

    @Element(required = false)
    private int PlatformId;
    @Element(required = false)
    private String Model;

    public int getPlatformId() {
        return PlatformId;
    }

    public void setPlatformId(int platformId) {
        PlatformId = platformId;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    @Override
    public String toString() {
        return "ModelAccessInfoParam [PlatformId=" + PlatformId + ", Model=" + Model + "]";
    }

}
