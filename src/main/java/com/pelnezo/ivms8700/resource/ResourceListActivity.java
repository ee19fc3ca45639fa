/*
 * Hosts a stack of ResourceListFragment screens in one container, driven by two broadcasts. An add
 * broadcast pushes a new fragment for a control unit or region, and a remove broadcast pops it. A
 * titles list carries the breadcrumb path, and depth counts the fragments pushed above the root.
 */
package com.pelnezo.ivms8700.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.BaseFragmentActivity;
import com.pelnezo.ivms8700.door.bean.Region;
import com.pelnezo.ivms8700.resource.bean.ControlUnit;
import com.pelnezo.ivms8700.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class ResourceListActivity extends BaseFragmentActivity {
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private ResourceListFragment rootFragment;
	private ResourceListFragment currentFragment;
	private List<String> titles = new ArrayList<String>();

	private String currentTitle;
	private int depth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelnezo_resource);
		//注册fragment跳转的广播
		registerReceiver(fragmentReceiver,new IntentFilter("com.pelnezo.ivms8700.resource_frag_add"), MyApplication.BROADCAST_PERMISSION, null);
		//注册fragment返回的广播
		registerReceiver(fragmentReceiver,new IntentFilter("com.pelnezo.ivms8700.resource_frag_remove"), MyApplication.BROADCAST_PERMISSION, null);
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		rootFragment = new ResourceListFragment();
		transaction.add(R.id.lin_resource_list, rootFragment);
		transaction.commit();
	}
	
	@Override
	public void onDestroy() {
		try {
			//注销广播
			if(fragmentReceiver!=null){
				unregisterReceiver(fragmentReceiver);
				fragmentReceiver=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	
	private BroadcastReceiver fragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(!Md5Util.isBlank(intent.getAction())){
					if (intent.getAction().equals("com.pelnezo.ivms8700.resource_frag_add")) {
						currentFragment = new ResourceListFragment();
						currentTitle = "";
						// A ControlUnit extra makes a list of type 1 rooted at that unit, and a
						// Region extra makes type 3 rooted at the region. With neither extra, or a
						// null object, the title stays empty.
						if (intent.hasExtra("ControlUnit")) {
							currentFragment.listType = 1;
							ControlUnit controlUnit = (ControlUnit) intent.getSerializableExtra("ControlUnit");
							if(null != controlUnit){
								currentFragment.controlUnitTotal  = controlUnit.getSubControlUnitNum();
								currentFragment.regionTotal  = controlUnit.getSubRegionNum();
								currentFragment.liveRootId = controlUnit.getID();
								currentTitle = controlUnit.getName();
							}
						} else if (intent.hasExtra("Region")) {
							currentFragment.listType = 3;
							currentFragment.currentType = 3;
							Region region = (Region) intent.getSerializableExtra("Region");
							if(null != region){
								currentFragment.cameraTotal = region.getSubRegionNum();
								currentFragment.deviceTotal = region.getTotalNum();
								currentFragment.playbackRootId = region.getID();
								currentTitle = region.getName();
							}
						}
						// At depth 0 the path is rebuilt from the root fragment's segments, e.g.
						// root ["A"] plus unit "B" gives ["A", "B"]; deeper pushes just append.
						if (depth == 0) {
							titles.clear();
							titles.addAll(rootFragment.getPathSegments());
						}
						titles.add(currentTitle);
						currentFragment.setPathSegments(titles);
						transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.lin_resource_list, currentFragment);
						// Adding to the back stack lets the remove broadcast return to the
						// previous fragment with popBackStack.
						transaction.addToBackStack(null);
						transaction.commit();
						depth++;
					}else if(intent.getAction().equals("com.pelnezo.ivms8700.resource_frag_remove")){
						fragmentManager.popBackStack();
						// Drops the last title to keep the path in step with the popped fragment.
						titles.remove(titles.size() - 1);
						depth--;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
}
