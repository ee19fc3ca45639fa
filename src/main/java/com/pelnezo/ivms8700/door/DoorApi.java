/*
 * Sends door-related HTTP POSTs. Each method reads the session id from AppSettings and returns
 * without sending when it is blank. Otherwise it builds form params with sessionID plus its own
 * fields, formats the endpoint URL with the base host and posts through ApiClient. All four
 * methods are synchronized on the instance, so calls on one DoorApi run one at a time. Results and
 * failures reach only the handler the caller passes in.
 */
package com.pelnezo.ivms8700.door;

import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.door.bean.DoorDetail;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

public class DoorApi {
	private final String logTag = getClass().getSimpleName();

	public DoorApi() {
	}

	
	/**
	 * door detail
	 */
	public synchronized void getDoorDetail(String doorId,
			TextHttpResponseHandler handler) {

		String sessionId = AppSettings.getInstance().getSessionId();

		// When the session is blank, no request is sent and the handler is never called, so a
		// caller waiting on the handler gets no reply.
		if (Md5Util.isBlank(sessionId)) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("doorID", doorId);

		// The URL pattern takes the base host as its only format argument.
		String url = String.format(ApiUrls.getDoorInfoUrl, ApiUrls.getBaseHost());
		Logger.log(logTag, "onSuccess url--->" + url);
		
		ApiClient.getInstance().postWithClient(url, params, handler,new SyncHttpClient());
	}
	

	
	public synchronized void controlDoor(DoorDetail door ,int controlFlag,
			TextHttpResponseHandler handler) {

		String sessionId = AppSettings.getInstance().getSessionId();

		// A null door is dropped the same way as a missing session: no request and no handler
		// call.
		if (Md5Util.isBlank(sessionId)|| null == door) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("doorID", door.getID());
		params.put("groupId", door.getGroupID());
		// controlFlag is sent exactly as given, with no range check here.
		params.put("controlFlag", controlFlag);

		
		String url = String.format(ApiUrls.controlDoorUrl, ApiUrls.getBaseHost());
		Logger.log(logTag, "onSuccess url--->" + url);

		// This call and the other SyncHttpClient calls run the request synchronously on the
		// calling thread.
		ApiClient.getInstance().postWithClient(url, params, handler,new SyncHttpClient());
	}
	
	
	public synchronized void getCameraDoor(String cameraId, TextHttpResponseHandler handler) {

		String sessionId = AppSettings.getInstance().getSessionId();

		if (Md5Util.isBlank(sessionId)) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("cameraID", cameraId);

		String url = String.format(ApiUrls.getCameraInfoUrl, ApiUrls.getBaseHost());
		Logger.log(logTag, "onSuccess url--->" + url);
		
		// Unlike the other three methods, this one posts through postWithParams and does not pass
		// a SyncHttpClient.
		ApiClient.getInstance().postWithParams(url, params, handler);
	}
	
	
	
	public synchronized void getDoorsBySysCode(String sysCode, TextHttpResponseHandler handler) {

		String sessionId = AppSettings.getInstance().getSessionId();

		if (Md5Util.isBlank(sessionId)) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("sessionID", sessionId);
		params.put("sysCode", sysCode);

		// This method formats the same URL pattern as getCameraDoor, but sends sysCode instead of
		// cameraID.
		String url = String.format(ApiUrls.getCameraInfoUrl, ApiUrls.getBaseHost());
		Logger.log(logTag, "onSuccess url--->" + url);
		
		ApiClient.getInstance().postWithClient(url, params, handler,new SyncHttpClient());
	}
	
}
