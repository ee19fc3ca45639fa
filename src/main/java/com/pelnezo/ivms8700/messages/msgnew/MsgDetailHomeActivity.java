/*
 * Hosts a message's detail screen. Its two pages are MsgDetailNewActivity and
 * MsgCommentListActivity, run as child activities through a LocalActivityManager and shown as
 * ViewPager pages picked by two radio tabs. The bottom buttons add a comment or toggle the
 * message's done mark. Both go through MarkStateTask, which calls MessageApi.replyMessage with
 * state 0 or 1 for a mark and 2 for a comment, together with commentText. A successful submit
 * broadcasts "msg_new_detail_refresh", which makes the comment list reload. The list's count
 * broadcast comes back to DetailReceiver and relabels the comments tab, and the same receiver also
 * applies "msg_new_state_refresh" state changes to the mark button.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.messages.MessageApi;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.util.DeviceUtil;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.ToastUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageDetailContainer.
 */
public class MsgDetailHomeActivity extends BaseActivity implements View.OnClickListener {
	private final String logTag = MsgDetailHomeActivity.class.getSimpleName();
	/**
	 * Runs the two embedded child activities; it gets dispatchCreate in onCreate and
	 * removeAllActivities in onDestroy so the children follow the host's lifecycle.
	 */
	private LocalActivityManager activityManager;
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private MsgPagerAdapter pagerAdapter;
	private RadioButton detailTab, commentsTab, markButton;

	/**
	 * Static, so the value is shared by every instance of this class; only onCreate sets it, and
	 * handleIntent forwards it to both children.
	 */
	private static boolean fromPushService = false;
	private Message message;
	/**
	 * Target mark state chosen by the mark dialog's confirm button and applied in onMarkResult
	 * after a successful submit.
	 */
	private int newState;
	/**
	 * Sent with every replyMessage call; holds the typed comment for a comment submit and is
	 * cleared to "" before a mark toggle.
	 */
	private String commentText = "";

	private MarkStateTask markTask;
	private MessageApi messageManager;
	private DetailReceiver receiver;
	private CommentAddDialog commentDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_home_activtiy);

		activityManager = new LocalActivityManager(this, true);
		// Passes the saved state on so the child activities can be created and restored under this
		// host.
		activityManager.dispatchCreate(savedInstanceState);

		receiver = new DetailReceiver();
		messageManager = MessageApi.getInstance();

		pagerAdapter = new MsgPagerAdapter();
		pageViews = new ArrayList<View>();

		// 初始化各组件
		initTitleBar();
		initViews();

		// Read before handleIntent so both child intents carry it.
		fromPushService = getIntent().getBooleanExtra("is_from_push_service", false);

		// Registered before handleIntent starts the children, so the comment count sent at the end
		// of the list's first load is caught.
		if (receiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pelnezo.ivms8700.msg_new_comments_refresh");// 消息评论数量更新
			filter.addAction("com.pelnezo.ivms8700.msg_new_state_refresh");// 消息状态更新
			registerReceiver(receiver, filter);
		}

		handleIntent(getIntent());

		Log.e(logTag, "mIsFromNotification:" + fromPushService);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	private void initViews() {
		detailTab = (RadioButton) findViewById(R.id.tv_msg_detail);
		detailTab.setOnClickListener(this);

		commentsTab = (RadioButton) findViewById(R.id.tv_msg_comments);
		commentsTab.setOnClickListener(this);
		commentsTab.setText(getString(R.string.msg_comments, 0));

		((RadioButton) findViewById(R.id.add_comment)).setOnClickListener(this);

		markButton = (RadioButton) findViewById(R.id.mark_msg);
		markButton.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.msg_viewpage);
	}

	/**
	 * Rebuilds both pages from the intent's "Message", or from an empty Message if it is absent.
	 * Page 0 is the detail activity and page 1 is the comment list, and the tab switch below and
	 * onClick rely on that order.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			message = (Message) intent.getSerializableExtra("Message");

			if (message == null) {
				message = new Message();
			}

			pageViews.clear();

			Intent i = new Intent(MsgDetailHomeActivity.this,
					MsgDetailNewActivity.class);
			i.putExtra("Message", message);
			i.putExtra("is_from_push_service", fromPushService);
			View page1 = startChildActivity("MsgDetailNewActivity", i);
			pageViews.add(page1);

			i = new Intent(MsgDetailHomeActivity.this,
					MsgCommentListActivity.class);
			i.putExtra("Message", message);
			i.putExtra("is_from_push_service", fromPushService);
			View page2 = startChildActivity("MsgCommentListActivity", i);
			pageViews.add(page2);

			pagerAdapter.setViews(pageViews);
			viewPager.setAdapter(pagerAdapter);

			viewPager.setCurrentItem(0);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageSelected(int arg0) {
					// Keeps the radio tabs in step with swipes: index 0 checks the detail tab and
					// index 1 the comments tab.
					switch (arg0) {
					case 0:
						detailTab.setChecked(true);
						break;
					case 1:
						commentsTab.setChecked(true);
						break;
					}
				}
			});
		}
	}

	private void initTitleBar() {
		// mBack and mTitle are not declared in this class and come from BaseActivity.
		mBack = findViewById(R.id.title_back);

		mTitle = (TextView) findViewById(R.id.title_title);
		mTitle.setText(R.string.msg_detial);

		// INVISIBLE hides the operation button but keeps its space in the title bar layout.
		findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);

		mBack.setOnClickListener(this);
	}

	protected void closeDetail() {
		// The keyboard is hidden before leaving so it does not stay open over the message centre.
		DeviceUtil.hideKeyboard(this);
		returnToCentre();
	}

	public void returnToCentre() {
		Intent intent = new Intent(MsgDetailHomeActivity.this, MessageCentreActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		returnToCentre();
		super.onBackPressed();
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Works only while the comment dialog exists and has a focused view, whose window token
		// the input manager needs.
		if (commentDialog != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			View v = commentDialog.getCurrentFocus();
			if (null != v) {
				manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Child activities are removed before the host's own destroy runs.
		activityManager.removeAllActivities();

		super.onDestroy();

		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}

		// Cancels any open comment dialog so it does not outlive the activity.
		dismissCommentDialog();
	}

	protected View startChildActivity(String id, Intent intent) {
		Window window = activityManager.startActivity(id, intent);
		return window.getDecorView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			closeDetail();
			break;

		case R.id.tv_msg_detail:
			viewPager.setCurrentItem(0);
			break;

		case R.id.tv_msg_comments:
			viewPager.setCurrentItem(1);
			break;

		case R.id.add_comment:
			showCommentDialog();
			break;

		case R.id.mark_msg:
			// Passes the current state so the dialog text matches it: 0 asks to mark done,
			// anything else asks to mark undone.
			showMarkDialog(message.getState());
			break;
		}
	}

	private void dismissCommentDialog() {
		// The keyboard goes first because hideKeyboard needs the dialog's focused view, which is
		// lost once the dialog is cleared.
		hideKeyboard();

		if (commentDialog != null) {
			commentDialog.cancel();
			commentDialog = null;
		}
	}

	private void showCommentDialog() {
		// The dialog is reused across shows, while its listeners and options are set again on each
		// show.
		if (commentDialog == null) {
			commentDialog = new CommentAddDialog(this);
		}

		commentDialog.setCancelListener(new CommentAddDialog.CancelListener() {
			@Override
			public void onCancel() {
				dismissCommentDialog();
			}
		});
		commentDialog.setCanceledOnTouchOutside(false);
		commentDialog.setConfirmListener(new CommentAddDialog.ConfirmListener() {
			@Override
			public void onConfirm(String comment) {
				// A blank comment keeps the dialog open and shows a centered toast; otherwise the
				// text is sent as state 2 and the dialog closes.
				if (Md5Util.isBlank(comment)) {
					Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_comment_null, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -100);
					toast.show();
				} else {
					commentText = comment;
					submitMarkState(2);
					dismissCommentDialog();
				}
			}
		});
		commentDialog.show();
		commentDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(commentDialog.getCurrentFocus(), 0);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The state argument only chooses the wording; the confirm button reads message.getState()
	 * again when it is clicked.
	 */
	private void showMarkDialog(final int state) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_notice);

		TextView title = (TextView) window.findViewById(R.id.tv_title);
		TextView tips = (TextView) window.findViewById(R.id.tv_content);

		if (state == 0) {
			title.setText(getString(R.string.msg_mark_done));

			String prompt = getString(R.string.msg_mark_prompt, getString(R.string.msg_mark_prompt_done));
			tips.setText(prompt + "?");
		} else {
			title.setText(getString(R.string.msg_mark_undone));

			String prompt = getString(R.string.msg_mark_prompt, getString(R.string.msg_mark_prompt_undone));
			tips.setText(prompt + "?");
		}

		Button canelBtn = (Button) window.findViewById(R.id.cancel_btn);
		canelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the mark: state 0 gives newState 1, and state 1 or any other value gives
				// newState 0.
				if (message.getState() == 0) {
					newState = 1;
				} else {
					newState = 0;
				}
				// Cleared so a mark toggle does not resend the last comment.
				commentText = "";
				submitMarkState(newState);
				dialog.cancel();
			}
		});
	}

	private void submitMarkState(int state) {
		// As with the comment loader, a submit made while one is RUNNING is dropped.
		if (markTask == null || (AsyncTask.Status.RUNNING != markTask.getStatus())) {
			markTask = new MarkStateTask();
			markTask.execute(state);
		}
	}

	class MarkStateTask extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Stays false unless a parsed response has Status 200.
		 */
		private boolean success;
		/**
		 * Remembered so onMarkResult can tell a comment (2) from a mark change.
		 */
		private int submittedState;

		@Override
		protected Boolean doInBackground(Integer... params) {
			sendMarkRequest(params);
			return success;
		}

		/**
		 * Sends the message ID as a string, the state and commentText. A response containing
		 * "<Status>206</Status>" is skipped, so success stays false and no toast appears.
		 * Otherwise a JSON Status of 200 sets success and shows a success toast. Any other status
		 * shows the server's "Description", or submit_fail if that is absent, and a JSONException
		 * sets success to false.
		 */
		protected Boolean sendMarkRequest(Integer... params) {
			submittedState = params[0];
			messageManager.replyMessage(""+message.getID(), params[0], commentText,
					new ActivityResponseHandler(MsgDetailHomeActivity.this) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String content) {
					super.onSuccess(statusCode, headers, content);

					if (!content.contains("<Status>206</Status>")) {
						try {
							Logger.info(logTag, "EventVerifyTask: onSuccess"
									+ content);
							JSONObject data = new JSONObject(content);
							// A missing "Status" reads as -1, which counts as failure.
							final int status = data.optInt("Status",
									-1);

							success = (200 == status);
							if (success) {
								ToastUtil.showShortToast(
										MsgDetailHomeActivity.this,
										R.string.submit_success);
							} else {
								String description = data.optString("Description",
										getString(R.string.submit_fail));
								ToastUtil.showShortToast(
										MsgDetailHomeActivity.this, description);
							}

						} catch (JSONException e) {
							success = false;
							Logger.info(logTag, "EventVerifyTask: onFail" + content);
							e.printStackTrace();
						}
					}
				}
			});
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onMarkResult(result);
		}

		/**
		 * Only runs further on success. For a mark (state 0 or 1) it stores newState in the
		 * message and relabels the button: newState 0 shows msg_mark_done and 1 shows
		 * msg_mark_undone. Marks and comments both then broadcast the detail refresh that makes
		 * the comment list reload.
		 */
		protected void onMarkResult(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// A comment (state 2) leaves the mark state as it is.
				if (submittedState != 2) {
					message.setState(newState);

					if (newState == 0) {
						markButton.setText(R.string.msg_mark_done);
					} else {
						markButton.setText(R.string.msg_mark_undone);
					}
				}

				MsgDetailHomeActivity.this.sendBroadcast(new Intent(
						"com.pelnezo.ivms8700.msg_new_detail_refresh"));
			}
		}
	}

	private class DetailReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (action.equals("com.pelnezo.ivms8700.msg_new_comments_refresh")) {// 评论数量更新
					// A missing extra gives 0; for example, CommentsSum 5 sets the tab text from
					// msg_comments formatted with 5.
					int sum = intent.getIntExtra("CommentsSum", 0);

					if (commentsTab != null) {
						commentsTab.setText(getString(R.string.msg_comments, sum));
					}
				} else if (action.equals("com.pelnezo.ivms8700.msg_new_state_refresh")) {// 消息状态更新
					// A missing extra counts as 0; every state other than 1 shows the
					// msg_mark_done label, matching the default branch below.
					int state = intent.getIntExtra("MsgState", 0);
					message.setState(state);

					switch (state) {
					case 0:
						markButton.setText(R.string.msg_mark_done);
						break;
					case 1:
						markButton.setText(R.string.msg_mark_undone);
						break;
					default:
						markButton.setText(R.string.msg_mark_done);
						break;
					}
				}
			}
		}
	}
}
