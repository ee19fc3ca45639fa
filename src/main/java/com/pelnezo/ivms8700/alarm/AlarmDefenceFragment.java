/*
 * Shows the alarm areas and defence zones below one parent resource node, and lets the user arm or
 * disarm a zone. The parent node arrives through the fragment arguments set by newInstance. A
 * pull-down or the first automatic load starts AreaLoadTask and DefenceLoadTask, whose response
 * handlers refill areaNodes and defenceItems, the lists behind the two adapters. Tapping a zone
 * queries its subsystem state and, if allowed, opens a DefenceControlDialog; its arm or disarm
 * callback sends a control request, and the outcome goes as a Message to handler, which updates
 * the zone kept in selectedDefence. Tapping an area hands its position to the hosting
 * AlarmMainActivity.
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
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.adapter.DefenceAdapter;
import com.pelnezo.ivms8700.alarm.adapter.SubResourceAdapter;
import com.pelnezo.ivms8700.alarm.api.AlarmApi;
import com.pelnezo.ivms8700.alarm.bean.AlarmCtrlResponse;
import com.pelnezo.ivms8700.alarm.bean.DefenceResponse;
import com.pelnezo.ivms8700.alarm.bean.SubSystemAndDefenceBean;
import com.pelnezo.ivms8700.alarm.bean.SubSystemStateResponse;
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
import com.pelnezo.ivms8700.widget.NoScrollListView;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;

public class AlarmDefenceFragment extends Fragment {
    private static final String TAG = AlarmDefenceFragment.class.getSimpleName();

    private PullToRefreshScrollView refreshView;

    private NoScrollListView areaListView;

    private NoScrollListView defenceListView;

    private AreaLoadTask areaLoadTask;

    private DefenceLoadTask defenceLoadTask;

    private AlarmMainActivity activity;

    private SubResourceNodeBean parentNode;

    /**
     * Backing list for areaAdapter, created once and then only cleared and refilled in place, so
     * the adapter is always given this same list object.
     */
    private ArrayList<SubResourceNodeBean> areaNodes = new ArrayList<>();

    /**
     * Backing list for defenceAdapter, refilled in place by DefenceLoadTask; item click positions
     * index straight into it.
     */
    private ArrayList<SubSystemAndDefenceBean> defenceItems = new ArrayList<>();

    private SubResourceAdapter areaAdapter;

    private DefenceAdapter defenceAdapter;

    /**
     * Zone whose control dialog was opened last; handler writes the new state into it on a
     * successful control, so showCtrlDialog must have run before any control reply arrives.
     */
    private SubSystemAndDefenceBean selectedDefence;

    /**
     * Maps the dialog's buttons to control requests: arm sends state 2 and disarm sends state 1 to
     * ctrlDefence, while bypass, unbypass and clear do nothing here.
     */
    private final DefenceControlDialog.DefenceControlListener defenceCtrlListener =
            new DefenceControlDialog.DefenceControlListener() {

        @Override
        public void onArm(String zoneCode) {
            ctrlDefence(zoneCode, 2);
        }

        @Override
        public void onDisarm(String zoneCode) {
            ctrlDefence(zoneCode, 1);
        }

        @Override
        public void onBypass(String zoneCode) {}

        @Override
        public void onUnbypass(String zoneCode) {}

        @Override
        public void onClear(String zoneCode) {}
    };

    /**
     * Packs the parent node as a Serializable under KEY_FATHER_DATA; onCreateView reads it back
     * under the same key and throws if it is null, so the fragment should be created through this
     * method.
     */
    public static AlarmDefenceFragment newInstance(
            SubResourceNodeBean parentNode) {
        AlarmDefenceFragment fragment = new AlarmDefenceFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_FATHER_DATA", parentNode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts a fresh task unless the current one is still RUNNING, so repeated pulls during a load
     * don't stack tasks; a new AsyncTask instance is made each time because a task can be executed
     * only once.
     */
    private void startAreaLoad() {
        if (null == areaLoadTask ||
                AsyncTask.Status.RUNNING != areaLoadTask.getStatus()) {
            areaLoadTask = new AreaLoadTask();
            areaLoadTask.execute();
        }
    }

    /**
     * Same guard as startAreaLoad, applied to the defence list task.
     */
    private void startDefenceLoad() {
        if (defenceLoadTask == null ||
                AsyncTask.Status.RUNNING != defenceLoadTask.getStatus()) {
            defenceLoadTask = new DefenceLoadTask();
            defenceLoadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView called");
        refreshView = (PullToRefreshScrollView) inflater.inflate(
                R.layout.layout_alarm_area_fragment,
                container, false);
        // The cast ties this fragment to AlarmMainActivity, whose area-select listener the area
        // list uses in initLists.
        activity = (AlarmMainActivity) getActivity();
        parentNode = (SubResourceNodeBean) getArguments().getSerializable("KEY_FATHER_DATA");
        if (null == parentNode) {
            throw new RuntimeException("father SubResourceNodeBean data must be not null!");
        }
        initRefresh();
        initLists();
        return refreshView;
    }

    private void initRefresh() {
        // Pulling down or the first automatic load reloads both lists.
        refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                startAreaLoad();
                startDefenceLoad();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

        });
        refreshView.setFirstAutoLoadListener(new com.handmark.pulltorefresh.library.a() {

            @Override
            public void a() {
                startAreaLoad();
                startDefenceLoad();
            }
        });
    }

    private void initLists() {
        areaListView = (NoScrollListView) refreshView.findViewById(R.id.list_area);
        defenceListView = (NoScrollListView) refreshView.findViewById(R.id.list_defence);
        areaAdapter = new SubResourceAdapter(activity, areaNodes);
        defenceAdapter = new DefenceAdapter(activity, defenceItems);
        areaListView.setAdapter(areaAdapter);
        defenceListView.setAdapter(defenceAdapter);
        // Area taps open nothing here; the position goes to the activity's listener, which selects
        // the child at that index in AlarmResourceFragment.
        areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity.getAreaSelectListener() != null) {
                    activity.getAreaSelectListener().onAreaSelected(position);
                }
            }
        });
        defenceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A zone whose getResControl() is 0 only gets a no-permission toast; any other
                // value goes on to the state query that comes before the control dialog.
                if (defenceItems.get(position).getResControl() == 0) {
                    ToastUtil.showShortToast(activity, R.string.no_permission);
                } else {
                    queryDefenceState(defenceItems.get(position));
                }
            }
        });
    }

    /**
     * Asks for the zone's subsystem detail and parses the reply as JSON into
     * SubSystemStateResponse; the progress dialog shown first is dismissed in both the failure and
     * the success callback.
     */
    private void queryDefenceState(final SubSystemAndDefenceBean item) {
        ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
        AlarmApi.getInstance().getSubSystemDetail(item.getSubsystemSysCode(),
                new ActivityResponseHandler(activity, true) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String response, Throwable error) {
                        super.onFailure(statusCode, headers, response, error);
                        Logger.debug(TAG, "getStatusBySyscode,onFailure-->" + response);
                        ProgressDialogUtil.dismissProgress();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String response) {
                        super.onSuccess(statusCode, headers, response);
                        ProgressDialogUtil.dismissProgress();
                        Logger.debug(TAG, "getStatusBySyscode,onSuccess-->" + response);
                        SubSystemStateResponse controlResponse;
                        Type resultType;
                        try {
                            resultType = new TypeToken<SubSystemStateResponse>() {
                            }.getType();
                            // A malformed body makes Gson throw; the catch turns that into null so
                            // the branches below show a connection-error toast instead of
                            // crashing.
                            controlResponse = new Gson().fromJson(response,
                                    resultType);
                        } catch (Exception e) {
                            Logger.debug(TAG, e.getMessage());
                            e.printStackTrace();
                            controlResponse = null;
                        }
                        // Three outcomes: with params present, a state of 1 shows
                        // alarm_ctrl_defence_unable and any other state opens the dialog with 2;
                        // with params missing the server's description is shown; with no parsed
                        // reply serverWrokConnectError is shown.
                        if (controlResponse!= null &&
                                controlResponse.getParams() != null) {
                            if (1 == controlResponse.getParams().getState()) {
                                ToastUtil.showShortToast(activity,
                                        R.string.alarm_ctrl_defence_unable);
                            } else {
                                showCtrlDialog(item, 2);
                            }
                        } else if (controlResponse != null) {
                            ToastUtil.showShortToast(activity, controlResponse.getDescription());
                        } else {
                            ToastUtil.showShortToast(activity, R.string.serverWrokConnectError);
                        }
                    }
                });
    }

    private void showCtrlDialog(SubSystemAndDefenceBean item,
                                int state) {
        DefenceControlDialog dialog = new DefenceControlDialog(activity, state, item);
        // The listener is attached before show, so the dialog's button callbacks reach
        // ctrlDefence.
        dialog.setDefenceControlListener(defenceCtrlListener);
        dialog.show();
        // Kept for handler, which applies the control result to this item.
        this.selectedDefence = item;
    }

    /**
     * Sends the control request for one zone and reports through handler. The Message is obtained
     * up front so both callbacks fill the same object: what 19 with the new state in arg2 on
     * success, what 20 with the text in obj otherwise.
     */
    private void ctrlDefence(String zoneCode, int state) {
        ProgressDialogUtil.showProgress(activity, R.string.dialog_loading);
        final Message message = handler.obtainMessage();
        AlarmApi.getInstance().controlZone(zoneCode, state, new ActivityResponseHandler(activity, true) {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String response, Throwable error) {
                super.onFailure(statusCode, headers, response, error);
                Logger.debug(TAG, "ctrlSubSystemDefence: onFailure response--->" + response);
                message.what = 20;
                ProgressDialogUtil.dismissProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String response) {
                Logger.debug(TAG, "onSuccess response--->" + response);
                super.onSuccess(statusCode, headers, response);
                // A body containing the literal <Status>206</Status> is neither parsed nor
                // reported here; every other body is parsed as JSON.
                if (!response.contains("<Status>206</Status>")) {

                    AlarmCtrlResponse operationResponse;
                    Type resultType;
                    try {
                        resultType = new TypeToken<AlarmCtrlResponse>() {
                        }.getType();
                        operationResponse = new Gson().fromJson(response,
                                resultType);
                    } catch (Exception e) {
                        Logger.debug(TAG, e.getMessage());
                        e.printStackTrace();
                        operationResponse = null;
                    }
                    String msg = getResources().getString(R.string.alarm_ctrl_success);
                    // Success needs both a parsed reply and a status of 200; anything else,
                    // including a parse failure, takes the what 20 path.
                    if (operationResponse != null && 200 == operationResponse.getStatus()) {
                        message.what = 19;
                        int newState = operationResponse.getParams().getState();
                        // swap the returned state code before storing it
                        if (2 == newState) {
                            newState = 1;
                        } else if (1 == newState){
                            newState = 2;
                        }
                        // Example: a reply with state 2 stores 1 in arg2, a reply with 1 stores 2,
                        // and any other value passes through unchanged.
                        message.arg2 = newState;
                    } else {
                        message.what = 20;
                        // The failure text prefers the server's non-empty description and falls
                        // back to alarm_ctrl_failure.
                        if (operationResponse != null && !TextUtils.isEmpty(operationResponse.getDescription())) {
                            msg = operationResponse.getDescription();
                        } else {
                            msg = getResources().getString(R.string.alarm_ctrl_failure);
                        }
                    }
                    // Set on both paths, but only the what 20 case reads obj; the success case
                    // shows its own string resource.
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
     * that creates the fragment; it dismisses the progress dialog first for every message,
     * whatever its code.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ProgressDialogUtil.dismissProgress();
            switch (msg.what) {
                // control succeeded
                case 19:
                    // Stores the swapped state from arg2 on the zone last opened in the dialog and
                    // redraws the list so the adapter shows it.
                    selectedDefence.setState(msg.arg2);
                    defenceAdapter.notifyDataSetChanged();
                    defenceListView.setEmptyView(refreshView.findViewById(R.id.view_list_defence_empty));
                    ToastUtil.showShortToast(activity, R.string.alarm_ctrl_success);
                    break;
                // control failed
                case 20:
                    // The empty view is attached on both outcomes, so an empty zone list shows the
                    // placeholder after any control attempt.
                    defenceListView.setEmptyView(refreshView.findViewById(R.id.view_list_defence_empty));
                    ToastUtil.showShortToast(activity, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loads the child nodes of parentNode into areaNodes; loadAreas only issues the request call,
     * and its response handler does the list update.
     */
    private class AreaLoadTask extends AsyncTask<Void, Void, Void> {

        AreaLoadTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadAreas(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onAreasLoaded(result);
        }


        protected Void loadAreas(Void [] params) {
            // Requests children by the parent's id and node type, with 7 passed as it stands; the
            // reply is XML, parsed by ApiClient into SubResourceBody.
            ResourceSearchClient.getInstance().fetchChildNodes(parentNode.getId(),
                    parentNode.getNodeType(), 7, new ActivityResponseHandler(activity, true) {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String response, Throwable error) {
                            Logger.debug(TAG, "onFailure response--->" + response);
                            super.onFailure(statusCode, headers, response, error);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String response) {
                            Logger.debug(TAG, "onSuccess response--->" + response);
                            super.onSuccess(statusCode, headers, response);
                            SubResourceBody subResourceBody = (SubResourceBody)
                                    ApiClient.getInstance().fromXml(response, SubResourceBody.class);
                            // The list is replaced only when the status is 200 and the node list
                            // is non-empty; an empty or failed reply leaves the previous areas
                            // shown.
                            if (subResourceBody != null &&
                                    subResourceBody.getParams() != null &&
                                    subResourceBody.getStatus() == 200) {
                                SubResourceParam param =
                                        subResourceBody.getParams();
                                if (param != null &&
                                        param.getNodeList() != null &&
                                        param.getNodeList().size() != 0) {
                                    areaNodes.clear();
                                    areaNodes.addAll(param.getNodeList());
                                } else {
                                    Logger.debug(TAG, "subResourceParam/node is null," +
                                            " or empty");
                                }
                            } else {
                                Logger.debug(TAG, "subResourceBody is null, or not 200");
                            }
                        }
                    });
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground: redraws the list, drops the task reference
         * so startAreaLoad builds a new one next time, and ends the pull-to-refresh indicator if
         * it is still showing.
         */
        protected void onAreasLoaded(Void result) {
            areaAdapter.notifyDataSetChanged();
            areaLoadTask.cancel(true);
            areaLoadTask = null;
            if (refreshView.isRefreshing()) {
                refreshView.onRefreshComplete();
            }
        }
    }


    /**
     * Loads the subsystems and zones of parentNode's region into defenceItems; onPreExecute turns
     * the refresh indicator on, so a load started by code shows the same spinner as a pull.
     */
    private class DefenceLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshView.setRefreshing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadDefences(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDefencesLoaded(result);
        }

        protected Void loadDefences(Void [] params) {
            // The region is identified by parentNode's id alone; the reply is JSON, parsed with
            // Gson into DefenceResponse.
            AlarmApi.getInstance().getSubSystemsByRegion(parentNode.getId(),
                    new ActivityResponseHandler(activity, true) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String response, Throwable error) {
                            Logger.debug(TAG, "onFailure response--->" + response);
                            super.onFailure(statusCode, headers, response, error);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              String response) {
                            Logger.debug(TAG, "onSuccess response--->" + response);
                            super.onSuccess(statusCode, headers, response);
                            DefenceResponse defenceResponse;
                            Type responseType;
                            try {
                                responseType = new TypeToken<DefenceResponse>() {
                                }.getType();
                                defenceResponse = new Gson().fromJson(response,
                                        responseType);
                            } catch (Exception e) {
                                Logger.debug(TAG, e.getMessage());
                                e.printStackTrace();
                                defenceResponse = null;
                            }
                            // As with areas, only a status-200 reply with at least one item
                            // replaces the list; otherwise the old zones stay.
                            if (defenceResponse != null &&
                                    200 == defenceResponse.getStatus()) {
                                ArrayList<SubSystemAndDefenceBean> defenceBeans =
                                        defenceResponse.getParams();
                                if (defenceBeans != null &&
                                        defenceBeans.size() > 0) {
                                    defenceItems.clear();
                                    defenceItems.addAll(defenceBeans);
                                }
                            }
                        }
                    });
            return null;
        }

        /**
         * Both tasks check isRefreshing before ending the indicator, so whichever finishes first
         * ends it and the other skips the call.
         */
        protected void onDefencesLoaded(Void result) {
            if (refreshView.isRefreshing()) {
                refreshView.onRefreshComplete();
            }
            defenceAdapter.notifyDataSetChanged();
            defenceLoadTask.cancel(true);
            defenceLoadTask = null;
        }
    }

    /**
     * The lifecycle overrides below only log; loading is driven by the refresh view, not by
     * resume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume called");
    }

}
