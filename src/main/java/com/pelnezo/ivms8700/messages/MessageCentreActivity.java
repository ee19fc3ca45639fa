/*
 * Drives the message list through a presenter. The view asks for pages, and the presenter answers
 * through showMessages for a first page and appendMessages for a later one, or showLoading or
 * showError when a load fails or brings no rows. pageNo is the state these paths share: a first
 * page resets it to 1, and each non-empty later page raises it by one. A receiver registered in
 * onCreate and removed in onDestroy reloads the first page on each push.
 */
package com.pelnezo.ivms8700.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.framework.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.msgnew.MsgDetailHomeActivity;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list: pull down reloads the first page, pull up loads the next; a tap opens the
 * message's detail. A pushed message (msg_noti_refresh) reloads the list.
 */
public class MessageCentreActivity extends BaseActivity implements MessageContract.MessageView {
    /** All message types. */
    private static final int TYPE_ALL = 0;
    /**
     * Rows asked for per page; ResourceSearchClient sends the same ApiConfig value as numPerPage
     * for its paged calls.
     */
    private static final int PAGE_SIZE = ApiConfig.timeoutSeconds;

    private MessageContract.MessagePresenter presenter;
    private PullToRefreshListView listView;
    private View emptyView;
    private final MessageAdapter adapter = new MessageAdapter();
    private int pageNo = 1;

    /**
     * Each push reloads from page 1, and showMessages then replaces every row, so pages fetched by
     * pulling up are dropped.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFirstPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_centre_activity);
        ((TextView) findViewById(R.id.title_title)).setText(R.string.home_model_name_message_8700);
        findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyView = findViewById(R.id.tv_hint);
        listView = (PullToRefreshListView) findViewById(R.id.list_view);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: with pages 1 and 2 shown, pageNo is 2 and this asks for page 3. If page
                // 3 comes back empty, pageNo stays 2, so the next pull asks for page 3 again.
                presenter.loadNextPage(pageNo + 1, PAGE_SIZE, TYPE_ALL, null);
            }
        });
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts any header rows of the refreshable list, so the row is read
                // through the parent rather than from adapter.items. A row that is not a Message,
                // such as a header, is ignored.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Message) {
                    // The detail screen comes back to a new list, so this one closes.
                    Intent intent = new Intent(MessageCentreActivity.this, MsgDetailHomeActivity.class);
                    intent.putExtra("Message", (Message) item);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // The presenter field is set only through setPresenter, so init on the next line relies on
        // this constructor having called it with this view.
        new MessageListPresenter(this, this);
        presenter.init();
        // Registered before the first load; a push arriving meanwhile triggers its own first-page
        // reload.
        registerReceiver(refreshReceiver, new IntentFilter("com.pelnezo.ivms8700.msg_noti_refresh"));
        loadFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so the lock check happens each time the screen
        // comes back.
        PatternLockUtils.showLockIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registerReceiver from onCreate before the activity goes.
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private void loadFirstPage() {
        presenter.loadPage(1, PAGE_SIZE, TYPE_ALL, null);
    }

    @Override
    public void setPresenter(MessageContract.MessagePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showMessages(List<Message> messages) {
        listView.onRefreshComplete();
        // Replaces all rows, so a reload after several pages drops the later ones; the hint shows
        // only when the first page is empty.
        pageNo = 1;
        adapter.items.clear();
        adapter.items.addAll(messages);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void appendMessages(List<Message> messages) {
        listView.onRefreshComplete();
        // An empty later page changes nothing, pageNo included, and the hint stays as it was.
        if (!messages.isEmpty()) {
            pageNo++;
            adapter.items.addAll(messages);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        listView.onRefreshComplete();
        // Rows already shown stay; only the toast reports the failed load.
        ToastUtil.showShortToast(this, R.string.getDataErr);
    }

    @Override
    public void showError() {
        listView.onRefreshComplete();
        // With nothing loaded the empty hint shows; with rows on screen they stay and a toast says
        // no data came.
        if (adapter.items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            ToastUtil.showShortToast(this, R.string.no_data_tip);
        }
    }

    /** Rows: name, time, type and whether the message is handled. */
    private class MessageAdapter extends BaseAdapter {
        final List<Message> items = new ArrayList<Message>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is given. A recycled row gets all four texts set
            // again, so nothing from its last message remains.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.msg_comment_list_item, parent, false);
            }
            // State 1 shows as handled; any other value, 0 included, shows as not handled.
            Message message = items.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(message.getName());
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(message.getCreateTime());
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(message.getSubTypeDescribe());
            ((TextView) convertView.findViewById(R.id.tv_mark)).setText(
                    message.getState() == 1 ? R.string.msg_comment_done : R.string.msg_state_un);
            return convertView;
        }
    }
}
