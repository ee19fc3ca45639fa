/*
 * Data holder with no logic: an int Status, a Description string and a nested Params that carries
 * a total count alongside a list of SubSystemAndDefenceBean entries.
 */
package com.pelnezo.ivms8700.alarm.bean;

import java.util.ArrayList;

public class SubSystemResponse {
    private int Status;
    private String Description;
    /**
     * Written as SubSystemResponse.Params so the type is plainly the nested class even though the
     * field has the same name.
     */
    private SubSystemResponse.Params Params;

    public static final class Params {
        /**
         * Nothing here ties total to list.size(); each is set on its own.
         */
        private int total;
        private ArrayList<SubSystemAndDefenceBean> list;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public ArrayList<SubSystemAndDefenceBean> getList() {
            return list;
        }

        public void setList(ArrayList<SubSystemAndDefenceBean> list) {
            this.list = list;
        }
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public SubSystemResponse.Params getParams() {
        return Params;
    }

    public void setParams(SubSystemResponse.Params params) {
        Params = params;
    }
}
