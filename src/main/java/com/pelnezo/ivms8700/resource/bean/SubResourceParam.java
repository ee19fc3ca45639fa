/*
 * Carries the node list that Simple XML parses from a sub-resource reply.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class SubResourceParam {
    @ElementList(required = false)
    private List<SubResourceNodeBean> NodeList;

    /**
     * Returns null when the reply has no NodeList.
     */
    public List<SubResourceNodeBean> getNodeList() {
        return NodeList;
    }
}
