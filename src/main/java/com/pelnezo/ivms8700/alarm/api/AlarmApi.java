/*
 * Wraps the alarm arm and disarm endpoints in one lazily created singleton. Each method reads the
 * session id from AppSettings, builds RequestParams with sessionID, mimeType json and its own
 * keys, formats the endpoint URL with the base host, and passes the URL and the caller's handler
 * to ApiClient. All methods are synchronized on the instance, so calls run one at a time. The two
 * subsystem list calls use a SyncHttpClient, which runs the request on the calling thread.
 */
package com.pelnezo.ivms8700.alarm.api;

import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Desc 报警模块布撤防侧的API集合
 */

public class AlarmApi {

    private final static String TAG = AlarmApi.class.getSimpleName();
    private final static Object LOCK = new Object();

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization creates INSTANCE exactly once even when several threads call at once.
     */
    private static class AlarmApiHolder {
        private static final AlarmApi INSTANCE = new AlarmApi();
    }

    private AlarmApi() {
    }

    public static AlarmApi getInstance() {
        return AlarmApiHolder.INSTANCE;
    }

    /**
     * 根据当前周界报警主机获取该主机下的所有子系统
     */
    public synchronized void getSubSystemsPage(int cucId, int curPage, TextHttpResponseHandler handler) {
        try {
            String sessionID = AppSettings.getInstance().getSessionId();
            // With a blank session id the call only logs and the handler is never invoked, so
            // callers get no success or failure callback.
            if (Md5Util.isBlank(sessionID)) {
                Logger.debug(TAG, "sessionID is empty!");
            } else {

                RequestParams params = new RequestParams();
                params.put("sessionID", sessionID);
                params.put("mimeType", "json");
                params.put("curControlUnitID", cucId);
                params.put("numPerPage", ApiConfig.timeoutSeconds);
                params.put("curPage", curPage);

                // The URL template takes the base host through String.format, so it must contain a
                // matching format specifier.
                String url = String.format(ApiUrls.getSubsystemFromControlUnitUrl, ApiUrls.getBaseHost());
                Logger.debug(TAG, "url--->" + url);

                // A SyncHttpClient blocks the calling thread until the handler has run, and
                // because the method is synchronized, every other AlarmApi call waits for that
                // whole request.
                SyncHttpClient client = new SyncHttpClient();
                ApiClient.getInstance().postWithClient(url, params, handler, client);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取区域下的子系统信息
     */
    public synchronized void getSubSystemsByRegion(int regionId, TextHttpResponseHandler handler) {
        try {
            String sessionID = AppSettings.getInstance().getSessionId();
            if (Md5Util.isBlank(sessionID)) {
                Logger.debug(TAG, "sessionID is empty!");
            } else {

                RequestParams params = new RequestParams();
                params.put("sessionID", sessionID);
                params.put("mimeType", "json");
                params.put("curRegionID", regionId);
                // Asks for page 1 with up to 999 entries, so a region holding more than that is
                // not fetched in full by this call.
                params.put("numPerPage", 999);
                params.put("curPage", 1); // 不分页

                String url = String.format(ApiUrls.getZoneFromRegionUrl, ApiUrls.getBaseHost());
                Logger.debug(TAG, "url--->" + url);

                // Like getSubSystemsPage, this runs synchronously on the caller's thread while
                // holding the instance lock.
                SyncHttpClient client = new SyncHttpClient();
                ApiClient.getInstance().postWithClient(url, params, handler, client);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取子系统下的分区信息
     *
     * @param subsystemSyscode 子系统syscode
     */
    public synchronized void getZonesBySubSystem(String subsystemSyscode, TextHttpResponseHandler handler) {
        try {
            String sessionID = AppSettings.getInstance().getSessionId();
            if (Md5Util.isBlank(sessionID)) {
                Logger.debug(TAG, "sessionID is empty!");
            } else {

                RequestParams params = new RequestParams();
                params.put("sessionID", sessionID);
                params.put("mimeType", "json");
                params.put("subsystemSyscode", subsystemSyscode);
                params.put("numPerPage", 999);
                params.put("curPage", 1); // 不分页

                String url = String.format(ApiUrls.getZoneFromSubsystemUrl, ApiUrls.getBaseHost());
                Logger.debug(TAG, "url--->" + url);

                // Unlike the two list calls, this one goes through postWithParams without a
                // dedicated client.
                ApiClient.getInstance().postWithParams(url, params, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取子系统详细信息
     */
    public synchronized void getSubSystemDetail(String syscode, TextHttpResponseHandler handler) {
        try {
            String sessionID = AppSettings.getInstance().getSessionId();
            if (Md5Util.isBlank(sessionID)) {
                Logger.debug(TAG, "sessionID is empty!");
            } else {

                RequestParams params = new RequestParams();
                params.put("sessionID", sessionID);
                params.put("mimeType", "json");
                params.put("syscode", syscode);

                String url = String.format(ApiUrls.getStatusBySyscodeUrl, ApiUrls.getBaseHost());
                Logger.debug(TAG, "url--->" + url);

                // RequestParams.toString renders the params as an encoded query string such as
                // sessionID=...&mimeType=json&syscode=..., which is appended to the URL and posted
                // through the plain post call.
                ApiClient.getInstance().post(url + "?" + params.toString(), handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 布防、撤防子系统
     */
    public synchronized void controlSubSystem(String subsystemSyscode, int controlFlag,
                                              TextHttpResponseHandler handler) {
        try {
            String sessionID = AppSettings.getInstance().getSessionId();
            if (Md5Util.isBlank(sessionID)) {
                Logger.debug(TAG, "sessionID is empty!");
            } else {

                RequestParams params = new RequestParams();
                params.put("sessionID", sessionID);
                params.put("mimeType", "json");
                params.put("subsystemSyscode", subsystemSyscode);
                // controlFlag is sent unchanged; this method does not check its value.
                params.put("controlFlag", controlFlag);

                String url = String.format(ApiUrls.controlSubsystemUrl, ApiUrls.getBaseHost());
                Logger.debug(TAG, "url--->" + url);

                ApiClient.getInstance().postWithParams(url, params, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 布防、撤防分区
     */
    public synchronized void controlZone(String zoneSyscode, int controlFlag, TextHttpResponseHandler handler) {
        try {
            String sessionID = AppSettings.getInstance().getSessionId();
            if (Md5Util.isBlank(sessionID)) {
                Logger.debug(TAG, "sessionID is empty!");
            } else {
                RequestParams params = new RequestParams();
                params.put("sessionID", sessionID);
                params.put("mimeType", "json");
                params.put("zoneSyscode", zoneSyscode);
                // The zone call mirrors controlSubSystem, sending the zone syscode under its own
                // key.
                params.put("controlFlag", controlFlag);

                String url = String.format(ApiUrls.controlZoneUrl, ApiUrls.getBaseHost());
                Logger.debug(TAG, "url--->" + url);

                ApiClient.getInstance().postWithParams(url, params, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
