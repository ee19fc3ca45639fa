/*
 * Maps an access-type reply with Simple XML: Status, Description and a ModelAccessInfoParam child.
 * It has getters only, so the parser fills the fields, and a missing Params leaves getParams null.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 终端接入类型返回类
 * 
 */

@Root
public class ModelAccessInfoResponse {

    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private ModelAccessInfoParam Params;

    public int getStatus() {
        return Status;
    }

    public String getDescription() {
        return Description;
    }

    public ModelAccessInfoParam getParams() {
        return Params;
    }

    @Override
    public String toString() {
        return "ModelAccessInfoResponse [Status=" + Status + ", Description=" + Description
                + ", Params=" + Params + "]";
    }

}
