/*
 * Loads the detail of one message, taken from a Message extra or from a push notification payload,
 * through MessageApi, and shows its device, type, level, times, state, pictures, live previews and
 * recordings. requestDetail starts a DetailLoadTask. Its response callback parses the JSON body
 * into the msgDetail field and posts code 3 or 4 to UiHandler, which then binds the views or shows
 * an error toast. bindDetail refills the shared images, chainPreviews and chainRecords lists,
 * which the item click listeners read by position, so each list and the view it feeds change
 * together. A refresh broadcast reruns the load, and permission codes parsed from each item's
 * capability string decide whether live view or playback may open.
 */
package com.pelnezo.ivms8700.messages.msgnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.http.ActivityResponseHandler;
import com.pelnezo.ivms8700.images.bean.Image;
import com.pelnezo.ivms8700.messages.ImageGridAdapter;
import com.pelnezo.ivms8700.messages.MessageApi;
import com.pelnezo.ivms8700.messages.MessageCentreActivity;
import com.pelnezo.ivms8700.messages.bean.ChainPreview;
import com.pelnezo.ivms8700.messages.bean.ChainRecord;
import com.pelnezo.ivms8700.messages.bean.Message;
import com.pelnezo.ivms8700.messages.bean.MsgNewDetail;
import com.pelnezo.ivms8700.messages.msgnew.live.MsgLiveActivity;
import com.pelnezo.ivms8700.messages.msgnew.palyback.MsgPlayBackActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.pelnezo.ivms8700.util.MessageUtils;
import com.pelnezo.ivms8700.util.NetworkUtil;
import com.pelnezo.ivms8700.util.ProgressDialogUtil;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.pelnezo.ivms8700.widget.HorizontalScrollGridView;
import com.pelnezo.ivms8700.widget.NoScrollListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgDetailNewActivity extends BaseFragmentActivity {
	private static final String TAG = MsgDetailNewActivity.class.getSimpleName();

	private TextView deviceNameView;
	private TextView msgTypeView;
	private TextView levelView;
	private TextView createTimeView;
	private TextView endTimeView;
	private TextView statusView;
	private NoScrollListView liveList;
	private TextView imgCountView;
	private HorizontalScrollGridView imgGrid;
	private TextView videoCountView;
	private HorizontalScrollGridView videoGrid;

	private View imgsLayout;
	private View imgHint;
	private View videoLayout;
	private View videoHint;
	private View liveLayout;
	private View liveHint;

	private MessageApi msgService;
	private DetailLoadTask loadTask;
	private RefreshReceiver receiver;

	/**
	 * Refers to the activity itself, so the anonymous listeners and the request code below can use
	 * it as the Context for intents, toasts and the progress dialog.
	 */
	private MsgDetailNewActivity activity2 = this; // 用于权限点击跳转

	private boolean fromPushService = false;

	/**
	 * The click handlers read these lists by the clicked position, so they must match what the
	 * adapters currently show; collectPictures refills images and bindDetail replaces the other
	 * two.
	 */
	public ArrayList<Image> images = new ArrayList<Image>();
	public ArrayList<ChainPreview> chainPreviews = new ArrayList<ChainPreview>();
	public ArrayList<ChainRecord> chainRecords = new ArrayList<ChainRecord>();
	private Message message;
	/**
	 * Replaced by the response callback before code 3 is posted. It stays null until the first
	 * successful load, which the image and video click handlers check.
	 */
	private MsgNewDetail msgDetail;
	private ImageGridAdapter imgAdapter;
	private ImageGridAdapter videoAdapter;
	private ChainPreviewAdapter livesAdapter;
	/**
	 * parsePermissions only ever sets these to true, so each click handler resets its flag to
	 * false before parsing an item's capability string.
	 */
	private boolean livePermission;
	private boolean playbackPermission;

	/**
	 * Built while the activity is constructed, so it handles messages on the main thread; this
	 * lets the response callback post results that end up touching views.
	 */
	private UiHandler handler = new UiHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msg_detail_new_activity);

		receiver = new RefreshReceiver();

		msgService = MessageApi.getInstance();

		initViews();

		fromPushService = getIntent().getBooleanExtra("is_from_push_service",
				false);

		handleIntent(getIntent());
		// Registered after the first load request and kept until onDestroy unregisters it, so
		// refresh broadcasts reload the detail for the whole life of the screen.
		if (receiver != null) {
			registerReceiver(receiver, new IntentFilter(
					"com.pelnezo.ivms8700.msg_new_detail_refresh"));
		}

		MyApplication.getInstance().getAppHelper().clearPushNotifications();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new Message extra or push payload on an existing instance reloads the detail; an
		// intent carrying neither leaves the current detail on screen.
		handleIntent(intent);
	}

	private void initViews() {
		deviceNameView = (TextView) findViewById(R.id.tv_device_name);
		msgTypeView = (TextView) findViewById(R.id.tv_msg_type);
		msgTypeView.setSelected(true);
		levelView = (TextView) findViewById(R.id.tx_level);
		createTimeView = (TextView) findViewById(R.id.tv_creat_time);
		endTimeView = (TextView) findViewById(R.id.tv_end_time);
		statusView = (TextView) findViewById(R.id.tv_status);
		liveList = (NoScrollListView) findViewById(R.id.list_lives);
		imgGrid = (HorizontalScrollGridView) findViewById(R.id.gridView_imgs);
		videoGrid = (HorizontalScrollGridView) findViewById(R.id.gridView_video);
		imgCountView = (TextView) findViewById(R.id.tv_imgs_count);
		videoCountView = (TextView) findViewById(R.id.tv_videos_count);

		imgsLayout = findViewById(R.id.hs_msg_imgs);
		imgHint = findViewById(R.id.tv_hint_img);
		videoLayout = findViewById(R.id.hs_msg_video);
		videoHint = findViewById(R.id.tv_hint_video);
		liveLayout = findViewById(R.id.hs_msg_live);
		liveHint = findViewById(R.id.tv_hint_live);

		liveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps straight into chainPreviews, the same list handed to
				// livesAdapter in bindDetail.
				ChainPreview preview = chainPreviews.get(position);
				if (null != preview) {
					// The flag is reset first because parsePermissions never clears it; without
					// this, a grant read for an earlier item would carry over to this one.
					livePermission = false;
					parsePermissions(preview.getUserCapability());
					if (livePermission) {
						Camera camera = new Camera();
						camera.setSysCode(preview.getSysCode());
						camera.setID(preview.getCameraID());
						camera.setName(preview.getName());
						camera.setUserCapability(preview
								.getUserCapability());
						camera.setIsOnline(preview.getIsOnline());

						Intent intent = new Intent(activity2,
								MsgLiveActivity.class);
						intent.putExtra("LiveInOne", true);
						intent.putExtra("Camera", camera);
						startActivity(intent);
					} else {
						ToastUtil.showShortToast(activity2,
								R.string.no_permission);
					}
				}
			}

		});

		imgGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent(activity2,
						MsgImagesViewActivity.class);
				intent.putExtra(MsgImagesViewActivity.EXTRA_CUR_INDEX, position);
				// Passes the raw picture URL array rather than the Image list, with the tapped
				// index as the starting position; the list extra is null if no detail has loaded.
				intent.putExtra(MsgImagesViewActivity.EXTRA_IMAGE_LIST, msgDetail == null ? null
								: msgDetail.getChainPictures());
				startActivity(intent);
			}

		});

		videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				ChainRecord record = chainRecords.get(pos);
				if (record != null) {

					// A record without a camera ID is treated as a deleted device and never
					// reaches the permission check.
					if(TextUtils.isEmpty(record.getCameraID())){
						ToastUtil.showShortToast(activity2, R.string.device_is_delete);
						return;
					}

					// Code '2' in the capability string grants playback; the flag is reset first
					// for the same reason as in the live list handler.
					playbackPermission = false;
					parsePermissions(record.getUserCapability());
					if (playbackPermission) {
						if (msgDetail != null) {
							// Both ends of the playback window come from the message's creation
							// time, so start equals end; an empty or unreadable time makes both
							// the current time, as parseTime falls back to it.
							record.setStartTime(parseTime(msgDetail
									.getCreateTime()));
							record.setEndTime(parseTime(msgDetail
									.getCreateTime()));

							Intent intent = new Intent(activity2,
									MsgPlayBackActivity.class);
							intent.putExtra("ext_chainrecord",
									record);
							startActivity(intent);
						} else {
							ToastUtil.showShortToast(activity2,
									R.string.getDataErr);
						}
					} else {
						ToastUtil.showShortToast(activity2,
								R.string.no_permission);
					}
				}
			}

		});
	}

	private void handleIntent(Intent intent) {
		if(null != intent) {
			// A Message extra wins; only without one is the push payload read from the extras.
			Message message = (Message) intent.getSerializableExtra("Message");
			if(null != message) {
				this.message = message;
				requestDetail();
			}
			else if(null != intent.getExtras()) {	/* 处理推送下来的消息 */
				String notificationExt = intent.getExtras().getString("notification_ext");
				Logger.d(TAG, "notificationExt :" + notificationExt);
				// The notification_ext string is turned back into a Message; a null result is only
				// logged, and nothing loads.
				Message msg = MessageUtils.parseMessage(TAG, notificationExt);
				if(msg == null) {
					Logger.d(TAG, "msg is null");
				}
				else {
					this.message = msg;
					requestDetail();
				}
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so every exit path, including returnToCentre, cancels a load
		// task that may still be running.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ImageLoader is a shared singleton, so stop() halts its display tasks for the whole app,
		// not just this screen's grids.
		ImageLoader.getInstance().stop();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * doInBackground returns TRUE once getMessageDetail returns, whatever the response; the actual
	 * outcome reaches the screen only through the codes posted to UiHandler.
	 */
	class DetailLoadTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// With no message there is no request; onPostExecute still runs and dismisses the
			// progress dialog.
			if (message == null) {
				return Boolean.FALSE;
			}

			msgService.getMessageDetail(message.getID(),
					new ActivityResponseHandler(MsgDetailNewActivity.this) {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, String content) {
							Logger.i(TAG, "getMsgDetailList:onSuccess response--->"+ content);
							super.onSuccess(statusCode, headers, content);
							// A body carrying the "<Status>206</Status>" marker is ignored, and no
							// message is posted. A body that fails to parse as JSON posts error 4.
							if(!content.contains("<Status>206</Status>")){
								try {
									// Success needs the top-level JSON Status to be 200; a missing
									// Status reads as -1 and posts error 4.
									if (200 != new JSONObject(
											content).optInt("Status", -1)) {
										// 失败
										handler.sendEmptyMessage(4);
									} else { // 成功
										// Params is read as a string and mapped by Gson onto
										// MsgNewDetail; a blank value posts error 4.
										String params = new JSONObject(content).optString("Params", "");
										if (Md5Util.isBlank(params)) {
											handler.sendEmptyMessage(4);
										} else {
											Gson gson = new Gson();
											// msgDetail is replaced before code 3 is posted, so
											// bindDetail binds the new detail.
											msgDetail = gson.fromJson(params,
													MsgNewDetail.class);

											if (msgDetail == null) {
												handler.sendEmptyMessage(4);
											} else {
												handler.sendEmptyMessage(3);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(4);
								}
							}


						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							Logger.i(TAG, "getMsgDetailList:onFailure, statusCode=" + statusCode);
							handler.sendEmptyMessage(4);

						}
					});
			return Boolean.TRUE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			finishLoading(result);
		}

		/**
		 * Dismisses the progress dialog when the task ends; UiHandler also dismisses it when a
		 * response code arrives, so both ends of the load close it.
		 */
		protected void finishLoading(Boolean result) {
			super.onPostExecute(result);
			ProgressDialogUtil.dismissProgress();
		}
	}

	/**
	 * 解析消息的权限
	 */
	private void parsePermissions(String capability) {
		// Capability is a comma-separated list of codes: '1' grants live view, '2' grants playback
		// and other codes are ignored. For example, '1,2' sets both flags, '2' sets only
		// playbackPermission and '12' sets neither. A blank string changes nothing, and flags are
		// only ever set, never cleared.
		if (Md5Util.isBlank(capability))
			return;

		if (capability.indexOf(",") == -1) {
			if (capability.equals("1")) {
				livePermission = true;
			} else if (capability.equals("2")) {
				playbackPermission = true;
			}
		} else {
			String[] strs = capability.split(",");
			for (String item : strs) {
				if (item.equals("1")) {
					livePermission = true;
				} else if (item.equals("2")) {
					playbackPermission = true;
				}
			}
		}
	}

	private void setImageAdapter(List<Image> images) {
		// The adapter is built only on the first call, with the list passed then; later calls just
		// set that same adapter on the grid again.
		if (imgAdapter == null) {
			imgAdapter = new ImageGridAdapter(this, images,Image.ImageType.PICTURE);
		}
		imgGrid.setAdapter(imgAdapter);
	}

	/**
	 * Refills the shared images field with one PICTURE entry per URL. When there is no detail it
	 * returns null and leaves the field untouched. With no pictures it empties the field and
	 * returns null.
	 */
	private ArrayList<Image> collectPictures() {
		if (msgDetail == null) {
			return null;
		}

		String[] pictures = msgDetail.getChainPictures();
		if (pictures == null || pictures.length <= 0) {
			if (images != null) {
				images.clear();
			}
			return null;
		}

		if (images == null) {
			images = new ArrayList<Image>();
		}
		// The list object is kept across loads and refilled in place, unless the field was null.
		images.clear();

		int length = pictures.length;
		for (int i = 0; i < length; i++) {
			Image image = new Image();
			image.setImagePath(pictures[i]);
			image.setType(Image.ImageType.PICTURE);
			images.add(image);
		}

		return images;
	}

	/**
	 * Each load builds a new list, so the adapter is made anew for it.
	 */
	private void setVideoAdapter(List<Image> videos) {
		videoAdapter = new ImageGridAdapter(this, videos,Image.ImageType.VIDEO);
		videoGrid.setAdapter(videoAdapter);
	}

	private void showLevel(int level) {
		int strLevel;
		// Levels 1 to 3 get their own text and color; any other level, such as 0 or 4, keeps this
		// grey and the default text.
		int bgColor = Color.parseColor("#DEDEDF");

		switch (level) {
		case 1:
			strLevel = R.string.msg_level_new_1;
			bgColor = Color.parseColor("#E74955");
			break;
		case 2:
			strLevel = R.string.msg_level_new_2;
			bgColor = Color.parseColor("#F9B429");
			break;
		case 3:
			strLevel = R.string.msg_level_new_3;
			bgColor = Color.parseColor("#A5D16C");
			break;
		default:
			strLevel = R.string.msg_level_new_default;

		}

		levelView.setText(strLevel);
		levelView.setBackgroundColor(bgColor);
	}

	private void bindDetail() {
		if (msgDetail != null) {
			deviceNameView.setText(msgDetail.getName());
			msgTypeView.setText(msgDetail.getSubTypeDescribe());
			showLevel(msgDetail.getLevel());
			createTimeView.setText(msgDetail.getCreateTime());
			endTimeView.setText(msgDetail.getEndTime());

			// State 0 shows undone, 1 shows done, and any other value shows the unknown-state
			// text.
			switch (msgDetail.getState()) {
			case 0:
				statusView.setText(R.string.msg_comment_undone);
				break;
			case 1:
				statusView.setText(R.string.msg_comment_done);
				break;
			default:
				statusView.setText(R.string.msg_state_un);
			}

			// 修改列表状态
			Intent intent = new Intent(
					"com.pelnezo.ivms8700.msg_new_state_refresh");
			intent.putExtra("MsgState", msgDetail.getState());
			sendBroadcast(intent);

			// images load and display
			collectPictures();

			if (images == null || images.size() == 0) {
				imgCountView.setText(getString(R.string.msg_img_count, 0));
				imgsLayout.setVisibility(View.GONE);
				imgHint.setVisibility(View.VISIBLE);
			} else {
				imgCountView
						.setText(getString(R.string.msg_img_count, images != null ? images.size() : 0));
				imgsLayout.setVisibility(View.VISIBLE);
				imgHint.setVisibility(View.GONE);
				setImageAdapter(images);
			}

			// live previews load and display
			chainPreviews = msgDetail.getChainPreviews();
			if (chainPreviews == null || chainPreviews.size() == 0) {
				liveLayout.setVisibility(View.GONE);
				liveHint.setVisibility(View.VISIBLE);
			} else {
				liveLayout.setVisibility(View.VISIBLE);
				liveHint.setVisibility(View.GONE);
				if (livesAdapter == null) {
					livesAdapter = new ChainPreviewAdapter(this);
				}
				livesAdapter.setPreviews(chainPreviews);
				liveList.setAdapter(livesAdapter);
			}

			// videos load and display
			chainRecords = msgDetail.getChainRecords();
			if (chainRecords == null || chainRecords.size() == 0) {
				videoCountView.setText(getString(R.string.msg_record_count, 0));
				videoLayout.setVisibility(View.GONE);
				videoHint.setVisibility(View.VISIBLE);
			} else {
				videoCountView.setText(getString(R.string.msg_record_count,
						chainRecords.size()));
				videoLayout.setVisibility(View.VISIBLE);
				videoHint.setVisibility(View.GONE);

				// 因为videoAdapter中用了Image,因此加此操作
				List<Image> videos = new ArrayList<Image>();
				int size = chainRecords.size();
				for (int i = 0; i < size; i++) {
					Image image = new Image();
					image.setImagePath("");
					image.setType(Image.ImageType.VIDEO);
					image.setName(chainRecords.get(i).getName());
					videos.add(image);
				}
				setVideoAdapter(videos);
			}
		}
	}

	private class UiHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every message closes the progress dialog first; code 3 binds the loaded detail, code
			// 4 shows the load error, and any other code does nothing more.
			ProgressDialogUtil.dismissProgress();
			switch (msg.what) {
			case 4:
				ToastUtil.showLongToast(MsgDetailNewActivity.this,
						R.string.getDataErr);
				break;

			case 3:
				bindDetail();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Parses the yyyy/MM/dd HH:mm:ss form in the default time zone; null, empty or unparsable
	 * input such as "abc" falls back to the current time instead of failing.
	 */
	private long parseTime(String time) {
		long retTime = System.currentTimeMillis();
		String formatStr = "yyyy/MM/dd HH:mm:ss";
		if (TextUtils.isEmpty(time)) {
			return retTime;
		}
		SimpleDateFormat writeFormat = new SimpleDateFormat(formatStr,
				Locale.CHINA);
		Date date = null;

		try {
			date = writeFormat.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (date != null) {
			retTime = date.getTime();
		}
		return retTime;
	}

	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the detail refresh action triggers a reload; it is also the only action the
			// receiver is registered for in onCreate.
			if (null != action
					&& true == action
							.equals("com.pelnezo.ivms8700.msg_new_detail_refresh")) {
				requestDetail();
			}
		}

	}

	/**
	 * 开始加载数据
	 */
	private void requestDetail() {
		// When offline, only a toast is shown, and the detail already on screen stays.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil.showShortToast(this, R.string.networkOffline);
			return;
		}

		// A running task blocks a new one, so refresh broadcasts that arrive during a load are
		// dropped; a pending or finished task is replaced.
		if (loadTask != null) {
			if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
		}
		ProgressDialogUtil.showProgress(activity2, R.string.dialog_loading);
		loadTask = new DetailLoadTask();
		loadTask.execute();
	}

	@Override
	public void onBackPressed() {
		// Going back always opens the message centre and finishes first; super.onBackPressed then
		// runs on an activity that is already finishing.
		returnToCentre();
		super.onBackPressed();
	}

	/**
	 * Starts MessageCentreActivity and finishes this screen, and that finish also cancels any load
	 * task.
	 */
	public void returnToCentre() {
		Intent intent = new Intent(this, MessageCentreActivity.class);
		startActivity(intent);
		finish();
	}
}
