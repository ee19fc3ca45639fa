/*
 * Shows the replies to one message in a pull-to-refresh list. The message comes from the
 * serialized "Message" extra of the launching or new intent. Each intent, each pull and each
 * "msg_new_detail_refresh" broadcast starts a LoadCommentsTask. That task asks MessageApi for up
 * to 100 replies, parses the "Params" JSON with Gson and replaces the contents of the shared
 * comments list the adapter shows. After each load it broadcasts the comment count as
 * "msg_new_comments_refresh". The receiver is registered in onCreate, and in onDestroy it is
 * unregistered and the running load is cancelled.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.messages.MessageApi;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.bean.MsgComment;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息评论列表页面
 */
public class MsgCommentListActivity extends BaseActivity {
	private final String logTag = MsgCommentListActivity.class.getSimpleName();

	/**
	 * Page number sent with each request; it starts at 1 and the pull handler resets it to 1, and
	 * nothing in this class sets any other value.
	 */
	private int page = 1;
	private PullToRefreshListView listView;
	private View emptyView;

	/**
	 * The same list instance is handed to the adapter in initViews, so showComments clears and
	 * refills it in place for the adapter to see the new rows.
	 */
	private List<MsgComment> comments;
	private MsgCommentAdapter adapter;
	private Message message;
	private boolean fromPushService = false;
	private MessageApi messageManager;
	/**
	 * The most recently started load; loadComments checks its status so two loads never run at
	 * once.
	 */
	private LoadCommentsTask loadTask;
	private RefreshReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_comment_list_activity);

		// Adapter and list must exist before initViews, which binds the list to the adapter and
		// the adapter to the view.
		adapter = new MsgCommentAdapter(this);
		comments = new ArrayList<MsgComment>();
		messageManager = MessageApi.getInstance();
		receiver = new RefreshReceiver();

		initViews();

		fromPushService = getIntent().getBooleanExtra("is_from_push_service", false);
		// handleIntent starts the first load, so the views must already be set up at this point.
		handleIntent(getIntent());

		// Reloads whenever the detail host reports a successful mark or comment through this
		// action.
		if (receiver != null) {
			registerReceiver(receiver, new IntentFilter("com.pelnezo.ivms8700.msg_new_detail_refresh"));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void initViews() {
		listView = (PullToRefreshListView) findViewById(R.id.list_view);
		emptyView = findViewById(R.id.tv_hint);

		adapter.setComments(comments);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull always reloads from the first page.
				page = 1;

				loadComments();
			}
		});
	}

	/**
	 * A null intent does nothing; a missing "Message" extra becomes an empty Message so that
	 * message.getID() in fetchComments still has an object to read.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			message = (Message) intent.getSerializableExtra("Message");
			if (message == null) {
				message = new Message();
			}

			loadComments();
		}
	}

	/**
	 * A request made while a load is RUNNING is dropped, not queued; a finished or cancelled task
	 * is replaced by a new one.
	 */
	private void loadComments() {
		if (loadTask == null || (AsyncTask.Status.RUNNING != loadTask.getStatus())) {
			loadTask = new LoadCommentsTask();
			loadTask.execute();
		}
	}

	private void cancelLoading() {
		if (loadTask != null) {
			// Clearing the reference after cancel(true) lets the next loadComments start a new
			// task.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		cancelLoading();

		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onBackPressed() {
		 // Opens the message centre and finishes; super.onBackPressed then runs its normal
		 // handling on the finishing activity.
		 returnToCentre();
		 super.onBackPressed();
	}

	public void returnToCentre() {
		Intent intent = new Intent(MsgCommentListActivity.this, MessageCentreActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * doInBackground hands the results field to onPostExecute, which runs on the UI thread and
	 * copies it into the activity's list.
	 */
	class LoadCommentsTask extends AsyncTask<Void, Void, List<MsgComment>> {
		private List<MsgComment> results = new ArrayList<MsgComment>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<MsgComment> doInBackground(Void... params) {
			fetchComments(params);

			return results;
		}

		/**
		 * Asks for the reply page given by page, with a page size of 100 and the message ID as a
		 * string. On success a non-blank "Params" replaces results with a Gson-parsed LinkedList.
		 * A blank "Params" leaves results as they were, and a JSONException is only logged.
		 */
		protected List<MsgComment> fetchComments(Void... params) {
			messageManager.getReplies("" + message.getID(), page, 100,
					new ActivityResponseHandler(MsgCommentListActivity.this) {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String content) {
							Logger.info(logTag, "GetMsgCommentListTask: onSuccess" + content);
							super.onSuccess(statusCode, headers, content);

							try {
								JSONObject data = new JSONObject(content);
								String paramsString = data.optString("Params", "");

								if (!Md5Util.isBlank(paramsString)) {
									Type commentsType = new TypeToken<LinkedList<MsgComment>>() {
									}.getType();
									Gson gson = new Gson();

									results.clear();
									results = gson.fromJson(paramsString,
											commentsType);
								}
							} catch (JSONException e) {
								e.printStackTrace();

								Logger.e(logTag,
										"GetMsgCommentListTask: onFail" + e.getMessage());
							}
						}
					});

			return results;
		}

		@Override
		protected void onPostExecute(List<MsgComment> results) {
			showComments(results);
		}

		protected void showComments(List<MsgComment> results) {
			super.onPostExecute(results);

			// Stops the pull-to-refresh indicator whether or not any rows came back.
			listView.onRefreshComplete();

			if (MsgCommentListActivity.this.comments == null) {
				MsgCommentListActivity.this.comments = new ArrayList<MsgComment>();
			} else {
				MsgCommentListActivity.this.comments.clear();
			}

			MsgCommentListActivity.this.comments.addAll(results);
			adapter.notifyDataSetChanged();

			// The count goes out with every load; for example, 3 loaded replies send CommentsSum
			// 3, which MsgDetailHomeActivity shows on its comments tab.
			Intent intent = new Intent("com.pelnezo.ivms8700.msg_new_comments_refresh");
			intent.putExtra("CommentsSum", MsgCommentListActivity.this.comments.size());
			MsgCommentListActivity.this.sendBroadcast(intent);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is checked again here even though the filter only admits this one action.
			if (action != null && true == action.equals("com.pelnezo.ivms8700.msg_new_detail_refresh")) {
				loadComments();
			}
		}
	}
}
