/*
 * Builds and posts the message-center requests: message lists, history after a given message,
 * paged log lists, message detail, replies and the reply list. Each request method reads the
 * session id from AppSettings; if it is blank, the method returns without sending anything and the
 * handler is never called. Otherwise it fills RequestParams, formats the endpoint URL with the
 * base host and hands it to ApiClient along with a new SyncHttpClient. Every request method is
 * synchronized on the single instance, so only one of them builds and hands off a request at a
 * time.
 */
package com.pelnezo.ivms8700.messages;

import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

public class MessageApi {

	private static MessageApi instance;
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Sent as the number parameter of both message-list requests.
	 */
	private static int pageSize = ApiConfig.timeoutSeconds;

	/**
	 * Lazily creates the one instance; the method is synchronized so two threads cannot create
	 * two.
	 */
	public static synchronized MessageApi getInstance() {
		if (instance == null) {
			instance = new MessageApi();
		}
		return instance;
	}

	private MessageApi() {

	}

	public synchronized void getMessages(int type, String keyword, TextHttpResponseHandler handler) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (!Md5Util.isBlank(sessionId)) {
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("type", type);
			params.put("number", pageSize);
			String protocolVersion = ApiConfig.protocolVersion;
			// Double.valueOf throws NumberFormatException if protocolVersion is not numeric. The
			// keyword is sent only from version 2.6 on, so 2.5 omits it and 2.6 sends it.
			double ver = Double.valueOf(protocolVersion);
			if (ver >= 2.6) {
				params.put("keyword", keyword);
			}

			String url = String.format(ApiConfig.ApiUrls.getMsgListUrl,
					ApiConfig.ApiUrls.getBaseHost());
			Logger.log(tag, "url--->" + url);
			SyncHttpClient client = new SyncHttpClient();
			ApiClient.getInstance().postWithClient(url, params, handler, client);
		}
	}

	/**
	 * Fetches the batch that follows msgId, selected by message id rather than by page number;
	 * callers take that id from getLastMessageId.
	 */
	public synchronized void getMessagesAfter(int type, String msgId, TextHttpResponseHandler handler) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (!Md5Util.isBlank(sessionId)) {
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("type", type);
			params.put("number", pageSize);
			params.put("msgID", msgId);

			String url = String.format(ApiConfig.ApiUrls.getMsgHistoryListUrl,
					ApiConfig.ApiUrls.getBaseHost());
			Logger.log(tag, "url--->" + url);
			SyncHttpClient client = new SyncHttpClient();
			ApiClient.getInstance().postWithClient(url, params, handler, client);
		}
	}

	/**
	 * Asks for XML, which MessageListPresenter parses with fromXml. The keyword is added only for
	 * protocol 2.6 or later, and only when it is non-null.
	 */
	public synchronized void getMessagePage(int type, int curPage, String keyWord, int numPerPage,
			TextHttpResponseHandler handler) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (!Md5Util.isBlank(sessionId)) {
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("type", type);
			params.put("curPage", curPage);
			params.put("numPerPage", numPerPage);

			String protocolVersion = ApiConfig.protocolVersion;
			double ver = Double.valueOf(protocolVersion);
			if (ver >= 2.6) {
				if (keyWord != null) {
					params.put("keyWord", keyWord);
				}
			}

			params.put("mimeType", "xml");
			String url = String.format(ApiConfig.ApiUrls.getLogListUrl,
					ApiConfig.ApiUrls.getBaseHost());
			Logger.log(tag, "url--->" + url);
			SyncHttpClient client = new SyncHttpClient();
			ApiClient.getInstance().postWithClient(url, params, handler, client);
		}
	}

	/**
	 * Unlike the list requests, this one also needs a non-blank msgId and asks for JSON;
	 * replyMessage and getReplies follow the same rule.
	 */
	public synchronized void getMessageDetail(String msgId, TextHttpResponseHandler handler) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (!Md5Util.isBlank(msgId) && !Md5Util.isBlank(sessionId)) {
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("msgID", msgId);
			params.put("mimeType", "json");
			String url = String.format(ApiConfig.ApiUrls.getEventInfoUrl,
					ApiConfig.ApiUrls.getBaseHost());
			Logger.log(tag, "url--->" + url);
			SyncHttpClient client = new SyncHttpClient();
			ApiClient.getInstance().postWithClient(url, params, handler, client);
		}
	}

	public synchronized void replyMessage(String msgId, int state, String content, TextHttpResponseHandler handler) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (!Md5Util.isBlank(msgId) && !Md5Util.isBlank(sessionId)) {
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("msgID", msgId);
			params.put("state", state);
			// state and content are passed through unchanged to the handle-opinion endpoint.
			params.put("content", content);
			params.put("mimeType", "json");

			String url = String.format(ApiConfig.ApiUrls.addHandleOpinionUrl,
					ApiConfig.ApiUrls.getBaseHost());
			Logger.log(tag, "url--->" + url);
			SyncHttpClient client = new SyncHttpClient();
			ApiClient.getInstance().postWithClient(url, params, handler, client);
		}
	}

	public synchronized void getReplies(String msgId, int page, int numPerPage, TextHttpResponseHandler handler) {
		String sessionId = AppSettings.getInstance().getSessionId();
		if (!Md5Util.isBlank(msgId) && !Md5Util.isBlank(sessionId)) {
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("msgID", msgId);
			// page is sent as curPage, so this pages through the replies to one message.
			params.put("curPage", page);
			params.put("numPerPage", numPerPage);
			params.put("mimeType", "json");

			String url = String.format(ApiConfig.ApiUrls.getHandleOpinionListUrl,
					ApiConfig.ApiUrls.getBaseHost());
			Logger.log(tag, "url--->" + url);
			SyncHttpClient client = new SyncHttpClient();
			ApiClient.getInstance().postWithClient(url, params, handler, client);
		}
	}

	public String getLastMessageId(List<Message> list) {
		// Returns the ID of the last element, or "1" when the list is null or empty; for example,
		// a list of three messages yields the third message's ID.
		return (list != null && list.size() > 0) ? (list.get(list.size() - 1).getID()) : "1";
	}

}
