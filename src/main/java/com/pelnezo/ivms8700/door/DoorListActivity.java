/*
 * Shows a drill-down tree of door resource nodes in a single container. The root fragment is added
 * on creation. An "add" broadcast then pushes a child fragment for the chosen sub-node onto the
 * back stack, and a "remove" broadcast pops it. The activity keeps the list of node names along
 * the path and gives it to each new fragment. The back key finishes the whole activity instead of
 * stepping back one level.
 */
package com.pelnezo.ivms8700.door;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.resource.bean.SubResourceNodeBean;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class DoorListActivity extends BaseFragmentActivity {

	private List<String> pathNames = new ArrayList<String>();
	/**
	 * Counts the child fragments pushed above the root; 0 means only the root is shown.
	 */
	private int stack = 0;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private DoorListFragment rFragment;// 根resourceFragment
	private DoorListFragment addedFragment;// 子树的resourceFragment
	private String nodeName;// 某树节点的名称

	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		setContentView(R.layout.pelnezo_resource);
		// The same receiver listens for both actions and accepts only senders holding the app's
		// broadcast permission; a single unregister in onDestroy removes both.
		registerReceiver(this.receiver, new IntentFilter(
				"com.pelnezo.ivms8700.door_frag_add"), MyApplication.BROADCAST_PERMISSION, null);
		registerReceiver(this.receiver, new IntentFilter(
				"com.pelnezo.ivms8700.door_frag_remove"), MyApplication.BROADCAST_PERMISSION, null);

		// 根树的Fragment
		fm = getSupportFragmentManager();
		ft = fm.beginTransaction();
		rFragment = new DoorListFragment();
		ft.add(R.id.lin_resource_list, rFragment);

		ft.commit();

	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(this.receiver);
		} catch (Exception e) {
			e.printStackTrace();

		}

		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Md5Util.isBlank(intent.getAction())) {
					return;
				}
				if (intent.getAction().equals("com.pelnezo.ivms8700.door_frag_add")) {// 加载子树「加号」
					addedFragment = new DoorListFragment();// 加载子树

					nodeName = "";// 某树节点的名称
					// Without the SubResource extra, the fragment gets no source id and an empty
					// node name, but it is still pushed.
					if (intent.hasExtra("SubResource")) {//根据资源树节点选择加载数据
						SubResourceNodeBean subNode = (SubResourceNodeBean) intent
								.getSerializableExtra("SubResource");
						// 7: 加载子资源节点
						addedFragment.dataType = 7;
						if (subNode != null) {
							addedFragment.setSourceId(subNode.getId());// 下个节点的父节点ID
							addedFragment.setFilterId(subNode.getNodeType());
							nodeName = subNode.getName();
						}
					}
					// At root level the path restarts from the root fragment's segments, and
					// deeper levels append to it. Example: root segments [A]; an add for X gives
					// [A, X] with stack 1; an add for Y gives [A, X, Y] with stack 2; a remove
					// gives [A, X] with stack 1.
					if (stack == 0) {
						pathNames.clear();
						pathNames.addAll(rFragment.getPathSegments());
					}
					pathNames.add(nodeName);
					addedFragment.setPathSegments(pathNames);
					ft = fm.beginTransaction();
					ft.replace(R.id.lin_resource_list, addedFragment);
					// Putting the transaction on the back stack lets the remove broadcast return
					// to the previous fragment.
					ft.addToBackStack(null);
					ft.commit();
					stack++;
				} else if (intent
						.getAction()
						.equals("com.pelnezo.ivms8700.door_frag_remove")) {// 加载父树「减号」
					// The pop, the removal of the last path name and the stack decrement happen
					// together, so the path length stays in step with the depth.
					fm.popBackStack();
					pathNames.remove(pathNames.size() - 1); //删除最后一个index
					stack--;
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	


}
