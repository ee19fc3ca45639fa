/*
 * Builds PTZControl XML requests for a camera and posts them to the server taken from the current
 * session's login data. Each of the two methods chooses one of two XML layouts by ncgEnabled. The
 * plain layout carries the session ID and device name. The other carries the caption and omits the
 * session ID. ptzControl sends through ApiClient.postCommand to a URL built from the MAG server
 * address and port. ptzPresetControl wraps the XML with ApiClient.buildXml and posts it as form
 * fields to a URL built from ApiUrls.getBaseHost. Both methods log the response text and the
 * request XML, with any session ID masked.
 */
package com.pelnezo.ivms8700.component.ptz;

import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.component.d.a.RecordParams;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.login.bean.LoginData;
import com.pelnezo.ivms8700.login.bean.MAGServer;
import com.pelnezo.ivms8700.settings.SessionState;
import com.pelnezo.ivms8700.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class EzvizPtzControl implements PtzControl {

    /**
     * Simple class name, used as the log tag by every log call here, including the anonymous
     * response handlers.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Value returned by getErrorCode; starts at 0.
     */
    private int lastErrorCode = 0;

    /**
     * Returns false when the session has no login data, info is null or the login data has no MAG
     * server; otherwise the XML is built, handed to ApiClient and true is returned without waiting
     * for the server's answer.
     */
    @Override
    public boolean ptzControl(RecordParams info, final String action, final int ptzCmd, int speed,
                              boolean ncgEnabled) {
        // Filler written into each field the command does not set itself, in both layouts.
        final int DEFAULT_VALUE = 17;
        // Stays true: the HTTP outcome is only logged by the handler and never flows back into
        // this return value.
        boolean result = true;
        Logger.log(tag, "ptzCtrlEZVIZ:isNcgDevice=" + ncgEnabled);

        // Read from the session singleton, so with no logged-in session nothing is sent.
        final LoginData loginData = SessionState.getInstance().getLoginData();
        if (loginData == null || info == null) {
            return false;
        }

        final MAGServer server = loginData.getMAGServer();
        if (server == null) {
            return false;
        }

        StringBuffer xmlBuffer = new StringBuffer();
        String url;

        // Plain layout: includes the session ID and identifies the camera by info.getDeviceName().
        if (!ncgEnabled) {
            xmlBuffer.append("<PTZControl>"); // 根节点定义
            // 此处好像需要填入SessionID
            xmlBuffer.append("<SessionId>").append(loginData.getSessionID()).append("</SessionId>");
            // 监控点编号
            xmlBuffer.append("<SzCamIndexCode>").append(info.getDeviceName()).append("</SzCamIndexCode>");
            xmlBuffer.append("<IPtzCommand>").append(ptzCmd).append("</IPtzCommand>");
            // 0 - Start 1 - Stop
            if (action.equals("START")) {
                // Taken only when action equals "START" exactly (case-sensitive); any other
                // string, such as "start" or "STOP", sends 1. action must be non-null because
                // equals is called on it.
                xmlBuffer.append("<IAction>").append(0).append("</IAction>");
            } else {
                xmlBuffer.append("<IAction>").append(1).append("</IAction>");
            }
            // For commands 9, 38 and 39 the IIndex element is left out entirely; every other
            // command gets IIndex 0.
            if (ptzCmd != 9
                    && ptzCmd != 39
                    && ptzCmd != 38) {
                xmlBuffer.append("<IIndex>").append("0").append("</IIndex>");
            }
            xmlBuffer.append("<ISpeed>").append("4").append("</ISpeed>");// 固定为4
            // From here on every field of the plain layout carries DEFAULT_VALUE.
            xmlBuffer.append("<IPriority>").append(DEFAULT_VALUE).append("</IPriority>");
            xmlBuffer.append("<IUserId>").append(DEFAULT_VALUE).append("</IUserId>");
            xmlBuffer.append("<IMatrixCameraId>").append(DEFAULT_VALUE).append("</IMatrixCameraId>");
            xmlBuffer.append("<IMonitorId>").append(DEFAULT_VALUE).append("</IMonitorId>");
            xmlBuffer.append("<ILockTime>").append(DEFAULT_VALUE).append("</ILockTime>");
            xmlBuffer.append("<IPtzCruisePoint>").append(DEFAULT_VALUE).append("</IPtzCruisePoint>");
            xmlBuffer.append("<IPtzCruiseInput>").append(DEFAULT_VALUE).append("</IPtzCruiseInput>");
            xmlBuffer.append("<Param1>").append(DEFAULT_VALUE).append("</Param1>");
            xmlBuffer.append("<Param2>").append(DEFAULT_VALUE).append("</Param2>");
            xmlBuffer.append("<Param3>").append(DEFAULT_VALUE).append("</Param3>");
            xmlBuffer.append("<Param4>").append(DEFAULT_VALUE).append("</Param4>");
            xmlBuffer.append("</PTZControl>"); // 根节点闭合

        } else {
            // Other layout: no SessionId, the camera is identified by info.getCaption(), and the
            // index element is named IPresetIndex.
            xmlBuffer.append("<PTZControl>"); // 根节点定义
            // 监控点编号
            xmlBuffer.append("<SzCamIndexCode>").append(info.getCaption()).append("</SzCamIndexCode>");
            xmlBuffer.append("<IPtzCommand>").append(ptzCmd).append("</IPtzCommand>");
            // 0 - Start 1 - Stop
            if (action.equals("START")) {
                xmlBuffer.append("<IAction>").append(0).append("</IAction>");
            } else {
                xmlBuffer.append("<IAction>").append(1).append("</IAction>");
            }
            // Same exclusion of 9, 38 and 39 as the plain layout, but applied to IPresetIndex.
            if (ptzCmd != 9
                    && ptzCmd != 39
                    && ptzCmd != 38) {
                xmlBuffer.append("<IPresetIndex>").append("0").append("</IPresetIndex>");
            }
            xmlBuffer.append("<ISpeed>").append("4").append("</ISpeed>");// 固定为4
            xmlBuffer.append("<IPriority>");
            // Re-reads the login data from the session instead of using loginData; IPriority here
            // is the user's authority rather than DEFAULT_VALUE.
            xmlBuffer.append(SessionState.getInstance().getLoginData().getUserAuthority());
            xmlBuffer.append("</IPriority>");
            // IMatrixCameraId and IMonitorId go out as empty elements; IUserId, ILockTime and the
            // cruise fields are not part of this layout.
            xmlBuffer.append("<IMatrixCameraId>").append("").append("</IMatrixCameraId>");
            xmlBuffer.append("<IMonitorId>").append("").append("</IMonitorId>");
            xmlBuffer.append("<Param1>").append(DEFAULT_VALUE).append("</Param1>");
            xmlBuffer.append("<Param2>").append(DEFAULT_VALUE).append("</Param2>");
            xmlBuffer.append("<Param3>").append(DEFAULT_VALUE).append("</Param3>");
            xmlBuffer.append("<Param4>").append(DEFAULT_VALUE).append("</Param4>");
            xmlBuffer.append("</PTZControl>"); // 根节点闭合

        }

        // Text handler only logs the outcome; nothing it receives changes the return value or
        // lastErrorCode.
        TextHttpResponseHandler ptzCtrl = new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.log(tag, "ptzCtrl:onSuccess");
                try {
                    Logger.log(tag, "onSuccess response--->" + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.log(tag, "ptzCtrl:onFailure");
                try {
                    Logger.log(tag, "onFailure response--->" + responseString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Method code passed to postCommand: 1 for the plain layout, 17 when ncgEnabled.
        int method = 1;

        if (ncgEnabled) {
            method = 17;
            // Both URL templates are format strings filled with the MAG server address first, then
            // its HTTP service port.
            url = String.format(ApiUrls.ncgPtzFullUrl, server.getMAGAddr(), server.getMAGHttpSerPort());
        } else {
            url = String.format(ApiUrls.ptzFullUrl, server.getMAGAddr(), server.getMAGHttpSerPort());
        }

        ApiClient.getInstance().postCommand(MyApplication.getInstance().getApplicationContext(), url, method,
                xmlBuffer.toString(), ptzCtrl);
        Logger.log(tag, "url---->" + url.toString());
        // The non-greedy match replaces only the SessionId element's content; the ncgEnabled
        // layout has no SessionId, so its XML is logged unchanged.
        Logger.log(tag, "xml param---->" + xmlBuffer.toString()
                .replaceAll("<SessionId>.*?</SessionId>", "<SessionId>***</SessionId>"));
        return result;

    }

    /**
     * Same preconditions and return rule as ptzControl. Here the index element is always present.
     * It carries ptzIndex for commands 8, 9, 38 and 39, and 0 for any other. For example,
     * ipresetCmd 8 with ptzIndex 3 yields <IIndex>3</IIndex> in the plain layout and
     * <IPresetIndex>3</IPresetIndex> in the other.
     */
    @Override
    public boolean ptzPresetControl(RecordParams info, final String action, final int ipresetCmd, int ptzIndex,
                                    boolean ncgEnabled) {
        final int DEFAULT_VALUE = 17;
        boolean result = true;
        Logger.log(tag, "ptzPresetCtrlEZVIZ:isNcgDevice=" + ncgEnabled);

        final LoginData loginData = SessionState.getInstance().getLoginData();
        if (loginData == null || info == null) {
            return false;
        }

        final MAGServer server = loginData.getMAGServer();
        if (server == null) {
            return false;
        }

        StringBuffer xmlBuffer = new StringBuffer();
        String url;

        // Plain layout is field-for-field the same as in ptzControl apart from how the index is
        // chosen.
        if (!ncgEnabled) {
            xmlBuffer.append("<PTZControl>"); // 根节点定义
            // 此处好像需要填入SessionID
            xmlBuffer.append("<SessionId>").append(loginData.getSessionID()).append("</SessionId>");
            // 监控点编号
            xmlBuffer.append("<SzCamIndexCode>").append(info.getDeviceName()).append("</SzCamIndexCode>");
            xmlBuffer.append("<IPtzCommand>").append(ipresetCmd).append("</IPtzCommand>");
            // 0 - Start 1 - Stop
            if (action.equals("START")) {
                xmlBuffer.append("<IAction>").append(0).append("</IAction>");
            } else {
                xmlBuffer.append("<IAction>").append(1).append("</IAction>");
            }
            if (ipresetCmd == 9
                    || ipresetCmd == 8
                    || ipresetCmd == 39
                    || ipresetCmd == 38) {
                xmlBuffer.append("<IIndex>").append(ptzIndex).append("</IIndex>");
            } else {
                xmlBuffer.append("<IIndex>").append("0").append("</IIndex>");
            }
            xmlBuffer.append("<ISpeed>").append("4").append("</ISpeed>");// 固定为4
            xmlBuffer.append("<IPriority>").append(DEFAULT_VALUE).append("</IPriority>");
            xmlBuffer.append("<IUserId>").append(DEFAULT_VALUE).append("</IUserId>");
            xmlBuffer.append("<IMatrixCameraId>").append(DEFAULT_VALUE).append("</IMatrixCameraId>");
            xmlBuffer.append("<IMonitorId>").append(DEFAULT_VALUE).append("</IMonitorId>");
            xmlBuffer.append("<ILockTime>").append(DEFAULT_VALUE).append("</ILockTime>");
            xmlBuffer.append("<IPtzCruisePoint>").append(DEFAULT_VALUE).append("</IPtzCruisePoint>");
            xmlBuffer.append("<IPtzCruiseInput>").append(DEFAULT_VALUE).append("</IPtzCruiseInput>");
            xmlBuffer.append("<Param1>").append(DEFAULT_VALUE).append("</Param1>");
            xmlBuffer.append("<Param2>").append(DEFAULT_VALUE).append("</Param2>");
            xmlBuffer.append("<Param3>").append(DEFAULT_VALUE).append("</Param3>");
            xmlBuffer.append("<Param4>").append(DEFAULT_VALUE).append("</Param4>");
            xmlBuffer.append("</PTZControl>"); // 根节点闭合

        } else {
            xmlBuffer.append("<PTZControl>"); // 根节点定义
            // 监控点编号
            xmlBuffer.append("<SzCamIndexCode>").append(info.getCaption()).append("</SzCamIndexCode>");
            xmlBuffer.append("<IPtzCommand>").append(ipresetCmd).append("</IPtzCommand>");
            // 0 - Start 1 - Stop
            if (action.equals("START")) {
                xmlBuffer.append("<IAction>").append(0).append("</IAction>");
            } else {
                xmlBuffer.append("<IAction>").append(1).append("</IAction>");
            }
            if (ipresetCmd == 9
                    || ipresetCmd == 8
                    || ipresetCmd == 39
                    || ipresetCmd == 38) {
                xmlBuffer.append("<IPresetIndex>").append(ptzIndex).append("</IPresetIndex>");
            } else {
                xmlBuffer.append("<IPresetIndex>").append("0").append("</IPresetIndex>");
            }
            xmlBuffer.append("<ISpeed>").append("4").append("</ISpeed>");// 固定为4
            // Unlike ptzControl, this layout sends DEFAULT_VALUE as IPriority instead of the user
            // authority.
            xmlBuffer.append("<IPriority>").append(DEFAULT_VALUE).append("</IPriority>");
            xmlBuffer.append("<IMatrixCameraId>").append("").append("</IMatrixCameraId>");
            xmlBuffer.append("<IMonitorId>").append("").append("</IMonitorId>");
            xmlBuffer.append("<Param1>").append(DEFAULT_VALUE).append("</Param1>");
            xmlBuffer.append("<Param2>").append(DEFAULT_VALUE).append("</Param2>");
            xmlBuffer.append("<Param3>").append(DEFAULT_VALUE).append("</Param3>");
            xmlBuffer.append("<Param4>").append(DEFAULT_VALUE).append("</Param4>");
            xmlBuffer.append("</PTZControl>"); // 根节点闭合

        }

        // Byte-array handler decodes the body as UTF-8 only for logging; if decoding throws, for
        // example on a null body, the exception is caught and its stack trace printed.
        AsyncHttpResponseHandler ptzPresetCtrl = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.log(tag, "ptzPresetCtrl:onSuccess");
                try {
                    Logger.log(tag, "onSuccess response--->" + new String(responseBody,"utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Logger.log(tag, "ptzPresetCtrl:onFailure");
                try {
                    Logger.log(tag, "onFailure response--->" + new String(responseBody,"utf-8"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        };

        int method = 1;

        if (ncgEnabled) {
            method = 17;
            // Both preset URLs are built from ApiUrls.getBaseHost(), not from the MAG server
            // address and port used by ptzControl.
            url = String.format(ApiUrls.ncgPtzUrl, ApiUrls.getBaseHost());
        } else {
            url = String.format(ApiUrls.ptzUrl, ApiUrls.getBaseHost());
        }
        // buildXml receives the same method code (1 or 17); its result is sent as the "param" form
        // field, and "method" is set to "ncgPtz" or "ptz" to match ncgEnabled.
        String encXML = ApiClient.getInstance().buildXml(method, xmlBuffer.toString());
        RequestParams params = new RequestParams();
        params.add("param", encXML);
        String ptzParams = ncgEnabled ? "ncgPtz" : "ptz";
        params.add("method", ptzParams);
        // A new SyncHttpClient, loopj's blocking client, is created for every preset command and
        // passed to postWithClient.
        ApiClient.getInstance().postWithClient(url, params, ptzPresetCtrl, new SyncHttpClient());
        Logger.log(tag, "url---->" + url.toString());
        Logger.log(tag, "xml param---->" + xmlBuffer.toString()
                .replaceAll("<SessionId>.*?</SessionId>", "<SessionId>***</SessionId>"));
        return result;
    }

    /**
     * Reports lastErrorCode, whose starting value is 0.
     */
    @Override
    public int getErrorCode() {
        return lastErrorCode;
    }
}
