/*
 * Shows a searchable, pull-to-refresh list of control units, regions and cameras, loaded 20 per
 * page by a ResourceLoader. Loads run on an AsyncTask, and results come back through onResult,
 * which posts them to ResourceHandler so the list is updated on the handler's thread. The handler
 * also chains levels: a finished control-unit level leads to regions, and a finished camera level
 * leads to type-5 loads. The items list, pageIndex and currentType are shared by the refresh
 * listener, the handler, the search filter and the camera-status receiver. initFromControlUnit
 * must run before message 0 reaches the handler, because that case reads pathSegments.get(0).
 */
package com.pelnezo.ivms8700.resource;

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
import com.pelnezo.ivms8700.door.bean.Region;
import com.pelnezo.ivms8700.resource.callback.ResourceCallback;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.resource.bean.ControlUnit;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表
 * 
 */
public class ResourceListFragment extends Fragment implements ResourceCallback {
	
	private final String logTag = getClass().getSimpleName();
	
	private Activity hostActivity;
	
	private View rootView;
	private PullToRefreshListView listView;
	private ResourceListAdapter adapter;
	
	private ResourceLoader loader;
	private EditText searchEdit;
	private TextView treeRootView;
	private TextView treePathView;
	private LinearLayout treeInfoLayout;
	private LinearLayout backLayout;
	
	/**
	 * Breadcrumb names, root first; initView renders them in the search header.
	 */
	private List<String> pathSegments = new ArrayList<String>();
	public List<String> getPathSegments() {
		return pathSegments;
	}
	public void setPathSegments(List<String> pathSegments) {
		this.pathSegments = pathSegments;
	}
	
	
	/**
	 * Every item loaded so far, across pages and levels; the adapter shows either all of it or a
	 * filtered subset.
	 */
	private List<Object> items = new ArrayList<Object>();
	
	/**
	 * Picks the root id in loadPage when no path is given: 1 uses liveRootId and 3 uses
	 * playbackRootId. The default 4 matches neither.
	 */
	public int listType = 4;
	private ResourceHandler handler = new ResourceHandler();
	
	// 分页
	private int pageIndex = 1;
	public int currentType = 1; // 1：控制单元；2：分区；3：通道
	/**
	 * When set, these flags stop pull-up paging early for regions and for currentType 4;
	 * resetAndLoad clears them.
	 */
	private boolean regionsLoadedAll = false;
	private boolean encodersLoadedAll = false;
	
	/**总控制单元个数*/
	public int controlUnitTotal;
	/**总分区单元个数*/
	public int regionTotal;
	/**总设备单元的个数*/
	public int deviceTotal;
	/**总设备的通道个数*/
	public int cameraTotal;
	
	public String liveRootId;
	public String playbackRootId;
	private String currentPath;
	public String getCurrentPath() {
		return currentPath;
	}
	public void setCurrentPath(String path) {
		this.currentPath = path;
	}
	
	public void setRegionsLoadedAll(boolean regionsLoadedAll) {
		this.regionsLoadedAll = regionsLoadedAll;
	}
	
	public void setEncodersLoadedAll(boolean encodersLoadedAll) {
		this.encodersLoadedAll = encodersLoadedAll;
	}
	
	/**
	 * Only the first call has an effect, because later calls see a non-empty pathSegments and
	 * leave the name and totals untouched.
	 */
	public void initFromControlUnit(ControlUnit controlUnit) {
		if(pathSegments.size() == 0) {
			pathSegments.add(controlUnit.getName());
			// 当前控制单元下的控制单元个数 ，分区个数 
			controlUnitTotal = controlUnit.getSubControlUnitNum();
			regionTotal = controlUnit.getSubRegionNum();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hostActivity = getActivity();
		rootView = inflater.inflate(R.layout.pelnezo_resource_list, container, false);
		initView();
		return rootView;
	}
	
	/**
	 * Counts view creations, so initView can tell the first creation from a recreation that
	 * already holds items.
	 */
	private int viewCreateCount = 0;

	private void finishRefreshing() {
		listView.onRefreshComplete();
	}
	
	/**
	 * Replaces the adapter contents with the given list and stops the refresh indicator.
	 */
	private void showItems(List<Object> items) {
		adapter.clearItems();
		adapter.addItems(items);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}
	
	private void loadPage(int pageIndex, final int type, final String path) {
		// The page is set on the loader before the task starts, so the background load reads the
		// requested page.
		loader.setPage(pageIndex);
		String resolved = path;
		// A blank path falls back to a root id and resets currentType, but only when listType is 1
		// or 3.
		if(Md5Util.isBlank(resolved)) {
			if(1 == listType) {
				resolved = liveRootId;
				currentType = 1;
			} else if(3 == listType) {
				resolved = playbackRootId;
				currentType = 3;
			}
		}
		final String p = resolved;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// 1：控制单元；2：分区；3：通道
				loader.loadByType(type, p);
				return null;
			}
		}.execute();
		
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception, such as a missing Camera extra, is caught and printed, so a bad
			// broadcast leaves the list as it was.
			try {
				if (!Md5Util.isBlank(intent.getAction())) {
					if(intent.getAction().equals("com.pelnezo.ivms8700.camera_status_refresh")) {
						Camera camera = (Camera)intent.getSerializableExtra("Camera");
						// Every item with the same ID gets the new name, capability, sys code,
						// online state and type, so the object shared with the adapter changes in
						// place.
						for (int i = 0; i < items.size(); i++) {
							if(items.get(i) instanceof Camera) {
								if(camera.getID().equals(((Camera)items.get(i)).getID())) {
									((Camera)items.get(i)).setName(camera.getName());
									((Camera)items.get(i)).setUserCapability(camera.getUserCapability());
									((Camera)items.get(i)).setSysCode(camera.getSysCode());
									((Camera)items.get(i)).setIsOnline(camera.getIsOnline());
									((Camera)items.get(i)).setType(camera.getType());
								}
							}
						}
						// Clearing the search makes the full, updated list visible again.
						searchEdit.setText("");
						searchEdit.clearFocus();
						showItems(items);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	private void initView() {
		viewCreateCount ++;
		loader = new ResourceLoader(this);
		loader.setListener(this);
		
		// Only broadcasts sent with MyApplication.BROADCAST_PERMISSION are delivered; onDestroy
		// unregisters the receiver.
		hostActivity.registerReceiver(statusReceiver, new IntentFilter("com.pelnezo.ivms8700.camera_status_refresh"), MyApplication.BROADCAST_PERMISSION, null);

		listView = (PullToRefreshListView)(rootView.findViewById(R.id.list_view));
		adapter = new ResourceListAdapter(hostActivity);
		
		LayoutInflater inflater = LayoutInflater.from(hostActivity);
		LinearLayout headerLayout = (LinearLayout)inflater.inflate(R.layout.pelnezo_common_search, null);
		treeInfoLayout = (LinearLayout)headerLayout.findViewById(R.id.lin_tree_info);
		treeInfoLayout.setVisibility(View.GONE);
		treeRootView = (TextView)headerLayout.findViewById(R.id.tv_tree_root);
		treePathView = (TextView)headerLayout.findViewById(R.id.tv_tree_path);
		backLayout = (LinearLayout)headerLayout.findViewById(R.id.lin_back);
		backLayout.setVisibility(View.GONE);
		// For the segments ["A","B","C"], the root text is "A/B/", the path text is "C", and back
		// is shown; a single segment shows only its name, with no back button.
		if(pathSegments.size() > 0) {
			treeInfoLayout.setVisibility(View.VISIBLE);
			if(pathSegments.size() > 1) {
				backLayout.setVisibility(View.VISIBLE);
				String treeRootText = "";
				for(int i=0; i<pathSegments.size()-1; i++) {
					treeRootText += pathSegments.get(i) + "/";
				}
				treeRootView.setText(treeRootText);
				treePathView.setText(pathSegments.get(pathSegments.size()-1));
			} else {
				treePathView.setText(pathSegments.get(0));
			}
		}
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcasts a request to remove this fragment, with the same permission the
				// receiver uses.
				hostActivity.sendBroadcast(new Intent("com.pelnezo.ivms8700.resource_frag_remove"), MyApplication.BROADCAST_PERMISSION);
			}
		});
		searchEdit = (EditText)headerLayout.findViewById(R.id.et_search_info);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// With nothing loaded there is nothing to filter, so edits are ignored; this also
				// makes the setText("") in resetAndLoad a no-op after items.clear().
				if (items.size() > 0) {
					filterItems();
				}
			}
		});
		ListView realListView = listView.getRefreshableView();
		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		realListView.addHeaderView(headerLayout, null, true);
		LinearLayout footerLayout = (LinearLayout)inflater.inflate(R.layout.pelnezo_common_list_footer, null);
		realListView.addFooterView(footerLayout, null, true);
		
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A null root makes loadPage resolve the root id from listType.
				resetAndLoad(listType, null);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				switch(currentType) {
				case 1:
					// Page count is the total divided by 20, rounded up: a total of 45 gives
					// 45/20+1 = 3 pages. Reaching it sends 2, which switches to regions instead of
					// loading another page.
					int controlUnitPageCount = controlUnitTotal%20 == 0 ? controlUnitTotal/20 : controlUnitTotal/20+1;
					if(pageIndex == controlUnitPageCount) {
						//没有更多控制单元
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
						break;
					}
					pageIndex ++;
					loadPage(pageIndex, 1, currentPath);
					break;
				case 2:
					int regionPageCount = regionTotal%20 == 0 ? regionTotal/20 : regionTotal/20+1;
					// Message 5 falls to the handler's default case, which only ends the refresh.
					if(regionsLoadedAll || pageIndex == regionPageCount) {
						//没有更多分区
						Message message = new Message();
						message.what = 5;
						handler.sendMessage(message);
						break;
					}
					pageIndex ++;
					loadPage(pageIndex, 2, currentPath);
					break;
				case 3:
					int cameraPageCount = cameraTotal%20 == 0 ? cameraTotal/20 : cameraTotal/20+1;
					// The last camera page sends 3, which moves the handler to currentType 4 and
					// type-5 loads.
					if(pageIndex == cameraPageCount) {
						//没有更多摄像头
						Message message = new Message();
						message.what = 3;
						handler.sendMessage(message);
						break;
					}
					pageIndex ++;
					loadPage(pageIndex, 3, currentPath);
					break;
				case 4: // 点编码器的情况下获取下一页是同通道一起获取
					int _deviceTotal = deviceTotal;
					int encoderPageCount = _deviceTotal%20 == 0 ? _deviceTotal/20 : _deviceTotal/20+1;
					if(encodersLoadedAll || pageIndex == encoderPageCount) {
						//没有更多设备了
						Message message = new Message();
						message.what = 5;
						handler.sendMessage(message);
						break;
					}
					pageIndex ++;
					loadPage(pageIndex, 5, currentPath);
					break;
				default:
					break;
				}
			}
		});
		// A recreated view redraws the retained items; only the first creation puts the list into
		// the refreshing state.
		if(viewCreateCount == 1) {
			listView.setRefreshing(true);
		} else {
			showItems(items);
		}
	}
	
	private void resetAndLoad(int listType, String rootId) {
		// The clear and the page reset must come before loadPage, because results are appended to
		// items and read the loader's page.
		items.clear();
		adapter.clearItems();
		adapter.notifyDataSetChanged();
		pageIndex = 1;
		loadPage(pageIndex, listType, rootId);
		searchEdit.setText("");
		searchEdit.clearFocus();
		regionsLoadedAll = false;
		encodersLoadedAll = false;
	}
	
	@Override
	public void onResult(int what, Object obj) {
		// Results may arrive on the AsyncTask thread, so they are posted to the handler before any
		// view is touched.
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		handler.sendMessage(message);
	}
	
	/**
	 * The match is a case-insensitive substring test on trimmed text: the query "cam" matches
	 * "Front Camera". A blank query restores all items, and items that are not a ControlUnit,
	 * Region or Camera are left out of any non-blank filter.
	 */
	private void filterItems() {
		adapter.clearItems();
		List<Object> filtered = null;
		if(Md5Util.isBlank(searchEdit.getText().toString().trim())) {
			filtered = items;
		} else {
			filtered = new ArrayList<Object>();
			String filterStr = searchEdit.getText().toString().trim().toLowerCase();
			for (int i = 0; i < items.size(); i++) {
				if(items.get(i) instanceof ControlUnit) {
					ControlUnit unit = (ControlUnit)items.get(i);
					if(!Md5Util.isBlank(unit.getName()) && unit.getName().toLowerCase().contains(filterStr)) {
						filtered.add(unit);
					}
				} else if(items.get(i) instanceof Region) {
					Region region = (Region)items.get(i);
					if(!Md5Util.isBlank(region.getName()) && region.getName().toLowerCase().contains(filterStr)) {
						filtered.add(region);
					}
				} else if(items.get(i) instanceof Camera) {
					Camera camera = (Camera)items.get(i);
					if(!Md5Util.isBlank(camera.getName()) && camera.getName().toLowerCase().contains(filterStr)) {
						filtered.add(camera);
					}
				}
			}
		}
		adapter.addItems(filtered);
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
	}
	
	@SuppressLint("HandlerLeak")
	private final class ResourceHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg == null) {
				return;
			}
			// Codes 0, 2 and 3 reset to page 1 and start the next load. Codes 2 and 3 also append
			// any list carried with the message; pull-up sends them with no list. Code 1 appends a
			// page and redraws, code 4 only redraws, and any other code just ends the refresh.
			switch (msg.what) {
			case 0:
				if(loader == null) {
					return;
				}
				treeInfoLayout.setVisibility(View.VISIBLE);
				treePathView.setText(pathSegments.get(0));
				pageIndex = 1;
				loader.setPage(pageIndex);
				currentType = 1;
				loadPage(pageIndex, 1, currentPath);
				break;
			case 1:
				if(msg.obj instanceof List<?>) {
					items.addAll((List<?>)msg.obj);
					Logger.log(logTag, "cacheList--->"+items);
					showItems(items);
				}
				break;
			case 2:
				if(loader == null) {
					return;
				}
				pageIndex = 1;
				loader.setPage(pageIndex);
				currentType = 2;
				loadPage(pageIndex, 2, currentPath);
				if(msg.obj instanceof List<?>) {
					items.addAll((List<?>)msg.obj);
				}
				break;
			case 3:
				if(loader == null) {
					return;
				}
				pageIndex = 1;
				loader.setPage(pageIndex);
				currentType = 4;
				loadPage(pageIndex, 5, currentPath);
				if(msg.obj instanceof List<?>) {
					items.addAll((List<?>)msg.obj);
				}
				break;
			case 4:
				showItems(items);
				break;
			default:
				finishRefreshing();
				break;
			}
			
		}

	}
	
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Setting the receiver to null afterwards stops a second onDestroy from unregistering
			// it again.
			if (statusReceiver != null) {
				hostActivity.unregisterReceiver(statusReceiver);
				statusReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
