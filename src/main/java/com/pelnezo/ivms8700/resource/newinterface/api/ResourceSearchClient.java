/*
 * Each public method adds its own parameters on top of newParams, which supplies the session id,
 * and hands them to post with a fixed URL pattern. post formats that pattern with the base host
 * and sends the request through ApiClient with a fresh SyncHttpClient. With no session id stored,
 * newParams gives null, and the method returns without sending and without calling the handler, so
 * a caller waiting on the handler gets nothing. The single instance is shared through getInstance.
 */
package com.pelnezo.ivms8700.resource.newinterface.api;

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
 * Resource tree and search requests of one subsystem (sysType 1 video, 2 door, 7 alarm). Each call
 * runs on the calling thread, so callers use it from a background task; without a session id
 * nothing is sent.
 */
public class ResourceSearchClient {

    private final static String TAG = ResourceSearchClient.class.getSimpleName();

    /**
     * Holder is initialised on the first getInstance, so the instance is created lazily and only
     * once, guarded by class initialisation.
     */
    private static class Holder {
        private static final ResourceSearchClient INSTANCE = new ResourceSearchClient();
    }

    private ResourceSearchClient() {
    }

    public static ResourceSearchClient getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 获取子系统的根节点
     */
    public void fetchResourcesBySysType(int sysType, TextHttpResponseHandler handler) {
        RequestParams params = newParams();
        if (params != null) {
            // Only page 1 is asked for, so roots beyond one page are not fetched.
            params.put("numPerPage", ApiConfig.timeoutSeconds);
            params.put("curPage", 1);
            params.put("sysType", sysType);
            post(ApiUrls.getRootNodeBySyscodeUrl, params, handler);
        }
    }

    /**
     * 获取节点下的全部子节点(不分页)
     */
    public void fetchChildNodes(int pId, int parentNodeType, int sysType, TextHttpResponseHandler handler) {
        RequestParams params = newParams();
        if (params != null) {
            // Page 1 of 999 in a single request, so at most 999 children come back.
            params.put("numPerPage", 999);
            params.put("curPage", 1);
            params.put("sysType", sysType);
            params.put("pId", pId);
            params.put("parentNodeType", parentNodeType);
            post(ApiUrls.getResourceFromRegionUrl, params, handler);
        }
    }

    /**
     * 按关键字搜索资源, 返回json
     */
    public void searchByKeyword(String keyword, int sysType, int curPage, TextHttpResponseHandler handler) {
        RequestParams params = newParams();
        if (params != null) {
            // Only this call sets mimeType, here to json.
            params.put("mimeType", "json");
            params.put("keyword", keyword);
            params.put("sysType", sysType);
            params.put("numPerPage", ApiConfig.timeoutSeconds);
            // curPage is passed through as given, so paging a search means calling again with
            // curPage 2, 3 and so on.
            params.put("curPage", curPage);
            post(ApiUrls.searchResourceUrl, params, handler);
        }
    }

    private RequestParams newParams() {
        String sessionID = AppSettings.getInstance().getSessionId();
        if (Md5Util.isBlank(sessionID)) {
            Logger.debug(TAG, "sessionID is empty!");
            return null;
        }
        RequestParams params = new RequestParams();
        params.put("sessionID", sessionID);
        return params;
    }

    private void post(String urlPattern, RequestParams params, TextHttpResponseHandler handler) {
        // The base host is read on each call, so a changed server address applies from the next
        // request.
        String url = String.format(urlPattern, ApiUrls.getBaseHost());
        Logger.debug(TAG, "url--->" + url);
        ApiClient.getInstance().postWithClient(url, params, handler, new SyncHttpClient());
    }
}
