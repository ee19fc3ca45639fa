/*
 * Loads resource-tree data from the server for a given node type: type 4 requests the root control
 * centre and type 7 requests the children of a parent node. Other node types are ignored. Results
 * go to the ResourceCallback as a code plus data: 0 with the RootCtrlCenter, 1 with a non-empty
 * child list, and 4 with null on failure or empty data. Responses with status 206 produce no
 * callback. Both requests send the current page number and a fixed page size. They run through
 * loopj's SyncHttpClient, which performs the request on the calling thread. setCallback must be
 * called before dispatch, because success paths without a callback only show a toast.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.resource.callback.ResourceCallback;
import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;
import com.pelnezo.ivms8700.resource.bean.SubResourceBody;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.resource.bean.SubResourceParam;
import com.pelnezo.ivms8700.resource.newinterface.bean.ControlUnitBody;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.List;

import org.apache.http.Header;

public final class ResourceLoader {
    private final String logTag = getClass().getSimpleName();
    /**
     * The page size sent with each request is taken from ApiConfig.timeoutSeconds.
     */
    private static final int numPerPage = ApiConfig.timeoutSeconds;
    /**
     * Page number sent with each request. It starts at 1 and changes only through setCurPage, so
     * callers set it before dispatch when paging.
     */
    private int curPage = 1;
    private ResourceCallback callback;
    private Activity activity;
    private RootCtrlCenter rootCtrlCenter;
    
    public ResourceLoader(Fragment fragment){
    	activity = fragment.getActivity();
    }
    
    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }
    
    public void setCallback(ResourceCallback callback) {
        this.callback = callback;
    }
    
    /**
     * 分发调用不同接口
     * @param nodeType 请求资源节点类型
     * @param pId
     * @param parentNodeType
     */
    public void dispatch(int nodeType, int pId, int parentNodeType){
    	// Node types 4 and 7 are handled; any other value makes no request and no callback.
    	switch (nodeType) {
		case 4:
    	    loadRootNodes();
			break;
		case 7:
		    loadSubNodes(pId, parentNodeType);
			break;
		}
    }
    
    /**
     * 加载根节点
     */
    private void loadRootNodes(){
    	try {
    		String sessionId = AppSettings.getInstance().getSessionId();
            // If the session ID is blank, the error toast is shown and the callback is not
            // invoked.
            if(Md5Util.isBlank(sessionId)){
                ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
            } else {
                RequestParams params = new RequestParams();
                params.put("sessionID", sessionId);
                params.put("numPerPage", numPerPage);
                params.put("curPage", curPage);
                params.put("sysType", 1);
                String url = String.format(ApiConfig.ApiUrls.getRootNodeBySyscodeUrl, ApiConfig.ApiUrls.getBaseHost());
                Logger.log(logTag, "url--->"+url);
                ApiClient.getInstance().postWithClient(url, params, new ActivityResponseHandler(activity, false) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.log(logTag, "onFailure response--->"+responseString);
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // On failure the callback receives code 4 with null data.
                        callback.onResult(4, null);
                    }
                    
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.log(logTag, "onSuccess response--->"+responseString);
                        super.onSuccess(statusCode, headers, responseString);
                        // A 206 status, found by text search in the raw XML, ends handling with no
                        // callback. Only then is a missing callback reported by toast.
                        if (responseString.contains("<Status>206</Status>")) {
                            // 206 状态不做处理
                        } else if(null ==  callback) {
                            ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
                        }else{
                            ControlUnitBody controlUnitBody = (ControlUnitBody) ApiClient.getInstance().fromXml(responseString, ControlUnitBody.class);
                            if(null != controlUnitBody
                               && null != controlUnitBody.getParams()
                               && 200 == controlUnitBody.getStatus()){
                                // The root result is stored in this loader as well as passed to
                                // the callback with code 0.
                                rootCtrlCenter = controlUnitBody.getParams();
                                callback.onResult(0, rootCtrlCenter);
                            }else{
                                Logger.log(logTag, "resourceBody is null, or not 200");
                                callback.onResult(4, null);
                            }
                        }
                    }
                }, new SyncHttpClient());
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * 加载子节点资源
     * @param pId
     * @param parentNodeType
     */
    private void loadSubNodes(int pId , int parentNodeType){
    	try {
    		String sessionId = AppSettings.getInstance().getSessionId();
            if(Md5Util.isBlank(sessionId)){
                ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
            } else {
                RequestParams params = new RequestParams();
                params.put("sessionID", sessionId);
                params.put("numPerPage", numPerPage);
                params.put("curPage",  curPage);
                params.put("sysType", 1);
                // Child requests add the parent node id and the parent node type to the same
                // paging parameters used for the root request.
                params.put("pId", pId);
                params.put("parentNodeType", parentNodeType);
                String url = String.format(ApiConfig.ApiUrls.getResourceFromRegionUrl, ApiConfig.ApiUrls.getBaseHost());
                Logger.log(logTag, "url--->"+url);
                ApiClient.getInstance().postWithClient(url, params, new ActivityResponseHandler(activity, false) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.log(logTag, "onFailure response--->"+responseString);
                        super.onFailure(statusCode, headers, responseString, throwable);
                        callback.onResult(4, null);
                    }
                    
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.log(logTag, "onSuccess response--->"+responseString);
                        super.onSuccess(statusCode, headers, responseString);
                        if (responseString.contains("<Status>206</Status>")) {
                            // 206 状态不做处理
                        } else if(null ==  callback) {
                            ToastUtil.showShortToast(activity, R.string.txtExceptionOper);
                        }else{
                            SubResourceBody subResourceBody = (SubResourceBody) ApiClient.getInstance().fromXml(responseString, SubResourceBody.class);
                            if(null != subResourceBody
                               && null != subResourceBody.getParams()
                               && subResourceBody.getStatus()  == 200){
                                SubResourceParam subResourceParam = subResourceBody.getParams();
                                if(null != subResourceParam
                                   && null != subResourceParam.getNodeList()
                                   && 0 != subResourceParam.getNodeList().size()){
                                    List<SubResourceNodeBean> subResourceNodeBeans = subResourceParam.getNodeList();
                                    callback.onResult(1, subResourceNodeBeans);
                                }else{
                                    Logger.log(logTag, "subResourceParam/node is null, or empty");
                                    callback.onResult(4, null);
                                }
                            }else{
                                Logger.log(logTag, "subResourceBody is null, or not 200");
                                callback.onResult(4, null);
                            }
                        }
                    }
                }, new SyncHttpClient());
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
