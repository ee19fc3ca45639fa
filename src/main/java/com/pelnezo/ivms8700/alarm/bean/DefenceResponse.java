/*
 * Data holder with no logic that pairs an int Status and a Description string with a list of
 * SubSystemAndDefenceBean entries kept in Params.
 */
package com.pelnezo.ivms8700.alarm.bean;

import java.util.ArrayList;

public class DefenceResponse {
    private int Status;
    private String Description;
    private ArrayList<SubSystemAndDefenceBean> Params;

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

    public ArrayList<SubSystemAndDefenceBean> getParams() {
        return Params;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getParams.
     */
    public void setParams(ArrayList<SubSystemAndDefenceBean> params) {
        this.Params = params;
    }
}
