package com.pelnezo.ivms8700.messages.bean;

/** An entry of getHandleOpinionList (Gson). Type 0 marked undone, 1 marked done, 2 a comment. */
public class MsgComment {
    private String Content;
    private String Name;
    private String HandleTime;
    private int Type;

    public String getContent() {
        return Content;
    }

    public String getName() {
        return Name;
    }

    public String getHandleTime() {
        return HandleTime;
    }

    public int getType() {
        return Type;
    }
}
