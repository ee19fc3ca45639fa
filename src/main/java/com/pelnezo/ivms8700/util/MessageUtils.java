package com.pelnezo.ivms8700.util;

import com.google.gson.Gson;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

/** Push messages: reads the pushed message and registers or drops this device's push token. */
public class MessageUtils {

	/** The message JSON of a push ("notification_ext"); null when blank or unreadable. */
	public static Message parseMessage(String tag, String json) {
		if (Md5Util.isBlank(json)) {
			return null;
		}
		try {
			return new Gson().fromJson(json, Message.class);
		} catch (Exception e) {
			Logger.error(tag, "parseMessage: " + e.getMessage());
			return null;
		}
	}

	/** Registers the push token with the session (sendTokenID). */
	public static void requestWithToken(String tag, String token, TextHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("sessionID", AppSettings.getInstance().getSessionId());
		params.put("tokenID", token);
		String url = String.format(ApiUrls.sendTokenIdUrl, ApiUrls.getBaseHost());
		Logger.info(tag, "url--->" + url);
		ApiClient.getInstance().postWithParams(url, params, handler);
	}

	/** Drops the session's push token (logoutTokenID). */
	public static void requestSessionInfo(String tag, TextHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("sessionID", AppSettings.getInstance().getSessionId());
		String url = String.format(ApiUrls.logoutTokenIdUrl, ApiUrls.getBaseHost());
		Logger.info(tag, "url--->" + url);
		ApiClient.getInstance().postWithParams(url, params, handler);
	}
}
