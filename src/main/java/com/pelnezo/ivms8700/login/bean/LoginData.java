/*
 * Maps the Params element of a login reply with Simple XML, holding the session, user, server
 * addresses and captcha or password-level fields. Every child is optional, so absent int and long
 * elements read 0 and absent objects read null. The server address may arrive under either a
 * MAGServer or a MAG element, and getMAGServer merges the two.
 */
package com.pelnezo.ivms8700.login.bean;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 登录
 * 
 */

@Root
public class LoginData {

    @Element(required = false)
    private String SessionID;
    @Element(required = false)
    private String UserID;
    @Element(required = false)
    private long LifeTime;
    @Element(required = false)
    private int AppVersion;
    @Element(required = false)
    private String AppServerAddr;
    @Element(required = false)
    private int UserAuthority;
    @Element(required = false)
    private String AppCapability;
    @Element(required = false)
    private int IsInternet;
    @Element(required = false)
    private int AppNetID;
    @Element(required = false)
    private int IsTokenVerify;
    /**
     * Both this field and MAG use the MAGServer type, so either element name in the reply is
     * parsed into the same shape.
     */
    @Element(required = false)
    private MAGServer MAGServer;
    @Element(required = false)
    private MAGServer MAG;
    @Element(required = false)
    private WebApp WebApp;
    /**
     * Read from an XML attribute named type on this element rather than from a child element.
     */
    @Attribute(required = false)
    private String type;
    @Element(required = false)
    private int PlatformId;
    @Element(required = false)
    private String Model;
    @Element(required = false)
    private String Version;
    @Element(required = false)
    private int PlatformPasswordLevel;
    @Element(required = false)
    private String CaptchaKey;
    @Element(required = false)
    private String Captcha;
    @Element(required = false)
    private String PushServerAddr;
    @Element(required = false)
    private int PushServerPort;

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public long getLifeTime() {
        return LifeTime;
    }

    public void setLifeTime(long lifeTime) {
        LifeTime = lifeTime;
    }

    public int getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(int appVersion) {
        AppVersion = appVersion;
    }

    public String getAppServerAddr() {
        return AppServerAddr;
    }

    public void setAppServerAddr(String appServerAddr) {
        AppServerAddr = appServerAddr;
    }

    public int getUserAuthority() {
        return UserAuthority;
    }

    public void setUserAuthority(int userAuthority) {
        UserAuthority = userAuthority;
    }

    public String getAppCapability() {
        return AppCapability;
    }

    public void setAppCapability(String appCapability) {
        AppCapability = appCapability;
    }

    public int getIsInternet() {
        return IsInternet;
    }

    public void setIsInternet(int isInternet) {
        IsInternet = isInternet;
    }

    public int getAppNetID() {
        return AppNetID;
    }

    public void setAppNetID(int appNetID) {
        AppNetID = appNetID;
    }

    public int getIsTokenVerify() {
        return IsTokenVerify;
    }

    public void setIsTokenVerify(int isTokenVerify) {
        IsTokenVerify = isTokenVerify;
    }

    /**
     * 获取MAG地址信息
     * 
     * @return MAG地址信息
     */
    public MAGServer getMAGServer() {
        // MAGServer takes precedence. If a reply has only a MAG element, the MAGServer field stays
        // null and MAG is returned. If it has neither, the result is null.
        return MAGServer == null ? MAG : MAGServer;
    }

    /**
     * Writes only the MAGServer field and leaves MAG unchanged; a non-null value here makes
     * getMAGServer ignore MAG.
     */
    public void setMAGServer(MAGServer mags) {
        MAGServer = mags;
    }

    public WebApp getWebApp() {
        return WebApp;
    }

    public void setWebApp(WebApp webApp) {
        WebApp = webApp;
    }

    public int getPlatformId() {
        return PlatformId;
    }

    public void setPlatformId(int platformId) {
        PlatformId = platformId;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public int getPlatformPasswordLevel() {
        return PlatformPasswordLevel;
    }

    public void setPlatformPasswordLevel(int platformPasswordLevel) {
        PlatformPasswordLevel = platformPasswordLevel;
    }

    public String getCaptcha() {
        return Captcha;
    }

    public void setCaptcha(String captcha) {
        Captcha = captcha;
    }

    public String getCaptchaKey() {
        return CaptchaKey;
    }

    public void setCaptchaKey(String captchaKey) {
        CaptchaKey = captchaKey;
    }

    public String getPushServerAddr() {
        return PushServerAddr;
    }

    public void setPushServerAddr(String pushServerAddr) {
        PushServerAddr = pushServerAddr;
    }

    public int getPushServerPort() {
        return PushServerPort;
    }

    public void setPushServerPort(int pushServerPort) {
        PushServerPort = pushServerPort;
    }

    /**
     * Lists only the first eleven fields plus WebApp. It prints the MAGServer field itself, not
     * the MAG fallback, so a reply with only MAG shows MAGServer=null here.
     */
    @Override
    public String toString() {

        return "LoginData [SessionID=" + SessionID + ", UserID=" + UserID + ", LifeTime="
                + LifeTime + ", AppVersion=" + AppVersion + ", AppServerAddr=" + AppServerAddr
                + ", UserAuthority=" + UserAuthority + ", AppCapability=" + AppCapability
                + ", IsInternet=" + IsInternet + ", AppNetID=" + AppNetID + ", IsTokenVerify="
                + IsTokenVerify + ", MAGServer=" + MAGServer + ", WebApp=" + WebApp + "]";
    }

}
