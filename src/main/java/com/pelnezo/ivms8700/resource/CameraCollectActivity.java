/*
 * Shows the favorite cameras saved for the current account name and server address in a
 * pull-to-refresh list, with a search box placed in the list header. Each refresh runs a
 * LoadCollectTask that queries the database in the background, fills the adapter and copies the
 * result into cachedCollects, which the search filter reads from. A broadcast receiver reloads the
 * list on request; on a camera status broadcast it first writes the camera's new details into the
 * matching saved favorites. The receiver is registered in initViews and unregistered in onDestroy,
 * where any load still pending is also cancelled.
 */
package com.pelnezo.ivms8700.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.db.DbService;
import com.pelnezo.ivms8700.db.dao.CameraCollect;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.settings.AppSettings;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹摄像机列表界面
 * 
 */
public class CameraCollectActivity extends BaseActivity {
	/** 日志标识 */
	private final String tag = this.getClass().getSimpleName();
	private PullToRefreshListView listView;
	private EditText searchEdit;
	private DbService dbService;
	/** 加载数据的任务 */
	private LoadCollectTask loadTask;
	private CameraListAdapter adapter;
	/** 缓存收藏夹列表 */
	private List<CameraCollect> cachedCollects = new ArrayList<CameraCollect>();
	/** 对应的服务器地址和帐号的收藏夹数据 */
	private String[] queryArgs = new String[] { AppSettings.getInstance()
			.getName(), AppSettings.getInstance().getServerAddr() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_collect_list);
		initViews();
	}

	/** 初始化相关控件 */
	private void initViews() {
		// The same receiver is registered for both actions, and only senders holding
		// MyApplication.BROADCAST_PERMISSION can reach it with the status action; the single
		// unregisterReceiver in onDestroy removes both filters.
		registerReceiver(refreshReceiver, new IntentFilter(
				"com.pelnezo.ivms8700.camera_collect_list_refresh"));
		registerReceiver(refreshReceiver, new IntentFilter(
				"com.pelnezo.ivms8700.camera_status_refresh"), MyApplication.BROADCAST_PERMISSION, null);
		dbService = DbService.getInstance();
		listView = (PullToRefreshListView) this.findViewById(R.id.collect_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		/* 只显示搜索框，用于查询收藏夹的列表 */
		LinearLayout inflater1 = (LinearLayout) inflater.inflate(
				R.layout.pelnezo_common_search, null);
		inflater1.findViewById(R.id.lin_tree_info).setVisibility(View.GONE);
		inflater1.findViewById(R.id.lin_back).setVisibility(View.GONE);
		searchEdit = (EditText) inflater1.findViewById(R.id.et_search_info);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (cachedCollects != null) {
					adapter.clearCollects();
					Logger.log(tag, "cacheList--->" + cachedCollects.toString());
					// A blank or whitespace-only query shows the whole cache.
					if (Md5Util.isBlank(searchEdit.getText().toString().trim())) {
						adapter.addCollects(cachedCollects);
					} else {
						List<CameraCollect> filterCollets = new ArrayList<CameraCollect>();
						// The query is lowercased but not trimmed, so "gate" matches "North GATE
						// 1" while "gate " does not.
						String info = searchEdit.getText().toString()
								.toLowerCase();
						for (int i = 0; i < cachedCollects.size(); i++) {
							CameraCollect cameraCollect = cachedCollects.get(i);
							// Favorites with a blank name never match a non-blank query.
							if (!Md5Util.isBlank(cameraCollect.getName()) && cameraCollect.getName()
									.toLowerCase().contains(info)) {
								filterCollets.add(cameraCollect);
							}
						}
						adapter.addCollects(filterCollets);
					}
					adapter.notifyDataSetChanged();
					// Ends the pull-to-refresh indicator as well, in case the list is still shown
					// as refreshing.
					listView.onRefreshComplete();
				}
			}
		});

		ListView lv = listView.getRefreshableView();
		// Header and footer are added before setAdapter, which older ListView versions require.
		lv.addHeaderView(inflater1, null, true);
		LinearLayout listFooter = (LinearLayout) inflater.inflate(
				R.layout.pelnezo_common_list_footer, null);
		lv.addFooterView(listFooter, null, true);
		adapter = new CameraListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshList();
			}
		});
		listView.setRefreshing(true);
	}

	/** 显示收藏夹列表 */
	private void showCollects(List<CameraCollect> cameraCollects) {
		adapter.clearCollects();
		adapter.addCollects(cameraCollects);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}

	/**
	 * 刷新列表
	 */
	private void refreshList() {
		// Allows one load at a time: a refresh during a running load is dropped, and a finished
		// task is replaced because an AsyncTask can execute only once.
		if (loadTask == null
				|| loadTask.getStatus() != LoadCollectTask.Status.RUNNING) {
			loadTask = new LoadCollectTask();
			loadTask.execute();
		}
	}

	/**
	 * 异步查询收藏夹的列表
	 */
	private class LoadCollectTask extends
			AsyncTask<Void, Void, List<CameraCollect>> {
		@Override
		protected List<CameraCollect> doInBackground(Void... arg) {
			List<CameraCollect> list = null;
			try {
				list = dbService
						.queryCameraCollects(
								"where USER_NAME = ? AND SERVER_ADDR = ?",
								queryArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null when the query throws.
			return list;
		}

		@Override
		protected void onPostExecute(List<CameraCollect> result) {
			super.onPostExecute(result);
			showCollects(result);
			searchEdit.setText("");
			searchEdit.clearFocus();
			// The cache changes only on a successful query, so after a failed load the filter
			// keeps working on the previous results.
			if (result != null) {
				cachedCollects.clear();
				cachedCollects.addAll(result);
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (refreshReceiver != null) {
				unregisterReceiver(refreshReceiver);
				// Nulling the field keeps a second onDestroy call from unregistering again, which
				// would throw IllegalArgumentException.
				refreshReceiver = null;
			}
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a load that is
			// still pending will not touch the views of a destroyed activity.
			if (loadTask != null && !loadTask.isCancelled()) {
				loadTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/** 广播接收器，用来刷新列表 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Broadcasts without an action are ignored.
				if (Md5Util.isBlank(intent.getAction()))
					return;
				if (intent.getAction().equals(
						"com.pelnezo.ivms8700.camera_collect_list_refresh")) {
					refreshList();
				} else if (intent.getAction().equals(
						"com.pelnezo.ivms8700.camera_status_refresh")) {
					// Expects a serialized Camera under the "Camera" extra; if it is missing,
					// camera is null, the exception is caught below and the list is not refreshed.
					Camera camera = (Camera) intent.getSerializableExtra("Camera");
					// Favorites are matched by camera ID and server address only, so saved
					// favorites of every account on that server are updated.
					String[] cameraArrs = { camera.getID(), AppSettings.getInstance().getServerAddr() };
					List<CameraCollect> _cameraList = dbService.
							queryCameraCollects("where ID = ? AND SERVER_ADDR = ?", cameraArrs);
					if (_cameraList != null && _cameraList.size() > 0) {
						for (CameraCollect collect : _cameraList) {
							collect.setName(camera.getName());
							// The favorite stores the online flag and type as strings, and the
							// device flag as 1 or 0.
							collect.setIsOnline(camera.getIsOnline() + "");
							collect.setUserCapability(camera.getUserCapability());
							collect.setSysCode(camera.getSysCode());
							collect.setType(camera.getType() + "");
							collect.setEzvizCameraId(camera.getEzvizCameraId());
							collect.setIsEzvizDevice(camera.isEzvizDevice() ? 1 : 0);
							dbService.saveCameraCollect(collect);
						}
					}
					// Reloads even when no favorite matched, so the list always reflects the
					// database after a status broadcast.
					refreshList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
