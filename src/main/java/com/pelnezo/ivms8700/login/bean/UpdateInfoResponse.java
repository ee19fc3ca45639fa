/*
 * Maps an update-check reply with Simple XML: Status, Description and an UpdateInfoParam child. It
 * has getters only, and a missing Params leaves getParams null.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 获取升级信息返回类
 * 
 */
@Root
public class UpdateInfoResponse {

    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private UpdateInfoParam Params;

    public int getStatus() {
        return Status;
    }

    public String getDescription() {
        return Description;
    }

    /**
     * Null when the reply has no Params element, which callers must check before reading update
     * fields.
     */
    public UpdateInfoParam getParams() {
        return Params;
    }

    @Override
    public String toString() {
        return "UpdateInfoResponse [Status=" + Status + ", Description=" + Description + ", Params="
                + Params + "]";
    }

}
