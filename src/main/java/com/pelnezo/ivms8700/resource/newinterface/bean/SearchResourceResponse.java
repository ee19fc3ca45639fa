/*
 * Gives the JSON reply of a resource search as a status and a Params page, which holds a total hit
 * count and a list of SubResourceNodeBean hits. The class has no mapping annotations, so its
 * fields carry the key names as they stand.
 */
package com.pelnezo.ivms8700.resource.newinterface.bean;

import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;

import java.util.ArrayList;

/**
 * JSON reply of searchResource: 200 with a page of hits, 201 when nothing matches.
 */
public class SearchResourceResponse {
    private int Status;
    private SearchResourceResponse.Params Params;

    public static final class Params {
        /**
         * Counts all hits, while list holds only the page that was returned.
         */
        private int total;
        private ArrayList<SubResourceNodeBean> list;

        public int getTotal() {
            return total;
        }

        public ArrayList<SubResourceNodeBean> getList() {
            return list;
        }
    }

    public int getStatus() {
        return Status;
    }

    public SearchResourceResponse.Params getParams() {
        return Params;
    }
}
