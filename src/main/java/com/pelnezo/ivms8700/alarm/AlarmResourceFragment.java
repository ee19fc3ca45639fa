/*
 * Shows the alarm resource tree inside a pull-to-refresh scroll view and reports which node the
 * user picks. Each LoadNodesTask fetches either the root control center and its children, or the
 * children of a clicked node, and its showNodes step attaches them to the tree on the UI thread.
 * The node click listener and the task share the selectedNode field: a click stores the clicked
 * bean there before starting a load, and a root load resets it. The pendingSelect flag lets
 * selectChildAt pick a child in code and have the listener told once that child's children are in
 * place.
 */
package com.pelnezo.ivms8700.alarm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;
import com.pelnezo.ivms8700.resource.bean.SubResourceBody;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.resource.bean.SubResourceParam;
import com.pelnezo.ivms8700.resource.newinterface.api.ResourceSearchClient;
import com.pelnezo.ivms8700.resource.newinterface.bean.ControlUnitBody;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.treeview.model.TreeNode;
import com.treeview.view.TreeView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/** 报警资源树列表
 *
 */
public class AlarmResourceFragment extends Fragment implements View.OnClickListener{
    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = AlarmResourceFragment.class.getSimpleName();
    /**
     * Inflated root layout, returned from onCreateView; it has the same name as that method's
     * parameter, so this. is needed there.
     */
    private ViewGroup container;

    /**
     * 树形结构对象
     */
    private TreeView treeView;

    /**
     * 刷新对象
     */
    private PullToRefreshScrollView refreshView;

    /**
     * 根节点的TreeNode
     */
    private TreeNode rootTreeNode;

    /**
     * 选中节点对应的Bean
     */
    private SubResourceNodeBean selectedNode;

    /**
     * 异步操作获取节点
     */
    private LoadNodesTask loadTask;

    /**
     * 业务Activity
     */
    private AlarmMainActivity alarmActivity;

    /**
     * 资源选择监听
     */
    private ResourceSelectListener resourceListener;

    /**
     * 判断是否初始化加载，如果是第一次加载则初始化界面
     */
    private boolean firstLoad = true;
    /**
     * 预选，资源列表刷新后需要选中某节点
     */
    private boolean pendingSelect = false;

    /**
     * One list reused for every listener callback, so a listener gets the same instance each time
     * and later selections overwrite its contents.
     */
    private ArrayList<String> selectedNames = new ArrayList<String>();

    /**
     * 标记是显示树形列表，还是提示信息
     */
    private boolean showEmptyTip = true;

    /**
     * 资源列表为空的提示
     */
    private TextView emptyTipView;

    /**
     * Starts a load only when no task exists or the current one is not RUNNING; a request made
     * while a load runs is dropped, not queued. A null node means reload the root, and showNodes
     * sets loadTask to null when it ends so the next call can start.
     */
    private void startLoad(TreeNode node){
        if(null == loadTask||AsyncTask.Status.RUNNING != loadTask.getStatus()){
            loadTask = new LoadNodesTask(node);
            loadTask.execute();
        }
    }

    /**
     * Replaces the shared names only with a non-empty list; for null or empty input the previous
     * names are returned unchanged, e.g. ["A","B"] followed by null still yields ["A","B"].
     */
    private ArrayList<String> updateNames(List<String> names){
        if(null != names&&!names.isEmpty()){
            selectedNames.clear();
            selectedNames.addAll(names);
        }
        return selectedNames;
    }

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView called");
        alarmActivity = (AlarmMainActivity) getActivity();
        // The parameter container is only the parent for layout params, since attachToRoot is
        // false.
        this.container = (ViewGroup) inflater.inflate(R.layout.layout_alarm_res_fragment, container, false);
        refreshView = (PullToRefreshScrollView) this.container.findViewById(R.id.resource_view_list);
        emptyTipView = (TextView) this.container.findViewById(R.id.tv_no_data_tip);
        this.container.findViewById(R.id.alarm_res_bottom_btn).setOnClickListener(this);

        // refreshView must already be found here, because initTree adds the tree into its
        // ScrollView and the restore below needs the treeView that initTree creates.
        initRefresh();
        initTree();

        if(null != savedInstanceState){
            // Key written by onSaveInstanceState; an empty or missing string leaves the fresh tree
            // untouched.
            String stateData = savedInstanceState.getString(STATE_STORE_DATA);
            if(!TextUtils.isEmpty(stateData)){
                treeView.restoreState(stateData);
            }
        }
        return this.container;
    }

    private void initRefresh() {
        // Only pulling from the top starts a refresh, and a refresh always reloads from the root.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Clears the current check mark and selection, and sets firstLoad so showNodes
                // clicks the first root child again after the reload.
                TreeNode selNode = treeView.getSelectedNode();
                if(null != selNode){
                    ((AlarmTreeNodeAdapter)selNode.getViewHolder()).getCheckBox().setChecked(false);
                }
                treeView.setSelectedNode(null);
                firstLoad = true;
                alarmActivity.setDataLoaded(false);
                // Root reload; since refreshView is refreshing at that point, showNodes clears the
                // root's old children before adding the new ones.
                startLoad(null);

            }
        });

        /**
         * 初始化加载事件，首次自动加载根节点
         */
        refreshView.setFirstAutoLoadListener(new com.handmark.pulltorefresh.library.a() {

            @Override
            public void a() {
                // First automatic root load, triggered through the pull-to-refresh library's
                // callback.
                startLoad(null);
                Logger.log(TAG, "onGlobalLayout called");
            }
        });
    }

    private void initTree() {
        // The root node is only a holder; the fetched control center becomes its first child.
        rootTreeNode = TreeNode.root();
        treeView = new TreeView(alarmActivity, rootTreeNode);
        treeView.setAnimationEnabled(true);
        // Expansion in this class is driven by explicit expandNode calls.
        treeView.setAutoToggle(false);
        treeView.setNodeStyle(R.style.TreeNodeStyleCustom);
        // The tree lives inside the refreshable ScrollView, so pulling down over it starts a
        // refresh.
        View view = treeView.getView();
        ((ScrollView)refreshView.getRefreshableView()).addView(view);
    }

    /**
     * 选择某个子节点，必须为当前选择中节点的子节点
     * @param index 子节点的序号
     */
    public void selectChildAt(int index){
        // Does nothing when no node is selected or index is not below the child count; a collapsed
        // selected node is expanded first.
        TreeNode selNode = treeView.getSelectedNode();
        if(null != selNode){
            if(!selNode.isExpanded()){
                treeView.expandNode(selNode);
            }
            List<TreeNode> childNode = treeView.getSelectedNode().getChildren();
            if(null != childNode&&childNode.size()>0){
                if(index<childNode.size()){
                    //模拟点击子节点
                    TreeNode node = childNode.get(index);
                    TreeNode.BaseNodeViewHolder adapter = node.getViewHolder();
                    // Set before performClick because, for a child whose children are already
                    // loaded, the click handler reads the flag at once; otherwise onPreExecute
                    // reads it to skip the progress dialog and showNodes reads it to notify the
                    // listener.
                    pendingSelect = true;
                    adapter.getView().performClick();
                }

            }
        }
    }

    /**
     * 模拟逐级点击展开子节点，最后选中该节点
     * @param selNode 要选中的节点
     */
    public void selectNodeWithParents(TreeNode selNode){
        // Marks the node checked and selected directly, without its click listener, so no load
        // starts and no listener is told.
        if(null != selNode){
            if(null != treeView.getSelectedNode()){
                ((AlarmTreeNodeAdapter)(treeView.getSelectedNode()).getViewHolder()).getCheckBox().setChecked(false);
            }
            ((AlarmTreeNodeAdapter)selNode.getViewHolder()).getCheckBox().setChecked(true);
            treeView.setSelectedNode(selNode);
            // Collects up to level ancestors, nearest first; e.g. level 3 gives [parent,
            // grandparent, great-grandparent].
            int level = selNode.getLevel();
            ArrayList<TreeNode> parents = new ArrayList<TreeNode>();
            TreeNode node = selNode;
            TreeNode tmp = null;
            for(int i = 0;i<level;i++){
                tmp = node.getParent();
                if(null != tmp){
                    parents.add(tmp);
                }else{
                    // With no parent the walk stays on the same node, so the remaining iterations
                    // add nothing.
                    tmp = node;
                }
                node = tmp;
            }

            // Ancestors are expanded top-down, from the end of the list; with zero or one ancestor
            // only the node itself is expanded.
            if(parents.size()>1){
                for(int j = parents.size()-1;j>= 0;j--){
                    treeView.expandNode(parents.get(j));
                }
            }else{
                treeView.expandNode(selNode);
            }
        }
    }



    /**
     * One load: a null parentNode means the root control center plus its children, otherwise the
     * children of the bean the click listener stored in selectedNode.
     */
    private class LoadNodesTask extends AsyncTask<Void, Void, Void>{
        private TreeNode parentNode;
        /**
         * Filled only by a successful child fetch; each task starts with its own empty list.
         */
        private List<SubResourceNodeBean> nodes = new ArrayList<SubResourceNodeBean>();

        public LoadNodesTask(TreeNode parentNode) {
            super();
            this.parentNode = parentNode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Child loads show a progress dialog unless a programmatic selection is pending; root
            // loads show the pull indicator instead, unless a user pull already shows it.
            if(null != parentNode){
                //加载子节点时显示进度框，预选时不显示
                if(!pendingSelect){
                    ProgressDialogUtil.showProgress(alarmActivity, R.string.loading);
                }
            }else{
                //加载根节点时显示下拉刷新状态
                if(null != refreshView&&! refreshView.isRefreshing()){
                    refreshView.setRefreshing(true);
                    Logger.log(TAG, "onPreExecute,setRefreshing executed");
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            //parent不为空时，根节点已经查询出来
            if(null == parentNode){
                // Reset so that a rejected or failed root response leaves it null and the child
                // fetch below is skipped.
                selectedNode = null;
                // The same sys type value 7 is passed to the child fetch below.
                ResourceSearchClient.getInstance().fetchResourcesBySysType(7, new ActivityResponseHandler(alarmActivity,true) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.log(TAG, "onFailure response--->"+responseString);
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.log(TAG, "onSuccess response--->"+responseString);
                        super.onSuccess(statusCode, headers, responseString);
                        ControlUnitBody resourceBody = ApiClient.getInstance().fromXml(responseString, ControlUnitBody.class);
                        // The root is accepted only with a body status of 200 and non-null params;
                        // otherwise selectedNode stays null.
                        if(null != resourceBody&&null != resourceBody.getParams()&&200 == resourceBody.getStatus()){
                            RootCtrlCenter rootCtrlCenter = resourceBody.getParams();
                            SubResourceNodeBean resourceBean = new SubResourceNodeBean();
                            resourceBean.setId(rootCtrlCenter.getId());
                            resourceBean.setName(rootCtrlCenter.getName());
                            // A non-numeric or null nodeType makes Integer.valueOf throw
                            // NumberFormatException, so the node type falls back to 0.
                            int nodeTypeInt = 0;
                            try{
                                nodeTypeInt = Integer.valueOf(rootCtrlCenter.getNodeType());
                            }catch(NumberFormatException e){
                                Logger.log(TAG, "analyst nodeType error!");
                            }
                            resourceBean.setNodeType(nodeTypeInt);
                            selectedNode = resourceBean;
                        }else{
                            Logger.log(TAG, "resourceBody is null, or not 200");
                        }
                    }
                });
            }

            // For a child load, the click listener set selectedNode before startLoad. For a root
            // load, this uses the bean the root handler above assigns, or null when it was rejected.
            if(null != selectedNode){
                ResourceSearchClient.getInstance().fetchChildNodes(selectedNode.getId(), selectedNode.getNodeType(),
                        7, new ActivityResponseHandler(alarmActivity,true) {

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString,
                                                  Throwable throwable) {
                                Logger.log(TAG, "onFailure response--->"+responseString);
                                super.onFailure(statusCode, headers, responseString, throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                Logger.log(TAG, "onSuccess response--->"+responseString);
                                super.onSuccess(statusCode, headers, responseString);
                                // Cleared before parsing, so the list holds either this response's
                                // nodes or nothing.
                                nodes.clear();
                                SubResourceBody subResourceBody = ApiClient.getInstance().fromXml(responseString, SubResourceBody.class);
                                // Nodes are kept only with status 200, non-null params and a
                                // non-empty node list; anything else leaves the list empty and
                                // showNodes sees no results.
                                if(null != subResourceBody&&null != subResourceBody.getParams()&&200 == subResourceBody.getStatus()){
                                    SubResourceParam subResourceParam = subResourceBody.getParams();
                                    if(null != subResourceParam
                                            &&null != subResourceParam.getNodeList()
                                            &&0!=subResourceParam.getNodeList().size()){
                                        nodes.addAll(subResourceParam.getNodeList());
                                    }else{
                                        Logger.log(TAG, "subResourceParam/node is null, or empty");
                                    }
                                }else{
                                    Logger.log(TAG, "subResourceBody is null, or not 200");
                                }
                            }
                        });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground returns; the Void result carries nothing.
            showNodes(result);
        }


        protected void showNodes(Void result) {
            // Builds tree nodes when a bean is set and children arrived, or when a selection is
            // pending even with zero children; otherwise the empty tip is shown, at most once,
            // because showEmptyTip is never set back to true.
            if((null!=selectedNode&&0!=nodes.size())||pendingSelect){
                showEmptyTip = false;
                emptyTipView.setVisibility(View.GONE);
                int size = nodes.size();
                List<TreeNode> allNodes = new ArrayList<TreeNode>();
                for(int i=0;i<size;i++){
                    // Each bean gets an AlarmTreeNodeAdapter view holder and the shared click
                    // listener, so clicking it selects it and loads its own children.
                    TreeNode node = new TreeNode(nodes.get(i)).setViewHolder(new AlarmTreeNodeAdapter(alarmActivity));
                    node.setClickListener(nodeClickListener);
                    allNodes.add(node);
                }
                // This local TreeNode hides the bean field: the target is the root holder for root
                // loads, else the clicked parent.
                TreeNode selectedNode = null;
                if(null == parentNode){
                    selectedNode = rootTreeNode;
                }else{
                    selectedNode = parentNode;
                }
                // During a pull refresh the old children are replaced; a child load appends to
                // what is already there.
                if(refreshView.isRefreshing()){
                    selectedNode.clearChildren();
                }
                selectedNode.addChildren(allNodes);
                treeView.expandNode(selectedNode);
            }else if(showEmptyTip){
                emptyTipView.setVisibility(View.VISIBLE);
                showEmptyTip = false;
            }

            if(refreshView.isRefreshing()){
                refreshView.onRefreshComplete();
            }

            // While onPostExecute runs, the task's status is still RUNNING, so the field is
            // cleared here to let the simulated click below start the next load through startLoad.
            loadTask.cancel(true);
            loadTask = null;

            // On the first load, or after a refresh, the first root child is clicked, which
            // selects it and loads its children, and its name becomes the only navigation item.
            if(firstLoad){
                firstLoad = false;
                List<TreeNode> childNodes = rootTreeNode.getChildren();
                if(null != childNodes&&childNodes.size()>0){
                    //默认展开第一个资源节点
                    TreeNode firstNode = childNodes.get(0);
                    TreeNode.BaseNodeViewHolder adp = firstNode.getViewHolder();
                    adp.getView().performClick();

                    // Returning here skips the pendingSelect handling and the progress dismissal
                    // below.
                    if(0 == nodes.size()){
                        return ;
                    }
                    ArrayList<String> navigationList = new ArrayList<String>();
                    navigationList.add(nodes.get(0).getName());
                    alarmActivity.setNavigationItems(navigationList);
                }
            }

            // Completes a selectChildAt call whose children had to be loaded first: the flag is
            // consumed and the listener is told with showReal false.
            if(pendingSelect){
                pendingSelect = false;
                if(null != resourceListener){
                    resourceListener.onResourceSelected(treeView.getSelectedNode(), updateNames(treeView.getSelectedNode().getNames()),false);
                }
            }
            // Closes the dialog opened in onPreExecute for child loads.
            ProgressDialogUtil.dismissProgress();
        }

    }


    /**
     * Bundle key for the tree's saved state string.
     */
    private final static String STATE_STORE_DATA = "STATE_STORE_DATA";
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume called");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.log(TAG, "onAttach called");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialized tree state, read back in onCreateView when the fragment is recreated.
        outState.putString(STATE_STORE_DATA, treeView.getSaveState());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    /**
     * 树节点点击事件监听器，处理节点的选中和子节点的加载
     */
    private final TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {

        // Ignores values that are not SubResourceNodeBean; otherwise stores the bean for the next
        // load, moves the check mark when the node changes, and either loads its children or, when
        // they are already loaded, reports a pending programmatic selection.
        @Override
        public void onClick(TreeNode treeNode, Object value, boolean hasLoad) {
            if(value instanceof SubResourceNodeBean){
                SubResourceNodeBean bean = (SubResourceNodeBean)value;
                selectedNode = bean;
                TreeNode item = treeView.getSelectedNode();
                if(item != treeNode){
                    //取消之前选择的checkBox
                    if(null != item){
                        CheckBox checkbox = ((AlarmTreeNodeAdapter)item.getViewHolder()).getCheckBox();
                        checkbox.setChecked(false);
                    }
                    CheckBox checkbox = ((AlarmTreeNodeAdapter)treeNode.getViewHolder()).getCheckBox();
                    checkbox.setChecked(true);
                }
                treeView.setSelectedNode(treeNode);

                //子节点未加载时加载子节点
                if(!hasLoad){
                    // If another load is running, startLoad drops this one while the selection has
                    // still changed.
                    startLoad(treeNode);
                }else{
                    //通过子节点选择资源
                    if(pendingSelect){
                        pendingSelect = false;
                        if(null != resourceListener){
                            resourceListener.onResourceSelected(treeView.getSelectedNode(), updateNames(treeView.getSelectedNode().getNames()),false);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The bottom button reports the selected node with showReal true, or asks the user to
        // choose a control area when nothing is selected.
        switch(v.getId()){
            case R.id.alarm_res_bottom_btn:
                TreeNode item = treeView.getSelectedNode();
                if(null == item){
                    ToastUtil.showShortToast(alarmActivity, R.string.choose_ctrl_area);
                }else if(null != resourceListener){
                    resourceListener.onResourceSelected(item, updateNames(item.getNames()),true);
                }
                break;
        }
    }

    /**
     * While no listener is set, selections are checked in the tree but not reported.
     */
    public void setResourceListener(ResourceSelectListener resourceListener) {
        this.resourceListener = resourceListener;
    }

    /**
     * showReal is true only from the bottom button and false for selections made through
     * selectChildAt; the names list is the shared selectedNames instance.
     */
    public interface ResourceSelectListener{
        void onResourceSelected(TreeNode node,ArrayList<String> selectedNames,boolean showReal);
    }

}
