/*
 * Shows the cameras the current user has collected on the current server as a list. The list is
 * loaded from the database by a background task and reloaded whenever a collect-refresh or
 * camera-status broadcast arrives. Setup is deferred until the page first becomes visible to the
 * user: initListView then registers the receiver and builds the list, and the first load starts. A
 * tap on a row records the chosen CameraCollect, and getSelectedNode turns it into a
 * SubResourceNodeBean for callers of the SelectedNodeProvider interface. The load task, the
 * receiver and the tap handler share the adapter and the selected collect, and only the query in
 * doInBackground runs off the main thread.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.List;

public class CollectListFragment extends Fragment implements View.OnClickListener, PreviewResourceFragment.SelectedNodeProvider {
    private static final String logTag = CollectListFragment.class.getSimpleName();
    private View rootView;
    private PreviewPlaybackHomeActivity hostActivity;

    private DbService dbService;
    private CollectLoadTask loadTask;
    private CameraCollect selectedCollect;

    /**
     * Filter values for the collect query, user name first and then server address. They are read
     * from AppSettings once, when this fragment object is constructed, so every load uses the
     * account and server that were current at that moment.
     */
    private String[] queryArgs = {AppSettings.getInstance().getName(), AppSettings.getInstance().getServerAddr()};

    // 收藏数据加载工作
    private class CollectLoadTask extends AsyncTask<Void, Void, List<CameraCollect>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. Any exception from the query is printed and yields null, which
         * showCollects then passes to the adapter as the item list.
         */
        @Override
        protected List<CameraCollect> doInBackground(Void... params) {
            List<CameraCollect> collects = null;
            try {
                collects = dbService.queryCameraCollects("where USER_NAME = ? AND SERVER_ADDR = ?", queryArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return collects;
        }

        @Override
        protected void onPostExecute(List<CameraCollect> collects) {
            super.onPostExecute(collects);
            // Runs on the main thread, so the adapter can be changed here; the result replaces the
            // whole list.
            showCollects(collects);
        }
    }

    private PullToRefreshListView listView;

    private View emptyView;

    private CameraCollectAdapter collectAdapter;

    // 第一次加载
    private boolean pendingLoad = true;

    // 选中位置
    private int selectedPosition = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.hostActivity = (PreviewPlaybackHomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.layout_fragment_res_collect_list, container, false);

        return rootView;
    }

    // 初始化列表控件
    private void initListView() {

        // One receiver handles both actions. The collect-refresh action is registered without a
        // permission, while status updates are accepted only from senders holding
        // MyApplication.BROADCAST_PERMISSION. Because registration happens here, no broadcast is
        // handled before the tab is first shown.
        hostActivity.registerReceiver(collectReceiver, new IntentFilter("com.pelnezo.ivms8700.camera_collect_list_refresh"));
        hostActivity.registerReceiver(collectReceiver, new IntentFilter("com.pelnezo.ivms8700.camera_status_refresh"), MyApplication.BROADCAST_PERMISSION, null);

        dbService = DbService.getInstance();

        // 列表
        listView = (PullToRefreshListView) rootView.findViewById(R.id.collect_list);
        emptyView = rootView.findViewById(R.id.collect_empty_view);
        listView.setEmptyView(emptyView);
        // Pull-to-refresh is switched off, so a pull gesture does not trigger the empty refresh
        // listener below.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The click position counts the header views that the pull-to-refresh list adds,
                // so they are subtracted to get an adapter index. For example, with one header,
                // tapping the first row gives 1, which becomes 0.
                position -= ((ListView) listView.getRefreshableView()).getHeaderViewsCount();
                collectAdapter.setSelectedPosition(position);
                view.setPressed(true);
                // 记录选中的相机
                selectedCollect = (CameraCollect) collectAdapter.getItem(position);
            }

        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        collectAdapter = new CameraCollectAdapter(hostActivity);
        listView.setAdapter(collectAdapter);

    }

    // 显示收藏
    private void showCollects(List<CameraCollect> collects) {
        // Clearing before setItems replaces the list instead of appending to it.
        // notifyDataSetChanged then redraws the rows, and the empty view shows when no items
        // remain.
        collectAdapter.clear();
        collectAdapter.setItems(collects);
        collectAdapter.notifyDataSetChanged();
    }

    // 刷新收藏
    private void refreshCollects() {
        // A new task is built each time because an AsyncTask instance can execute only once. A
        // request that arrives while a load is still running is dropped rather than queued, so the
        // running load's result is what gets shown.
        if (loadTask == null
                || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new CollectLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.info(logTag, "setUserVisibleHint=" + isVisibleToUser);
        // Lazy setup: on the first call with isVisibleToUser true, the list is built and loaded.
        // pendingLoad keeps later visibility changes from building the list or registering the
        // receiver again.
        if (isVisibleToUser && pendingLoad) {
            initListView();
            // 显示收藏
            refreshCollects();
            pendingLoad = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling a pending load means its onPostExecute does not run against the adapter.
            // Exceptions from cancelling or unregistering are printed, so super.onDestroy still
            // runs.
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            if (collectReceiver != null) {
                hostActivity.unregisterReceiver(collectReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    public CameraCollect getSelectedCollect() {
        return selectedCollect;
    }

    /**
     * Maps a collect to a node of type 3, with its ID and online flag parsed to int. A null
     * collect gives null, and a non-numeric ID such as "abc" becomes -1.
     */
    private SubResourceNodeBean toNodeBean(CameraCollect collect) {
        SubResourceNodeBean node = null;
        if (collect != null) {
            node = new SubResourceNodeBean();
            node.setId(parseIntOrDefault(collect.getID()));
            node.setIsOnline(parseIntOrDefault(collect.getIsOnline()));
            node.setName(collect.getName());
            node.setSysCode(collect.getSysCode());
            node.setUserCapability(collect.getUserCapability());
            node.setNodeType(3);
            node.setEzvizCameraId(collect.getEzvizCameraId());
            node.setEzvizDevice(collect.getIsEzvizDevice() == 1);
        }
        return node;
    }

    @Override
    public SubResourceNodeBean getSelectedNode() {
        return toNodeBean(selectedCollect);
    }

    /**
     * Returns the parsed value, or -1 when num is null or not a valid int. For example, "42" gives
     * 42 and "4x" gives -1.
     */
    private int parseIntOrDefault(String num) {
        int tmp = -1;
        if (num instanceof String) {
            try {
                tmp = Integer.valueOf(num);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return tmp;
    }

    private BroadcastReceiver collectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Intents with no action are ignored.
                if (Md5Util.isBlank(intent.getAction())) {
                    return;
                }

                if (intent.getAction().equals("com.pelnezo.ivms8700.camera_collect_list_refresh")) {
                    // When the KEY_DIS_COLLECT extra is true, the stored selection and the
                    // highlighted row are cleared before reloading, so getSelectedNode returns
                    // null afterwards.
                    if (intent.getBooleanExtra("KEY_DIS_COLLECT", false)) {
                        selectedCollect = null;
                        collectAdapter.setSelectedPosition(-1);
                    }
                    refreshCollects();
                } else if (intent.getAction().equals("com.pelnezo.ivms8700.camera_status_refresh")) {
                    // Copies the camera's name, online status, capability, system code, type and
                    // Ezviz fields into every collect row with the same ID on the current server,
                    // and saves each row. Here the server address is read at receive time, not
                    // from queryArgs. The query and the saves run synchronously inside onReceive,
                    // and the list is then reloaded to show the changes.
                    Camera camera = (Camera) intent.getSerializableExtra("Camera");
                    String[] tmp = {camera.getID(), AppSettings.getInstance().getServerAddr()};
                    List<CameraCollect> collect_tmp = dbService.queryCameraCollects("where ID = ? AND SERVER_ADDR = ?", tmp);
                    if (collect_tmp != null && collect_tmp.size() > 0) {
                        for (CameraCollect cameraCollect : collect_tmp) {
                            cameraCollect.setName(camera.getName());
                            cameraCollect.setIsOnline("" + camera.getIsOnline());
                            cameraCollect.setUserCapability(camera.getUserCapability());
                            cameraCollect.setSysCode(camera.getSysCode());
                            cameraCollect.setType("" + camera.getType());
                            cameraCollect.setEzvizCameraId(camera.getEzvizCameraId());
                            cameraCollect.setIsEzvizDevice(camera.isEzvizDevice() ? 1 : 0);
                            dbService.saveCameraCollect(cameraCollect);
                        }

                    }
                    refreshCollects();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}
