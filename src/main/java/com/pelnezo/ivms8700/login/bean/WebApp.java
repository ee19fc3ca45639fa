/*
 * Maps the WebApp element nested in LoginData with Simple XML. It holds four optional strings
 * (AppDefaultSel, AppName, AppIcon, AppUrl) and one int, TitleVisable. An absent string reads null
 * and an absent TitleVisable reads 0. Plain getters and setters expose each field unchanged.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 登录：返回WebApp类
 * 
 */

@Root
public class WebApp {

    @Element(required = false)
    private String AppDefaultSel;
    /**
     * The name is spelled TitleVisable, and Simple XML takes the element name from the field, so
     * renaming it would stop the element from being read.
     */
    @Element(required = false)
    private int TitleVisable;
    @Element(required = false)
    private String AppName;
    @Element(required = false)
    private String AppIcon;
    @Element(required = false)
    private String AppUrl;

    public String getAppDefaultSel() {
        return AppDefaultSel;
    }

    public void setAppDefaultSel(String appDefaultSel) {
        AppDefaultSel = appDefaultSel;
    }

    public int getTitleVisable() {
        return TitleVisable;
    }

    public void setTitleVisable(int titleVisable) {
        TitleVisable = titleVisable;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public String getAppIcon() {
        return AppIcon;
    }

    public void setAppIcon(String appIcon) {
        AppIcon = appIcon;
    }

    public String getAppUrl() {
        return AppUrl;
    }

    public void setAppUrl(String appUrl) {
        AppUrl = appUrl;
    }

    /**
     * Lists all five fields in declaration order, and prints any absent string as "null".
     */
    @Override
    public String toString() {

        return "WebApp [AppDefaultSel=" + AppDefaultSel + ", TitleVisable=" + TitleVisable
                + ", AppName=" + AppName + ", AppIcon=" + AppIcon + ", AppUrl=" + AppUrl + "]";
    }

}
