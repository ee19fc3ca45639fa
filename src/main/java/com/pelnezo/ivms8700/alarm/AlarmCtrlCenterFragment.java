/*
 * Drives an alarm control screen inside a pull-to-refresh scroll view, made of two lists under the
 * node passed in the arguments. One is a plain list of child resource nodes; the other is an
 * expandable list of subsystems whose children are defence zones. Two AsyncTasks fetch the
 * resource nodes and successive pages of subsystems, while zones are fetched per subsystem on
 * demand and held in a list parallel to the subsystem list. Tapping a subsystem or a zone opens a
 * DefenceControlDialog whose callbacks send control requests through AlarmApi. Network callbacks
 * post numbered messages to one Handler, which updates the shared lists and beans, refreshes the
 * adapter, shows toasts and always dismisses the progress dialog.
 */
package com.pelnezo.ivms8700.alarm;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.adapter.SubResourceAdapter;
import com.pelnezo.ivms8700.alarm.adapter.SubSystemAdapter;
import com.pelnezo.ivms8700.alarm.api.AlarmApi;
import com.pelnezo.ivms8700.alarm.bean.AlarmCtrlResponse;
import com.pelnezo.ivms8700.alarm.bean.DefenceResponse;
import com.pelnezo.ivms8700.alarm.bean.SubSystemAndDefenceBean;
import com.pelnezo.ivms8700.alarm.bean.SubSystemResponse;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.resource.bean.SubResourceBody;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.resource.bean.SubResourceParam;
import com.pelnezo.ivms8700.resource.newinterface.api.ResourceSearchClient;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.DefenceControlDialog;
import com.pelnezo.ivms8700.widget.NoScrollExpandableListView;
import com.pelnezo.ivms8700.widget.NoScrollListView;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Alarm control center.
 *
 */
public class AlarmCtrlCenterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = AlarmCtrlCenterFragment.class.getSimpleName();

    /**
     * Root view inflated in onCreateView; both lists are found inside it, and its refresh
     * listeners drive all subsystem loading.
     */
    private PullToRefreshScrollView refreshView;

    private NoScrollListView subCtrlListView;

    private NoScrollExpandableListView subSystemListView;

    /**
     * Holds resourceNodes by reference, so that list is changed in place and the adapter notified
     * afterwards.
     */
    private SubResourceAdapter subCtrlAdapter;

    /**
     * Holds subSystems and defences by reference; every change to them must be followed by
     * notifyDataSetChanged on the main thread.
     */
    private SubSystemAdapter subSystemAdapter;

    private AlarmMainActivity activity;

    /**
     * Current resource loader, or null once it has finished; a running task blocks a second load.
     */
    private ResourceLoadTask resourceTask;

    /**
     * Current subsystem page loader, or null once it has finished; a running task blocks a second
     * page request.
     */
    private SubSystemLoadTask subSystemTask;

    /**
     * Parent node read from the arguments; its id scopes both the resource request and the
     * subsystem page requests.
     */
    private SubResourceNodeBean fatherNode;

    private ArrayList<SubResourceNodeBean> resourceNodes = new ArrayList<SubResourceNodeBean>();

    private ArrayList<SubSystemAndDefenceBean> subSystems = new ArrayList<SubSystemAndDefenceBean>();

    /**
     * Parallel to subSystems: index i holds the zones loaded for subsystem i, and stays empty
     * until that group is requested.
     */
    private ArrayList<ArrayList<SubSystemAndDefenceBean>> defences = new ArrayList<ArrayList<SubSystemAndDefenceBean>>();

    /**
     * Total subsystem count reported by the last page, read by the pull-up check to decide whether
     * more pages remain; 0 means no page has arrived yet.
     */
    private int totalCount;

    /**
     * Group whose zones were last requested, or -1; handler case 17 uses it to find the list that
     * was just filled.
     */
    private int expandIndex = -1;

    /**
     * Bean the control dialog was last opened for; handler case 19 writes the new state into it.
     */
    private SubSystemAndDefenceBean pendingBean;

    /**
     * Zone chosen for control, or null when a whole subsystem is being controlled.
     */
    private SubSystemAndDefenceBean selectedDefence;

    /**
     * Group last tapped for subsystem control, or -1; used to reload that group's zones after
     * certain state changes.
     */
    private int ctrlGroupIndex = -1;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 16:
                refreshView.onRefreshComplete();
                break;
            case 17:
                // Acts only when a group was requested; arg1 is 1 when the reply had no zones and
                // 0 when the group's list was just refilled.
                if (expandIndex >= 0) {
                    SubSystemAndDefenceBean bean = subSystems.get(expandIndex);

                    // An empty list here means nothing was stored for the group, so a no-data
                    // toast replaces the state change.
                    if (defences.get(expandIndex).isEmpty()) {
                        ToastUtil.showShortToast(activity, R.string.no_data_tip);
                    } else {
                        // Otherwise the flag follows arg1: a refill passes false, while an empty
                        // reply over a list that still has entries passes true.
                        bean.setToSetExpandState(1 == msg.arg1);
                        subSystemAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 18:
                ToastUtil.showShortToast(activity, R.string.getDataFail);
                break;
            case 19:
                int newState = msg.arg2;

                // For a zone, selectedDefence and pendingBean are the same bean; for a subsystem,
                // selectedDefence is null and only the subsystem bean changes.
                if (selectedDefence != null) {
                    selectedDefence.setState(newState);
                }
                pendingBean.setState(newState);

                // obj holds the Integer operation only on the subsystem path; controlDefence
                // leaves it unset, so this is true only for operation 3 on a subsystem.
                boolean isDisArm = msg.obj instanceof Integer && 3 == (Integer) msg.obj;
                // For operation 3, or a returned state of 2, the alarm zone count is zeroed and
                // the last tapped group's zones are fetched again if that index is still in range;
                // e.g. group 2 with operation 3 sets expandIndex to 2, and the reply later arrives
                // as message 17.
                if (isDisArm || 2 == newState) {
                    pendingBean.setAlarmZoneNum(0);
                    if (null != defences && ctrlGroupIndex >= 0 && ctrlGroupIndex < defences.size()) {
                        expandIndex = ctrlGroupIndex;
                        loadDefences(subSystems.get(ctrlGroupIndex).getSysCode(), ctrlGroupIndex);
                    }
                }
                subSystemAdapter.notifyDataSetChanged();
                ToastUtil.showShortToast(activity, R.string.alarm_ctrl_success);
                break;

            case 20:
                ToastUtil.showShortToast(activity, (String) msg.obj);
                break;
            }
            // Every message ends here, including the refresh-only message 16, so the progress
            // dialog is dismissed whichever branch ran.
            ProgressDialogUtil.dismissProgress();
        }
    };

    /**
     * Stores fatherNode under KEY_FATHER_DATA; onCreateView reads it back and throws if it is
     * absent.
     */
    public static AlarmCtrlCenterFragment newInstance(SubResourceNodeBean fatherNode) {
        AlarmCtrlCenterFragment fragment = new AlarmCtrlCenterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_FATHER_DATA", fatherNode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Maps each dialog button to an operation code: zones get 1 or 2, subsystems get 1, 2 or 3.
     */
    private final DefenceControlDialog.DefenceControlListener defenceListener = new DefenceControlDialog.DefenceControlListener() {

        @Override
        public void onDefenceCtrlTwo(String zoneNumber) {
            controlDefence(zoneNumber, 2);
        }

        @Override
        public void onDefenceCtrlOne(String zoneNumber) {
            controlDefence(zoneNumber, 1);
        }

        @Override
        public void onSubSystemCtrlOne(String sysNumber) {
            controlSubsystem(sysNumber, 1);
        }

        @Override
        public void onSubSystemCtrlTwo(String sysNumber) {
            controlSubsystem(sysNumber, 2);
        }

        @Override
        public void onSubSystemCtrlThree(String sysNumber) {
            controlSubsystem(sysNumber, 3);
        }
    };

    /**
     * Sends a control operation for a subsystem.
     * 
     * @param sysNumber
     *            : sys node code
     * @param operation
     *            : operation code, passed on to the result message
     */
    private void controlSubsystem(final String sysNumber, final int operation) {
        // The progress dialog is dismissed in each callback and again by the handler.
        ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
        // The message is taken before the request and filled by whichever callback runs; only
        // onSuccess sends it.
        final Message msg = handler.obtainMessage();
        AlarmApi.getInstance().controlSubSystem(sysNumber, operation, new ActivityResponseHandler(activity, true) {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log(TAG, "controlSubsystem: onFailure response--->" + responseString);
                msg.what = 20;
                ProgressDialogUtil.dismissProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.log(TAG, "onSuccess response--->" + content);
                super.onSuccess(statusCode, headers, content);
                // A body containing the 206 status element ends handling here, after the dialog is
                // dismissed, with no message sent.
                boolean hasActivityTimeout = content.contains("<Status>206</Status>");
                ProgressDialogUtil.dismissProgress();
                if (hasActivityTimeout) {
                    return;
                } else {
                    AlarmCtrlResponse alarmCtrlResponse = null;
                    try {
                        Type type = new TypeToken<AlarmCtrlResponse>() {
                        }.getType();
                        // A parse failure is logged and leaves alarmCtrlResponse null, which falls
                        // through to the failure branch.
                        alarmCtrlResponse = new Gson().fromJson(content, type);
                    } catch (Exception e) {
                        Logger.log(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    // Success carries the returned state in arg2 and the requested operation in
                    // obj, which handler case 19 checks for 3.
                    if (null != alarmCtrlResponse && 200 == alarmCtrlResponse.getStatus()) {
                        msg.what = 19;
                        msg.arg2 = alarmCtrlResponse.getParams().getState();
                        msg.obj = operation;
                    } else {
                        // Failure shows the server's description when it is non-empty, otherwise
                        // the default failure string.
                        msg.what = 20;
                        String errMsg = getResources().getString(R.string.alarm_ctrl_failure);
                        if (null != alarmCtrlResponse && !TextUtils.isEmpty(alarmCtrlResponse.getDescription())) {
                            errMsg = alarmCtrlResponse.getDescription();
                        }
                        msg.obj = errMsg;
                    }
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Sends a control operation for a defence zone.
     * 
     * @param defenceCode
     * @param rawState
     */
    private void controlDefence(String defenceCode, final int rawState) {
        ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
        // As in controlSubsystem, the message is filled by the callback and sent only from
        // onSuccess.
        final Message msg = handler.obtainMessage();
        AlarmApi.getInstance().controlZone(defenceCode, rawState, new ActivityResponseHandler(activity, true) {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log(TAG, "ctrlSubSystemDefence: onFailure response--->" + responseString);
                msg.what = 20;
                ProgressDialogUtil.dismissProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.log(TAG, "onSuccess response--->" + content);
                super.onSuccess(statusCode, headers, content);
                // Same 206 check as controlSubsystem: no message is posted for such a body.
                boolean hasActivityTimeout = content.contains("<Status>206</Status>");
                ProgressDialogUtil.dismissProgress();
                if (hasActivityTimeout) {
                    return;
                } else {
                    AlarmCtrlResponse alarmCtrlResponse = null;
                    try {
                        Type type = new TypeToken<AlarmCtrlResponse>() {
                        }.getType();
                        alarmCtrlResponse = new Gson().fromJson(content, type);
                    } catch (Exception e) {
                        Logger.log(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    if (null != alarmCtrlResponse && 200 == alarmCtrlResponse.getStatus()) {
                        msg.what = 19;
                        int newState = alarmCtrlResponse.getParams().getState();
                        // states 1 and 2 are swapped for defence zones
                        if (2 == newState) {
                            newState = 1;
                        } else if (1 == newState) {
                            newState = 2;
                        }
                        // For example, a returned state of 2 is stored as 1; obj stays empty on
                        // this path, so case 19 reloads zones only when the stored state is 2.
                        msg.arg2 = newState;
                    } else {
                        msg.what = 20;
                        String errMsg = getResources().getString(R.string.alarm_ctrl_failure);
                        if (null != alarmCtrlResponse && !TextUtils.isEmpty(alarmCtrlResponse.getDescription())) {
                            errMsg = alarmCtrlResponse.getDescription();
                        }
                        msg.obj = errMsg;
                    }
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void loadResourceNodes() {
        // Starts a task only when none exists or the last is not RUNNING; an AsyncTask runs once,
        // so each load needs a fresh instance.
        if (null == resourceTask || AsyncTask.Status.RUNNING != resourceTask.getStatus()) {
            resourceTask = new ResourceLoadTask();
            resourceTask.execute();
        }
    }

    private void loadSubSystems() {
        // Same guard as loadResourceNodes, so overlapping pull gestures cannot request two pages
        // at once.
        if (null == subSystemTask || AsyncTask.Status.RUNNING != subSystemTask.getStatus()) {
            subSystemTask = new SubSystemLoadTask();
            subSystemTask.execute();
        }
    }

    /**
     * Next page number, with ApiConfig.timeoutSeconds as the page size: an empty list gives 1; if
     * that value were 10, 20 held items would give 20/10+1 = 3 and 15 would give 2.
     */
    private int getPageCount() {
        int size = subSystems.size();
        return size > 0 ? size / ApiConfig.timeoutSeconds + 1 : 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView called");

        // The inflated root is the refresh view itself, so it is what the fragment returns.
        refreshView = (PullToRefreshScrollView) inflater.inflate(R.layout.layout_alarm_ctrl_center_fragment, container, false);

        // The host must be an AlarmMainActivity or this cast fails; its area listener is read
        // later on item clicks.
        activity = (AlarmMainActivity) getActivity();

        fatherNode = (SubResourceNodeBean) getArguments().getSerializable("KEY_FATHER_DATA");
        if (null == fatherNode) {
            throw new RuntimeException("father SubResourceNodeBean data must be not null!");
        }

        initRefresh();
        initViews();

        return refreshView;
    }

    /**
     * reset internal state, clear existing data
     */
    private void resetState() {
        // Emptying subSystems makes getPageCount return 1, so the next load restarts at the first
        // page; resourceNodes is left alone because ResourceLoadTask replaces it on success.
        totalCount = 0;
        subSystems.clear();
        defences.clear();
        subSystemAdapter.notifyDataSetChanged();
        // expandIndex and pendingBean refer to entries of the cleared lists, so they are reset
        // with them.
        expandIndex = -1;
        pendingBean = null;
    }

    private void initRefresh() {
        // BOTH enables pull-down for a full reload and pull-up for the next page.
        refreshView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Lists are emptied before loading so the page count restarts and old rows are not
                // mixed with new ones.
                resetState();
                loadResourceNodes();
                loadSubSystems();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                int listSize = subSystems.size();
                // Stops paging when the total is known and either all items are held or the held
                // count is not a whole number of pages; e.g. total 25 with a page size of 10 and
                // 25 held stops, and message 16 ends the animation after 400 ms.
                if (totalCount > 0 && (totalCount == listSize || listSize % ApiConfig.timeoutSeconds != 0)) {
                    handler.sendEmptyMessageDelayed(16, 400);
                } else {
                    loadSubSystems();
                }
            }
        });

        refreshView.setFirstAutoLoadListener(new com.handmark.pulltorefresh.library.a() {

            @Override
            public void a() {
                // Runs the same two loads as pull-down but without resetState, since nothing has
                // been loaded yet.
                loadResourceNodes();
                loadSubSystems();
            }
        });
    }

    private void initViews() {
        subCtrlListView = (NoScrollListView) refreshView.findViewById(R.id.list_sub_ctrl_area);
        subSystemListView = (NoScrollExpandableListView) refreshView.findViewById(R.id.expandable_list_sub_system);

        // resource tree list
        subCtrlAdapter = new SubResourceAdapter(activity, resourceNodes);
        subCtrlListView.setAdapter(subCtrlAdapter);
        subCtrlListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are forwarded by position to the activity, and only when it has an area
                // listener set.
                if (null != activity.getAreaSelectListener()) {
                    activity.getAreaSelectListener().onAreaSelected(position);
                }
            }
        });

        // subsystem list
        subSystemAdapter = new SubSystemAdapter(activity, subSystems, defences);
        subSystemListView.setAdapter(subSystemAdapter);
        subSystemListView.setGroupIndicator(null);
        subSystemListView.setEmptyView(refreshView.findViewById(R.id.view_list_subsystem_empty));
        subSystemListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A subsystem with resControl 0 cannot be controlled, so only a toast is shown.
                if (subSystems.get(groupPosition).getResControl() == 0) {
                    ToastUtil.showShortToast(activity, R.string.no_permission);
                } else {
                    ctrlGroupIndex = groupPosition;
                    selectedDefence = null;
                    // Type 1 opens the subsystem dialog; onChildItemClick uses type 2 for defences.
                    showCtrlDialog(subSystems.get(ctrlGroupIndex), 1);
                }
                // Returning true consumes the click, so header taps never expand or collapse a
                // group; expansion comes from the arrow and expandAllGroups.
                return true;
            }

        });

        subSystemAdapter.setListener(new SubSystemAdapter.OnSubSystemActionListener() {
            @Override
            public void onChildItemClick(int groupPosition, int childPosition) {
                // A zone can be controlled only when both its subsystem and the zone itself have
                // nonzero resControl; a subsystem in state 1 blocks zone control with its own
                // toast.
                if (subSystems.get(groupPosition).getResControl() != 0 && defences.get(groupPosition).get(childPosition).getResControl() != 0) {
                    if (1 == subSystems.get(groupPosition).getState()) {
                        ToastUtil.showShortToast(activity, R.string.alarm_ctrl_defence_unable);
                    } else {
                        // selectedDefence and pendingBean then refer to the same zone bean when
                        // the control result arrives.
                        selectedDefence = defences.get(groupPosition).get(childPosition);
                        showCtrlDialog(selectedDefence, 2);
                    }

                } else {
                    ToastUtil.showShortToast(activity, R.string.no_permission);
                }
            }

            @Override
            public void onArrowClick(ImageView controller, int groupPosition) {
                // The arrow acts as a toggle: a non-empty zone list is cleared and the group
                // flagged, while an empty one starts a fetch for that group.
                ArrayList<SubSystemAndDefenceBean> childDefences = defences.get(groupPosition);
                if (null != childDefences && childDefences.size() > 0) {
                    childDefences.clear();
                    subSystems.get(groupPosition).setToSetExpandState(true);
                    subSystemAdapter.notifyDataSetChanged();
                } else {
                    // expandIndex lets handler case 17 find this group when the reply arrives.
                    expandIndex = groupPosition;
                    loadDefences(subSystems.get(groupPosition).getSysCode(), groupPosition);
                }
            }
        });
    }

    private void showCtrlDialog(SubSystemAndDefenceBean bean, int type) {
        DefenceControlDialog dialog = new DefenceControlDialog(activity, type, bean);
        dialog.setDefenceControlListener(defenceListener);
        dialog.show();
        // pendingBean is set after show, still on the main thread, so it is in place before any
        // dialog button can send a request.
        pendingBean = bean;
    }

    /**
     * 获取单个子系统下防区
     */
    private void loadDefences(final String subSysNumber, final int servingNumber) {
        // servingNumber is the group index whose entry in defences receives the zones;
        // subSysNumber is what is sent to the server.
        ProgressDialogUtil.showProgress(activity, R.string.loading);
        AlarmApi.getInstance().getZonesBySubSystem(subSysNumber, new ActivityResponseHandler(activity, true) {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.log(TAG, "getSubSystemChildDefence:onFailure");
                ProgressDialogUtil.dismissProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String content) {
                Logger.log(TAG, "onSuccess response--->" + content);
                super.onSuccess(statusCode, headers, content);
                // A 206 body ends handling with no message, so the group keeps its current state.
                boolean hasActivityTimeout = content.contains("<Status>206</Status>");
                ProgressDialogUtil.dismissProgress();
                if (hasActivityTimeout) {
                    return;
                } else {
                    DefenceResponse defenceResponse = null;
                    try {
                        Type type = new TypeToken<DefenceResponse>() {
                        }.getType();
                        defenceResponse = new Gson().fromJson(content, type);
                    } catch (Exception e) {
                        Logger.log(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    Message message = handler.obtainMessage();
                    // Both 200 and 201 count as success; an empty zone list sets arg1 to 1 and
                    // keeps the stored list, while a non-empty one replaces that group's list in
                    // place.
                    if (null != defenceResponse && (200 == defenceResponse.getStatus() || 201 == defenceResponse.getStatus())) {
                        ArrayList<SubSystemAndDefenceBean> childList = defenceResponse.getParams();
                        if (null == childList || childList.size() <= 0) {
                            message.arg1 = 1;
                        } else {
                            defences.get(servingNumber).clear();
                            defences.get(servingNumber).addAll(childList);
                            message.arg1 = 0;
                        }
                        message.what = 17;
                    } else {
                        // Any other status, or a parse failure, posts 18, which only shows a
                        // failure toast.
                        message.what = 18;
                        message.arg1 = 1;
                    }
                    handler.sendMessage(message);
                }
            }
        });
    }

    private void expandAllGroups() {
        // Called after each subsystem page, so every group, old and new, is shown expanded.
        int groupCount = subSystems.size();
        for (int i = 0; i < groupCount; i++) {
            subSystemListView.expandGroup(i);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(TAG, "onActivityCreated called");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause called");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume called");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    /**
     * Loads one page of subsystems for fatherNode: pageNo is fixed in onPreExecute from the count
     * already held, and page is set by the response callback only for a 200 reply with a non-empty
     * list.
     */
    private class SubSystemLoadTask extends AsyncTask<Void, Void, Void> {
        int pageNo;

        SubSystemResponse.Params page;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pageNo = getPageCount();
            // The indicator is switched on only for the first page; pull-up pages already show it.
            if (1 == pageNo) {
                refreshView.setRefreshing(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            AlarmApi.getInstance().getSubSystemsPage(fatherNode.getId(), pageNo, new ActivityResponseHandler(activity, true) {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Logger.log(TAG, "onFailure response--->" + responseString);
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    Logger.log(TAG, "onSuccess response--->" + content);
                    super.onSuccess(statusCode, headers, content);
                    SubSystemResponse subSystemResponse = null;
                    try {
                        Type type = new TypeToken<SubSystemResponse>() {
                        }.getType();
                        subSystemResponse = new Gson().fromJson(content, type);
                    } catch (Exception e) {
                        Logger.log(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    // A parse failure or non-200 status leaves page null, so onPostExecute adds
                    // nothing.
                    if (null == subSystemResponse || 200 != subSystemResponse.getStatus()) {
                        return;
                    }

                    SubSystemResponse.Params params = subSystemResponse.getParams();
                    if (null == params || null == params.getList() || params.getList().size() <= 0) {
                        return;
                    }

                    // The lists change in onPostExecute, on the main thread.
                    page = params;
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (null != page) {
                // totalCount is refreshed from every page and read by the pull-up check.
                totalCount = page.getTotal();
                // add subsystem
                subSystems.addAll(page.getList());
                int subSystemListSize = subSystems.size();
                int oldSubSysDefenceListSize = defences.size();

                // Pads defences with empty lists until it has one per subsystem, keeping the lists
                // index-aligned; e.g. going from 10 to 20 subsystems adds lists 10 to 19 and keeps
                // the first ten.
                for (int i = 0; i < subSystemListSize; i++) {
                    if (i >= oldSubSysDefenceListSize) {
                        defences.add(new ArrayList<SubSystemAndDefenceBean>());
                    }
                }
                int newSubSysDefenceListSize = defences.size();
                Logger.log(TAG, "newSubSysDefenceListSize=" + newSubSysDefenceListSize);
            }
            // The indicator is stopped whether or not a page arrived.
            if (refreshView.isRefreshing()) {
                refreshView.onRefreshComplete();
            }
            subSystemAdapter.notifyDataSetChanged();
            expandAllGroups();
            subSystemTask.cancel(true);
            // Clearing the field lets the next loadSubSystems call start a new page.
            subSystemTask = null;
        }

    }

    /**
     * Loads the child resource nodes of fatherNode for the area list, keeping the current nodes
     * when the reply is unusable.
     */
    private class ResourceLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ResourceSearchClient.getInstance().fetchChildNodes(fatherNode.getId(), fatherNode.getNodeType(), 7, new ActivityResponseHandler(activity, true) {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Logger.log(TAG, "onFailure response--->" + responseString);
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    Logger.log(TAG, "onSuccess response--->" + content);
                    super.onSuccess(statusCode, headers, content);
                    // This reply is parsed as XML through ApiClient, unlike the JSON replies
                    // handled by AlarmApi callbacks.
                    SubResourceBody subResourceBody = (SubResourceBody) ApiClient.getInstance().fromXml(content, SubResourceBody.class);
                    // Every check returns early and keeps the current nodes; only a 200 reply with
                    // a non-empty node list replaces them.
                    if (null == subResourceBody || null == subResourceBody.getParams() || subResourceBody.getStatus() != 200) {
                        Logger.log(TAG, "subResourceBody is null, or not 200");
                        return;
                    } else {
                        SubResourceParam subResourceParam = subResourceBody.getParams();
                        if (null == subResourceParam || null == subResourceParam.getNodeList() || subResourceParam.getNodeList().size() == 0) {
                            Logger.log(TAG, "subResourceParam/node is null, or empty");
                            return;
                        }
                        // Clear then addAll keeps the same list object the adapter holds.
                        resourceNodes.clear();
                        resourceNodes.addAll(subResourceParam.getNodeList());
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Notifies the area adapter and clears the task field so a later refresh can start a
            // new load.
            subCtrlAdapter.notifyDataSetChanged();
            resourceTask.cancel(true);
            resourceTask = null;
        }
    }
}
