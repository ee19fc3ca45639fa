package com.pelnezo.ivms8700.login;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.testing.StandInServer;
import org.apache.http.Header;

/** One platform call through the app's own client, as another screen or device makes it. */
public final class PlatformCall {
    private PlatformCall() {
    }

    /** Posts the parameters to the call (an ApiConfig.ApiUrls pattern) and returns the server's answer. */
    public static String post(String urlPattern, RequestParams params) {
        String[] answer = {null};
        ApiClient.getInstance().postWithParams(String.format(urlPattern, ApiConfig.ApiUrls.getBaseHost()), params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, String body) {
                        answer[0] = body;
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, String body, Throwable error) {
                        answer[0] = "HTTP " + status + ": " + error;
                    }
                });
        StandInServer.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** The same with the one parameter sessionID. */
    public static String withSession(String urlPattern, String session) {
        RequestParams params = new RequestParams();
        params.put("sessionID", session);
        return post(urlPattern, params);
    }
}
