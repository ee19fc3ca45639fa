/*
 * Shows one level of the resource tree in a pull-to-refresh list with a search header and a
 * breadcrumb path. Requests run in a background task through a ResourceLoader, whose results come
 * back through onResult and are posted to a Handler. The fragment keeps the accumulated items and
 * the next page index, and refills the adapter from that list on each refresh; the search box
 * filters it without changing it. A broadcast receiver registered in initViews and removed in
 * onDestroy updates the items when a camera's status changes.
 */
package com.pelnezo.ivms8700.resource.newinterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.resource.PermissionHelper;
import com.pelnezo.ivms8700.resource.callback.ResourceCallback;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.RootCtrlCenter;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 *  继承Fragment实现不同类型的资源展示
 */
public class ResourceListFragment extends Fragment implements ResourceCallback {

	private final String tag = getClass().getSimpleName();

	/**
	 * Breadcrumb labels from the root down to this level, set before the view is created; the last
	 * one names the current level.
	 */
	private List<String> pathSegments = new ArrayList<String>();

	/**
	 * All items loaded so far across pages; the adapter is refilled from this list, and filtering
	 * reads it without changing it.
	 */
	private List<Object> items = new ArrayList<Object>();

	public List<String> getPathSegments() {
		return pathSegments;
	}

	public void setPathSegments(List<String> pathSegments) {
		this.pathSegments = pathSegments;
	}

	/**
	 * Request type used by pull-down reloads; further pages and the first child page after the
	 * root use type 7.
	 */
	public int requestType = 4;

	private int resourceType;

	private PullToRefreshListView listView;

	private ResourceListAdapter listAdapter;

	private LinearLayout treeInfoLayout;
	
	private TextView rootNameView;

	private TextView pathView;

	private LinearLayout backLayout;

	private View rootView;

	private ResourceHandler handler = new ResourceHandler();

	private ResourceLoader controller;

	private Activity activity;

	private int treeId;

	private EditText searchEdit;

	/**
	 * Next page to request; reset to 1 on reload and incremented after each page of nodes arrives.
	 */
	private int pageIndex = 1;

	public int defaultPage = 1;

	private boolean hasMore = false;

	private boolean loading = false;

	/**
	 * Counts view creations: only the first shows the refreshing state, while later ones rebind
	 * the items already held.
	 */
	private int loadCount = 0;

	public void setResourceType(int resouceType) {
		this.resourceType = resouceType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		rootView = inflater.inflate(R.layout.pelnezo_resource_list, container, false);
		initViews();
		return rootView;
	}

	private void dismissLoading() {
		listView.onRefreshComplete();
	}

	private void refreshList(List<Object> items) {
		listAdapter.clear();
		listAdapter.addItems(items);
		listAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}

	/**
	 * The page is set on the loader before dispatch runs on a background thread; the result
	 * returns through onResult, not here.
	 */
	private void requestData(final int pageIndex, final int reqType,
			final int nodeType, final int nodeId) {
		controller.setCurPage(pageIndex);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				controller.dispatch(reqType, nodeType, nodeId);
				return null;
			}
		}.execute();
	}

	/**
	 * Must run after activity and rootView are set in onCreateView, since every lookup goes
	 * through them.
	 */
	private void initViews() {
		loadCount ++;
		controller = new ResourceLoader(this);
		controller.setCallback(this);
		activity.registerReceiver(cameraStatusReceiver, new IntentFilter("com.pelnezo.ivms8700.camera_status_refresh"), MyApplication.BROADCAST_PERMISSION, null);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
		listAdapter = new ResourceListAdapter(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		//Create Header View, filter searchEdit etc
		LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.pelnezo_common_search, null);
		treeInfoLayout = (LinearLayout) headerView.findViewById(R.id.lin_tree_info);
		treeInfoLayout.setVisibility(View.GONE);
		rootNameView = (TextView) headerView.findViewById(R.id.tv_tree_root);
		pathView = (TextView) headerView.findViewById(R.id.tv_tree_path);
		backLayout = (LinearLayout) headerView.findViewById(R.id.lin_back);
		backLayout.setVisibility(View.GONE);
		// For path ["A", "B", "C"], the root text is "A/B/", the path text is "C" and the back
		// link shows. A single segment shows only the path, with no back link, and an empty path
		// leaves the header strip hidden.
		if (pathSegments.size() > 0) {
			treeInfoLayout.setVisibility(View.VISIBLE);
			if (pathSegments.size() > 1) {
				backLayout.setVisibility(View.VISIBLE);
				String parentPath = "";
				for (int i = 0; i < pathSegments.size() - 1; i++) {
					parentPath += pathSegments.get(i) + "/";
				}
				rootNameView.setText(parentPath);
				pathView.setText(pathSegments.get(pathSegments.size() - 1));
			} else {
				pathView.setText(pathSegments.get(0));
			}
		}
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back link only broadcasts a removal request; the fragment does not remove
				// itself.
				activity.sendBroadcast(new Intent("com.pelnezo.ivms8700.resource_frag_remove"), MyApplication.BROADCAST_PERMISSION);
			}
		});

		searchEdit = (EditText) headerView.findViewById(R.id.et_search_info);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Skips filtering while nothing is loaded, so clearing the text during a reload
				// does not refilter.
				if (items.size() > 0) {
					filterItems();
				}
			}
		});
		ListView actualListView = listView.getRefreshableView();
		actualListView.addHeaderView(headerView, null, true);
		LinearLayout footerView = (LinearLayout) inflater.inflate(R.layout.pelnezo_common_list_footer, null);
		actualListView.addFooterView(footerView, null, true);

		listView.setAdapter(listAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadList(requestType, resourceType, treeId);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(items != null){		
					int count = items.size();
					// once a camera (node type 3) is last, there is nothing more to load
					if(count > 0 && ((SubResourceNodeBean)items.get(count-1)).getNodeType() == 3){
						// The message still runs refreshList, which ends the pull animation.
						handler.sendEmptyMessage(REFRESH_LISTVIEW);
						return;
					}
				}
				requestData(pageIndex, 7, resourceType, treeId);
			}
		});
		if(loadCount == 1){
			listView.setRefreshing(true);
		}else{
			refreshList(this.items);
		}
	}

	/**
	 * Clears the data and adapter and resets the page first, so the response fills an empty list;
	 * the search reset that follows finds items empty and does not filter.
	 */
	private void reloadList(final int requestType,final int resouceType,final int treeId) {
		items.clear();
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		pageIndex = 1;
		requestData(pageIndex, requestType, resouceType, treeId);
		searchEdit.setText("");
		searchEdit.clearFocus();
		hasMore = false;
		loading = false;
	}

	private final static int REFRESH_LISTVIEW = 4;

	@SuppressLint("HandlerLeak")
	private final class ResourceHandler extends Handler {

		/**
		 * Message codes are the loader's callback types: 0 delivers the root control center, 1 a
		 * page of child nodes and 4 a plain rebind; anything else only stops the refresh
		 * indicator.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg == null) {
				return;
			}
			switch (msg.what) {
			case 0: {
				if (controller != null) {
					treeInfoLayout.setVisibility(View.VISIBLE);
					// The root's id becomes the resource type, tree id 1 is used, and the first
					// child page is requested with type 7.
					RootCtrlCenter ret = (RootCtrlCenter) msg.obj;
					pathView.setText(ret.getName());
					pathSegments.clear();
					pathSegments.add(ret.getName());
					setResourceType(ret.getId());
					setTreeId(1);
					requestData(pageIndex, 7,
							resourceType, treeId);
				}
				break;
			}
			case 1: {
				if (msg.obj instanceof List) {
					try {
						List<SubResourceNodeBean> result = (List<SubResourceNodeBean>) msg.obj;
						Iterator<SubResourceNodeBean> it = result.iterator();
						while (it.hasNext()) {
							SubResourceNodeBean bean = it.next();
							// Cameras stay only if the user holds live or playback permission;
							// other node types are kept as they are.
							if (3 == bean
									.getNodeType()) {
								PermissionHelper.applyUserCapability(bean);
								if (bean.isHasPermissionLive()
										|| bean.isHasPermissionPlayback()) {
									//do nothing.
								} else {
									//It does not have any permission.
									it.remove();
								}
							}
						}
						items.addAll(result);
					} catch (Exception e) {
						e.printStackTrace();
						// If filtering throws, the whole page is appended unfiltered so the list
						// still fills.
						items.addAll((List<Object>) msg.obj);
					}
					Logger.log(tag, "cacheList--->" + String.valueOf(items));
					refreshList(items);
					pageIndex += 1;
				}
				break;
			}
			case REFRESH_LISTVIEW:
				refreshList(items);
				break;
			default: {
				dismissLoading();
				break;
			}
			}
		}
	}

	@Override
	public void onResult(int type, Object data) {
		// Forwards every loader result to the handler, using the type as the message code, because
		// the loader may call this from the background task.
		Message msg = new Message();
		msg.what = type;
		msg.obj = data;
		handler.sendMessage(msg);
	}

	/**
	 * A blank query rebinds the full list. Otherwise items are matched by case-insensitive
	 * substring on the trimmed query: "cam" keeps "Lobby Camera" and drops any item with a blank
	 * name.
	 */
	private void filterItems() {
		listAdapter.clear();
		List<Object> items = this.items;
		if (!Md5Util.isBlank(searchEdit.getText().toString().trim())) {
			items = new ArrayList<Object>();
			String text = searchEdit.getText().toString().trim().toLowerCase();
			for (int i = 0; i < this.items.size(); i++) {
				SubResourceNodeBean element = (SubResourceNodeBean) this.items.get(i);
				if (!Md5Util.isBlank(element.getName())
						&& element.getName().toLowerCase().contains(text)) {
					items.add(element);
				}
			}
		}
		listAdapter.addItems(items);
		listAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}

	private BroadcastReceiver cameraStatusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				if(Md5Util.isBlank(intent.getAction())){
					return;
				}
				if(intent.getAction().equals("com.pelnezo.ivms8700.camera_status_refresh")){
					Camera camera = (Camera) intent.getSerializableExtra("Camera");
					// Items whose ID matches the broadcast camera get its name, capability, system
					// code, online state and type; the search is then cleared so the refreshed
					// list shows whole.
					for (int i = 0; i < items.size(); i++) {
						if(items.get(i) instanceof Camera){
							if(camera.getID().equals(((Camera)items.get(i)).getID())){
								((Camera)items.get(i)).setName(camera.getName());
								((Camera)items.get(i)).setUserCapability(camera.getUserCapability());
								((Camera)items.get(i)).setSysCode(camera.getSysCode());
								((Camera)items.get(i)).setIsOnline(camera.getIsOnline());
								((Camera)items.get(i)).setType(camera.getType());
							}
						}
					}
					searchEdit.setText("");
					searchEdit.clearFocus();
					refreshList(items);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// The field is nulled after unregistering so a repeated call skips it; the catch also
			// covers unregisterReceiver throwing for a receiver that is not registered.
			if (cameraStatusReceiver != null) {
				activity.unregisterReceiver(cameraStatusReceiver);
				cameraStatusReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTreeId(int treeId) {
		this.treeId = treeId;
	}
	
}
