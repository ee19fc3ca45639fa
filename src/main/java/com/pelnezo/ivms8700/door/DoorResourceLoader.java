/*
 * Loads one page of the door resource tree for a DoorListFragment's activity and reports the
 * result through a ResourceCallback. dispatch picks the request by dataType: 4 loads the root
 * control center, 7 loads the child nodes of a parent, and any other value does nothing. Both
 * requests post the session id, paging values and sysType 2, then parse the XML reply with
 * ApiClient.fromXml. The callback gets code 0 with the root, code 1 with the node list, or code 4
 * with null when the request fails or returns nothing usable. setCallback must be called before a
 * reply arrives, and curPage is read each time a request is built.
 */
package com.pelnezo.ivms8700.door;

import android.app.Activity;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;
import com.pelnezo.ivms8700.resource.bean.SubResourceBody;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.resource.bean.SubResourceParam;
import com.pelnezo.ivms8700.resource.callback.ResourceCallback;
import com.pelnezo.ivms8700.resource.newinterface.bean.ControlUnitBody;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.List;

import org.apache.http.Header;

public final class DoorResourceLoader {

	private final String logTag = getClass().getSimpleName();

	private RootCtrlCenter rootCtrlCenter;
	private ResourceCallback callback;

	/**
	 * Fixed for the loader's lifetime; both requests send it as numPerPage.
	 */
	private static final int PAGE_SIZE = ApiConfig.timeoutSeconds;

	/**
	 * Starts at 1 and is never advanced here; callers change it through setCurPage before a
	 * request.
	 */
	private int curPage = 1;
	private Activity activity;

	public DoorResourceLoader(DoorListFragment doorListFragment) {
		// Only the activity is kept. It is read at construction, so the fragment must already be
		// attached or activity stays null.
		activity = doorListFragment.getActivity();
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public void setCallback(ResourceCallback callback) {
		this.callback = callback;
	}

	// 4: 控制中心, 7: 子资源节点
	public void dispatch(int dataType, int sourceId, int filterId) {
		switch (dataType) {

		case 4:
			loadControlUnits();
			break;
		case 7:
			loadSubResources(sourceId, filterId);
			break;
		}
	}

	private void loadControlUnits() {
		try {

			String sessionId = AppSettings.getInstance().getSessionId();

			// Without a session no request is sent and the callback is not called; only a toast
			// shows.
			if (Md5Util.isBlank(sessionId)) {

				ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
				return;
			}

			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);

			params.put("numPerPage", PAGE_SIZE);
			params.put("curPage", curPage);
			params.put("sysType", 2);

			String url = String.format(ApiUrls.getRootNodeBySyscodeUrl, ApiUrls.getBaseHost());
			Logger.log(logTag, "url--->" + url);
			// The boolean passed to ActivityResponseHandler is true for this request and false for
			// the sub-resource request.
			ApiClient.getInstance().postWithClient(url, params,
					new ActivityResponseHandler(activity, true) {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Logger.log(logTag, "onFailure response--->"
									+ responseString);
							super.onFailure(statusCode, headers,
									responseString, throwable);
							// A transport failure reports code 4 with no data.
							callback.onResult(
									4,
									null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							Logger.log(logTag, "onSuccess response--->"
									+ responseString);
							super.onSuccess(statusCode, headers, responseString);
							// A reply containing a Status element of 206 is dropped before
							// parsing, and no callback is made.
							if (responseString.contains("<Status>206</Status>")) {
								return;
							}

							if (callback == null) {

								ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
								return;
							}

							ControlUnitBody resourceBody = (ControlUnitBody) ApiClient
									.getInstance().fromXml(responseString,
											ControlUnitBody.class);
							// A parse failure, missing params or a status other than 200 are all
							// reported as code 4.
							if (resourceBody == null
									|| resourceBody.getParams() == null
									|| 200 != resourceBody
											.getStatus()) {

								Logger.log(logTag,
										"resourceBody is null, or not 200");
								callback.onResult(
										4,
										null);

								return;
							}

							// The root is also kept in rootCtrlCenter before it is passed back
							// with code 0.
							rootCtrlCenter = resourceBody.getParams();
							callback.onResult(
									0,
									rootCtrlCenter);
						}

					}, new SyncHttpClient());
		} catch (Exception e) {

			// Exceptions while building or sending the request are printed and swallowed, and no
			// callback is made.
			e.printStackTrace();

		}
	}

	private void loadSubResources(int sourceId, int filterId) {
		try {
			String sessionId = AppSettings.getInstance().getSessionId();

			if (Md5Util.isBlank(sessionId)) {

				ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
				return;
			}
			RequestParams params = new RequestParams();
			params.put("sessionID", sessionId);
			params.put("numPerPage", PAGE_SIZE);
			params.put("curPage", curPage);
			params.put("sysType", 2);
			// sourceId goes out as pId and filterId as parentNodeType: the id and node type of the
			// parent whose children are listed.
			params.put("pId", sourceId);
			params.put("parentNodeType", filterId);

			String url = String.format(ApiUrls.getResourceFromRegionUrl,
					ApiUrls.getBaseHost());
			Logger.log(logTag, "url--->" + url);
			ApiClient.getInstance().postWithClient(url, params,
					new ActivityResponseHandler(activity, false) {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Logger.log(logTag, "onFailure response--->"
									+ responseString);
							super.onFailure(statusCode, headers,
									responseString, throwable);
							callback.onResult(
									4,
									null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							Logger.log(logTag, "onSuccess response--->"
									+ responseString);
							super.onSuccess(statusCode, headers, responseString);
							if (responseString.contains("<Status>206</Status>")) {
								return;
							}

							if (callback == null) {
								ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
								return;
							}

							SubResourceBody resourceBody = (SubResourceBody) ApiClient
									.getInstance().fromXml(responseString,
											SubResourceBody.class);
							if (resourceBody == null
									|| resourceBody.getParams() == null
									|| 200 != resourceBody
											.getStatus()) {
								Logger.log(logTag,
										"subResourceBody is null, or not 200");
								callback.onResult(
										4,
										null);
								return;
							}

							SubResourceParam subResourceParam = resourceBody
									.getParams();
							// A missing or empty node list is reported as code 4, the same as an
							// error, not as an empty success.
							if (subResourceParam == null
									|| subResourceParam.getNodeList() == null
									|| subResourceParam.getNodeList().size() == 0) {
								Logger.log(logTag,
										"subResourceParam/node is null, or empty");
								callback.onResult(
										4,
										null);
								return;
							}

							List<SubResourceNodeBean> nodes = subResourceParam
									.getNodeList();
							// Code 1 carries this page's List of SubResourceNodeBean.
							callback.onResult(
									1,
									nodes);

						}

					}, new SyncHttpClient());

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

}
