/*
 * Gson fills each field from the event JSON key of the same name, so a renamed field stops being
 * read. Absent keys leave the ints at 0 and the picture array and preview and record lists null,
 * so callers check them. The getters hand out the held array and lists themselves, so changing
 * those changes this object.
 */
package com.pelnezo.ivms8700.messages.bean;

import java.util.ArrayList;

/** Params of getEventInfo (Gson). Times are "yyyy/MM/dd HH:mm:ss"; Level 1 to 3; State 0 or 1. */
public class MsgNewDetail {
    private String Name;
    private String SubTypeDescribe;
    private int Level;
    private String CreateTime;
    private String EndTime;
    private int State;
    private String[] ChainPictures;
    private ArrayList<ChainPreview> ChainPreviews;
    private ArrayList<ChainRecord> ChainRecords;

    public String getName() {
        return Name;
    }

    public String getSubTypeDescribe() {
        return SubTypeDescribe;
    }

    public int getLevel() {
        return Level;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public int getState() {
        return State;
    }

    public String[] getChainPictures() {
        return ChainPictures;
    }

    public ArrayList<ChainPreview> getChainPreviews() {
        return ChainPreviews;
    }

    public ArrayList<ChainRecord> getChainRecords() {
        return ChainRecords;
    }
}
