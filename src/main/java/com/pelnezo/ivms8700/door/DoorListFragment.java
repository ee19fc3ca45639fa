/*
 * Shows one level of the door resource tree as a pull-to-refresh list with a search header and a
 * breadcrumb of the path taken. Loads run through DoorResourceLoader on an AsyncTask, come back
 * through onResult and are posted as Messages to DoorMessageHandler. Message type 0 delivers the
 * root control center and starts a type 7 load under it; type 1 appends a page of nodes. The items
 * list holds everything loaded, and the adapter shows either that list or a filtered copy taken
 * from the search box. A status broadcast updates matching items in place, and the back row
 * broadcasts a request to drop a tree level.
 */
package com.pelnezo.ivms8700.door;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.door.bean.DoorDetail;
import com.pelnezo.ivms8700.resource.callback.ResourceCallback;
import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class DoorListFragment extends Fragment implements ResourceCallback {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();

    private Activity activity;
    private View rootView;

    /**
     * Resource type passed to the loader for pull-down and pull-up loads; the root-result branch
     * of the handler loads with type 7 instead.
     */
    public int dataType = 4;//资源类型

    /**
     * Names of tree levels from the root to the current level. initViews turns them into the
     * header breadcrumb, so they must be set before the view is created in order to appear.
     */
    private List<String> pathSegments = new ArrayList<String>();//门树结构

    //设置树结构
    public List<String> getPathSegments() {
        return pathSegments;
    }

    public void setPathSegments(List<String> pathSegments) {
        this.pathSegments = pathSegments;
    }

    private TextView treeRootView;
    private TextView treePathView;
    private LinearLayout treeInfoLayout;
    private LinearLayout backLayout;
    private EditText searchEdit;
    private PullToRefreshListView listView;
    private DoorListAdapter2 adapter;
    private DoorResourceLoader presenter;


    /**
     * Every node loaded so far for this level, in load order. showItems hands this same list to
     * the adapter, so the two share it until the adapter is next cleared.
     */
    private List<Object> items = new ArrayList<Object>();
    /**
     * Created along with the fragment, so messages run on the thread that constructs the fragment,
     * normally the main thread, where views may be touched.
     */
    private DoorMessageHandler handler = new DoorMessageHandler();
    /**
     * Next page to request: starts at 1, is reset by reload and is incremented after each page
     * result.
     */
    private int pageIndex = 1;
    private int sourceId;
    private int filterId;

    //设置树型结构ID
    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    //设置门树结构ID
    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int viewMode = 1;
    private boolean isLoading = false;
    private boolean isEndReached = false;

    /**
     * 用于fragment实例创建标识记录
     */
    private int createCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.pelnezo_resource_list, container, false);
        initViews();

        return rootView;
    }

    //停止刷新，图标变成下拉
    private void stopRefresh() {
        listView.onRefreshComplete();
    }

    /**
     * show资源列表
     *
     * @param items 资源列表
     */
    private void showItems(List<Object> items) {

        // Clearing first makes the adapter take items by reference. Without it, the adapter would
        // append items to the list it already held, which may be this same list, and every entry
        // would be duplicated.
        adapter.clear();
        adapter.addItems(items);
        adapter.notifyDataSetChanged();

        listView.onRefreshComplete();
    }

    private void startLoad(int pageIndex, final int type, final int sourceId, final int filterId) {
        // The page number is set on the calling thread before the background task starts, so
        // dispatch sees it; dispatch itself runs off the UI thread.
        presenter.setCurPage(pageIndex);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                presenter.dispatch(
                        type, // 资源类型
                        sourceId, // 资源ID
                        filterId // 过滤ID
                );
                return null;
            }
        }.execute();
    }

    /**
     * 初始化
     */
    private void initViews() {
        //fragment视图创建次数加1
        createCount += 1;

        //注册广播接收者
        activity.registerReceiver(statusReceiver,
                new IntentFilter("com.pelnezo.ivms8700.door_status_refresh"), MyApplication.BROADCAST_PERMISSION, null);

        // The loader receives this fragment both in its constructor and as its callback, and its
        // results arrive in onResult.
        presenter = new DoorResourceLoader(this);
        presenter.setCallback(this);
        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.list_view);
        adapter = new DoorListAdapter2(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        //头布局
        LinearLayout head = (LinearLayout) inflater.inflate(
                R.layout.pelnezo_common_search, null);
        treeInfoLayout = (LinearLayout) head.findViewById(R.id.lin_tree_info);
        treeInfoLayout.setVisibility(View.GONE);

        treeRootView = (TextView) head.findViewById(R.id.tv_tree_root);
        treePathView = (TextView) head.findViewById(R.id.tv_tree_path);
        backLayout = (LinearLayout) head.findViewById(R.id.lin_back);
        backLayout.setVisibility(View.GONE);

        //有树型结构
        if (pathSegments.size() > 0) {
            treeInfoLayout.setVisibility(View.VISIBLE);

            if (pathSegments.size() > 1) {
                backLayout.setVisibility(View.VISIBLE);
                String rootStr = "";
                for (int i = 0; i < pathSegments.size() - 1; i++) {
                    rootStr += pathSegments.get(i) + "/";
                }
                treeRootView.setText(rootStr);
                treePathView.setText(pathSegments.get(pathSegments.size() - 1));
            } else {
                treePathView.setText(pathSegments.get(0));
            }
        }

        //点击头布局弹出键盘
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.requestFocus();
                searchEdit.setCursorVisible(true);
                //调用内置的键盘
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, 0);
            }
        });

        // The back row is only shown when the path is deeper than one level. Its click broadcasts,
        // with the same permission, a request to remove the current tree level instead of changing
        // this fragment directly.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //给门树状结构发广播,发出删除门树上一层结构
                Intent it = new Intent("com.pelnezo.ivms8700.door_frag_remove");
                activity.sendBroadcast(it, MyApplication.BROADCAST_PERMISSION);
            }
        });
        searchEdit = (EditText) head.findViewById(R.id.et_search_info);
        //搜索框键盘事件
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs only once some items are loaded; with none loaded, the list is
                // left as it is.
                if (items.size() > 0) {
                    applyFilter();
                }
            }
        });

        ListView lv = listView.getRefreshableView();
        // Header and footer are added before setAdapter because older ListView versions reject
        // addHeaderView after an adapter is set.
        lv.addHeaderView(head, null, true);//头布局

        //增加尾布局
        LinearLayout footer = (LinearLayout) inflater
                .inflate(R.layout.pelnezo_common_list_footer, null);

        lv.addFooterView(footer, null, true);//尾布局添加
        listView.setAdapter(adapter);

        //刷新
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down discards the loaded items and starts again from page 1.
                reload(dataType, sourceId, filterId);
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
                // Pull-up requests the page after the last one received, and its result is
                // appended to items.
                startLoad(pageIndex, dataType, sourceId, filterId);
            }

        });

        // On the first view creation the list is shown refreshing. When the view is recreated
        // later, the items kept in the fragment are shown again without a new load.
        if (createCount == 1)//刚开始进入
        {
            //显示刷新状态
            listView.setRefreshing(true);
        } else {

            //应用数据
            showItems(items);

        }

    }

    /**
     * 刷新列表
     */
    private void reload(int dataType, int sourceId, int filterId) {
        // Items are cleared before the load starts so that page 1 results are appended to an empty
        // list. The handler shares this thread, so it cannot apply results before this method
        // returns.
        items.clear();
        adapter.clear();
        adapter.notifyDataSetChanged();

        //按照当前的选择的资源类型，加载资源——从门列表第一页开始加载
        pageIndex = 1;
        startLoad(pageIndex, dataType, sourceId, filterId);
        // Clearing the search fires afterTextChanged, which skips filtering because items is
        // already empty.
        searchEdit.setText("");
        searchEdit.clearFocus();

        isLoading = false;
        isEndReached = false;
    }

    @Override
    public void onResult(int type, Object obj) {
        // Results are forwarded as a Message so they are applied on the handler's thread rather
        // than the thread the loader reports from.
        Message msg = new Message();
        msg.what = type;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private final class DoorMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null != msg) {
                switch (msg.what) {
                    // Type 0 carries the root control center. It resets the breadcrumb to the root
                    // name, makes the root id the source with filter 1, and loads type 7 under it.
                    case 0:
                        if ((presenter != null)) {
                            treeInfoLayout.setVisibility(View.VISIBLE);
                            RootCtrlCenter root = (RootCtrlCenter) msg.obj;
                            treePathView.setText(root.getName());
                            pathSegments.clear();
                            pathSegments.add(root.getName());
                            setSourceId(root.getId());
                            setFilterId(1);

                            startLoad(pageIndex, 7, sourceId, filterId);
                        }
                        break;
                    // Type 1 carries one page: it is appended, the whole list is redisplayed and
                    // pageIndex advances, so after the first page the next pull-up requests page
                    // 2.
                    case 1:
                        if (msg.obj instanceof List<?>) {
                            List<Object> cacheList = (List<Object>) msg.obj;//查询到的门
                            items.addAll(cacheList);
                            Logger.i(tag, "cacheList--->" + String.valueOf(items));
                            showItems(items);
                            pageIndex++;
                        }
                        break;
                    // Type 4 redisplays the current items without adding any; every other type
                    // only ends the refresh animation.
                    case 4:
                        showItems(items);
                        break;
                    default:
                        stopRefresh();
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the adapter's content from items each time, so deleting search text brings back
     * entries that an earlier query hid.
     */
    private void applyFilter() {
        adapter.clear();

        List<Object> showItems;


        // A trimmed query that Md5Util.isBlank accepts shows the full list. Otherwise the test is
        // a case-insensitive plain substring match on the node name, not a regular expression, so
        // "gate" matches "North Gate". Nodes whose name Md5Util.isBlank accepts never match.
        if (Md5Util.isBlank(searchEdit.getText().toString().trim())) {
            showItems = items;

        } else {
            showItems = new ArrayList<Object>();
            String regex = searchEdit.getText().toString().trim().toLowerCase();
            for (int i = 0; i < items.size(); i++) {
                SubResourceNodeBean node = (SubResourceNodeBean) items.get(i);
                if (!Md5Util.isBlank(node.getName()) && node.getName().toLowerCase().contains(regex)) {
                    showItems.add(node);
                }

            }
        }

        adapter.addItems(showItems);
        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
    }

    //广播接收者
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (Md5Util.isBlank(intent.getAction())) {
                    return;
                }

                String action = intent.getAction();

                if (action.equals("com.pelnezo.ivms8700.door_status_refresh")) {
                    // Each item whose id equals the detail's id is updated in place. Door items
                    // are compared by their string id, and tree nodes by their numeric id turned
                    // into a string, so node id 15 matches detail id "15".
                    DoorDetail detail = (DoorDetail) intent.getSerializableExtra(
                            "DoorDetail");
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof Door) {
                            if (detail.getID().equals(((Door) items.get(i)).getID())) {

                                ((Door) items.get(i)).setName(detail.getName());
                                ((Door) items.get(i)).setDoorPosition(detail.getPosition());
                                ((Door) items.get(i)).setUserCapability(detail.getUserCapability());
                                ((Door) items.get(i)).setSysCode(detail.getSysCode());
                                ((Door) items.get(i)).setIsOnline(detail.getIsOnline());
                                ((Door) items.get(i)).setState(detail.getState());

                            }
                        } else if (items.get(i) instanceof SubResourceNodeBean) {
                            SubResourceNodeBean node = (SubResourceNodeBean) items.get(i);
                            if (detail.getID().equals(String.valueOf(node.getId()))) {
                                node.setName(detail.getName());
                                node.setIsOnline(detail.getIsOnline());
                                node.setState(detail.getState());
                            }
                        }
                    }


                    // The search is cleared before the redisplay so the updated list is shown
                    // unfiltered.
                    searchEdit.setText("");
                    searchEdit.clearFocus();

                    showItems(items);
                }

            } catch (Exception e) {
                // Any exception raised while handling the broadcast is printed, and the broadcast
                // is otherwise ignored.
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onDestroy() {
        try {

            super.onDestroy();
            // unregisterReceiver throws if the receiver is not registered; the catch keeps that
            // exception from leaving onDestroy.
            activity.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
