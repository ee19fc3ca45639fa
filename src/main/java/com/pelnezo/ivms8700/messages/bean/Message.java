package com.pelnezo.ivms8700.messages.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * An event message: a row of the message list (XML) and the payload of a push (JSON). State 0 is
 * not handled, 1 handled.
 */
@Root(strict = false)
public class Message implements Serializable {

    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String Name;
    @Element(required = false)
    private String SubTypeDescribe;
    @Element(required = false)
    private String CreateTime;
    @Element(required = false)
    private int State;

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getSubTypeDescribe() {
        return SubTypeDescribe;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public int getState() {
        return State;
    }

    public void setState(int state) {
        State = state;
    }
}
