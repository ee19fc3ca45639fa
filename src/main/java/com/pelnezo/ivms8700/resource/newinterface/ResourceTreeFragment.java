/*
 * Shows a lazily loaded resource tree inside a pull-to-refresh scroll view, and reports the
 * highlighted node to the preview screen through SelectedNodeProvider. A LoadTask fetches the root
 * control center and then its children on first show or pull-down, or only a clicked node's
 * children when a non-type-3 node is tapped. onPostExecute turns the fetched beans into TreeNodes
 * under the tree root or the clicked node. The selectedBean field is shared: the click listener
 * sets it, and the task uses it as the parent whose children are requested. Only one task runs at
 * a time, and tree state is kept in the saved instance Bundle.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.resource.PermissionHelper;
import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;
import com.pelnezo.ivms8700.resource.bean.SubResourceBody;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.resource.bean.SubResourceParam;
import com.pelnezo.ivms8700.resource.newinterface.api.ResourceSearchClient;
import com.pelnezo.ivms8700.resource.newinterface.bean.ControlUnitBody;
import com.pelnezo.ivms8700.resource.newinterface.view.ResourceTreeItemView;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.treeview.model.TreeNode;
import com.treeview.view.TreeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;

/**
 * Must be attached to a PreviewPlaybackHomeActivity, since onCreateView casts getActivity() to
 * that type and the tasks, dialogs and item views use it as their context.
 */
public class ResourceTreeFragment extends Fragment implements View.OnClickListener, PreviewResourceFragment.SelectedNodeProvider {
    private static final String TAG = ResourceTreeFragment.class.getSimpleName();

    private ViewGroup rootView;

    private PreviewPlaybackHomeActivity activity;

    private TreeNode treeRoot;

    private TreeView treeView;

    /**
     * Parent whose children the next LoadTask requests: reset and then set to the root control
     * center on a full load, or set by the click listener to the tapped node's bean.
     */
    private SubResourceNodeBean selectedBean;

    private boolean isFirstLoad = true;

    private View loadingView;

    private PullToRefreshScrollView scrollView;

    /**
     * Current task, or null once onPostExecute finishes; loadNode checks it so a request made
     * while one is running is dropped, not queued.
     */
    private LoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = (PreviewPlaybackHomeActivity) getActivity();
        rootView = (ViewGroup) inflater.inflate(
                R.layout.layout_resource_func_res_fragment, container, false);
        scrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.resource_view_list);
        loadingView = rootView.findViewById(R.id.ll_loading);
        initRefresh();
        initTree();

        // A null node means a full load from the root; the loading view stays up until the task's
        // onPostExecute hides it and shows the scroll view.
        loadNode(null);

        loadingView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // Saved tree state is applied to the newly built tree, which is still empty here because
        // its children arrive later from the task started above.
        if (savedInstanceState != null) {
            String storeData = savedInstanceState.getString(STATE_STORE_DATA);
            if (!TextUtils.isEmpty(storeData)) {
                treeView.restoreState(storeData);
            }
        }

        return rootView;
    }

    private void initRefresh() {
        // Only the top edge pulls, and a pull reloads the whole tree from the root rather than
        // refreshing the expanded nodes.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        loadNode(null);
                    }
                });

    }

    private void initTree() {
        treeRoot = TreeNode.root();
        treeView = new TreeView(activity, treeRoot);
        treeView.setAnimationEnabled(true);
        treeView.setAutoToggle(false);
        treeView.setNodeStyle(R.style.TreeNodeStyleCustom);
        // The tree's view becomes the child of the refreshable ScrollView, so pulling at its top
        // triggers the listener above.
        View contentView = treeView.getView();
        ((ScrollView)scrollView.getRefreshableView()).addView(contentView);
    }

    private void loadNode(TreeNode node) {
        // Example: tapping two folders quickly starts a task for the first; the second call finds
        // it RUNNING and does nothing, although the click listener has already moved selectedBean
        // to the second bean.
        if (loadTask == null || AsyncTask.Status.RUNNING != loadTask.getStatus()) {
            loadTask = new LoadTask(node);
            loadTask.execute();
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
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            default:
                break;
        }
    }

    /**
     * One fetch: node is the tree node to fill or null for a full reload, nodes collects the beans
     * the child request returns, and loadOk records whether the last response was accepted without
     * a 206 status.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        private List<SubResourceNodeBean> nodes = new ArrayList<SubResourceNodeBean>();

        private TreeNode node;

        private boolean loadOk;

        public LoadTask(TreeNode node) {
            this.node = node;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A folder tap shows a progress dialog; a full load uses the pull-to-refresh spinner
            // instead, and that refreshing state is what later makes onPostExecute clear the old
            // root children.
            if (node != null) {
                ProgressDialogUtil.showProgress(activity, R.string.loading);
            } else {
                if (scrollView != null) {
                    scrollView.setRefreshing(true);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (node == null) {
                // Cleared first so that, if the root request fails or is rejected, the child
                // request below is skipped.
                selectedBean = null;
                ResourceSearchClient.getInstance().fetchResourcesBySysType(1,
                        new ActivityResponseHandler(activity, true) {
                            @Override
                            public void onFailure(int errorCode,
                                    Header[] headers, String response, Throwable e) {
                                Logger.log(TAG, "onFailure response--->" + response);
                                loadOk = false;
                                super.onFailure(errorCode, headers, response, e);
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, String response) {
                                Logger.log(TAG, "onSuccess response--->" + response);
                                super.onSuccess(statusCode, headers, response);
                                loadOk = true;
                                // A 206 status is found by plain text match before parsing; it
                                // sets loadOk false, which later suppresses the no-data toast.
                                if (response.contains("<Status>206</Status>")) {
                                    loadOk = false;
                                    return;
                                }
                                ControlUnitBody resourceBody = (ControlUnitBody) ApiClient
                                        .getInstance().fromXml(response,
                                                ControlUnitBody.class);
                                if (resourceBody != null
                                        && resourceBody.getParams() != null
                                        && 200 == resourceBody
                                                .getStatus()) {
                                    RootCtrlCenter ctrl = resourceBody
                                            .getParams();
                                    SubResourceNodeBean parentBean = new SubResourceNodeBean();
                                    parentBean.setId(ctrl.getId());
                                    parentBean.setName(ctrl.getName());
                                    int nt = 0; // nodeType
                                    // A node type that is not a number keeps the default 0 and is
                                    // only logged.
                                    try {
                                        nt = Integer.valueOf(ctrl.getNodeType());
                                    } catch (NumberFormatException e) {
                                        Logger.log(TAG,
                                                "analyst nodeType error!");
                                    }
                                    parentBean.setNodeType(nt);
                                    // The child fetch below reads this as its parent. If this
                                    // response is rejected, selectedBean stays null.
                                    selectedBean = parentBean;
                                } else {
                                    Logger.log(TAG,
                                            "resourceBody is null, or not 200");
                                }
                            }
                        });
            }
            // Serves both kinds of load: after a root fetch it holds the root just built, for a
            // tapped node the bean the listener stored. It is read as soon as the root call
            // returns, so it is non-null only if the root handler has already run by then.
            if (selectedBean != null) {
                ResourceSearchClient.getInstance().fetchChildNodes(
                        selectedBean.getId(), selectedBean.getNodeType(),
                        1,
                        new ActivityResponseHandler(activity, true) {
                            @Override
                            public void onFailure(int errorCode,
                                    Header[] headers, String response, Throwable e) {
                                Logger.log(TAG, "onFailure response--->"
                                        + response);
                                loadOk = false;
                                super.onFailure(errorCode, headers, response, e);
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, String response) {
                                Logger.log(TAG, "onSuccess response--->"
                                        + response);
                                super.onSuccess(statusCode, headers, response);
                                loadOk = true;
                                if (response.contains("<Status>206</Status>")) {
                                    loadOk = false;
                                    return;
                                }
                                SubResourceBody subResourceBody = (SubResourceBody) ApiClient
                                        .getInstance().fromXml(response,
                                                SubResourceBody.class);
                                if (subResourceBody != null
                                        && subResourceBody.getParams() != null
                                        && subResourceBody
                                                .getStatus() == 200) {
                                    SubResourceParam param = subResourceBody
                                            .getParams();
                                    if (param != null
                                            && param.getNodeList() != null
                                            && param.getNodeList().size() != 0) {
                                        // Cleared per accepted response so the list holds only the
                                        // latest children.
                                        nodes.clear();
                                        List<SubResourceNodeBean> list = null;
                                        try {
                                            list = param.getNodeList();
                                            Iterator<SubResourceNodeBean> it = list.iterator();
                                            SubResourceNodeBean item;
                                            while (it.hasNext()) {
                                                item = it.next();
                                                // Type-3 items get their capabilities applied and
                                                // are dropped when the user has neither live nor
                                                // playback permission; other types pass unchanged.
                                                // Example: of three type-3 items where one lacks
                                                // both rights, two remain.
                                                if (3 == item.getNodeType()) {
                                                    PermissionHelper.applyUserCapability(item);
                                                    if (!item.isHasPermissionLive() && !item.isHasPermissionPlayback()) {
                                                        it.remove();
                                                    }
                                                }
                                            }
                                            nodes.addAll(list);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            nodes.addAll(list);
                                        }
                                    } else {
                                        Logger.log(TAG,
                                                "subResourceParam/node is null, or empty");
                                    }
                                } else {
                                    Logger.log(TAG,
                                            "subResourceBody is null, or not 200");
                                }
                            }
                        });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            // The toast shows only when a request was accepted yet yielded nothing, such as a 200
            // response with an empty node list; failures and 206 responses leave loadOk false and
            // show none.
            if (selectedBean == null || nodes.size() == 0) {
                if (loadOk) {
                    ToastUtil.showShortToast(activity, R.string.no_data_tip);
                }
            } else {
                int size = nodes.size();
                List<TreeNode> list = new ArrayList<TreeNode>();
                for (int i = 0; i < size; i++) {
                    // Each bean becomes a TreeNode with its own item view and the shared click
                    // listener.
                    TreeNode ele = new TreeNode(
                            nodes.get(i))
                            .setViewHolder(new ResourceTreeItemView(activity));
                    ele.setClickListener(nodeClickListener);
                    list.add(ele);
                }

                TreeNode startNode = node;
                if (node == null) {
                    startNode = treeRoot;
                }
                // Only a full load leaves the view refreshing, so the root's old children are
                // replaced; children loaded for a tapped node are appended to any it already has.
                if (scrollView.isRefreshing()) {
                    startNode.clearChildren();
                }
                startNode.addChildren(list);
                treeView.expandNode(startNode);
            }

            ProgressDialogUtil.dismissProgress();
            if (scrollView.isRefreshing()) {
                scrollView.onRefreshComplete();
            }
            // Clearing loadTask lets the next loadNode call start a new task.
            loadTask.cancel(true);
            loadTask = null;
        }

    }

    /**
     * Type-3 nodes become the highlighted selection; taps on other nodes load their children.
     */
    private final TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {

        @Override
        public void onClick(TreeNode aTreeNode, Object aData, boolean aChecked) {
            if (aData instanceof SubResourceNodeBean) {
                SubResourceNodeBean item = (SubResourceNodeBean) aData;
                // Stored for every tapped bean, so a following loadNode uses it as the parent of
                // the child request.
                selectedBean = item;
                if (3 == item.getNodeType()) {
                    TreeNode previousNode;
                    // 选中当前选项
                    View view = aTreeNode.getViewHolder().getView();
                    if (view != null) {
                    	view.setBackgroundColor(getResources().getColor(R.color.res_tree_view_item_checked));
                    }

                    // 恢复上一次选中的状态
                    previousNode = treeView.getSelectedNode();
                    // The previous highlight reverts to the theme's selectableItemBackground;
                    // tapping the highlighted node again keeps its highlight.
                    if (previousNode != null && aTreeNode != previousNode) {
                        TypedValue outValue = new TypedValue();
                        activity.getTheme().resolveAttribute(
                            android.R.attr.selectableItemBackground, outValue, true);
                        view = previousNode.getViewHolder().getView();
                        if (view != null) {
                            view.setBackgroundResource(outValue.resourceId);
                        }
                    }
                    // This selection, not selectedBean, is what getSelectedNode reports.
                    treeView.setSelectedNode(aTreeNode);
                } else {
                    // Children are requested only when the aChecked flag is false.
                    if (!aChecked) {
                        loadNode(aTreeNode);
                    }
                }
            }
        }
    };

    /**
     * Bundle key written by onSaveInstanceState and read back in onCreateView.
     */
    private static final String STATE_STORE_DATA = "STATE_STORE_DATA";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store the tree state so it can be restored on re-creation
        outState.putString(STATE_STORE_DATA, treeView.getSaveState());
    }

    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public SubResourceNodeBean getSelectedNode() {
        // Reads the tree's highlighted node rather than selectedBean, so it returns the last
        // tapped type-3 node even after folders were tapped since, and null when nothing is
        // highlighted.
        TreeNode node = treeView.getSelectedNode();
        return node == null ? null : (SubResourceNodeBean) node.getValue();
    }

}
