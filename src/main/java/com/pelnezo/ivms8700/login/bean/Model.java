/*
 * Gson fills subSystemCode and functionCode by field name from one module object, so renaming a
 * field stops it being read; a missing key leaves 0 or null.
 */
package com.pelnezo.ivms8700.login.bean;

/**
 * One module of the login reply's Model JSON (Gson): {"subSystemCode":1,"functionCode":"..."}.
 */
public class Model {
    private int subSystemCode;
    private String functionCode;

    public int getSubSystemCode() {
        return subSystemCode;
    }

    public void setSubSystemCode(int subSystemCode) {
        this.subSystemCode = subSystemCode;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }
}
