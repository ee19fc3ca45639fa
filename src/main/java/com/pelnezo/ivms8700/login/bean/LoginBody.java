/*
 * Maps a Simple XML root element with optional Status, Description and Params children, where
 * Params is parsed as LoginData. Every element has required = false, so a missing Status reads 0
 * and a missing Description or Params reads null.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LoginBody {

    @Element(required = false)
    private int Status;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private LoginData Params;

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

    public LoginData getParams() {
        return Params;
    }

    public void setParams(LoginData params) {
        Params = params;
    }

    /**
     * Params is printed through LoginData.toString, or as "null" when absent.
     */
    @Override
    public String toString() {

        return "Body [Status=" + Status + ", " + "Description=" + Description + ", Params="
                + Params + "]";
    }

}
