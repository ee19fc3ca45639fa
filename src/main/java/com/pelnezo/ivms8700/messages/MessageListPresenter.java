/*
 * Loads message lists for a MessageContract.MessageView on a background AsyncTask and hands the
 * result to the view. Each load picks its request by protocol version. Version 2.3 and later
 * always uses the paged log list; older servers use a keyword search for the first load and the
 * history-after-id request for later ones. All three response handlers clear and refill the one
 * shared messages list, which doLoad then returns. Errors and empty results are reported through
 * the UI thread, and lastMsgId carries the last loaded id from one load to the next.
 */
package com.pelnezo.ivms8700.messages;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.framework.base.BaseActivity;
import com.pelnezo.ivms8700.config.ApiConfig;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.http.ApiClient;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.bean.MsgListBody;
import com.pelnezo.ivms8700.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MessageListPresenter implements MessageContract.MessagePresenter {

	private final String tag = this.getClass().getSimpleName();
	private MessageContract.MessageView view;
	private BaseActivity activity;
	/**
	 * Shared by every load and handler. The view receives this very list object, so the next load
	 * clears and refills what it was given.
	 */
	private List<Message> messages = new ArrayList<Message>();
	private String lastMsgId = "1";

	public MessageListPresenter(@NonNull MessageContract.MessageView view, BaseActivity activity) {
		super();
		this.activity = new WeakReference<BaseActivity>(activity).get();
		this.view = view;
		// Registers this presenter with the view before any load can start.
		this.view.setPresenter(this);
	}

	@Override
	public void init() {
	}

	@Override
	public void loadPage(int pageNo, int numPerPage, int type, String keyword) {
		// First load: the result replaces the view's list.
		new MessageLoadTask(pageNo, numPerPage, type, keyword, MessageLoadTask.LOAD_MODE_1ST).execute();
	}

	@Override
	public void loadNextPage(int pageNo, int numPerPage, int type, String keyword) {
		// Next page: the result is appended to the view's list.
		new MessageLoadTask(pageNo, numPerPage, type, keyword, MessageLoadTask.LOAD_MODE_NEXT_PAGE).execute();
	}

	private void requestPage(int type, int pageNo, String keyword, int numPerPage) {
		MessageApi.getInstance().getMessagePage(type, pageNo, keyword, numPerPage,
				new ActivityResponseHandler(activity, true) {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String response) {
						super.onSuccess(statusCode, headers, response);
						Logger.log(tag, "onSuccess response--->" + response);
						// The paged request asks for XML, so the body is parsed as XML. A non-200
						// status or an unparsable body reports an error; a 200 with no messages
						// reports empty.
						MsgListBody msgListBody = (MsgListBody) ApiClient.getInstance().fromXml(response,
								MsgListBody.class);
						// The list is cleared before the status check, so a failed or empty
						// response leaves no stale messages to be returned.
						messages.clear();
						if (msgListBody != null && msgListBody.getStatus() == 200) {
							if (msgListBody.getParams() != null && msgListBody.getParams().getMessage().size() > 0) {
								messages.addAll(msgListBody.getParams().getMessage());
							} else {
								notifyEmpty();
							}
						} else {
							notifyError();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						notifyError();
					}
				});
	}

	private void searchMessages(int type, String keyword) {
		MessageApi.getInstance().getMessages(type, keyword, new ActivityResponseHandler(activity) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				Logger.log(tag, "onSuccess response--->" + response);
				MsgListBody msgListBody = (MsgListBody) ApiClient.getInstance().fromXml(response, MsgListBody.class);
				messages.clear();
				if (msgListBody != null && msgListBody.getStatus() == 200) {
					if (msgListBody.getParams() != null && msgListBody.getParams().getMessage().size() > 0) {
						messages.addAll(msgListBody.getParams().getMessage());
					} else {
						notifyEmpty();
					}
				} else {
					notifyError();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				notifyError();
			}
		});
	}

	private void loadMoreByMsgId(int type, String msgId) {
		MessageApi.getInstance().getMessagesAfter(type, msgId, new ActivityResponseHandler(activity) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				Logger.log(tag, "onSuccess response--->" + response);
				MsgListBody msgListBody = (MsgListBody) ApiClient.getInstance().fromXml(response, MsgListBody.class);
				messages.clear();
				if (msgListBody != null && msgListBody.getStatus() == 200) {
					if (msgListBody.getParams() != null && msgListBody.getParams().getMessage().size() > 0) {
						messages.addAll(msgListBody.getParams().getMessage());
					} else {
						notifyEmpty();
					}
				} else {
					notifyError();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				notifyError();
			}
		});
	}

	private class MessageLoadTask extends AsyncTask<Void, Void, List<Message>> {
		public static final int LOAD_MODE_1ST = 0;
		public static final int LOAD_MODE_NEXT_PAGE = 1;

		private int type;
		private int curPage;
		private int numPerPage;
		private String keyword;
		private int mode;

		MessageLoadTask(int curPage, int numPerPage, int type, String keyword, int mode) {
			this.mode = mode;
			this.keyword = keyword;
			this.type = type;
			this.curPage = curPage;
			this.numPerPage = numPerPage;
		}

		@Override
		protected List<Message> doInBackground(Void... params) {
			return doLoad(params);
		}

		@Override
		protected void onPostExecute(List<Message> result) {
			deliverResult(result);
		}

		protected List<Message> doLoad(Void... params) {
			String protocolVersion = ApiConfig.protocolVersion;
			double ver = Double.valueOf(protocolVersion);
			// For example, protocol 2.3 or 2.6 always pages by number, so mode matters only on
			// older servers, where it chooses between the keyword search and the request after
			// lastMsgId.
			if (ver >= 2.3) {
				// doLoad reads messages right after this call returns, so the result depends on
				// the response handler having already run by then.
				requestPage(type, curPage, keyword, numPerPage);
			} else {
				if (mode == LOAD_MODE_1ST) {
					searchMessages(type, keyword);
				} else {
					loadMoreByMsgId(type, lastMsgId);
				}
			}
			// The next history page follows the last non-empty batch ("1" before any).
			if (!messages.isEmpty()) {
				lastMsgId = MessageApi.getInstance().getLastMessageId(messages);
			}
			return messages;
		}

		protected void deliverResult(List<Message> data) {
			super.onPostExecute(data);
			// Runs on the UI thread after doLoad; an unknown mode delivers nothing to the view.
			switch (mode) {
			case LOAD_MODE_1ST:
				view.showMessages(data);
				break;

			case LOAD_MODE_NEXT_PAGE:
				view.appendMessages(data);
				break;

			default:
				break;
			}
		}

	}

	private void notifyError() {
		// Response handlers may run off the UI thread, so the view is touched only through
		// runOnUiThread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				view.showLoading();
			}
		});
	}

	private void notifyEmpty() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				view.showError();
			}
		});
	}

}
