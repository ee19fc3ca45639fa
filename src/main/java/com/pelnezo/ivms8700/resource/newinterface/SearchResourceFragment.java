/*
 * Runs a keyword search over resources and lists the results in a pull-to-refresh list that loads
 * the next page when pulled from the bottom. Results accumulate in beans, and after each
 * SearchTask the adapter is rebuilt from that whole list. totalCount from the server decides when
 * paging stops. A new search from the button or the keyboard resets beans and totalCount so it
 * starts at page one, emptying the input clears the list, and the row selected in the adapter is
 * what getSelectedNode reports.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.resource.newinterface.api.ResourceSearchClient;
import com.pelnezo.ivms8700.resource.newinterface.bean.SearchResourceResponse;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.Header;

public class SearchResourceFragment extends Fragment implements View.OnClickListener, PreviewResourceFragment.SelectedNodeProvider {

    private static final String TAG = SearchResourceFragment.class.getSimpleName();

    private EditText searchInput;

    private PullToRefreshListView resultList;

    private TextView emptyView;

    private View rootView;

    private ArrayList<SubResourceNodeBean> beans = new ArrayList<SubResourceNodeBean>();

    /**
     * Total reported by the last 200 response, and 0 before that and after a reset. Paging stops
     * once beans.size() reaches it.
     */
    int totalCount;

    private SearchTask searchTask;

    private ResourceTreeAdapter adapter;

    private PreviewPlaybackHomeActivity activity;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 16 only ends the refresh spinner. It is posted 400 ms after a pull when
                // everything is already loaded.
                case 16:
                    resultList.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (PreviewPlaybackHomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.layout_fragment_res_search_list, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        searchInput = (EditText) rootView.findViewById(R.id.et_search_info);
        rootView.findViewById(R.id.iv_search).setOnClickListener(this);
        resultList = (PullToRefreshListView) rootView.findViewById(R.id.search_list);
        emptyView = (TextView) rootView.findViewById(R.id.view_search_list_empty);
        resultList.setEmptyView(emptyView);
        adapter = new ResourceTreeAdapter(activity);
        resultList.setAdapter(adapter);
        ((ListView) resultList.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.log(TAG, "onItemClick,position=" + position);
                // The click position is shifted down by one before it is stored, so position 1 in
                // the ListView maps to adapter item 0.
                SearchResourceFragment.this.adapter.setSelectedPosition(position - 1);
                view.setPressed(true);
            }
        });
        resultList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                int curDataSize = beans.size();
                Logger.log(TAG, "onRefresh,curDataSize=" + curDataSize + ", totalCount=" + totalCount);
                // With totalCount 30 and 30 beans loaded, no request is made and the delayed
                // message closes the spinner. With 20 of 30 loaded, the next page is requested for
                // the current keyword.
                if (totalCount > 0 && totalCount == curDataSize) {
                    handler.sendEmptyMessageDelayed(16, 400);
                } else {
                    String keyword = searchInput.getText().toString();
                    if (!TextUtils.isEmpty(keyword)) {
                        startSearch(keyword);
                    }
                }
            }
        });
        // Only pulling up at the end of the list triggers onRefresh, so a refresh here means
        // loading more.
        resultList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the input resets the data and shows the default empty prompt. Typing
                // non-empty text changes nothing until a search runs.
                if (TextUtils.isEmpty(s)) {
                    beans.clear();
                    totalCount = 0;
                    refreshAdapter();
                    updateEmptyView(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed: the keyboard is hidden when a view has
                // focus, then the search runs. Other actions return false and keep their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (getActivity().getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) searchInput.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    doSearch();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void refreshAdapter() {
        // The adapter is refilled from the whole beans list each time, not just from the newest
        // page.
        adapter.clear();
        adapter.addItems(beans);
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyView(boolean isEmpty) {
        // The text changes only when beans is empty. onTextChanged passes true, which gives
        // search_result_empty_default. A search that leaves beans empty passes false from
        // onPostExecute, which gives search_result_empty.
        if (beans.isEmpty()) {
            emptyView.setText(getResources().getString(isEmpty ? R.string.search_result_empty_default : R.string.search_result_empty));
        }
    }

    private void startSearch(String keyword) {
        // A search requested while one is RUNNING is dropped. A new SearchTask is built each time
        // because an AsyncTask runs only once.
        if (searchTask == null || searchTask.getStatus() != AsyncTask.Status.RUNNING) {
            searchTask = new SearchTask(keyword);
            searchTask.execute();
        }
    }

    private int getPageCount() {
        int listSize = beans.size();
        int pageCount = 1; // 如果数据为空，则先取第一页
        if (listSize > 0) {
            // Uses integer division. If ApiConfig.timeoutSeconds held 20, then 40 loaded beans
            // give page 3, and 45 give page 3 as well.
            pageCount = listSize / ApiConfig.timeoutSeconds + 1;
        }
        return pageCount;
    }

    private class SearchTask extends AsyncTask<Void, Void, Void> {

        private String keyword;

        public SearchTask(String keyword) {
            this.keyword = keyword;
        }

        int pageCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The page is fixed before the request starts. The progress dialog appears only for
            // page 1, since later pages already show the pull spinner.
            pageCount = getPageCount();
            if (1 == pageCount) {
                ProgressDialogUtil.showProgress(getActivity(), R.string.loading);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // onPostExecute reads beans and totalCount as these callbacks leave them, so it relies
            // on the callbacks having run by the time doInBackground returns.
            ResourceSearchClient.getInstance().searchByKeyword(keyword, 1, pageCount, new ActivityResponseHandler(activity, true) {
                @Override
                public void onFailure(int errorCode, Header[] headers, String response, Throwable e) {
                    super.onFailure(errorCode, headers, response, e);
                    Logger.log(TAG, "onFailure called");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.log(TAG, "onSuccess:" + response);
                    SearchResourceResponse bean = null;
                    // A body Gson cannot parse is logged and leaves bean null, so nothing changes.
                    try {
                        Type searchResourceResponseType = new TypeToken<SearchResourceResponse>() {
                        }.getType();
                        bean = new Gson().fromJson(response, searchResourceResponseType);
                    } catch (Exception e) {
                        Logger.log(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                    if (bean != null) {
                        if (200 == bean.getStatus()) {
                            SearchResourceResponse.Params params = bean.getParams();
                            if (params != null) {
                                totalCount = params.getTotal();
                                ArrayList<SubResourceNodeBean> list = params.getList();
                                if (list != null && !list.isEmpty()) {
                                    // Every result is given nodeType 3, the type that
                                    // ResourceTreeFragment treats as a selectable item rather than
                                    // one to expand. The page is then appended to beans, not
                                    // swapped in.
                                    for (SubResourceNodeBean item : list) {
                                        item.setNodeType(3);
                                    }
                                    beans.addAll(list);
                                }
                            }
                        } else if (201 == bean.getStatus()) {
                            beans.clear();
                        }
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after each request and closes both the dialog and the pull
            // spinner, whichever was showing.
            ProgressDialogUtil.dismissProgress();
            resultList.onRefreshComplete();
            refreshAdapter();
            boolean isEmpty = beans.isEmpty();
            updateEmptyView(!isEmpty);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.log(TAG, "setUserVisibleHint=" + isVisibleToUser);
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
            // Cancelling keeps onPostExecute from running for a search still in flight after the
            // fragment is destroyed.
            if (searchTask != null && !searchTask.isCancelled()) {
                searchTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                doSearch();
                break;
            default:
                break;
        }
    }

    private void doSearch() {
        String keyword = searchInput.getText().toString();
        // An empty keyword only shows a toast. Otherwise beans and totalCount are reset first, so
        // getPageCount returns 1 and the search starts over from the first page.
        if (TextUtils.isEmpty(keyword)) {
            ToastUtil.showShortToast(activity, R.string.input_keyword_to_search);
        } else {
            beans.clear();
            totalCount = 0;
            startSearch(keyword);
        }
    }

    public SubResourceNodeBean getCurSelectedBean() {
        int position = adapter.getSelectedPosition();
        Logger.log(TAG, "getCurSelectedBean,position=" + position);
        // A negative selected position returns null; otherwise the adapter's item at that position
        // is the selection.
        return position >= 0 ? (SubResourceNodeBean) adapter.getItem(position) : null;
    }

    @Override
    public SubResourceNodeBean getSelectedNode() {
        return getCurSelectedBean();
    }
}
