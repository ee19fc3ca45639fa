/*
 * Fetches one page of control units, regions or cameras from the server. It reports each outcome
 * to a ResourceCallback as an integer code, plus a list on success, and updates the owning
 * ResourceListFragment's current path and "loaded all" flags. loadByType picks a loader. Each
 * loader checks the session and builds paged POST parameters from the page field, and its handler
 * parses the XML reply through ApiClient. The request goes through a SyncHttpClient, which runs on
 * the calling thread. setPage and setListener should be called before loadByType, because the
 * request reads page and the handlers call listener.
 */
package com.pelnezo.ivms8700.resource;

import android.app.Activity;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig.ApiUrls;
import com.pelnezo.ivms8700.door.bean.Region;
import com.pelnezo.ivms8700.door.bean.RegionBody;
import com.pelnezo.ivms8700.door.bean.RegionData;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.resource.callback.ResourceCallback;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.CameraBody;
import com.pelnezo.ivms8700.resource.bean.CameraData;
import com.pelnezo.ivms8700.resource.bean.ControlUnit;
import com.pelnezo.ivms8700.resource.bean.ControlUnitBody;
import com.pelnezo.ivms8700.resource.bean.ControlUnitData;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.List;

import org.apache.http.Header;

/**
 * 资源加载器
 */
public final class ResourceLoader {

	private final String logTag = getClass().getSimpleName();

	/** 第几页 */
	private int page = 1;

	/**
	 * Owning fragment. Its activity is read once here, so constructing the loader before the
	 * fragment is attached leaves activity null.
	 */
	private ResourceListFragment callback;

	private Activity activity;

	/** 控制单元列表 */
	private List<ControlUnit> controlUnits;

	/** 区域列表 */
	private List<Region> regions;

	/** 摄像头列表 */
	private List<Camera> cameras;

	/**
	 * Must be set before loading: the failure handlers and the blank-id path of loadRegionsByUnit
	 * call it without a null check.
	 */
	private ResourceCallback listener;

	public ResourceLoader(final ResourceListFragment callback) {
		this.callback = callback;
		this.activity = callback.getActivity();
	}

	/**
	 * 设置第几页
	 */
	public void setPage(final int page) {
		// Sent as curPage on the next request. The loaders never reset it.
		this.page = page;
	}

	public void setListener(final ResourceCallback listener) {
		this.listener = listener;
	}

	/**
	 * 根据资源类型加载资源
	 */
	public void loadByType(final int type, final String id) {
		// Types 1 and 4 both load control units. Any other type does nothing and no callback
		// fires.
		switch (type) {
		case 1:
			loadControlUnits(id);
			break;
		case 2:
			loadRegionsByUnit(id);
			break;
		case 3:
			loadSubRegions(id);
			break;
		case 4:
			loadControlUnits(id);
			break;
		case 5:
			loadCameras(id);
			break;
		default:
			break;
		}
	}

	/**
	 * A blank unitId means a first load. The request uses root id "0", and on success the first
	 * returned unit becomes the current path and initializes the fragment. The result is then code
	 * 0 with no list instead of the units.
	 */
	private void loadControlUnits(final String unitId) {
		try {
			final String session = AppSettings.getInstance().getSessionId();
			if (Md5Util.isBlank(session)) {
				ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
				return;
			}

			// Cleared before the request, so a failed or empty reply leaves no list from an
			// earlier load.
			controlUnits = null;

			String curControlUnitId = unitId;
			if (Md5Util.isBlank(unitId)) {
				curControlUnitId = "0";
			}
			RequestParams params = new RequestParams();
			params.put("sessionID", session);
			params.put("curControlUnitID", curControlUnitId);
			// Page size is 21. A full page reports code 1 and a shorter one reports 2. For
			// example, 21 units give 1 and 7 units give 2.
			params.put("numPerPage", 21);
			params.put("curPage", page);

			String url = String.format(ApiUrls.getControlUnitUrl, ApiUrls.getBaseHost());
			Logger.debug(logTag, "url--->" + url);
			ApiClient.getInstance().postWithClient(url, params,
					new ActivityResponseHandler(activity, false) {
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable error) {
							Logger.debug(logTag, "onFailure response--->" + content);
							super.onFailure(statusCode, headers, content, error);
							listener.onResult(4, null);
						};

						public void onSuccess(int statusCode, Header[] headers,
								String content) {
							Logger.debug(logTag, "onSuccess response--->" + content);
							super.onSuccess(statusCode, headers, content);

							// A reply containing status 206 is dropped with no callback; the other
							// loaders do the same.
							if (content.contains("<Status>206</Status>")) {
								return;
							}

							if (listener == null) {
								ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
								return;
							}

							ControlUnitBody result = (ControlUnitBody) ApiClient.getInstance()
									.fromXml(content, ControlUnitBody.class);


							// The path is set before the result is checked, so an empty reply
							// still moves the path to unitId. With a blank id the existing path is
							// set again.
							if(Md5Util.isBlank(unitId)){
								callback.setCurrentPath(callback.getCurrentPath());
							}else{
								callback.setCurrentPath(unitId);
							}


							// A missing body, missing params or empty list all report code 2 with
							// no list.
							if (result == null || result.getParams() == null) {
								listener.onResult(2, null);
								return;
							}

							ControlUnitData data = result.getParams();
							if (data.getControlUnitList() == null
									|| data.getControlUnitList().size() == 0) {
								listener.onResult(2, null);
								return;
							}

							controlUnits = data.getControlUnitList();

							if (controlUnits == null
									|| controlUnits.size() == 0) {
								listener.onResult(2, null);
								return;
							}

							if (Md5Util.isBlank(unitId)) {
								//首次加载时以第一个控制单元初始化
								callback.setCurrentPath(controlUnits.get(0).getID());
								callback.initFromControlUnit(controlUnits.get(0));
								listener.onResult(0, null);
								return;
							}

							listener.onResult(controlUnits.size() == 21 ? 1 : 2, controlUnits);
						};
					}, new SyncHttpClient());
		} catch (Exception e) {
			// Exceptions thrown while building or sending the request are only printed, and no
			// callback fires.
			e.printStackTrace();
		}
	}

	/**
	 * 根据控制单元获取区域列表
	 */
	private void loadRegionsByUnit(final String unitId) {
		try {
			final String session = AppSettings.getInstance().getSessionId();
			if (Md5Util.isBlank(session)) {
				ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
				return;
			}

			// A blank unit id reports code 4 without sending a request.
			if (Md5Util.isBlank(unitId)) {
				listener.onResult(4, null);
				return;
			}

			regions = null;

			RequestParams params = new RequestParams();
			params.put("sessionID", session);
			params.put("curControlUnitID", unitId);
			params.put("numPerPage", 21);
			params.put("curPage", page);

			String url = String.format(ApiUrls.getRegionUrl, ApiUrls.getBaseHost());

			Logger.debug(logTag, "url--->" + url);

			ApiClient.getInstance().postWithClient(url, params,
					new ActivityResponseHandler(activity, false) {
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable error) {
							super.onFailure(statusCode, headers, content, error);
							Logger.debug(logTag, "onFailure response--->" + content);
							listener.onResult(4, null);
							ToastUtil.showShortToast(activity, R.string.networkTimeout);
						};

						public void onSuccess(int statusCode, Header[] headers,
								String content) {
							Logger.debug(logTag, "onSuccess response--->" + content);
							super.onSuccess(statusCode, headers, content);

							if (content.contains("<Status>206</Status>")) {
								return;
							}

							if (listener == null) {
								ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
								return;
							}

							RegionBody response = (RegionBody) ApiClient.getInstance()
									.fromXml(content, RegionBody.class);
							if (response == null
									|| response.getParams() == null) {
								listener.onResult(4, null);
								return;
							}

							RegionData data = response.getParams();
							regions = data.getRegionList();
							// Any non-empty page reports code 1, and fewer than 21 regions also
							// marks the fragment's regions as fully loaded. An unparsable or empty
							// reply reports 4. For example, 21 regions give 1 with the flag unset,
							// and 5 give 1 with the flag set.
							if (regions != null && regions.size() != 0) {
								if(regions.size() < 21){
									callback.setRegionsLoadedAll(true);
								}

								listener.onResult(1, regions);
							} else {
								listener.onResult(4, null);
							}
						};
					}, new SyncHttpClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取子区域列表
	 */
	private void loadSubRegions(final String regionId) {
		try {
			final String session = AppSettings.getInstance().getSessionId();
			if (Md5Util.isBlank(session)) {
				ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
				return;
			}

			// A blank region id returns silently with no callback.
			if (Md5Util.isBlank(regionId)) {
				return;
			}

			regions = null;

			RequestParams params = new RequestParams();
			params.put("sessionID", session);
			params.put("curRegionID", regionId);
			params.put("numPerPage", 21);
			params.put("curPage", page);

			String url = String.format(ApiUrls.getRegionUrl, ApiUrls.getBaseHost());
			Logger.debug(logTag, "url--->" + url);

			ApiClient.getInstance().postWithClient(url, params,
					new ActivityResponseHandler(activity, false) {
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable error) {
							super.onFailure(statusCode, headers, content, error);
							Logger.debug(logTag, "onFailure response--->" + content);
							listener.onResult(4, null);
						};

						public void onSuccess(int statusCode, Header[] headers,
								String content) {
							Logger.debug(logTag, "onSuccess response--->" + content);
							super.onSuccess(statusCode, headers, content);

							if (content.contains("<Status>206</Status>")) {
								return;
							}

							if (listener == null) {
								ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
								return;
							}

							RegionBody result = (RegionBody) ApiClient.getInstance().fromXml(
									content, RegionBody.class);
							// Unparsable or empty replies report code 3.
							if (result == null || result.getParams() == null){
								listener.onResult(3, null);
								return;
							}

							RegionData data = result.getParams();
							// The path moves to regionId only once the body has parsed, even if
							// the list later turns out to be empty.
							callback.setCurrentPath(regionId);
							regions = data.getRegionList();
							if(regions == null|| regions.size() == 0){
								listener.onResult(3, null);
								return;
							}

							// A full page of 21 reports code 1 and a shorter page reports 3. For
							// example, 8 sub-regions give 3.
							listener.onResult(regions.size() == 21 ? 1 : 3, regions);
						};
					}, new SyncHttpClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据区域获取摄像头列表
	 */
	private void loadCameras(final String regionId) {
		try {
			final String session = AppSettings.getInstance().getSessionId();
			if (Md5Util.isBlank(session)) {
				ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
				return;
			}

			// A blank region id returns silently with no callback.
			if (Md5Util.isBlank(regionId)) {
				return;
			}

			cameras = null;

			RequestParams params = new RequestParams();
			params.put("sessionID", session);
			params.put("curRegionID", regionId);
			// Cameras use a page size of 20, not 21.
			params.put("numPerPage", 20);
			params.put("curPage", page);

			String url = String.format(ApiUrls.getCameraUrl, ApiUrls.getBaseHost());
			Logger.debug(logTag, "url--->" + url);

			ApiClient.getInstance().postWithClient(url, params,
					new ActivityResponseHandler(activity, false) {
						public void onFailure(int statusCode, Header[] headers,
								String content, Throwable error) {
							super.onFailure(statusCode, headers, content, error);
							Logger.debug(logTag, "onFailure response--->" + content);
							listener.onResult(4, null);
							ToastUtil.showShortToast(activity, R.string.networkTimeout);
						};

						public void onSuccess(int statusCode, Header[] headers,
								String content) {
							Logger.debug(logTag, "onSuccess response--->" + content);
							super.onSuccess(statusCode, headers, content);

							if (content.contains("<Status>206</Status>")) {
								return;
							}

							if (listener == null) {
								ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
								return;
							}

							CameraBody reponse = (CameraBody) ApiClient.getInstance().fromXml(
									content, CameraBody.class);
							if (reponse == null || reponse.getParams() == null){
								listener.onResult(4, null);
								return;
							}

							CameraData data = reponse.getParams();
							cameras = data.getCameraList();
							if(cameras == null || cameras.size() == 0){
								listener.onResult(4, null);
								return;
							}

							// Fewer than 20 cameras marks the fragment's encoders as fully loaded.
							// Any non-empty page still reports code 1, so 20 cameras give 1 with
							// the flag unset and 4 give 1 with it set.
							if(cameras.size() < 20){
								callback.setEncodersLoadedAll(true);
							}

							listener.onResult(1, cameras);
						};
					}, new SyncHttpClient());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
