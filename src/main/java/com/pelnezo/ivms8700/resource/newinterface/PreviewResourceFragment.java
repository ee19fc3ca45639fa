/*
 * Hosts the resource browser of the preview and playback screen: a tabbed ViewPager with a
 * resource tree, a favourites list and, for protocol version 2.4 or later, a search page. The
 * bottom play button and the collect button act on the current page. Cameras from the tree or from
 * search are converted to Camera and saved as favourites keyed by camera ID, user name and server
 * address. Favourites are removed from the favourites page. Playback from the favourites page
 * first fetches fresh camera info from the server, then re-saves the favourite and plays.
 * Permissions are derived from the comma-separated capability string and checked against the host
 * activity's live or playback mode.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.db.dao.CameraCollectDao;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.live.bean.CameraInfo;
import com.pelnezo.ivms8700.live.bean.CameraInfoBody;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.widget.PageIconProvider;
import com.pelnezo.ivms8700.widget.TabPageIndicator;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.loopj.android.http.RequestParams;
import com.treeview.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PreviewResourceFragment extends Fragment implements View.OnClickListener {

    private final static String logTag = PreviewResourceFragment.class.getSimpleName();
    private PreviewPlaybackHomeActivity activity;
    private ViewPager viewPager;
    /**
     * Page fragments in tab order; the adapter, the page-change listener and onClick all index
     * this same list by ViewPager position.
     */
    private ArrayList<Fragment> pages = new ArrayList<Fragment>();
    private TextView operationButton;
    private TabPageIndicator treeIndicator;
    private PreviewPagerAdapter pagerAdapter;
    private DbService dbService;
    
    /**
     * Stored as the operation button's tag so onClick knows whether the button currently adds or
     * removes a favourite.
     */
    private enum CollectState {
        STATE_COLLECT, 
        STATE_CANCEL_COLLECT
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast ties this fragment to PreviewPlaybackHomeActivity; its mode field and
        // playCamera method are used when playing.
        activity = (PreviewPlaybackHomeActivity) getActivity();
        View view = inflater.inflate( R.layout.layout_review_playback_menu_fragment, container, false);
        // Returning true consumes every touch on the root view, so touches on empty areas do not
        // fall through to views behind the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        treeIndicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        viewPager = (ViewPager) view.findViewById(R.id.vp_content);
        view.findViewById(R.id.layout_bottom_btn_play).setOnClickListener(this);
        view.findViewById(R.id.layout_bottom_btn_operation).setOnClickListener(this);
        operationButton = (TextView) view.findViewById(R.id.bottom_btn_operation);
        // Starts in collect mode to match page 0, the resource tree, where the indicator is
        // positioned at the end of initTabs.
        operationButton.setTag(CollectState.STATE_COLLECT);
        initTabs();
        dbService = DbService.getInstance();
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
	/**
	 * Builds the page list and a matching icon array under the same protocol-version test, so the
	 * icon count equals the page count (2 or 3). The adapter's getCount relies on that.
	 */
	private void initTabs() {
        pages.add(new ResourceTreeFragment());
        pages.add(new CollectListFragment());
        // The protocol version is parsed as a double. For example, "2.4" gives 3 pages including
        // search, while "2.3" gives only tree and favourites.
        if (2.4 <= Double.valueOf(ApiConfig.protocolVersion)) {
            pages.add(new SearchResourceFragment());
        }
		
        //tab icons
        int[] tabIcons;
        int[] iconIds = {R.drawable.selector_res_tab_icon_indicator_tree, R.drawable.selector_res_tab_icon_indicator_collect};
        int[] iconIdsWithSearch = { R.drawable.selector_res_tab_icon_indicator_tree, R.drawable.selector_res_tab_icon_indicator_collect,
                                    R.drawable.selector_res_tab_icon_indicator_search};
        if (2.4 <= Double.valueOf(ApiConfig.protocolVersion)) {
            tabIcons = iconIdsWithSearch;
        } else {
            tabIcons = iconIds;
        }
        pagerAdapter = new PreviewPagerAdapter(getChildFragmentManager(), tabIcons, pages);
        viewPager.setAdapter(pagerAdapter);
        // A limit of page count minus one keeps every page alive. With 3 pages the limit is 2, so
        // a selection made in one tab survives switching tabs.
        viewPager.setOffscreenPageLimit(pages.size() - 1);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.res_page_margin));
        treeIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                int resId;
                int collectIconId;
                CollectState state;
                // The operation button toggles with the page: on the favourites page it becomes
                // "cancel collect", and on any other page it becomes "favorite". The tag is
                // updated together with the label so onClick reads the same state.
                if (pages.get(position) instanceof CollectListFragment) {
                    resId = R.string.collect_cancel;
                    collectIconId = R.drawable.img_video_pop_btn_collect_cancel;
                    state = CollectState.STATE_CANCEL_COLLECT;
                } else {
                    resId = R.string.favorite;
                    collectIconId = R.drawable.img_video_pop_btn_collect;
                    state = CollectState.STATE_COLLECT;
                }
                operationButton.setText(getResources().getString(resId));
                operationButton.setTag(state);
                //设置提示图标
                Drawable disableDrawable = getResources().getDrawable(collectIconId);
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to its intrinsic minimum size first.
                disableDrawable.setBounds(0, 0, disableDrawable.getMinimumWidth(), disableDrawable.getMinimumHeight());
                operationButton.setCompoundDrawables(disableDrawable, null, null, null);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        treeIndicator.setViewPager(viewPager, 0);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    //-----------------------转换相关方法-----------------------
    public Camera toCamera(SubResourceNodeBean subResourceNodeBean) {
        // When the string ID is empty, the numeric id is used instead. For example, ID "" with id
        // 42 gives camera ID "42".
        Camera camera = new Camera();
        camera.setID(TextUtils.isEmpty(subResourceNodeBean.getID()) ? String.valueOf(subResourceNodeBean.getId()) : subResourceNodeBean.getID());
        camera.setIsOnline(subResourceNodeBean.getIsOnline());
        camera.setName(subResourceNodeBean.getName());
        camera.setSysCode(subResourceNodeBean.getSysCode());
        camera.setUserCapability(subResourceNodeBean.getUserCapability());
        camera.setCascadeFlag(subResourceNodeBean.getCascadeFlag());
        camera.setEzvizCameraId(subResourceNodeBean.getEzvizCameraId());
        camera.setEzvizDevice(subResourceNodeBean.isEzvizDevice());
        return camera;
    }
    
    public Camera toCamera(CameraInfo cameraInfo) {
        Camera camera = new Camera();
        camera.setID(cameraInfo.getID());
        camera.setIsOnline(cameraInfo.getIsOnline());
        camera.setName(cameraInfo.getName());
        camera.setSysCode(cameraInfo.getSysCode());
        camera.setUserCapability(cameraInfo.getUserCapability());
        camera.setCascadeFlag(cameraInfo.getCascadeFlag());
        camera.setEzvizCameraId(cameraInfo.getEzvizCameraID());
        // The numeric ezviz flag becomes a boolean: only the value 1 counts as an ezviz device.
        camera.setEzvizDevice(1 == cameraInfo.getEzvizFlag());
        return camera;
    }
    
    /**
     * Unlike the other converters, this one does not copy a cascade flag.
     */
    public Camera toCamera(CameraCollect cameraCollect) {
        Camera camera = new Camera();
        camera.setID(String.valueOf(cameraCollect.getID()));
        int isOnline = 0;
        try {
            // The favourite stores online state as a string. A value that does not parse as an
            // integer leaves the camera marked 0.
            isOnline = Integer.valueOf(cameraCollect.getIsOnline());
        } catch (NumberFormatException e) {
           e.printStackTrace();
        }
        camera.setIsOnline(isOnline);
        camera.setName(cameraCollect.getName());
        camera.setSysCode(cameraCollect.getSysCode());
        camera.setUserCapability(cameraCollect.getUserCapability());
        camera.setEzvizCameraId(cameraCollect.getEzvizCameraId());
        camera.setEzvizDevice(1 == cameraCollect.getIsEzvizDevice());
        return camera;
    }
    
    //-----------------------操作相关方法-----------------------
    /**
     * 保存收藏
     * 
     * @param camera
     * @param isShowToast
     */
    private void saveCollect(Camera camera, boolean isShowToast) {
        // Requires a database service, a camera and a non-empty camera ID. Otherwise only the
        // optional "collect failed" toast is shown.
        if (dbService != null && camera != null && !TextUtils.isEmpty(camera.getID())) {
            CameraCollect existingCollect = null;
            try {
                // Looks up an existing favourite for this camera ID, user and server address. If
                // the query throws, the exception is printed and the camera is treated as new.
                existingCollect = (CameraCollect) DbService.getInstance().queryCameraCollectBuilder().where(CameraCollectDao.Properties.ID.eq(camera.getID()),
                                        CameraCollectDao.Properties.UserName.eq(AppSettings.getInstance().getName()),
                                        CameraCollectDao.Properties.ServerAddr.eq(AppSettings.getInstance().getServerAddr())).unique();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int tipId;
            boolean isExist;
            CameraCollect cameraCollect;
            // An existing row is updated in place and reported as "already collected". A new row
            // starts with the "failed" message, which is replaced by "success" only if the save
            // below succeeds.
            if (null != existingCollect) {
                isExist = true;
                cameraCollect = existingCollect;
                tipId = R.string.collect_already;
            } else {
                isExist = false;
                cameraCollect = new CameraCollect();
                tipId = R.string.collect_failed;
            }
            cameraCollect.setID(camera.getID());
            cameraCollect.setName(camera.getName());
            cameraCollect.setIsOnline("" + camera.getIsOnline());
            cameraCollect.setSysCode(camera.getSysCode());
            cameraCollect.setType("" + camera.getType());
            cameraCollect.setUserCapability(camera.getUserCapability());
            cameraCollect.setUserName(AppSettings.getInstance().getName());
            cameraCollect.setServerAddr(AppSettings.getInstance().getServerAddr());
            cameraCollect.setIsEzvizDevice(camera.isEzvizDevice() ? 1 : 0);
            cameraCollect.setEzvizCameraId(camera.getEzvizCameraId());
            // A positive return from saveCameraCollect counts as saved. In that case the refresh
            // broadcast goes out for both new and updated rows.
            if (0 < dbService.saveCameraCollect(cameraCollect)) {
                if (!isExist) {
                    tipId = R.string.collect_success;
                }
                // Broadcast so the favourites page can reload its list.
                activity.sendBroadcast(new Intent("com.pelnezo.ivms8700.camera_collect_list_refresh"));
            }
            if (isShowToast) {
                ToastUtil.showShortToast(activity, tipId);
            }
        } else {
            if (isShowToast) {
                ToastUtil.showShortToast(activity, R.string.collect_failed);
            }
        }
    }
    
    /**
     * 取消采集
     * 
     * @param camera
     */
    private void cancelCollect(Camera camera) {
        // Deletes the favourite matching this camera ID, user and server address, then broadcasts
        // a refresh and shows a toast.
        if (dbService != null && camera != null && !TextUtils.isEmpty(camera.getID())) {
            List<CameraCollect> CameraCollectList = null;
            try {
                CameraCollectList = dbService.queryCameraCollects("where ID= ? AND USER_NAME = ? AND SERVER_ADDR = ?"
                                        , new String[] {camera.getID(),
                                                        AppSettings.getInstance().getName(),
                                                        AppSettings.getInstance().getServerAddr()});
            } catch (Exception e) {
                e.printStackTrace();
            }

            CameraCollect cameraCollect = null;
            // Only the first matching row is deleted if the query returns several.
            if (CameraCollectList != null && CameraCollectList.size() > 0) {
                cameraCollect = CameraCollectList.get(0);
            }

            if (cameraCollect == null) {
                ToastUtil.showShortToast(activity, R.string.cancel_collect_failed);
            } else {
                dbService.deleteCameraCollect(cameraCollect);
                Intent intent = new Intent("com.pelnezo.ivms8700.camera_collect_list_refresh");
                // The extra marks this refresh as caused by a removal, unlike the refresh sent by
                // saveCollect.
                intent.putExtra("KEY_DIS_COLLECT", true);
                activity.sendBroadcast(intent);
                ToastUtil.showShortToast(activity, R.string.cancel_collect_success);
            }
        } else {
            ToastUtil.showShortToast(activity, R.string.collect_failed);
        }
    }
    
    /**
     * Only nodes of type 3 can be played; any other type just shows a "choose one camera" toast.
     */
    public void playCamera(SubResourceNodeBean cameraNode) {
        if (3 != cameraNode.getNodeType()) {
            ToastUtil.showShortToast(PreviewResourceFragment.this.activity,
                    R.string.choose_one_camera);
        } else {
            Camera camera = toCamera(cameraNode);
            // Permission flags are recomputed from the capability string before the mode check
            // reads them from the node.
            applyPermission(camera, cameraNode);
            // Live mode needs live permission and playback mode needs playback permission. In any
            // other mode nothing happens.
            if (PreviewPlaybackHomeActivity.PlaybackMode.LIVE == activity.mode) {
                if (cameraNode.isHasPermissionLive()) {
                    activity.playCamera(camera);
                } else {
                    ToastUtil.showShortToast(activity, R.string.no_permission);
                }
            } else if (PreviewPlaybackHomeActivity.PlaybackMode.PLAYBACK == activity.mode) {
                if (cameraNode.isHasPermissionPlayback()) {
                    activity.playCamera(camera);
                } else {
                    ToastUtil.showShortToast(activity, R.string.no_permission);
                }
            }
        }
    }
    
    /**
     * Sets the node's live and playback flags from the camera's capability string: "1" grants live
     * and "2" grants playback. For example, "1,2" grants both, "2" grants playback only, and a
     * blank string or "3" grants neither. Flags not granted are set to false.
     */
    private void applyPermission(Camera node, SubResourceNodeBean subResourceNodeBean) {
        if (null != node) {
            boolean isHasPermissionLive = false;
            boolean isHasPermissionPlayback = false;

            String _userCapability = node.getUserCapability();
            if (!Md5Util.isBlank(_userCapability)) {
                // Without a comma the whole string must equal "1" or "2", so a value like "12"
                // grants nothing.
                if (-1 != _userCapability.indexOf(",")) {
                    String[] strs = _userCapability.split(",");
                    for (String chr : strs) {
                        if (chr.equals("1")) {
                            isHasPermissionLive = true;
                        } else if (chr.equals("2")) {
                            isHasPermissionPlayback = true;
                        }
                    }
                } else {
                    if (_userCapability.equals("1")) {
                        isHasPermissionLive = true;
                    } else if (_userCapability.equals("2")) {
                        isHasPermissionPlayback = true;
                    }
                }
            }
            subResourceNodeBean.setHasPermissionLive(isHasPermissionLive);
            subResourceNodeBean.setHasPermissionPlayback(isHasPermissionPlayback);
        }
    }
    
    /**
     * Implemented by pages that expose a selected node for the play button. Pages without it only
     * produce a log entry.
     */
    public interface SelectedNodeProvider {
        SubResourceNodeBean getSelectedNode();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_bottom_btn_operation:
            if (operationButton.getTag() instanceof CollectState) {
                Fragment curFragment = pages.get(viewPager.getCurrentItem());
                // The cancel state is set only while the favourites page is selected, so this
                // branch removes the favourite selected there.
                if (CollectState.STATE_COLLECT != operationButton.getTag()) {
                    if (curFragment instanceof CollectListFragment) {
                        CameraCollect cameraCollect = ((CollectListFragment) curFragment).getSelectedCollect();
                        if (cameraCollect == null) {
                            ToastUtil.showShortToast(PreviewResourceFragment.this.activity, R.string.choose_one_camera);
                        } else {
                            cancelCollect(toCamera(cameraCollect));
                        }
                    }
                } else {
                    if (curFragment instanceof ResourceTreeFragment) {
                        TreeNode selectedNode = ((ResourceTreeFragment) curFragment).getTreeView().getSelectedNode();
                        if (selectedNode != null && null != selectedNode.getValue()) {
                            SubResourceNodeBean subResourceNodeBean = (SubResourceNodeBean) selectedNode.getValue();
                            // Tree nodes have their string ID overwritten with the numeric id
                            // before conversion, so favourites saved from the tree are keyed by
                            // that id.
                            subResourceNodeBean.setID("" + subResourceNodeBean.getId());
                            saveCollect(toCamera(subResourceNodeBean), true);
                        } else {
                            ToastUtil.showShortToast(PreviewResourceFragment.this.activity, R.string.choose_one_camera);
                        }
                    } else if (curFragment instanceof SearchResourceFragment) {
                        SubResourceNodeBean child = ((SearchResourceFragment) curFragment).getCurSelectedBean();
                        if (child == null) {
                            ToastUtil.showShortToast(PreviewResourceFragment.this.activity, R.string.choose_one_camera);
                        } else {
                            saveCollect(toCamera(child), true);
                        }
                    }
                }
            }
            break;
        case R.id.layout_bottom_btn_play:
            // Play needs a selected node of type 3 from a page implementing SelectedNodeProvider.
            Fragment curFragment = pages.get(viewPager.getCurrentItem());
            if (curFragment instanceof SelectedNodeProvider) {
                SubResourceNodeBean cameraNode = ((SelectedNodeProvider) curFragment).getSelectedNode();
                if(cameraNode == null || 3 != cameraNode.getNodeType()){
                    ToastUtil.showShortToast(PreviewResourceFragment.this.activity, R.string.choose_one_camera);
                } else {
                    // Favourites hold stored data, so the camera info is refreshed from the server
                    // before playing. Tree and search nodes are played directly.
                    if (pages.get(viewPager.getCurrentItem()) instanceof CollectListFragment) {
                        fetchCameraInfoAndPlay(cameraNode);
                    } else {
                        playCamera(cameraNode);
                    }
                }
            } else {
                Logger.log(logTag, "choose_one_camera");
            }
            break;
        }
    }
    
    /**
     * If the session ID is blank, nothing is requested and no message is shown.
     */
    private void fetchCameraInfoAndPlay(final SubResourceNodeBean cameraNode) {
        String sessionId = AppSettings.getInstance().getSessionId();
        if (!Md5Util.isBlank(sessionId)) {
            ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
            RequestParams params = new RequestParams();
            params.put("sessionID", sessionId);
            // The camera is identified by its numeric id, and the system code is sent empty.
            params.put("cameraID", "" + cameraNode.getId());
            params.put("sysCode", "");

            String url = String.format(ApiConfig.ApiUrls.getCameraInfoUrl, ApiConfig.ApiUrls.getBaseHost());
            Logger.log(logTag, "url--->" + url);
            ApiClient.getInstance().postWithParams(url, params, new ActivityResponseHandler(activity, true) {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Logger.log(logTag, "onFailure response getCameraInfo--->" + responseString);
                    super.onFailure(statusCode, headers, responseString, throwable);
                    ProgressDialogUtil.dismissProgress();
                }
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Logger.log(logTag, "onSuccess response getCameraInfo--->" + responseString);
                    super.onSuccess(statusCode, headers, responseString);
                    ProgressDialogUtil.dismissProgress();
                    // A response containing status 206 is ignored: no favourite update and no
                    // playback.
                    if (responseString.contains("<Status>206</Status>")) {
                        // 206 状态不做处理
                    } else {
                        CameraInfoBody cameraInfoBody = (CameraInfoBody) ApiClient.getInstance().fromXml(responseString, CameraInfoBody.class);
                        if (cameraInfoBody != null && cameraInfoBody.getStatus() == 200 && cameraInfoBody.getParams() != null) {
                            CameraInfo cameraInfo = cameraInfoBody.getParams();
                            if (cameraInfo != null) {
                                // The node gets the server's current capability string so
                                // playCamera derives permissions from fresh data. The favourite is
                                // re-saved silently with the fetched values.
                                cameraNode.setUserCapability(cameraInfo.getUserCapability());
                                saveCollect(toCamera(cameraInfo), false);
                                playCamera(cameraNode);
                            }
                        } else {
                            ToastUtil.showShortToast(PreviewResourceFragment.this.activity, R.string.serverWrokConnectError);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Serves the shared page list to the ViewPager and supplies tab icons to the indicator through
     * PageIconProvider.
     */
    class PreviewPagerAdapter extends FragmentStatePagerAdapter implements PageIconProvider {
        
        FragmentManager fragmentManager;
        private List<Fragment> fragments;
        private int[] iconIds;
        private int iconCount;
        
        public PreviewPagerAdapter(FragmentManager fm, int[] iconIds, List<Fragment> fragmentList) {
            super(fm);
            fragmentManager = fm;
            this.iconIds = iconIds;
            // A null icon array gives an icon count of 0, so getPageIconRes then returns 0 for
            // every index.
            iconCount = this.iconIds == null ? 0 : iconIds.length;
            fragments = fragmentList;
        }
        
        @Override
        public Fragment getItem(int position) {
            // With no pages, getItem returns null and instantiateItem returns null for that
            // position.
            if (fragments == null || fragments.size() == 0) {
                return null;
            }
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page be treated as changed on
            // notifyDataSetChanged, so pages are rebuilt rather than reused.
            return POSITION_NONE;
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (container == null || getItem(position) == null) {
                return null;
            }
            return super.instantiateItem(container, position);
        }
        
        @Override
        public int getCount() {
            // The page count comes from the icon array, which initTabs builds with the same length
            // as the page list.
            return iconIds.length;
        }

        @Override
        public int getPageIconRes(int index) {
            // Indexes outside 0 to icon count minus one return 0.
            if (iconCount > 0 && index >= 0 && index < iconCount) {
                return iconIds[index];
            }
            return 0;
        }
    }
}
