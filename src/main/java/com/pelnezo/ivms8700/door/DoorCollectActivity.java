/*
 * Shows the current user's favourited doors for the current server, read from the local database,
 * in a pull-to-refresh list with a search header that filters them by name. Loads run in an
 * AsyncTask that queries DbService by user name and server address. The result replaces the
 * adapter contents and is cached in collects, which the search filter reads. Two broadcasts
 * trigger reloads: a plain list refresh, and a door status update that first writes the new door
 * details into the matching saved rows. The receiver is registered in initViews and unregistered
 * in onDestroy, which also cancels a pending load.
 */
package com.pelnezo.ivms8700.door;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.DoorCollect;
import com.pelnezo.ivms8700.door.bean.DoorDetail;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class DoorCollectActivity extends BaseActivity {
    /**
     * 收藏列表
     */
    private PullToRefreshListView listView;

    /**
     * 列表适配器
     */
    private DoorListAdapter adapter;

    /**
     * 搜索内容编辑框
     */
    private EditText searchInput;

    /**
     * 数据库服务类
     */
    private DbService dbService;

    /**
     * 收藏门禁列表
     */
    private List<DoorCollect> collects = new ArrayList<DoorCollect>();

    /**
     * 数据库请求参数 用户名、服务器地址
     */
    private String[] queryArgs = new String[]{AppSettings.getInstance().getName(), AppSettings.getInstance().getServerAddr()};

    /**
     * 收藏列表及设备状态刷新广播接收
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception is caught and logged so the receiver never throws. For example, a
            // status broadcast without a DoorDetail extra gives a null doorDetail and a
            // NullPointerException here.
            try {
                if (!Md5Util.isBlank(intent.getAction())) {
                    if (intent.getAction().equals("com.pelnezo.ivms8700.door_collect_list_refresh")) {
                        loadCollects();
                    } else if (intent.getAction().equals("com.pelnezo.ivms8700.door_status_refresh")) {
                        DoorDetail doorDetail = (DoorDetail) intent.getSerializableExtra("DoorDetail");
                        // This local array shadows the field. It matches rows by door ID and
                        // server address only, so the saved copies of this door for every user of
                        // that server are updated.
                        String[] queryArgs = new String[]{doorDetail.getID(), AppSettings.getInstance().getServerAddr()};
                        List<DoorCollect> doorList = dbService.queryDoorCollects("where ID = ? AND SERVER_ADDR = ?", queryArgs);
                        // An empty or null result skips the updates, but the list is still
                        // reloaded below.
                        if (doorList != null && doorList.size() > 0) {
                            for (DoorCollect cDoor : doorList) {
                                cDoor.setName(doorDetail.getName());
                                cDoor.setPosition(doorDetail.getPosition());
                                // Online flag and state are stored as strings by concatenating
                                // with "".
                                cDoor.setIsOnline(doorDetail.getIsOnline() + "");
                                cDoor.setState(doorDetail.getState() + "");
                                cDoor.setUserCapability(doorDetail.getUserCapability());
                                cDoor.setSysCode(doorDetail.getSysCode());
                                dbService.saveDoorCollect(cDoor);
                            }
                        }
                        // The reload runs after all saves so the list reads the updated rows.
                        // loadCollects starts no new task while one is running.
                        loadCollects();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelnezo_collect_list);
        initViews();
    }

    /**
     * 初始化界面数据
     */
    private void initViews() {
        registerReceiver(refreshReceiver, new IntentFilter("com.pelnezo.ivms8700.door_collect_list_refresh"));
        // The same receiver is registered a second time, with a permission. Status refreshes are
        // accepted only from senders holding MyApplication.BROADCAST_PERMISSION, while list
        // refreshes need none.
        registerReceiver(refreshReceiver, new IntentFilter("com.pelnezo.ivms8700.door_status_refresh"), MyApplication.BROADCAST_PERMISSION, null);
        dbService = DbService.getInstance();
        listView = (PullToRefreshListView) findViewById(R.id.collect_list);

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout searchLayout = (LinearLayout) inflater.inflate(R.layout.pelnezo_common_search, null);
        // The shared search layout's tree and back controls are hidden because this screen only
        // filters locally.
        searchLayout.findViewById(R.id.lin_tree_info).setVisibility(View.GONE);
        searchLayout.findViewById(R.id.lin_back).setVisibility(View.GONE);
        searchInput = (EditText) searchLayout.findViewById(R.id.et_search_info);
        searchLayout.requestFocus();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (collects != null) {
                    adapter.clearDoors();
                    // A blank query, after trimming, shows the whole cached list. The filter
                    // string below is lowercased but not trimmed, so "door " only matches names
                    // containing "door ".
                    if (Md5Util.isBlank(searchInput.getText().toString().trim())) {
                        adapter.addDoors(collects);
                    } else {
                        List<DoorCollect> list = new ArrayList<>();
                        String searchStr = searchInput.getText().toString().toLowerCase();
                        for (int i = 0; i < collects.size(); i++) {
                            DoorCollect collect = collects.get(i);
                            // Doors with blank names never match a non-blank query.
                            if (!Md5Util.isBlank(collect.getName()) && collect.getName().toLowerCase().contains(searchStr)) {
                                list.add(collect);
                            }
                        }
                        adapter.addDoors(list);
                    }
                    adapter.notifyDataSetChanged();
                    // Ends any pull-to-refresh indicator that was showing.
                    listView.onRefreshComplete();
                }
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.requestFocus(); // 获取编辑框焦点
                searchInput.setCursorVisible(true); // 编辑框光标显示
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchInput, 0); // 弹出软键盘
            }
        });
        // 添加列表头部
        ListView actualListView = listView.getRefreshableView();
        // Header and footer are added before setAdapter is called, which ListView requires on
        // older Android versions.
        actualListView.addHeaderView(searchLayout, null, true);
        actualListView.addFooterView((LinearLayout) inflater.inflate(R.layout.pelnezo_common_list_footer, null), null, true); // 列表底部留白
        adapter = new DoorListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCollects();
            }
        });
        // Shows the refresh indicator and, through the listener above, starts the first load, so
        // no separate initial load call is needed.
        listView.setRefreshing(true);
    }

    /**
     * 更新列表数据
     */
    private void updateList(List<DoorCollect> lsit) {
        // Each load replaces the whole adapter content rather than appending to it.
        adapter.clearDoors();
        adapter.addDoors(lsit);
        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
    }

    /**
     * 设备查询线程
     */
    private CollectLoadTask loadTask;

    /**
     * 加载收藏列表
     */
    private void loadCollects() {
        // A new task starts only when none exists or the last one is PENDING or FINISHED. A
        // request made during a run is dropped, not queued.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new CollectLoadTask();
            loadTask.execute();
        }

    }

    /**
     * 收藏设备加载线程，从数据库加载数据
     */
    private class CollectLoadTask extends AsyncTask<Void, Void, List<DoorCollect>> {
        @Override
        protected List<DoorCollect> doInBackground(Void... params) {
            // Runs on a background thread, so only the database is touched here and not the views.
            return queryCollects(params);
        }

        @Override
        protected void onPostExecute(List<DoorCollect> doors) {
            onCollectsLoaded(doors);
        }

        protected List<DoorCollect> queryCollects(Void... params) {
            List<DoorCollect> collectList = null;
            try {
                // queryArgs was built once when the activity was constructed, so a user or server
                // change made later is not seen until the screen is recreated.
                collectList = dbService.queryDoorCollects("where USER_NAME = ? AND SERVER_ADDR = ?", queryArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null when the query throws.
            return collectList;
        }

        protected void onCollectsLoaded(List<DoorCollect> doors) {
            super.onPostExecute(doors);
            updateList(doors);
            searchInput.getEditableText().clear();
            // A null result, from a failed query, keeps the previous cache so search still has
            // data to filter.
            if (doors != null) {
                collects.clear();
                collects.addAll(doors);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // One unregister call removes both registrations of the receiver.
            unregisterReceiver(refreshReceiver);
            // cancel(true) may interrupt the background query. A cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no list update reaches the destroyed
            // activity.
            if (loadTask != null && !loadTask.isCancelled())
                loadTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
