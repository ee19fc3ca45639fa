/*
 * Data holder with no logic: an int Status, a Description string and a nested Params carrying one
 * int state. It has the same shape as AlarmCtrlResponse but its own nested class, so the two
 * Params types are not interchangeable.
 */
package com.pelnezo.ivms8700.alarm.bean;

public class SubSystemStateResponse {
    private int Status;
    private String Description;
    private SubSystemStateResponse.Params Params;

    public static final class Params {
        private int state;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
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

    public SubSystemStateResponse.Params getParams() {
        return Params;
    }

    public void setParams(SubSystemStateResponse.Params params) {
        Params = params;
    }
}
