/*
 * Simple XML reads the Status and Params elements of a message list reply, and with strict false
 * it skips unknown elements. Params holds the Message rows as inline entries directly under it.
 * getParams returns null when the reply has no Params.
 */
package com.pelnezo.ivms8700.messages.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** Reply of getLogList, getMsgList and getMsgHistoryList. */
@Root(strict = false)
public class MsgListBody {

    @Element(required = false)
    private int Status;
    @Element(required = false)
    private MsgList Params;

    public int getStatus() {
        return Status;
    }

    public MsgList getParams() {
        return Params;
    }

    @Root(strict = false)
    public static class MsgList {
        @ElementList(entry = "Message", inline = true, required = false)
        private List<Message> Message = new ArrayList<Message>();

        public List<Message> getMessage() {
            return Message;
        }
    }
}
