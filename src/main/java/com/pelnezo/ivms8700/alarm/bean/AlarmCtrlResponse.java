/*
 * Data holder with no logic: an int Status, a Description string and a nested Params object
 * carrying one int state, all read and written through getters and setters.
 */
package com.pelnezo.ivms8700.alarm.bean;

public class AlarmCtrlResponse {
    private int Status;
    private String Description;
    /**
     * The field and the nested class share the name Params; Java resolves the type here to the
     * nested class.
     */
    private Params Params;

    public static class Params {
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

    public Params getParams() {
        return Params;
    }

    public void setParams(Params params) {
        Params = params;
    }
}
